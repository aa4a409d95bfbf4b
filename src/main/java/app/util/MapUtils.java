package app.util;

import app.result.HostPort;

import java.util.LinkedHashMap;

public final class MapUtils {
  /** A map of the pairs' first to second, in order; a later pair wins for a repeated key. */
  public static LinkedHashMap mapOf(HostPort[] pairs) {
    LinkedHashMap map = new LinkedHashMap();
    for (HostPort pair : pairs) {
      map.put(pair.first, pair.second);
    }
    return map;
  }
}
