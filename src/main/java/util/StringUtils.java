package util;

/**
 * Null-safe string checks. "Empty" means null or of length 0; "text" means at least one character
 * that is not whitespace, so a string of blanks is not empty but has no text.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(CharSequence value) {
        return value == null || value.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence value) {
        return !isEmpty(value);
    }

    /**
     * Blanks only, such as "  \t", give false. The first non-whitespace character returns true at
     * once.
     */
    public static boolean hasText(CharSequence value) {
        if (value == null) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            if (!Character.isWhitespace(value.charAt(i))) {
                return true;
            }
        }
        return false;
    }
}
