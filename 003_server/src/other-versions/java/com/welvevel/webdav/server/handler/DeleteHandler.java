/*
 * Deletes an existing item and answers 200 with an empty body. A version history is not deleted
 * itself; instead its versionable item, reached through the current version, is taken out of
 * version control.
 */
package com.welvevel.webdav.server.handler;

import com.welvevel.webdav.server.Engine;
import com.welvevel.webdav.server.HierarchyItem;
import com.welvevel.webdav.server.Logger;
import com.welvevel.webdav.server.deltav.History;
import com.welvevel.webdav.server.exceptions.DavException;
import com.welvevel.webdav.server.exceptions.WebDavStatus;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles the WebDAV DELETE requests
 */
class DeleteHandler extends BaseDavHandler {

	protected DeleteHandler(Engine engine, Logger logger) {
		super(engine, logger);
	}

	@Override
	public void processRequest(HttpServletRequest request, HttpServletResponse response, HierarchyItem item) throws DavException, IOException {
		super.processRequest(request, response, item);
		requireExists(item);
		
		if (item instanceof History) {
            History versionHistory = (History) item;
            // The item that owns the history stays in place, and only its version control is
            // turned off.
            IfHelper.getVersionableItem(IfHelper.getCurrenVersion(versionHistory)).putUnderVersionControl(false);
        } else {
            item.delete();
        }
        
        getResponse().setContentLength(0);
        setStatus(WebDavStatus.OK);
	}
}
