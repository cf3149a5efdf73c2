package com.welvevel.webdav.server.util;

/**
 * Methods that help to process strings.
 */
public class StringUtil {
    /**
     * Removes the first character from supplied URI if it starts with the prefix
     * @param href supplied URI
     * @param c prefix string to search for.
     * @return href without its first character, or <code>href</code> when nothing to remove.
     */
    public static String trimStart(String href, String c) {
        // Removes exactly one character whatever the length of c, so c is meant to be a single
        // character. A null href throws NullPointerException.
        if (href.startsWith(c)) return href.substring(1);
        return href;
    }

    /**
     * Removes the last character from supplied URI if it ends with the suffix
     * @param href supplied URI
     * @param c suffix string to search for.
     * @return href without its last character, or <code>href</code> when nothing to remove.
     */
    public static String trimEnd(String href, String c) {
        // Removes only one character. Example: "/app//" with "/" gives "/app/".
        if (href.endsWith(c)) return href.substring(0, href.length() - 1);
        return href;
    }

    /**
     * Method compares supplied strings for equality, it can take null values and will compares them.
     * @param string1 first string to compare
     * @param string2 second string to compare
     * @return true if strings match, or both strings are null.
     */
    public static boolean stringEquals(String string1, String string2) {
        // Null-safe: two nulls are equal, and a single null equals nothing.
        return (string1 == null && string2 == null) || (string1 != null && string1.equals(string2));
    }

    /**
     * Validates a string and returns <code>true</code> if it has "null" or empty value.
     * @param header the string to validate
     * @return <code>true</code> if it has <code>null</code> or empty value, otherwise <code>false</code>
     */
    public static boolean isNullOrEmpty(String header) {
        // Whitespace counts as content, so "  " is not empty.
        return header == null || header.length() == 0;
    }

    /**
     * Masks a value for the log, so that secrets such as credentials don't show in it.
     * @param value the value to mask
     * @return as many '*' as the value has characters, or <code>null</code> for <code>null</code>
     */
    public static String mask(String value) {
        if (value == null) return null;
        char[] masked = new char[value.length()];
        java.util.Arrays.fill(masked, '*');
        return new String(masked);
    }
}
