/*
 * Handles a VERSION-CONTROL request. The item must exist and be versionable, otherwise the request
 * gets 404 handling from requireExists or a 405. An item that has no version history is put under
 * version control, and the request then answers 200.
 */
package com.welvevel.webdav.server.handler;

import com.welvevel.webdav.server.Engine;
import com.welvevel.webdav.server.HierarchyItem;
import com.welvevel.webdav.server.Logger;
import com.welvevel.webdav.server.deltav.VersionableItem;
import com.welvevel.webdav.server.exceptions.DavException;
import com.welvevel.webdav.server.exceptions.ServerException;
import com.welvevel.webdav.server.exceptions.WebDavStatus;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class VersionControlHandler extends BaseDavHandler {

    public VersionControlHandler(Engine engine, Logger logger) {
        super(engine, logger);
    }

    public void processRequest(HttpServletRequest request,
                               HttpServletResponse response, HierarchyItem item)
            throws DavException, IOException {
        super.processRequest(request, response, item);
        requireExists(item);

        VersionableItem versionableItem = item instanceof VersionableItem ? (VersionableItem) item : null;
        if (versionableItem == null) {
            throw new ServerException(WebDavStatus.METHOD_NOT_ALLOWED);
        }

        // An item that already has a version history is left unchanged but still gets 200.
        if (versionableItem.getVersionHistory() == null) {
            versionableItem.putUnderVersionControl(true);
        }

        setStatus(WebDavStatus.OK);
    }
}
