package app.util;

import java.util.Set;

import kotlin.collections.SetsKt;

public final class SetUtils {
  public static <T> Set<T> setOf(T[] items) {
    return SetsKt.setOf(items);
  }
}
