package app.core;

import java.io.Closeable;

import kotlin.io.CloseableKt;

public final class ResourceCloser {
  /** Closes the resource; a close failure is added to cause as suppressed when there is one. */
  public static void closeFinally(Closeable resource, Throwable cause) {
    CloseableKt.closeFinally(resource, cause);
  }

  public static void closeSuppressed(Closeable resource, Throwable cause) {
    closeFinally(resource, cause);
  }
}
