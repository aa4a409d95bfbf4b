package app.core;

import android.content.Context;

import go.Seq;

public final class ContextInitializer {
  /** Hands the application context to the gomobile runtime before the core is used. */
  public static void initialize(Context context) {
    Seq.setContext(context);
  }
}
