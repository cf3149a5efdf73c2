package com.welvevel.webdav.server.util;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Methods that help to compare URIs.
 */
public final class URIUtil {

    private URIUtil() {
    }

    /**
     * Compares two paths after decoding them, ignoring a trailing '/'.
     * For example "/a%20b/" equals "/a b".
     *
     * @param uri1 first path.
     * @param uri2 second path.
     * @return {@code true} when both name the same item.
     */
    public static boolean uriEquals(String uri1, String uri2) {
        return StringUtil.stringEquals(normalize(uri1), normalize(uri2));
    }

    private static String normalize(String uri) {
        if (uri == null) {
            return null;
        }
        String path = uri;
        try {
            path = new URI(uri).getPath();
        } catch (URISyntaxException ignore) {
            // Not a valid URI: compared as given.
        }
        return path.length() > 1 ? StringUtil.trimEnd(path, "/") : path;
    }
}
