/*
 * Copies an existing item to the Destination path and answers 201 for a new destination or 204 for
 * a replaced one. A destination equal to the request path gets 403 and a missing destination
 * parent gets 409. An existing destination must pass requireOverwrite before anything is copied.
 */
package com.welvevel.webdav.server.handler;

import com.welvevel.webdav.server.Engine;
import com.welvevel.webdav.server.Folder;
import com.welvevel.webdav.server.HierarchyItem;
import com.welvevel.webdav.server.Logger;
import com.welvevel.webdav.server.exceptions.DavException;
import com.welvevel.webdav.server.exceptions.ServerException;
import com.welvevel.webdav.server.exceptions.WebDavStatus;
import com.welvevel.webdav.server.util.URIUtil;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles the WebDAV COPY requests
 */
class CopyHandler extends BaseDavHandler {
	public CopyHandler(Engine engine, Logger log) {
		super(engine, log);
	}

	@Override
	public void processRequest(HttpServletRequest request, HttpServletResponse response, HierarchyItem srcItem) throws DavException, IOException {
		super.processRequest(request, response, srcItem);

		// This runs before requireExists, so a copy onto itself answers 403 even when the source
		// is missing.
		if (URIUtil.uriEquals(getRequestPath(), getDestination())) {
			throw new ServerException(WebDavStatus.FORBIDDEN);
		}
		requireExists(srcItem);
		String dstPath = getDestination();
		String dstName = getName(dstPath);
		Folder dstParent = getParent(dstPath);
		if (dstParent == null) {
			throw new ServerException(WebDavStatus.CONFLICT);
		}
		HierarchyItem dstItem = getEngine().getHierarchyItem(dstPath);
		if (dstItem != null) {
			requireOverwrite();
		}
		// A missing Depth or "infinity" in any letter case gives a deep copy. Any other value,
		// such as "0", passes false.
		srcItem.copyTo(dstParent, dstName, getDepth() == null || getDepth().toLowerCase().equals(Depth.INFINITY));
		// 204 when an existing destination was replaced, 201 when it was created.
		setStatus(dstItem != null ? WebDavStatus.NO_CONTENT : WebDavStatus.CREATED);
	}
}
