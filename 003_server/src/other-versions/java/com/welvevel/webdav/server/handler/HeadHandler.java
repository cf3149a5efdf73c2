/*
 * Answers a HEAD request for a stored file with the same metadata GET would send, but writes no
 * body. The request is first passed to the base handler, and the item is then checked for
 * existence and type. Content type, Last-Modified, a 200 status and the file's full length are set
 * on the response.
 */
package com.welvevel.webdav.server.handler;

import com.welvevel.webdav.server.Engine;
import com.welvevel.webdav.server.File;
import com.welvevel.webdav.server.HierarchyItem;
import com.welvevel.webdav.server.Logger;
import com.welvevel.webdav.server.exceptions.DavException;
import com.welvevel.webdav.server.exceptions.ServerException;
import com.welvevel.webdav.server.exceptions.WebDavStatus;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handler for HEAD WebDAV method
 */
class HeadHandler extends BaseDavHandler {

    public HeadHandler(Engine engine, Logger logger) {
        super(engine, logger);
    }

    public boolean getCalculateContentLength() {
        return false;
    }

    /**
     * Sends the same metadata headers as GET but no body. Collections get 405.
     */
    public void processRequest(HttpServletRequest request, HttpServletResponse response, HierarchyItem item) throws IOException,
            DavException {
        super.processRequest(request, response, item);
        requireExists(item);
        // The existence check runs first, so a missing item fails in requireExists, while an
        // existing folder or other non-File item gets 405.
        if (!(item instanceof File)) {
            throw new ServerException(WebDavStatus.METHOD_NOT_ALLOWED);
        }
        File res = (File) item;
        String contentType = res.getContentType();
        // A null content type leaves the response's content type unset.
        if (contentType != null) {
            getResponse().setContentType(contentType);
        }
        addHeader("Last-Modified", formatModified(res.getModified()));
        setStatus(WebDavStatus.OK);
        // Reports the full file length, because no Range header is processed here.
        getResponse().setHeader("Content-Length", Long.toString(res.getContentLength()));
    }

}
