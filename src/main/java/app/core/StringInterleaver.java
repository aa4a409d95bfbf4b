package app.core;

public abstract class StringInterleaver {
    /**
     * str1 must be as long as str2 or one char longer, so "ace" and "bd" give "abcde".
     */
    public static String interleave(String str1, String str2) {
        int result = str1.length();
        int difference = result - str2.length();
        if (difference < 0 || difference > 1) {
            throw new IllegalArgumentException("Invalid input received");
        }
        StringBuilder stringBuilder = new StringBuilder(str1.length() + str2.length());
        for (int index = 0; index < str1.length(); index++) {
            stringBuilder.append(str1.charAt(index));
            // Skipped on the last step when str1 holds the extra char.
            if (str2.length() > index) {
                stringBuilder.append(str2.charAt(index));
            }
        }
        return stringBuilder.toString();
    }
}
