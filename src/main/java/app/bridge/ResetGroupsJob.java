package app.bridge;

import A1.Z5;
import A1.w7;

import com.syteto.vpn.mira_vpn.MainActivity;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Coroutine step that empties the activity's pending events and answers the caller with true.
 */
public final class ResetGroupsJob extends g3.h_2 implements n3.p_2 {
   public final Q2.s_2 result;

   public ResetGroupsJob(Q2.s_2 result, e3.c_2 continuation) {
      super(2, continuation);
      this.result = result;
   }

   @Override
   public final Object g(Object scope, Object continuation) {
      x3.s_2 coroutineScope = (x3.s_2) scope;
      ResetGroupsJob job = (ResetGroupsJob) i((e3.c_2) continuation, coroutineScope);
      a3.h_2 unit = a3.h_2.a;
      job.k(unit);
      return unit;
   }

   @Override
   public final e3.c_2 i(e3.c_2 continuation, Object value) {
      return new ResetGroupsJob(this.result, continuation);
   }

   @Override
   public final Object k(Object outcome) {
      Z5.b(outcome);
      Q2.s_2 result = this.result;

      try {
         MainActivity companion = MainActivity.Companion;
         MainActivity activity = w7.a();
         ArrayList list = new ArrayList<>();
         LinkedList pendingEvents = activity.pendingEvents;
         pendingEvents.clear();
         pendingEvents.addAll(list);
         y3.c_2 controller = activity.controller;
         // A null controller is skipped; the caller still gets true.
         if (controller != null) {
            controller.h(Boolean.TRUE);
         }

         // The reply is sent only after the queue is cleared and the controller is signalled.
         result.d(Boolean.TRUE);
      } catch (Throwable e) {
         Z5.a(e);
      }

      return a3.h_2.a;
   }
}
