package app.util;

import kotlin.Pair;

import java.util.LinkedHashMap;

public final class MapUtils {
  /** A map of the pairs' first to second, in order; a later pair wins for a repeated key. */
  public static LinkedHashMap mapOf(Pair[] pairs) {
    LinkedHashMap map = new LinkedHashMap();
    for (Pair pair : pairs) {
      map.put(pair.getFirst(), pair.getSecond());
    }
    return map;
  }
}
