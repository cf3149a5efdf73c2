/*
 * Cancels a resumable upload on an existing item, then for a version-controlled item undoes the
 * checkout that an automatic upload made. The flag that marks such a checkout depends on the
 * auto-version mode. It is CheckInOnFileComplete for the two check-in modes and AutoCheckIn for
 * CheckOut and LockedCheckOut, and any other mode leaves the checkout state alone. An item without
 * resumable-upload support gets 409, and success answers 200.
 */
package com.welvevel.webdav.server.handler;

import com.welvevel.webdav.server.Engine;
import com.welvevel.webdav.server.HierarchyItem;
import com.welvevel.webdav.server.Logger;
import com.welvevel.webdav.server.deltav.AutoVersion;
import com.welvevel.webdav.server.deltav.VersionableItem;
import com.welvevel.webdav.server.exceptions.DavException;
import com.welvevel.webdav.server.exceptions.ServerException;
import com.welvevel.webdav.server.exceptions.WebDavStatus;
import com.welvevel.webdav.server.resumableupload.ResumableUpload;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class CancelUploadHandler extends BaseDavHandler {
    public CancelUploadHandler(Engine engine, Logger log) {
        super(engine, log);
    }

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, HierarchyItem item) throws DavException, IOException {
        super.processRequest(request, response, item);
        requireExists(item);


        ResumableUpload resItem = item instanceof ResumableUpload ? (ResumableUpload) item : null;

        if (resItem == null) {
            throw new ServerException(WebDavStatus.CONFLICT);
        }

        resItem.cancelUpload();

        VersionableItem verItem = item instanceof VersionableItem ? (VersionableItem) item : null;
        if (verItem != null && verItem.getVersionHistory() != null) {
            AutoVersion autoVersion = verItem.getAutoVersion();

            if (autoVersion == AutoVersion.CheckOutCheckIn) {
                // autoVersionLogic in BaseUploadHandler sets this flag when it performs the
                // checkout itself, and an explicit CHECKOUT clears it, so a checkout the client
                // asked for survives the cancel.
                if (verItem.isCheckedOut() && (resItem.getCheckInOnFileComplete())) {
                    verItem.unCheckOut();
                }
            } else if (autoVersion == AutoVersion.CheckOutUnlockedCheckIn) {
                if (verItem.isCheckedOut() && (resItem.getCheckInOnFileComplete())) {
                    verItem.unCheckOut();
                }
            } else if (autoVersion == AutoVersion.CheckOut) {
                // autoVersionLogic sets AutoCheckIn true after its own checkout, and an explicit
                // CHECKOUT sets it false, so only the first case is undone.
                if (verItem.isCheckedOut() && verItem.getAutoCheckIn()) {
                    verItem.unCheckOut();
                }
            } else if (autoVersion == AutoVersion.LockedCheckOut) {
                if (verItem.isCheckedOut() && verItem.getAutoCheckIn()) {
                    verItem.unCheckOut();
                }
            }
        }

        setStatus(WebDavStatus.OK);
    }
}
