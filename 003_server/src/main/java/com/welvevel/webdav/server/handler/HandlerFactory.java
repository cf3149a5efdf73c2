/*
 * Chooses the handler for a request's HTTP method. createHandler compares the method name against
 * the MethodNames constants one at a time and builds a new handler bound to the given engine and
 * logger, so each call returns a fresh instance. Comparison uses String.equals, so it is exact and
 * case-sensitive, and a null method name throws NullPointerException at the first test.
 */
package com.welvevel.webdav.server.handler;

import com.welvevel.webdav.server.Engine;
import com.welvevel.webdav.server.Logger;
import com.welvevel.webdav.server.MethodHandler;

/**
 * Creates handlers according to HTTP method.
 */
public final class HandlerFactory {

    /**
     * Creates {@link MethodHandler} according to HTTP method and data store support .
     *
     * @param method HTTP method name
     * @param engine Server engine
     * @param logger Logger
     * @return Method handler
     */
    public static MethodHandler createHandler(String method, Engine engine, Logger logger) {
        // Because matching is exact, "get" or "Get" finds no handler. Each constant is a different
        // string, so at most one branch can match.
        if (method.equals(MethodNames.OPTIONS)) {
            return new OptionsHandler(engine, logger);
        }
        if (method.equals(MethodNames.PROPFIND)) {
            return new PropFindHandler(engine, logger);
        }
        if (method.equals(MethodNames.DELETE)) {
            return new DeleteHandler(engine, logger);
        }
        if (method.equals(MethodNames.GET)) {
            return new GetHandler(engine, logger);
        }
        if (method.equals(MethodNames.MKCOL)) {
            return new MkcolHandler(engine, logger);
        }
        if (method.equals(MethodNames.PUT)) {
            return new PutHandler(engine, logger);
        }
        if (method.equals(MethodNames.HEAD)) {
            return new HeadHandler(engine, logger);
        }
        if (method.equals(MethodNames.MOVE)) {
            return new MoveHandler(engine, logger);
        }
        if (method.equals(MethodNames.COPY)) {
            return new CopyHandler(engine, logger);
        }
        if (method.equals(MethodNames.LOCK)) {
            return new LockHandler(engine, logger);
        }
        if (method.equals(MethodNames.UNLOCK)) {
            return new UnlockHandler(engine, logger);
        }
        if (method.equals(MethodNames.PROPPATCH)) {
            return new PropPatchHandler(engine, logger);
        }
        if (method.equals(MethodNames.CHECKOUT)) {
            return new CheckOutHandler(engine, logger);
        }
        if (method.equals(MethodNames.CHECKIN)) {
            return new CheckInHandler(engine, logger);
        }
        // The constant holds the hyphenated token "VERSION-CONTROL", which is how this method name
        // appears on the request line.
        if (method.equals(MethodNames.VERSION_CONTROL)) {
            return new VersionControlHandler(engine, logger);
        }
        if (method.equals(MethodNames.UNCHECKOUT)) {
            return new UncheckOutHandler(engine, logger);
        }
        if (method.equals(MethodNames.UPDATE)) {
            return new UpdateHandler(engine, logger);
        }
        if (method.equals(MethodNames.REPORT)) {
            return new ReportHandler(engine, logger);
        }
        if (method.equals(MethodNames.POST)) {
            return new PostHandler(engine, logger);
        }
        if (method.equals(MethodNames.CANCELUPLOAD)) {
            return new CancelUploadHandler(engine, logger);
        }
        if (method.equals(MethodNames.SEARCH)) {
            return new SearchHandler(engine, logger);
        }
        // Any method not listed here, such as TRACE or a misspelt name, gives null, so callers
        // must check for null before using the handler.
        return null;
    }
}
