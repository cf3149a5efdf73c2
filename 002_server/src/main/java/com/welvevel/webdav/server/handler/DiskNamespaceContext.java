/*
 * Resolves a fixed pair of prefix and URI bindings in both directions, so a prefix and its URI
 * always map back to each other, and anything else resolves to null.
 */
package com.welvevel.webdav.server.handler;

import com.welvevel.webdav.server.util.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.NamespaceContext;

/**
 * Maps the "d" prefix to the DAV: namespace and the "i" prefix to the welvevel namespace.
 */
final class DiskNamespaceContext implements NamespaceContext {

    @Override
    public String getNamespaceURI(final String nsPrefix) {
        if (StringUtil.stringEquals(nsPrefix, "d")) {
            return "DAV:";
        }
        if (StringUtil.stringEquals(nsPrefix, "i")) {
            return "welvevel";
        }
        // A prefix other than the two bound ones gets null.
        return null;
    }

    @Override
    public String getPrefix(final String nsURI) {
        if (StringUtil.stringEquals("DAV:", nsURI)) {
            return "d";
        }
        if (StringUtil.stringEquals("welvevel", nsURI)) {
            return "i";
        }
        return null;
    }

    @Override
    public Iterator<String> getPrefixes(final String nsURI) {
        // The given URI is ignored, so both prefixes are returned for every URI, even one bound to
        // neither, in a new list on each call.
        List<String> result = new ArrayList<>();
        result.add("d");
        result.add("i");
        return result.iterator();
    }
}
