/*
 * Implements Logger by forwarding each message, with or without its exception, to the
 * DavLoggingContext given at construction.
 */
package com.welvevel.webdav.server;

import com.welvevel.webdav.server.http.DavLoggingContext;

public class DefaultLoggerImpl implements Logger {

    private DavLoggingContext context;

    public DefaultLoggerImpl(DavLoggingContext context) {
        this.context = context;
    }

    @Override
    public void logDebug(String msg) {
        context.log(msg);
    }

    @Override
    public void logError(String msg, Throwable exception) {
        context.log(msg, exception);
    }

    @Override
    public boolean isDebugEnabled() {
        // Fixed at true, so callers that check this before logging always build and send debug
        // messages.
        return true;
    }
}
