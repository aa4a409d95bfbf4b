package app.util;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class EmptyLists {
  public static final List INSTANCE = CollectionsKt.emptyList();
}
