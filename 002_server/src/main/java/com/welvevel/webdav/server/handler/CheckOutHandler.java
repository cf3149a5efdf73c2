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
import com.welvevel.webdav.server.resumableupload.ResumableUpload;

import java.io.IOException;

/**
 * Performs checking out of items with deltav CHECKOUT method.
 */
final class CheckOutHandler extends AbstractDavMethodHandler {

    /**
     * Construct a new instance of {@link com.welvevel.webdav.server.handler.CheckOutHandler}.
     *
     * @param engine instance of WebDAV engine.
     * @param logger server logger.
     */
    public CheckOutHandler(Engine engine, Logger logger) {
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
        // Only items under version control can be checked out. Any other item gets 409.
        if (versionableItem != null && versionableItem.getVersionHistory() != null) {
            if (versionableItem.isCheckedOut()) {
                //already checked-out
                throw new ConflictException("", "DAV:", "must-be-checked-in");
            }
            // An explicit checkout clears both auto flags. A later completing PUT then will not
            // check the item in, and CancelUpload will not undo the checkout.
            versionableItem.checkOut();
            versionableItem.setAutoCheckIn(false);
            if (versionableItem instanceof ResumableUpload) {
                ((ResumableUpload) versionableItem).setCheckInOnFileComplete(false);
            }
            // Caching is turned off because the checked-out state just changed.
            addHeader("Cache-Control", "no-cache");
            setStatus(WebDavStatus.OK);
        } else {
            throw new ServerException(WebDavStatus.CONFLICT);
        }
    }
}
