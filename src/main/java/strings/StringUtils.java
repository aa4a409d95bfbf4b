/*
 * Static bridges from Java to kotlin-stdlib's StringsKt text functions, each forwarding its
 * arguments with fixed defaults filled in.
 */
package strings;

import java.util.List;

import kotlin.text.StringsKt;

// String helpers for Java callers, on kotlin-stdlib. A trailing int after the real arguments is a
// Kotlin default-argument mask and is ignored.
public final class StringUtils {
  public static CharSequence trim(CharSequence text) {
    return StringsKt.trim(text);
  }

  public static boolean isBlank(CharSequence text) {
    return StringsKt.isBlank(text);
  }

  public static boolean contains(CharSequence text, CharSequence other, boolean ignoreCase) {
    return StringsKt.contains(text, other, ignoreCase);
  }

  public static int indexOf(CharSequence text, char c) {
    // Searches from index 0 and is case-sensitive; returns -1 when c is absent.
    return StringsKt.indexOf(text, c, 0, false);
  }

  public static int indexOf(CharSequence text, char c, int mask) {
    return indexOf(text, c);
  }

  public static int lastIndexOf(CharSequence text, char c) {
    // Starting at the last index covers the whole text; an empty text has last index -1, so the
    // result is -1.
    return StringsKt.lastIndexOf(text, c, lastIndex(text), false);
  }

  public static int lastIndex(CharSequence text) {
    return StringsKt.getLastIndex(text);
  }

  public static String removePrefix(String text, String prefix) {
    return StringsKt.removePrefix(text, prefix);
  }

  public static String removeSuffix(String text, String suffix) {
    return StringsKt.removeSuffix(text, suffix);
  }

  /**
   * The text is trimmed only when it both starts with prefix and ends with suffix, so "(a" stays
   * unchanged.
   */
  public static String removeSurroundingChars(String text, char prefix, char suffix) {
    return StringsKt.removeSurrounding(text, String.valueOf(prefix), String.valueOf(suffix));
  }

  public static List<String> split(CharSequence text, String[] delimiters) {
    // With limit 0 every match splits: "a,,b" split on "," gives "a", "", "b".
    return StringsKt.split(text, delimiters, false, 0);
  }

  public static boolean startsWith(String text, String prefix) {
    return StringsKt.startsWith(text, prefix, false);
  }

  /** text.regionMatches(thisOffset, other, otherOffset, length, ignoreCase). */
  public static boolean regionMatches(int thisOffset, int otherOffset, int length, String text, String other, boolean ignoreCase) {
    // An offset or length out of range gives false rather than an exception.
    return text.regionMatches(ignoreCase, thisOffset, other, otherOffset, length);
  }

  public static String substringBefore(String text, String delimiter, String missing) {
    return StringsKt.substringBefore(text, delimiter, missing);
  }

  public static String substringBefore(String text, char delimiter) {
    // This overload, like the single-fallback ones below it, returns the whole text when the
    // delimiter is not found.
    return StringsKt.substringBefore(text, delimiter, text);
  }

  public static String substringAfter(String text, String delimiter) {
    return StringsKt.substringAfter(text, delimiter, text);
  }

  public static String substringBeforeLast(String text, String delimiter) {
    return StringsKt.substringBeforeLast(text, delimiter, text);
  }

  public static String substringAfterLast(String text, String delimiter) {
    return StringsKt.substringAfterLast(text, delimiter, text);
  }

  public static Integer toIntOrNull(String text) {
    // Gives null, not an exception, for text that is not a decimal int or overflows one, such as
    // "2147483648".
    return StringsKt.toIntOrNull(text);
  }

  public static boolean equalsIgnoreCase(String a, String b) {
    return StringsKt.equals(a, b, true);
  }

  /** Base64 padding: n '=' characters. */
  public static String padding(int count) {
    // A count of 2 gives "=="; a negative count throws IllegalArgumentException.
    return StringsKt.repeat("=", count);
  }
}
