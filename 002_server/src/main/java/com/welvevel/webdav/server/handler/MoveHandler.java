/*
 * Answers MOVE by relocating the request item to the destination's parent folder under the
 * destination's decoded last segment. The checks run in a fixed order: a destination equal to the
 * source is refused with FORBIDDEN, then the preconditions are checked, then the source must
 * exist. After that the destination's parent must exist, and an existing destination must pass the
 * Overwrite check.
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
import com.welvevel.webdav.server.util.URIUtil;

import java.io.IOException;

final class MoveHandler
  extends AbstractDavMethodHandler {

  public MoveHandler(Engine engine, Logger logger) {
    super(engine, logger);
  }

  @Override
  public final void processRequest(DavRequest request, DavResponse response, HierarchyItem item) throws DavException, IOException {
    super.processRequest(request, response, item);

    // The comparison runs before the preconditions, so a move onto itself is refused even when the
    // preconditions would also fail.
    if (URIUtil.uriEquals(getDestinationPath(), getRequestPath())) {
      throw new ServerException(WebDavStatus.FORBIDDEN);
    }

    if (!checkPreconditions(item, WebDavStatus.PRECONDITION_FAILED)) {
      return;
    }

    if (!ensureExists(item)) {
      return;
    }
    String destination = getDestinationPath();
    Folder destFolder = getParentFolder(destination);
    // A destination whose parent folder does not exist answers CONFLICT, and nothing is moved.
    if (destFolder == null) {
      throw new ServerException(WebDavStatus.CONFLICT);
    }
    String newName = getDecodedName(destination);

    // An existing destination triggers the Overwrite header check. A move that replaces it answers
    // 204, and one that creates the destination answers 201.
    HierarchyItem dest = getEngine().getHierarchyItem(destination);
    if (dest != null) {
      requireOverwriteHeader();
    }

    // The destination is looked up before the move, so the status reflects whether something was
    // there beforehand, not what exists after the move.
    item.moveTo(destFolder, newName);
    setStatus(dest != null ? WebDavStatus.NO_CONTENT : WebDavStatus.CREATED);
  }
}
