package com.welvevel.webdav.server.handler;

import com.welvevel.webdav.server.Engine;
import com.welvevel.webdav.server.Folder;
import com.welvevel.webdav.server.HierarchyItem;
import com.welvevel.webdav.server.Logger;
import com.welvevel.webdav.server.exceptions.DavException;
import com.welvevel.webdav.server.exceptions.ServerException;
import com.welvevel.webdav.server.exceptions.WebDavStatus;
import com.welvevel.webdav.server.util.URIUtil;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * MOVE WebDAV method handler
 */
class MoveHandler extends BaseDavHandler {

    /**
     * Initializes a new instance.
     *
     * @param engine Engine that running handler
     * @param log    The <code>Logger</code> used to log errors
     */
    public MoveHandler(Engine engine, Logger log) {
        super(engine, log);
    }

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, HierarchyItem srcItem) throws DavException, IOException {
        super.processRequest(request, response, srcItem);
        // A move onto its own path is refused with 403. This check runs before the existence
        // check, so it applies even when the source is missing.
        if (URIUtil.uriEquals(getDestination(), getRequestPath())) {
            throw new ServerException(WebDavStatus.FORBIDDEN);
        }
        requireExists(srcItem);
        String dstPath = getDestination();
        Folder dstParent = getParent(dstPath);
        // The destination's parent folder must already exist, or the move fails with a conflict.
        if (dstParent == null) {
            throw new ServerException(WebDavStatus.CONFLICT);
        }
        String dstName = getName(dstPath);
        HierarchyItem dstItem = getEngine().getHierarchyItem(dstPath);
        if (dstItem != null) {
            // An existing destination is replaced only if requireOverwrite allows it. The status
            // is 204 when something was replaced and 201 otherwise.
            requireOverwrite();
        }
        srcItem.moveTo(dstParent, dstName);
        setStatus(dstItem != null ? WebDavStatus.NO_CONTENT : WebDavStatus.CREATED);
    }

}
