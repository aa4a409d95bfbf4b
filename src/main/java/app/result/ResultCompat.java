/*
 * Unwraps the throwable that a failed kotlin Result holds; any other object, a success included,
 * gives null.
 */
package app.result;

import kotlin.Result;

// Result.exceptionOrNull for Java callers.
public final class ResultCompat {
  public static Throwable exceptionOrNull(Object result) {
    return result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
  }
}
