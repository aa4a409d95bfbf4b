package app.core;

import kotlin.comparisons.ComparisonsKt;

public final class NullableComparator {
  /** compareValues: null is less than any value. */
  public static int compare(Comparable a, Comparable b) {
    return ComparisonsKt.compareValues(a, b);
  }
}
