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
 * The UNCHECKOUT method cancels the checkout of a version-controlled resource.
 * The versionable item must be under version control and checked out,
 * otherwise a conflict is reported.
 */
final class UncheckOutHandler extends AbstractDavMethodHandler {

	/**
	 * Constructor.
	 *
	 * @param engine The {@link Engine} instance.
	 * @param logger   The {@link Logger} instance.
	 */
	UncheckOutHandler(Engine engine, Logger logger) {
		super(engine, logger);
	}

	/**
	 * Processes a WebDAV UNCHECKOUT method request.
	 *
	 * @param req  - server request
	 * @param resp - server response
	 * @param item - The hierarchy
	 * @throws IOException  if an I/O error occurs
	 * @throws DavException If there an error that must be handled.
	 */
	@Override
	public final void processRequest(DavRequest req, DavResponse resp, HierarchyItem item) throws IOException, DavException {
		super.processRequest(req, resp, item);
		// Preconditions are evaluated before the existence check, so a failed precondition is
		// reported even for a missing item.
		if (!checkPreconditions(item, WebDavStatus.PRECONDITION_FAILED)) return;
		if (!ensureExists(item)) return;

		// Both a non-versionable item and a versionable item without a version history get 409
		// Conflict here, not 405.
		VersionableItem vItem = item instanceof VersionableItem ? (VersionableItem) item : null;
		if (vItem == null || vItem.getVersionHistory() == null) {
			throw new ConflictException();
		}
		// Only a checked-out item can be unchecked out. A checked-in item falls through to the
		// must-be-checked-out conflict.
		if (vItem.isCheckedOut()) {
			vItem.unCheckOut();
			setStatus(WebDavStatus.OK);
			addHeader("Cache-Control", "no-cache");
			return;
		}
		throw new ConflictException("Must be checked out", "DAV:", "must-be-checked-out");
	}
}
