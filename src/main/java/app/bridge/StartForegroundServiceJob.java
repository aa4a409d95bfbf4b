package app.bridge;

import A1.Z5;
import A1.v7;

import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.syteto.vpn.mira_vpn.Application;
import com.syteto.vpn.mira_vpn.MainActivity;

import model.ServiceAlert;

/**
 * Coroutine step that starts the given service intent from the application context. Any failure is
 * reported as a StartService alert.
 */
public final class StartForegroundServiceJob extends g3.h_2 implements n3.p_2 {
   public Object scope;
   public final Intent intent;
   public final MainActivity activity;

   public StartForegroundServiceJob(Intent intent, MainActivity activity, e3.c_2 continuation) {
      super(2, continuation);
      this.intent = intent;
      this.activity = activity;
   }

   @Override
   public final Object g(Object scope, Object continuation) {
      x3.s_2 coroutineScope = (x3.s_2) scope;
      StartForegroundServiceJob job = (StartForegroundServiceJob) i((e3.c_2) continuation, coroutineScope);
      a3.h_2 unit = a3.h_2.a;
      job.k(unit);
      return unit;
   }

   @Override
   public final e3.c_2 i(e3.c_2 continuation, Object value) {
      StartForegroundServiceJob job = new StartForegroundServiceJob(this.intent, this.activity, continuation);
      job.scope = value;
      return job;
   }

   @Override
   public final Object k(Object result) {
      x3.s_2 coroutineScope = (x3.s_2) this.scope;
      Z5.b(result);
      Object outcome;
      try {
         Application companion = Application.Companion;
         Application application = v7.a();
         // From API 26 on, background apps cannot rely on plain startService for a foreground
         // service, so that case takes a separate call.
         if (Build.VERSION.SDK_INT >= 26) {
            X.g.s(application, this.intent);
         } else {
            application.startService(this.intent);
         }

         outcome = Integer.valueOf(Log.d("ANDROID/MyActivity", "Foreground service started"));
      } catch (Throwable e) {
         // Any throwable from either start path becomes the outcome instead of propagating.
         outcome = Z5.a(e);
      }

      Throwable error = a3.d_2.a(outcome);
      // Only a failed outcome logs an error and notifies the activity. The message may be null.
      if (error != null) {
         Log.e("ANDROID/MyActivity", "Failed to start foreground service", error);
         ServiceAlert alert = ServiceAlert.StartService;
         String message = error.getMessage();
         this.activity.postEvent(alert, message);
      }

      return a3.h_2.a;
   }
}
