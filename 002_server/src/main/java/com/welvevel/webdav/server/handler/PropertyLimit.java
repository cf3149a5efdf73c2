package com.welvevel.webdav.server.handler;

/**
 * Keys naming the two paging limits, offset and nresults.
 */
public class PropertyLimit {
    // Key for the offset limit.
    public static final String OFFSET = "offset";
    // Key for the nresults limit.
    public static final String NRESULTS = "nresults";
}
