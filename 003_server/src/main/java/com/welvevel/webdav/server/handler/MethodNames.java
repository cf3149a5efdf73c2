/*
 * Holds the method tokens, in upper case as sent on the request line, that HandlerFactory compares
 * against with equals. The class is package-private, so only this package's handlers can see it.
 */
package com.welvevel.webdav.server.handler;

/**
 * Names of methods used in this library.
 */
final class MethodNames {

    // Core
    public final static String PROPFIND = "PROPFIND";
    public final static String OPTIONS = "OPTIONS";
    public final static String DELETE = "DELETE";
    public final static String GET = "GET";
    public final static String MKCOL = "MKCOL";
    public final static String PUT = "PUT";
    public final static String HEAD = "HEAD";
    public final static String LOCK = "LOCK";
    public final static String UNLOCK = "UNLOCK";
    public final static String COPY = "COPY";
    public final static String MOVE = "MOVE";
    public final static String PROPPATCH = "PROPPATCH";
    
    // Versioning
    public final static String CHECKIN = "CHECKIN";
    public final static String CHECKOUT = "CHECKOUT";
    public final static String REPORT = "REPORT";
    public final static String UNCHECKOUT = "UNCHECKOUT";
    public final static String UPDATE = "UPDATE";
    /**
     * The identifier uses an underscore, but the value keeps the hyphen of the method token.
     */
    public final static String VERSION_CONTROL = "VERSION-CONTROL";
    
     public final static String POST = "POST";
     public final static String CANCELUPLOAD = "CANCELUPLOAD";

    // Search
    public final static String SEARCH = "SEARCH";
}
