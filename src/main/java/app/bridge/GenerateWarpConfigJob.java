/*
 * Coroutine body that answers a Flutter method call with an error whose code is "NOT_IMPLEMENTED",
 * so the Dart caller always receives a failure for this request. invoke builds a fresh copy
 * through create, carrying the same result, and runs its body once with Unit.
 */
package app.bridge;

import io.flutter.plugin.common.MethodChannel;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import kotlin.ResultKt;


public final class GenerateWarpConfigJob extends SuspendLambda implements Function2<Object, Object, Object> {
   public final MethodChannel.Result result;

   public GenerateWarpConfigJob(MethodChannel.Result result, Continuation continuation) {
      super(2, continuation);
      this.result = result;
   }

   @Override
   public final Object invoke(Object scope, Object continuation) {
      CoroutineScope coroutineScope = (CoroutineScope) scope;
      GenerateWarpConfigJob job = (GenerateWarpConfigJob) create(coroutineScope, (Continuation) continuation);
      Unit unit = Unit.INSTANCE;
      job.invokeSuspend(unit);
      return unit;
   }

   @Override
   public final Continuation create(Object value, Continuation continuation) {
      return new GenerateWarpConfigJob(this.result, continuation);
   }

   @Override
   public final Object invokeSuspend(Object outcome) {
      // Rethrows if the value the coroutine was resumed with is a failure.
      ResultKt.throwOnFailure(outcome);
      MethodChannel.Result result = this.result;

      try {
         result.error("NOT_IMPLEMENTED", "GenerateWarpConfig not available in v3.x", null);
      } catch (Throwable e) {
         // Any throwable from sending the reply is caught and wrapped, and Unit is returned either
         // way.
         ResultKt.createFailure(e);
      }

      return Unit.INSTANCE;
   }
}
