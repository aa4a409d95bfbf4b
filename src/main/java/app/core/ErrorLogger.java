package app.core;

import android.util.Log;

import kotlin.ResultKt;

// Logs a caught Throwable and turns it into kotlin's Result.Failure value.
public final class ErrorLogger {
  public static Object log(Throwable error) {
    Log.w("ErrorLogger", error);
    return ResultKt.createFailure(error);
  }
}
