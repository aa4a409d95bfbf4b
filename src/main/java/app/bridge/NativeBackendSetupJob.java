package app.bridge;

import A1.Z5;

import android.util.Log;

/**
 * Coroutine step that runs MethodHandler.initDirs for the given handler and then answers the call.
 */
public final class NativeBackendSetupJob extends g3.h_2 implements n3.p_2 {
   public final Q2.s_2 result;
   public final MethodHandler backend;

   public NativeBackendSetupJob(Q2.s_2 result, MethodHandler handler, e3.c_2 continuation) {
      super(2, continuation);
      this.result = result;
      this.backend = handler;
   }

   @Override
   public final Object g(Object scope, Object continuation) {
      x3.s_2 coroutineScope = (x3.s_2) scope;
      NativeBackendSetupJob job = (NativeBackendSetupJob) i((e3.c_2) continuation, coroutineScope);
      a3.h_2 unit = a3.h_2.a;
      job.k(unit);
      return unit;
   }

   @Override
   public final e3.c_2 i(e3.c_2 continuation, Object value) {
      return new NativeBackendSetupJob(this.result, this.backend, continuation);
   }

   @Override
   public final Object k(Object outcome) {
      Z5.b(outcome);
      Q2.s_2 result = this.result;
      MethodHandler backend = this.backend;

      try {
         MethodHandler.initDirs(backend);
         Log.d("A/MethodHandler", "native backend setup completed");
         // The empty-string success reply is sent only after initDirs returns. Callers can
         // therefore assume the directories step has finished.
         result.d("");
      } catch (Throwable e) {
         // A throw from initDirs skips both the log line and the reply.
         Z5.a(e);
      }

      return a3.h_2.a;
   }
}
