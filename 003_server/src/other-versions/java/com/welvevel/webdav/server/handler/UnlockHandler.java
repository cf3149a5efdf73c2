package com.welvevel.webdav.server.handler;

import com.welvevel.webdav.server.Engine;
import com.welvevel.webdav.server.HierarchyItem;
import com.welvevel.webdav.server.Lock;
import com.welvevel.webdav.server.Logger;
import com.welvevel.webdav.server.deltav.VersionableItem;
import com.welvevel.webdav.server.exceptions.DavException;
import com.welvevel.webdav.server.exceptions.ServerException;
import com.welvevel.webdav.server.exceptions.WebDavStatus;
import com.welvevel.webdav.server.util.RequestUtil;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class UnlockHandler extends BaseDavHandler {
    /**
     * Creates new instance of this class
     *
     * @param engine Current Engine
     * @param log  Current Logger
     */
    public UnlockHandler(Engine engine, Logger log) {
        super(engine, log);
    }

    /**
     * Processes HTTP request.
     *
     * @param request       Current servlet request
     * @param response      Current servlet response
     * @param requestedItem Item to unlock
     * @throws java.io.IOException If some error occurs during processing
     * @throws DavException        If some error occurs during processing
     */
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, HierarchyItem requestedItem) throws IOException, DavException {
        super.processRequest(request, response, requestedItem);

        String token;
        try {
            // Any failure while reading the Lock-Token header gives BAD_REQUEST. The header is
            // checked before the item's existence.
            token = RequestUtil.getGuidFromToken(getRequest().getHeader("Lock-Token"));
        } catch (Throwable ex) {
            throw new ServerException(WebDavStatus.BAD_REQUEST);
        }

        requireExists(requestedItem);
        Lock lockedItem = requestedItem instanceof Lock ? (Lock) requestedItem : null;

        // Items that cannot be locked get METHOD_NOT_ALLOWED.
        if (lockedItem == null) {
            throw new ServerException(WebDavStatus.METHOD_NOT_ALLOWED);
        }

        VersionableItem verItem = requestedItem instanceof VersionableItem ? (VersionableItem) requestedItem : null;

        //Check in the item if it is checked out with auto check-in
        if (verItem != null && verItem.getVersionHistory() != null
                && verItem.isCheckedOut()
                && verItem.getAutoCheckIn()) {
            // Completes the deferred check-in set up by the auto-version modes that turn on auto
            // check-in. It runs before the lock is released.
            verItem.checkIn();
        }

        lockedItem.unlock(token);

        setStatus(WebDavStatus.NO_CONTENT);
    }
}
