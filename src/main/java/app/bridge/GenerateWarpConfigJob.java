package app.bridge;

import A1.Z5;

/**
 * Coroutine step that always answers the call with a "NOT_IMPLEMENTED" error and never with a
 * value.
 */
public final class GenerateWarpConfigJob extends g3.h_2 implements n3.p_2 {
   public final Q2.s_2 result;

   public GenerateWarpConfigJob(Q2.s_2 result, e3.c_2 continuation) {
      super(2, continuation);
      this.result = result;
   }

   @Override
   public final Object g(Object scope, Object continuation) {
      x3.s_2 coroutineScope = (x3.s_2) scope;
      GenerateWarpConfigJob job = (GenerateWarpConfigJob) i((e3.c_2) continuation, coroutineScope);
      a3.h_2 unit = a3.h_2.a;
      job.k(unit);
      return unit;
   }

   @Override
   public final e3.c_2 i(e3.c_2 continuation, Object value) {
      return new GenerateWarpConfigJob(this.result, continuation);
   }

   @Override
   public final Object k(Object outcome) {
      Z5.b(outcome);
      Q2.s_2 result = this.result;

      try {
         // Error details are null; only the code and message reach the caller.
         result.a("NOT_IMPLEMENTED", "GenerateWarpConfig not available in v3.x", null);
      } catch (Throwable e) {
         Z5.a(e);
      }

      return a3.h_2.a;
   }
}
