package collections;

import java.util.List;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

public final class ArrayUtils {
  @SafeVarargs
  public static <T> List<T> listOf(T... items) {
    return CollectionsKt.listOf(items);
  }

  public static <T> List<T> asList(T[] items) {
    return ArraysKt.asList(items);
  }
}
