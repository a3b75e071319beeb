package bralabex.core.util;

import java.util.Collection;
import java.util.UUID;

import org.springframework.util.StringUtils;

/**
 * Stand-in for the framework module bralabex.core: string helpers, handing on to Spring's StringUtils.
 */
public abstract class ZStringUtils {

    public static final String[] EMPTY_STRING_ARRAY = new String[0];

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean notEmpty(String s) {
        return !isEmpty(s);
    }

    /**
     * Trimmed tokens between any of the delimiter characters; empty tokens are dropped.
     */
    public static String[] split(String s, String delimiters) {
        return StringUtils.tokenizeToStringArray(s, delimiters, true, true);
    }

    public static String[] split(String s) {
        return split(s, ",");
    }

    public static StringBuilder sb(int capacity) {
        return new StringBuilder(capacity);
    }

    /**
     * A new random UUID of 32 hex characters.
     */
    public static String createIdString() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static String join(Collection<?> elements, String separator) {
        return StringUtils.collectionToDelimitedString(elements, separator);
    }
}
