/*
 * Checks out a version-controlled item that is currently checked in and answers 200 with
 * Cache-Control: no-cache. An item that is not versionable or has no version history gets 409, and
 * an item that is already checked out gets 409 with the DAV: must-be-checked-in condition.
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
import com.welvevel.webdav.server.resumableupload.ResumableUpload;

import java.io.IOException;

/**
 * Handles the DeltaV CHECKOUT requests
 *
 */
class CheckoutHandler extends BaseDavHandler {

	public CheckoutHandler(Engine engine, Logger log) {
		super(engine, log);
	}

	@Override
	public void processRequest(DavRequest request, DavResponse response, HierarchyItem item) throws DavException, IOException {
		super.processRequest(request, response, item);
		if (!exists(item)) return;
		VersionableItem verItem = item instanceof VersionableItem ? (VersionableItem) item : null;

		if (verItem != null && verItem.getVersionHistory() != null) {
		    if (!verItem.isCheckedOut()) {
		        verItem.checkOut();
		        // An explicit checkout clears both auto flags. BaseUploadHandler's
		        // autoVersionLogic then leaves an already checked-out item checked out, since it
		        // checks one in only when CheckInOnFileComplete is set. The cancel-upload handler
		        // likewise keeps the checkout, since it undoes one only when a flag is set.
		        verItem.setAutoCheckIn(false);
                if (verItem instanceof ResumableUpload) {
                    ((ResumableUpload) verItem).setCheckInOnFileComplete(false);
                }
		        addHeader("Cache-Control", "no-cache");
		        setStatus(WebDavStatus.OK);
		    } else {
		        throw new ConflictException("", Constants.DAV, Condition.MUST_BE_CHECKED_IN);
		    }
		} else {
            throw new ServerException(WebDavStatus.CONFLICT);
        }
		
	}
}
