/*
 * Coroutine body that starts a service from the application context with a prepared intent. When
 * starting fails, it reports the error to the main activity as a StartService alert. invoke
 * creates a fresh copy through create, which stores the coroutine scope in the scope field, and
 * then runs the body once. Success only writes a debug log.
 */
package app.bridge;

import androidx.core.content.ContextCompat;
import app.result.ResultCompat;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.syteto.vpn.mira_vpn.Application;
import com.syteto.vpn.mira_vpn.MainActivity;

import model.ServiceAlert;
import kotlin.ResultKt;

public final class StartForegroundServiceJob extends SuspendLambda implements Function2<Object, Object, Object> {
   /**
    * Set by create from its first argument.
    */
   public Object scope;
   public final Intent intent;
   public final MainActivity activity;

   public StartForegroundServiceJob(Intent intent, MainActivity activity, Continuation continuation) {
      super(2, continuation);
      this.intent = intent;
      this.activity = activity;
   }

   @Override
   public final Object invoke(Object scope, Object continuation) {
      CoroutineScope coroutineScope = (CoroutineScope) scope;
      StartForegroundServiceJob job = (StartForegroundServiceJob) create(coroutineScope, (Continuation) continuation);
      Unit unit = Unit.INSTANCE;
      job.invokeSuspend(unit);
      return unit;
   }

   @Override
   public final Continuation create(Object value, Continuation continuation) {
      StartForegroundServiceJob job = new StartForegroundServiceJob(this.intent, this.activity, continuation);
      job.scope = value;
      return job;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      CoroutineScope coroutineScope = (CoroutineScope) this.scope;
      ResultKt.throwOnFailure(result);
      Object outcome;
      try {
         Application application = Application.instance;
         // Android 8.0 and later restrict starting services from the background, so the foreground
         // variant is used there; older versions use plain startService.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(application, this.intent);
         } else {
            application.startService(this.intent);
         }

         // On success, outcome is just the int returned by Log.d, which carries no error.
         outcome = Integer.valueOf(Log.d("ANDROID/MyActivity", "Foreground service started"));
      } catch (Throwable e) {
         outcome = ResultKt.createFailure(e);
      }

      // A caught throwable was wrapped by createFailure above. When it is recovered here, it is
      // logged, and its message, which may be null, becomes the alert text.
      Throwable error = ResultCompat.exceptionOrNull(outcome);
      if (error != null) {
         Log.e("ANDROID/MyActivity", "Failed to start foreground service", error);
         ServiceAlert alert = ServiceAlert.StartService;
         String message = error.getMessage();
         this.activity.postEvent(alert, message);
      }

      return Unit.INSTANCE;
   }
}
