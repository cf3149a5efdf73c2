/*
 * Creates a folder for MKCOL at a path where nothing exists yet. After the base handler takes the
 * request, an existing item is refused with NOT_ALLOWED and a missing parent is refused by
 * requireParentExists. Otherwise the parent creates the named folder and the reply is CREATED.
 */
package com.welvevel.webdav.server.handler;

import com.welvevel.webdav.server.Engine;
import com.welvevel.webdav.server.Folder;
import com.welvevel.webdav.server.HierarchyItem;
import com.welvevel.webdav.server.Logger;
import com.welvevel.webdav.server.exceptions.DavException;
import com.welvevel.webdav.server.exceptions.ServerException;
import com.welvevel.webdav.server.exceptions.WebDavStatus;

import java.io.IOException;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * MKCOL WebDAV method handler
 */
class MkcolHandler extends BaseDavHandler {

    public MkcolHandler(Engine engine, Logger logger) {
        super(engine, logger);
    }

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, HierarchyItem item) throws IOException, DavException {
        super.processRequest(request, response, item);

        ServletInputStream stream = getRequest().getInputStream();
        // One byte is enough to tell that a body was sent, which is refused. This check runs
        // before the path checks, so a body sent to a taken path still gets
        // UNSUPPORTED_MEDIA_TYPE.
        if (stream.read(new byte[1], 0, 1) > 0) {
            stream.close();
            throw new ServerException(WebDavStatus.UNSUPPORTED_MEDIA_TYPE);
        } else {
            stream.close();
        }
        if (item != null) {
            throw new ServerException(WebDavStatus.NOT_ALLOWED);
        }
        String name = getName(getRequestPath());
        Folder parent = getParent(getRequestPath());
        requireParentExists(parent);
        parent.createFolder(name);
        setStatus(WebDavStatus.CREATED);
    }
}
