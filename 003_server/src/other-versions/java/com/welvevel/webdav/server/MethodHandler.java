package com.welvevel.webdav.server;

import com.welvevel.webdav.server.exceptions.DavException;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base interface intended to implement handlers of WebDAV methods.
 */
public interface MethodHandler {

    /**
     * Process WebDAV request.
     * @param request  Request action to process.
     * @param response Response to send report back.
     * @param item     A resource item to apply action to. If this parameter is {@code null}, then method should handle it
     *                 on its own.
     * @throws com.welvevel.webdav.server.exceptions.DavException
     *
     * @throws IOException
     */
    void processRequest(HttpServletRequest request, HttpServletResponse response, HierarchyItem item)
            throws DavException, IOException;

    /**
     * Whether input should be logged.
     *
     * @return {@code true} if the request body should be logged, otherwise - {@code false}.
     */
    boolean getLogInput();

    /**
     * Whether output should be logged.
     *
     * @return {@code true} if the response body should be logged, otherwise - {@code false}.
     */
    boolean getLogOutput();

    /**
     * Whether content length should be calculated.
     *
     * @return {@code true} if the response content length should be calculated, otherwise - {@code false}.
     */
    boolean getCalculateContentLength();
}
