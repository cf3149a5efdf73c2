package com.welvevel.webdav.server.handler;

import com.welvevel.webdav.server.DavRequest;
import com.welvevel.webdav.server.DavResponse;
import com.welvevel.webdav.server.Engine;
import com.welvevel.webdav.server.HierarchyItem;
import com.welvevel.webdav.server.Logger;
import com.welvevel.webdav.server.deltav.History;
import com.welvevel.webdav.server.deltav.VersionableItem;
import com.welvevel.webdav.server.exceptions.DavException;
import com.welvevel.webdav.server.exceptions.WebDavStatus;

import java.io.IOException;

/**
 * Removes file or folder.
 */
final class DeleteHandler extends AbstractDavMethodHandler {

    /**
     * Constructs new instance of {@link DeleteHandler}.
     *
     * @param engine instance of WebDAV engine.
     * @param logger instance of logger.
     */
    protected DeleteHandler(Engine engine, Logger logger) {
        super(engine, logger);
    }

    /**
     * Processes DELETE request. Removes file or directory.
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

        // DELETE on a version history does not delete the item. It takes the item out of version
        // control, finding it through the history's current version.
        if (item instanceof History) {
            History history = (History) item;
            VersionableItem versionableItem = IfHelper.getVersionableItem(IfHelper.getCurrenVersion(history));
            versionableItem.putUnderVersionControl(false);
        } else {
            item.delete();
        }
        // An explicit zero length goes with 204, so no body is expected.
        getResponse().setContentLength(0L);
        setStatus(WebDavStatus.NO_CONTENT);
    }
}
