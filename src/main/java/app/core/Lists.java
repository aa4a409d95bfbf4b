package app.core;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class Lists {
  public static <T> List<T> listOf(T item) {
    return CollectionsKt.listOf(item);
  }
}
