package com.welvevel.webdav.server;

import com.welvevel.webdav.server.exceptions.DavException;

import java.io.IOException;

/**
 * Instances of this interface handle one or more WebDAV method.
 */
public interface MethodHandler {
    /**
     * Process the input request.
     *
     * @param request    WebDav request.
     * @param response   WebDav response.
     * @param hierItem   requested item.
     * @throws com.welvevel.webdav.server.exceptions.DavException
     * @throws IOException
     */
    void processRequest(DavRequest request, DavResponse response, HierarchyItem hierItem) throws DavException,
            IOException;

    /**
     * Whether current implementation will log input request or not.
     *
     * @return <code>true</code> if input request logging is enabled. Otherwise, <code>false</code>.
     */
    boolean getLogInput();

    /**
     * Whether current implementation will log output request or not.
     *
     * @return <code>true</code> if output request logging is enabled. Otherwise, <code>false</code>.
     */
    boolean getLogOutput();

    /**
     * Whether current implementation will calculate content length or not.
     *
     * @return <code>true</code> if calculation of content length implemented. Otherwise, <code>false</code>.
     */
    boolean getCalculateContentLength();
}
