package app.core;

public abstract class StringInterleaver {
    /**
     * first must be as long as second or one char longer, so "ace" and "bd" give "abcde".
     */
    public static String interleave(String first, String second) {
        int firstLength = first.length();
        int difference = firstLength - second.length();
        if (difference < 0 || difference > 1) {
            throw new IllegalArgumentException("Invalid input received");
        }
        StringBuilder stringBuilder = new StringBuilder(first.length() + second.length());
        for (int index = 0; index < first.length(); index++) {
            stringBuilder.append(first.charAt(index));
            // Skipped on the last step when first holds the extra char.
            if (second.length() > index) {
                stringBuilder.append(second.charAt(index));
            }
        }
        return stringBuilder.toString();
    }
}
