package com.welvevel.webdav.server.util;

/**
 * Values of the Depth header.
 */
public enum Depth {
    ZERO("0"), ONE("1"), INFINITE("infinity");

    private final String value;

    Depth(String value) {
        this.value = value;
    }

    /**
     * @return the header value.
     */
    public String value() {
        return value;
    }

    /**
     * Finds the depth for a header value, ignoring case.
     *
     * @param value header value.
     * @return the depth, or {@code null} for an unknown value.
     */
    public static Depth get(String value) {
        for (Depth depth : values()) {
            if (depth.value.equalsIgnoreCase(value)) {
                return depth;
            }
        }
        return null;
    }
}
