package collections;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

// Collection helpers for Java callers. The trailing int of join/joinToString is a Kotlin
// default-argument mask: the separator is ", " and nothing wraps the result.
public final class CollectionUtils {
  public static String join(Iterable<?> items, String separator, String prefix, String postfix, String truncated, int mask) {
    return joinToString(items, separator, prefix, postfix, null, mask);
  }

  public static String joinToString(Iterable<?> items, String separator, String prefix, String postfix, Function1 transform, int mask) {
    return CollectionsKt.joinToString(items, separator == null ? ", " : separator, prefix == null ? "" : prefix,
        postfix == null ? "" : postfix, -1, "...", transform);
  }
}
