package com.welvevel.webdav.server.handler;

import com.welvevel.webdav.server.DavRequest;
import com.welvevel.webdav.server.DavResponse;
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

/**
 * Removes a lock from a lockable hierarchy item.
 */
final class UnlockHandler extends AbstractDavMethodHandler {

	public UnlockHandler(Engine engine, Logger logger) {
		super(engine, logger);
	}

	/**
	 * Processes a WebDAV UNLOCK method request.
	 *
	 * @param req  - {@link DavRequest} instance.
	 * @param resp - {@link DavResponse} instance.
	 * @param item The hierarhy.
	 * @throws IOException  if an I/O error occurs
	 * @throws DavException if there's an error that must be handled.
	 */
	@Override
	public final void processRequest(DavRequest req, DavResponse resp, HierarchyItem item) throws IOException, DavException {
		super.processRequest(req, resp, item);
		if (!checkPreconditions(item, WebDavStatus.PRECONDITION_FAILED)) return;
		String token;
		// Any Throwable from reading or parsing the Lock-Token header becomes 400 Bad Request.
		// This happens before the existence check, so a bad token gives 400 even for a missing
		// item.
		try {
			String lockTokenHeader = getRequest().getHeader("Lock-Token");
			token = RequestUtil.getGuidFromToken(lockTokenHeader);
		} catch (Throwable e) {
			throw new ServerException(WebDavStatus.BAD_REQUEST);
		}
		if (!ensureExists(item)) return;
		// Only items implementing Lock can be unlocked. Any other item gets 405.
		Lock lockedItem = item instanceof Lock ? (Lock) item : null;
		if (lockedItem == null) {
			throw new ServerException(WebDavStatus.METHOD_NOT_ALLOWED);
		}
		VersionableItem vItem = item instanceof VersionableItem ? (VersionableItem) item : null;
		if (vItem != null && vItem.getVersionHistory() != null) {
			// An item that was checked out automatically is checked in before the lock is
			// released. If checkIn throws, unlock is never reached and the lock stays in place.
			if (vItem.isCheckedOut() && vItem.getAutoCheckIn()) {
				vItem.checkIn();
			}
		}
		lockedItem.unlock(token);
		setStatus(WebDavStatus.NO_CONTENT);
	}
}
