/*
 * Waits for a child process to exit, then clears the helper's shared running flag and logs a
 * warning if the exit was abnormal and the process is still the helper's current one. It runs as a
 * coroutine body: invoke builds a fresh copy through create, which stores the scope, and then runs
 * invokeSuspend once. The flag it clears is the same AtomicBoolean that TunFdSender and
 * TunLogReader read. Once it is cleared, TunFdSender stops retrying and TunLogReader stops
 * logging.
 */
package app.xray;

import app.result.ResultCompat;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import app.core.ShareTunHelper;

import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;
import kotlin.ResultKt;

public final class ProcessWaiter extends SuspendLambda implements Function2<Object, Object, Object> {
   public final Process process;
   public Object scope;
   public final ShareTunHelper helper;

   public ProcessWaiter(ShareTunHelper helper, Continuation continuation, Process process) {
      super(2, continuation);
      this.helper = helper;
      this.process = process;
   }

   @Override
   public final Continuation create(Object scope, Continuation continuation) {
      ProcessWaiter waiter = new ProcessWaiter(this.helper, continuation, this.process);
      waiter.scope = scope;
      return waiter;
   }

   @Override
   public final Object invoke(Object scope, Object continuation) {
      CoroutineScope coroutineScope = (CoroutineScope)scope;
      ProcessWaiter waiter = (ProcessWaiter)this.create(coroutineScope, (Continuation)continuation);
      Unit unit = Unit.INSTANCE;
      waiter.invokeSuspend(unit);
      return unit;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      CoroutineScope coroutineScope = (CoroutineScope)this.scope;
      // Rethrows a failure passed in by the resuming continuation before any work is done.
      ResultKt.throwOnFailure(result);
      Process process = this.process;
      Object waitResult;
      try {
         // waitFor blocks the thread rather than suspending. An interrupt or other throwable
         // becomes a failure value here instead of escaping.
         waitResult = Integer.valueOf(process.waitFor());
      } catch (Throwable e) {
         waitResult = ResultKt.createFailure(e);
      }

      // A failed wait counts as exit code -1.
      int exitCode = ((Number)(ResultCompat.exceptionOrNull(waitResult) != null ? Integer.valueOf(-1) : waitResult)).intValue();
      ShareTunHelper helper = this.helper;
      ((AtomicBoolean)helper.state).set(false);
      // Identity comparison: if helper.process now refers to a different Process, this exit goes
      // unreported, so only the current process's nonzero code (including -1 from a failed wait)
      // is logged.
      if (exitCode != 0 && (Process)helper.process == process) {
         Log.w("A/Tun2Socks", "tun2socks exited with code " + exitCode);
      }

      return Unit.INSTANCE;
   }
}
