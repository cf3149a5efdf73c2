package com.welvevel.webdav.server.handler;

import com.welvevel.webdav.server.DavRequest;
import com.welvevel.webdav.server.DavResponse;
import com.welvevel.webdav.server.Engine;
import com.welvevel.webdav.server.HierarchyItem;
import com.welvevel.webdav.server.Logger;
import com.welvevel.webdav.server.deltav.VersionableItem;
import com.welvevel.webdav.server.exceptions.ConflictException;
import com.welvevel.webdav.server.exceptions.DavException;
import com.welvevel.webdav.server.exceptions.ServerException;
import com.welvevel.webdav.server.exceptions.WebDavStatus;
import com.welvevel.webdav.server.util.RequestUtil;

import java.io.IOException;

/**
 * Performs checking in of items with deltav CHECKIN method.
 */
final class CheckInHandler extends AbstractDavMethodHandler {

    /**
     * Construct a new instance of {@link CheckInHandler}.
     *
     * @param engine instance of WebDAV engine.
     * @param logger server logger.
     */
    public CheckInHandler(Engine engine, Logger logger) {
        super(engine, logger);
    }

    /**
     * Processes request.
     *
     * @param request  {@link DavRequest} instance.
     * @param response {@link DavResponse} instance.
     * @param item     instance of item to process request or null if item doesn't exists.
     * @throws DavException If WebDAV exception occurs.
     * @throws IOException  If I/O exception occurs.
     */
    @Override
    public final void processRequest(DavRequest request, DavResponse response, HierarchyItem item) throws DavException,
            IOException {
        super.processRequest(request, response, item);

        if (!checkPreconditions(item, WebDavStatus.PRECONDITION_FAILED)) {
            return;
        }

        if (!ensureExists(item)) {
            return;
        }

        VersionableItem versionableItem = item instanceof VersionableItem ? (VersionableItem) item : null;
        // Items outside version control cannot be checked in and get 409.
        if (versionableItem != null && versionableItem.getVersionHistory() != null) {
            if (!versionableItem.isCheckedOut()) {
                //item already checked-in
                throw new ConflictException("", "DAV:", "must-be-checked-out");
            }
            // checkIn returns the path of the new version. It becomes the Location of the 201
            // response, resolved against the request URL.
            String versionPath = versionableItem.checkIn();
            setStatus(WebDavStatus.CREATED);
            // Caching is turned off because the response describes a version that was just
            // created.
            addHeader("Cache-Control", "no-cache");
            addHeader("Location", RequestUtil.createUrl(versionPath, request));
        } else {
            throw new ServerException(WebDavStatus.CONFLICT);
        }
    }
}
