package com.welvevel.webdav.server.handler;

import com.welvevel.webdav.server.DavRequest;
import com.welvevel.webdav.server.DavResponse;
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

/**
 * Cancels file upload.
 */
final class CancelUploadHandler extends AbstractDavMethodHandler {

    /**
     * Construct a new instance of {@link CancelUploadHandler}.
     *
     * @param engine instance of WebDAV engine.
     * @param logger server logger.
     */
    public CancelUploadHandler(Engine engine, Logger logger) {
        super(engine, logger);
    }

    /**
     * Processes CancelUpload request.
     *
     * @param request  instance of {@link DavRequest}.
     * @param response instance of {@link DavResponse}.
     * @param item     instance of item to process request or null if item doesn't exists.
     * @throws DavException if WebDav exception occurs.
     * @throws IOException  if I/O exception occurs.
     */
    @Override
    public final void processRequest(final DavRequest request, final DavResponse response, final HierarchyItem item)
            throws DavException, IOException {
        super.processRequest(request, response, item);

        // A false result ends the request here.
        if (!checkPreconditions(item, WebDavStatus.PRECONDITION_FAILED)) {
            return;
        }

        if (!ensureExists(item)) {
            return;
        }

        ResumableUpload uploadItem = item instanceof ResumableUpload ? (ResumableUpload) item : null;

        // Only items that support resumable upload can cancel; any other item gets 409.
        if (uploadItem == null) {
            throw new ServerException(WebDavStatus.CONFLICT);
        }

        // The upload is cancelled before any checkout is undone, so it stays cancelled even if
        // unCheckOut throws.
        uploadItem.cancelUpload();

        VersionableItem versionableItem = item instanceof VersionableItem ? (VersionableItem) item : null;
        AutoVersion autoVersion;

        // Only checkouts made automatically by PUT are rolled back. CHECKOUT clears both flags, so
        // a checkout the client made survives a cancel.
        if (versionableItem != null && versionableItem.getVersionHistory() != null) {
            autoVersion = versionableItem.getAutoVersion();
            // In the check-in modes, PUT sets checkInOnFileComplete only when it made the checkout
            // itself.
            if (autoVersion == AutoVersion.CheckOutCheckIn) {
                // auto-checkout-checkin item
                if (versionableItem.isCheckedOut() && uploadItem.getCheckInOnFileComplete()) {
                    versionableItem.unCheckOut();
                }

            } else if (autoVersion == AutoVersion.CheckOutUnlockedCheckIn) {
                // auto-checkout-unlocked-checkin item
                if (versionableItem.isCheckedOut() && uploadItem.getCheckInOnFileComplete()) {
                    versionableItem.unCheckOut();
                }
            } else if (autoVersion == AutoVersion.CheckOut) {
                // auto-checkout item
                if (versionableItem.isCheckedOut() && versionableItem.getAutoCheckIn()) {
                    versionableItem.unCheckOut();
                }
            } else if (autoVersion == AutoVersion.LockedCheckOut) {
                // auto-locked-checkout item
                if (versionableItem.isCheckedOut() && versionableItem.getAutoCheckIn()) {
                    versionableItem.unCheckOut();
                }
            }
        }

        setStatus(WebDavStatus.OK);
    }
}
