package com.welvevel.webdav.server.handler;

import com.welvevel.webdav.server.DavRequest;
import com.welvevel.webdav.server.DavResponse;
import com.welvevel.webdav.server.Engine;
import com.welvevel.webdav.server.File;
import com.welvevel.webdav.server.HierarchyItem;
import com.welvevel.webdav.server.Logger;
import com.welvevel.webdav.server.exceptions.DavException;
import com.welvevel.webdav.server.exceptions.ServerException;
import com.welvevel.webdav.server.exceptions.WebDavStatus;

import java.io.IOException;

/**
 * Sends only headers to user agent.
 */
final class HeadHandler extends AbstractDavMethodHandler {

    /**
     * Constructs new instance of {@link HeadHandler}.
     *
     * @param engine instance of WebDAV engine.
     * @param logger instance of logger.
     */
    public HeadHandler(Engine engine, Logger logger) {
        super(engine, logger);
    }

    /**
     * HeadHandler sets content length itself.
     *
     * @return false
     */
    @Override
    public final boolean getCalculateContentLength() {
        return false;
    }

    /**
     * Processes HEAD request: sends the file's headers without the body.
     *
     * @param request  {@link DavRequest} instance.
     * @param response {@link DavResponse} instance.
     * @param item     instance of item to process request or null if item doesn't exists.
     * @throws IOException  If I/O exception occurs.
     * @throws DavException If WebDAV exception occurs.
     */
    @Override
    public final void processRequest(DavRequest request, DavResponse response, HierarchyItem item)
            throws IOException, DavException {
        super.processRequest(request, response, item);
        // A failed condition does not stop HEAD. Headers are still sent, and OK is set only when
        // the condition passed.
        boolean result = checkPreconditions(item, WebDavStatus.PRECONDITION_FAILED);

        if (!ensureExists(item)) {
            return;
        }

        if (result) {
            setStatus(WebDavStatus.OK);
        }

        // Only files have headers to report; folders get 405.
        if (!(item instanceof File)) {
            throw new ServerException(WebDavStatus.METHOD_NOT_ALLOWED);
        }
        File resource = (File) item;
        String type = resource.getContentType();
        if (null != type) {
            getResponse().setContentType(type);
        }
        long lastModified = resource.getModified();
        addHeader("Last-Modified", formatHttpDate(lastModified));

        if (resource.getEtag() != null) {
            addHeader("ETag", "\"" + resource.getEtag() + "\"");
        }

        // The full file length is reported even though no body is sent, so the client learns the
        // size.
        getResponse().setContentLength(resource.getContentLength());
    }


}
