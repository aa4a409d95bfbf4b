package collections;

import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function1;

public final class ArrayFormatter {
  /** The items joined with ", "; the trailing int is a Kotlin default-argument mask. */
  public static String joinToString(Object[] items, Function1 transform, int mask) {
    return ArraysKt.joinToString(items, ", ", "", "", -1, "...", transform);
  }
}
