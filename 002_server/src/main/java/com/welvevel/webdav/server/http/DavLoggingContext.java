/*
 * Declares the sink DefaultLoggerImpl sends plain and exception-carrying messages to.
 */
package com.welvevel.webdav.server.http;

public interface DavLoggingContext {

    void log(String msg);

    void log(String message, Throwable throwable);
}
