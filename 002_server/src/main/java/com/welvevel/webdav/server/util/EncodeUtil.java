package com.welvevel.webdav.server.util;

/**
 * Encodes text for XML.
 */
public final class EncodeUtil {

    private EncodeUtil() {
    }

    /**
     * Replaces the characters that XML reserves with their entities.
     *
     * @param text text to encode, may be {@code null}.
     * @return encoded text, or {@code null} for {@code null}.
     */
    public static String encodeXml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&':
                    builder.append("&amp;");
                    break;
                case '<':
                    builder.append("&lt;");
                    break;
                case '>':
                    builder.append("&gt;");
                    break;
                case '"':
                    builder.append("&quot;");
                    break;
                case '\'':
                    builder.append("&apos;");
                    break;
                default:
                    builder.append(c);
            }
        }
        return builder.toString();
    }
}
