package com.welvevel.webdav.server.handler;

import com.welvevel.webdav.server.DavRequest;
import com.welvevel.webdav.server.DavResponse;
import com.welvevel.webdav.server.Engine;
import com.welvevel.webdav.server.HierarchyItem;
import com.welvevel.webdav.server.Logger;
import com.welvevel.webdav.server.deltav.VersionableItem;
import com.welvevel.webdav.server.exceptions.ConflictException;
import com.welvevel.webdav.server.exceptions.DavException;
import com.welvevel.webdav.server.exceptions.WebDavStatus;

import java.io.IOException;

/**
 * Uncheckout handler implementation, handles all UNCHECKOUT requests to file.
 */
public class UncheckoutHandler extends BaseDavHandler {
    /**
     * Creates new instance of this class
     *
     * @param engine Current Engine
     * @param log  Current Logger
     */
    public UncheckoutHandler(Engine engine, Logger log) {
        super(engine, log);
    }

    /**
     * Processes HTTP request.
     *
     * @param request  Current servlet request
     * @param response Current servlet response
     * @throws java.io.IOException If some error occurs during processing
     * @throws DavException        If some error occurs during processing
     */
    @Override
    public void processRequest(DavRequest request, DavResponse response, HierarchyItem requestedItem) throws IOException, DavException {
        super.processRequest(request, response, requestedItem);
        if (!exists(requestedItem)) return;
        VersionableItem verItem = requestedItem instanceof VersionableItem ? (VersionableItem) requestedItem : null;
        // UNCHECKOUT applies only to items under version control. Others get CONFLICT.
        if (verItem == null || verItem.getVersionHistory() == null) {
            throw new ConflictException();
        }
        if (verItem.isCheckedOut()) {
            verItem.unCheckOut();
        } else {
            // Reports the DAV:must-be-checked-out precondition.
            throw new ConflictException("Must be checked out", "DAV:", "must-be-checked-out");
        }
        setStatus(WebDavStatus.OK);
        // Keeps clients from caching the result of the state change.
        addHeader("Cache-Control", "no-cache");
    }
}
