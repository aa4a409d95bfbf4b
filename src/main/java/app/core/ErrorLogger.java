package app.core;

import android.util.Log;

import kotlin.ResultKt;

// Turns a caught Throwable into kotlin's Result.Failure value, and back into a throw.
public final class ErrorLogger {
  public static Object createFailure(Throwable error) {
    return ResultKt.createFailure(error);
  }

  public static Object log(Throwable error) {
    Log.w("ErrorLogger", error);
    return createFailure(error);
  }

  public static Object logError(Throwable error) {
    return log(error);
  }

  public static Object recordFailure(Throwable error) {
    return log(error);
  }

  public static void throwOnFailure(Object result) {
    ResultKt.throwOnFailure(result);
  }
}
