/*
 * Answers MKCOL by creating a folder at the request path. The request body must be empty, nothing
 * may already exist at the path, and the parent folder must pass requireFolder. The new folder is
 * named after the decoded last path segment, and the reply is CREATED with its resource id header.
 */
package com.welvevel.webdav.server.handler;

import com.welvevel.webdav.server.DavRequest;
import com.welvevel.webdav.server.DavResponse;
import com.welvevel.webdav.server.Engine;
import com.welvevel.webdav.server.Folder;
import com.welvevel.webdav.server.HierarchyItem;
import com.welvevel.webdav.server.Logger;
import com.welvevel.webdav.server.exceptions.DavException;
import com.welvevel.webdav.server.exceptions.ServerException;
import com.welvevel.webdav.server.exceptions.WebDavStatus;

import java.io.IOException;
import java.io.InputStream;

final class MkcolHandler
	extends AbstractDavMethodHandler {

  public MkcolHandler(Engine engine, Logger logger) {
    super(engine, logger);
  }

  @Override
  public final void processRequest(DavRequest request, DavResponse response, HierarchyItem item) throws IOException, DavException {
    super.processRequest(request, response, item);
    // A one-byte read is enough to detect a body: any byte answers UNSUPPORTED_MEDIA_TYPE. The
    // stream is closed on both outcomes before the existence check runs.
    byte[] ch = new byte[1];
    InputStream inputStream = getRequest().getInputStream();
    if (inputStream.read(ch, 0, 1) > 0) {
      inputStream.close();
      throw new ServerException(WebDavStatus.UNSUPPORTED_MEDIA_TYPE);
    }
    inputStream.close();
    // A path that is already mapped, whether to a file or a folder, is refused with NOT_ALLOWED.
    if (item != null) {
      throw new ServerException(WebDavStatus.NOT_ALLOWED);
    } else {
      String itemName = getDecodedName(getRequestPath());
      Folder folder = getParentFolder(getRequestPath());
      requireFolder(folder);
      Folder newFolder = folder.createFolder(itemName);
      writeResourceIdHeader(newFolder);
      setStatus(WebDavStatus.CREATED);
    }
  }
}
