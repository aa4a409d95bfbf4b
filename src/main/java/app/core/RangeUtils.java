package app.core;

import kotlin.ranges.RangesKt;

public final class RangeUtils {
  public static int coerceIn(int value, int min, int max) {
    return RangesKt.coerceIn(value, min, max);
  }

  public static int clamp(int value, int min, int max) {
    return coerceIn(value, min, max);
  }
}
