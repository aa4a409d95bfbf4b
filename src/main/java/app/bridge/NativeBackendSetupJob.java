/*
 * Coroutine body run for a native setup request from Flutter. It calls initDirs on the given
 * MethodHandler, logs completion and replies to the method call with an empty string. invoke
 * creates a fresh copy that carries the same result and handler and runs it once.
 */
package app.bridge;


import io.flutter.plugin.common.MethodChannel;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import android.util.Log;
import kotlin.ResultKt;

public final class NativeBackendSetupJob extends SuspendLambda implements Function2<Object, Object, Object> {
   public final MethodChannel.Result result;
   public final MethodHandler backend;

   public NativeBackendSetupJob(MethodChannel.Result result, MethodHandler handler, Continuation continuation) {
      super(2, continuation);
      this.result = result;
      this.backend = handler;
   }

   @Override
   public final Object invoke(Object scope, Object continuation) {
      CoroutineScope coroutineScope = (CoroutineScope) scope;
      NativeBackendSetupJob job = (NativeBackendSetupJob) create(coroutineScope, (Continuation) continuation);
      Unit unit = Unit.INSTANCE;
      job.invokeSuspend(unit);
      return unit;
   }

   @Override
   public final Continuation create(Object value, Continuation continuation) {
      return new NativeBackendSetupJob(this.result, this.backend, continuation);
   }

   @Override
   public final Object invokeSuspend(Object outcome) {
      // Rethrows a failure that the coroutine was resumed with.
      ResultKt.throwOnFailure(outcome);
      MethodChannel.Result result = this.result;
      MethodHandler backend = this.backend;

      try {
         // The success reply is sent only after this returns; if it throws, the log line and the
         // reply are both skipped and the throwable is caught below.
         backend.initDirs();
         Log.d("A/MethodHandler", "native backend setup completed");
         result.success("");
      } catch (Throwable e) {
         ResultKt.createFailure(e);
      }

      return Unit.INSTANCE;
   }
}
