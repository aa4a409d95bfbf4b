/*
 * Coroutine body that empties the main activity's pending event queue, notifies the Flutter
 * listener if one is attached, and then answers the method call with true. It reads the activity
 * through the static MainActivity.instance, so that field must be set before the job runs. invoke
 * creates a fresh copy carrying the same result and runs it once.
 */
package app.bridge;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

import com.syteto.vpn.mira_vpn.MainActivity;

import java.util.ArrayList;
import java.util.LinkedList;
import kotlin.ResultKt;

public final class ResetGroupsJob extends SuspendLambda implements Function2<Object, Object, Object> {
   public final MethodChannel.Result result;

   public ResetGroupsJob(MethodChannel.Result result, Continuation continuation) {
      super(2, continuation);
      this.result = result;
   }

   @Override
   public final Object invoke(Object scope, Object continuation) {
      CoroutineScope coroutineScope = (CoroutineScope) scope;
      ResetGroupsJob job = (ResetGroupsJob) create(coroutineScope, (Continuation) continuation);
      Unit unit = Unit.INSTANCE;
      job.invokeSuspend(unit);
      return unit;
   }

   @Override
   public final Continuation create(Object value, Continuation continuation) {
      return new ResetGroupsJob(this.result, continuation);
   }

   @Override
   public final Object invokeSuspend(Object outcome) {
      ResultKt.throwOnFailure(outcome);
      MethodChannel.Result result = this.result;

      try {
         MainActivity activity = MainActivity.instance;
         ArrayList list = new ArrayList<>();
         LinkedList pendingEvents = activity.pendingEvents;
         pendingEvents.clear();
         // The new list is empty, so after these two steps the queue holds no events.
         pendingEvents.addAll(list);
         EventChannel.EventSink controller = activity.controller;
         // The controller is null when no Flutter listener is attached; the event is then skipped,
         // but the call is still answered.
         if (controller != null) {
            controller.success(Boolean.TRUE);
         }

         result.success(Boolean.TRUE);
      } catch (Throwable e) {
         ResultKt.createFailure(e);
      }

      return Unit.INSTANCE;
   }
}
