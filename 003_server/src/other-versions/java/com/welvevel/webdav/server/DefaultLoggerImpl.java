/*
 * Routes debug and error messages to the log of the ServletContext given at construction, so
 * output goes wherever the servlet container writes its log.
 */
package com.welvevel.webdav.server;

import javax.servlet.ServletContext;

public class DefaultLoggerImpl implements Logger {
    ServletContext context;

    public DefaultLoggerImpl(ServletContext context) {
        this.context = context;
    }

    @Override
    public void logDebug(String message) {
        context.log(message);
    }

    @Override
    public void logError(String message, Throwable ex) {
        context.log(message, ex);
    }

    @Override
    public boolean isDebugEnabled() {
        // Debug is reported as enabled regardless of context settings, so callers that check this
        // first will always build and send debug messages.
        return true;
    }
}
