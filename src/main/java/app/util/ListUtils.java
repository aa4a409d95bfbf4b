package app.util;

import kotlin.collections.CollectionsKt;

public final class ListUtils {
  /** The size of a collection, or 10 for another Iterable: a capacity for the list built from it. */
  public static int newListCapacity(Iterable<?> items) {
    return CollectionsKt.collectionSizeOrDefault(items, 10);
  }
}
