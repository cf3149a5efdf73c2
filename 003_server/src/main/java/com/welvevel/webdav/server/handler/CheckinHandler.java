/*
 * Checks in a checked-out, version-controlled item and answers 201 with a Location header built
 * from the value that checkIn returns. An item that is not versionable or has no version history
 * gets 409, and an item that is already checked in gets 409 with the DAV: must-be-checked-out
 * condition.
 */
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
 * Handles WebDAV Checkin extension method
 */
class CheckinHandler extends BaseDavHandler {

    public CheckinHandler(Engine engine, Logger log) {
        super(engine, log);
    }

    @Override
    public void processRequest(DavRequest request, DavResponse response, HierarchyItem item) throws DavException, IOException {
        super.processRequest(request, response, item);
        // A missing item ends processing here without this handler setting a status.
        if (!exists(item)) return;
        VersionableItem verItem = item instanceof VersionableItem ? (VersionableItem) item : null;
        if (verItem != null && verItem.getVersionHistory() != null) {
            String location = null;
            if (verItem.isCheckedOut()) {
                // The value checkIn returns is the only input to the Location header set below.
                location = verItem.checkIn();
            } else {
                throw new ConflictException("", Constants.DAV, Condition.MUST_BE_CHECKED_OUT);
            }
            setStatus(WebDavStatus.CREATED);
            addHeader("Cache-Control", "no-cache");
            addHeader("Location", RequestUtil.createUrl(location, request));
        } else {
            throw new ServerException(WebDavStatus.CONFLICT);
        }
    }
}
