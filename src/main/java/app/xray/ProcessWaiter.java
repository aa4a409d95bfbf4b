package app.xray;

import app.core.ErrorLogger;
import app.core.ShareTunHelper;

import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ProcessWaiter extends g3.h_2 implements n3.p_2 {
   public final Process process;
   public Object scope;
   public final ShareTunHelper helper;

   public ProcessWaiter(ShareTunHelper helper, e3.c_2 continuation, Process process) {
      super(2, continuation);
      this.helper = helper;
      this.process = process;
   }

   @Override
   public final e3.c_2 i(e3.c_2 continuation, Object scope) {
      ProcessWaiter waiter = new ProcessWaiter(this.helper, continuation, this.process);
      waiter.scope = scope;
      return waiter;
   }

   @Override
   public final Object g(Object scope, Object continuation) {
      x3.s_2 coroutineScope = (x3.s_2)scope;
      ProcessWaiter waiter = (ProcessWaiter)this.i((e3.c_2)continuation, coroutineScope);
      a3.h_2 unit = a3.h_2.a;
      waiter.k(unit);
      return unit;
   }

   @Override
   public final Object k(Object result) {
      x3.s_2 coroutineScope = (x3.s_2)this.scope;
      ErrorLogger.throwOnFailure(result);
      Process process = this.process;
      Object waitResult;
      try {
         waitResult = Integer.valueOf(process.waitFor());
      } catch (Throwable e) {
         waitResult = ErrorLogger.createFailure(e);
      }

      // A failed wait counts as exit code -1.
      int exitCode = ((Number)(a3.d_2.a(waitResult) != null ? Integer.valueOf(-1) : waitResult)).intValue();
      ShareTunHelper helper = this.helper;
      ((AtomicBoolean)helper.state).set(false);
      if (exitCode != 0 && (Process)helper.process == process) {
         Log.w("A/Tun2Socks", "tun2socks exited with code " + exitCode);
      }

      return a3.h_2.a;
   }
}
