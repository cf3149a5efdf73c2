/*
 * Handles a VERSION-CONTROL request. After the inherited setup and the precondition and existence
 * checks, an item that is not versionable is refused with METHOD_NOT_ALLOWED. A versionable item
 * is put under version control only when it has no version history yet.
 */
package com.welvevel.webdav.server.handler;

import com.welvevel.webdav.server.DavRequest;
import com.welvevel.webdav.server.DavResponse;
import com.welvevel.webdav.server.Engine;
import com.welvevel.webdav.server.HierarchyItem;
import com.welvevel.webdav.server.Logger;
import com.welvevel.webdav.server.deltav.VersionableItem;
import com.welvevel.webdav.server.exceptions.DavException;
import com.welvevel.webdav.server.exceptions.ServerException;
import com.welvevel.webdav.server.exceptions.WebDavStatus;

import java.io.IOException;

/**
 * The VERSION-CONTROL method creates a new version history. If versionable item version control already
 * exists then version history will not be created.
 */
final class VersionControlHandler extends AbstractDavMethodHandler {

	public VersionControlHandler(Engine engine, Logger logger) {
		super(engine, logger);
	}

	@Override
	public final void processRequest(DavRequest req, DavResponse resp, HierarchyItem item)
			throws DavException, IOException {
		super.processRequest(req, resp, item);
		if (!checkPreconditions(item, WebDavStatus.PRECONDITION_FAILED)) return;
		// When either check returns false, the method returns without setting any status itself.
		if (!ensureExists(item)) return;
		VersionableItem versionableItem = item instanceof VersionableItem ? (VersionableItem) item : null;
		if (versionableItem == null) {
			throw new ServerException(WebDavStatus.METHOD_NOT_ALLOWED);
		}
		if (versionableItem.getVersionHistory() == null) {
			versionableItem.putUnderVersionControl(true);
		}
		// OK is also sent when a version history already existed, so a repeated request succeeds
		// and changes nothing.
		setStatus(WebDavStatus.OK);
	}
}
