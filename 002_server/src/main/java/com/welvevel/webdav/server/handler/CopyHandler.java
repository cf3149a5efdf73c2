package com.welvevel.webdav.server.handler;

import com.welvevel.webdav.server.DavRequest;
import com.welvevel.webdav.server.DavResponse;
import com.welvevel.webdav.server.Engine;
import com.welvevel.webdav.server.Folder;
import com.welvevel.webdav.server.HierarchyItem;
import com.welvevel.webdav.server.Logger;
import com.welvevel.webdav.server.exceptions.DavException;
import com.welvevel.webdav.server.exceptions.ServerException;
import com.welvevel.webdav.server.exceptions.WebDavStatus;
import com.welvevel.webdav.server.util.URIUtil;

import java.io.IOException;

/**
 * Copies item to a new place.
 */
final class CopyHandler extends AbstractDavMethodHandler {

    /**
     * Construct a new instance of {@link com.welvevel.webdav.server.handler.CopyHandler}.
     *
     * @param engine instance of WebDAV engine.
     * @param logger server logger.
     */
    public CopyHandler(Engine engine, Logger logger) {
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

        // Copying an item onto its own path is refused with 403, before preconditions or existence
        // are checked.
        if (URIUtil.uriEquals(getRequestPath(), getDestinationPath())) {
            throw new ServerException(WebDavStatus.FORBIDDEN);
        }

        if (!checkPreconditions(item, WebDavStatus.PRECONDITION_FAILED)) {
            return;
        }

        if (!ensureExists(item)) {
            return;
        }

        String dstPath = getDestinationPath();
        String destinationName = getDecodedName(dstPath);

        // Get parent folder for destination item
        Folder parentFolder = getParentFolder(dstPath);
        // The destination's parent folder must already exist; if not, the request fails with 409.
        if (parentFolder == null) {
            throw new ServerException(WebDavStatus.CONFLICT);
        }

        // This check applies only when something already exists at the destination.
        boolean replaced = getEngine().getHierarchyItem(dstPath) != null;
        if (replaced) {

            // throw an exception if overwrite header is not specified
            requireOverwriteHeader();
        }

        // The copy is deep when Depth is absent or equals "infinity" in any case. Any other value,
        // such as "0", copies only the item itself (copyTo takes "shallow").
        item.copyTo(parentFolder, destinationName,
                !(getDepthHeader() == null || getDepthHeader().toLowerCase().equals("infinity")));

        // 204 is returned when an existing destination was replaced, 201 when it was created.
        setStatus(replaced ? WebDavStatus.NO_CONTENT : WebDavStatus.CREATED);
    }
}
