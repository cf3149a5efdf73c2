/*
 * Answers OPTIONS by building the DAV, Allow and Public headers from the interfaces the target
 * implements. A mapped item gets a base method set for a Version, a History or any other item,
 * which is then extended for File, Folder, Lock, Search, VersionableItem, ResumableUploadBase and
 * Bind. An unmapped path reports the methods that can create an item when its parent folder
 * exists. With no parent folder, only the compliance classes of the root "/" are reported. The
 * status is always OK.
 */
package com.welvevel.webdav.server.handler;

import com.welvevel.webdav.server.DavRequest;
import com.welvevel.webdav.server.DavResponse;
import com.welvevel.webdav.server.Engine;
import com.welvevel.webdav.server.File;
import com.welvevel.webdav.server.Folder;
import com.welvevel.webdav.server.HierarchyItem;
import com.welvevel.webdav.server.Lock;
import com.welvevel.webdav.server.Logger;
import com.welvevel.webdav.server.deltav.History;
import com.welvevel.webdav.server.deltav.Version;
import com.welvevel.webdav.server.deltav.VersionableItem;
import com.welvevel.webdav.server.exceptions.DavException;
import com.welvevel.webdav.server.exceptions.WebDavStatus;
import com.welvevel.webdav.server.resumableupload.ResumableUploadBase;
import com.welvevel.webdav.server.search.Search;
import com.welvevel.webdav.server.synchronization.Bind;

import java.io.IOException;

final class OptionsHandler
  extends AbstractDavMethodHandler {

  public OptionsHandler(Engine engine, Logger logger) {
    super(engine, logger);
  }

  @Override
  public final void processRequest(DavRequest request, DavResponse response, HierarchyItem item) throws DavException, IOException {
    super.processRequest(request, response, item);
    StringBuilder builderAllow = new StringBuilder();
    StringBuilder builderDav = new StringBuilder();
    if (item != null) {
      // Versions and histories get fixed base sets that already include their compliance classes.
      // Any other item gets the common method list here and takes its classes from the Lock check
      // below.
      if (item instanceof Version) {
        builderDav.append("1, 2, 3, version-control");
        builderAllow.append("OPTIONS, PROPFIND, PROPPATCH, GET, HEAD, REPORT");
      } else if (item instanceof History) {
        builderDav.append("1, 2, 3, version-history");
        builderAllow.append("OPTIONS, PROPFIND, DELETE, HEAD, REPORT");
      } else {
        builderAllow.append("OPTIONS, PROPFIND, PROPPATCH, COPY, MOVE, DELETE");
      }
      // A Version is excluded because its base set already lists GET and HEAD and must not gain
      // PUT.
      if ((item instanceof File) && !(item instanceof Version)) {
        builderAllow.append(", GET, HEAD, PUT");
      } else if (item instanceof Folder) {
        builderAllow.append(", MKCOL");
      }
      // For example, a Folder that implements only Lock ends with DAV "1, 2, 3, paging" and Allow
      // "OPTIONS, PROPFIND, PROPPATCH, COPY, MOVE, DELETE, MKCOL, LOCK, UNLOCK".
      if (item instanceof Lock) {
        builderAllow.append(", LOCK, UNLOCK");
        builderDav.append("1, 2, 3");
      } else if (!(item instanceof Version) && !(item instanceof History)) {
        builderDav.append("1, 3");
      }
      if (item instanceof Search) {
        builderAllow.append(", SEARCH");
        addHeader("DASL", "<DAV:basicsearch>");
      }
      if (item instanceof VersionableItem) {
        VersionableItem versionableItem = (VersionableItem) item;
        builderDav.append(", version-control");
        builderAllow.append(", VERSION-CONTROL");
        // The check-in and check-out methods need an existing version history. UPDATE is added
        // only when the item is checked in.
        if (versionableItem.getVersionHistory() != null) {
          builderDav.append(", checkout-in-place, version-history");
          builderAllow.append(", CHECKIN, CHECKOUT, UNCHECKOUT, REPORT");
          if(!versionableItem.isCheckedOut())
          {
            builderAllow.append(", UPDATE");
            builderDav.append(", update");
          }
        }
      }
      if (item instanceof ResumableUploadBase) {
        builderDav.append(", resumable-upload");
      }
      if (item instanceof Folder) {
        builderDav.append(", paging");
      }
      if (item instanceof Bind) {
        builderDav.append(", bind");
      }
    } else {
      // For an unmapped path, the listed methods are those that can create the resource. LOCK
      // appears only when the parent folder implements Lock, and UNLOCK is never listed because
      // there is nothing yet to unlock.
      Folder parentFolder = getParentFolder(getRequestPath());
      if (parentFolder != null) {
        builderAllow.append("OPTIONS, GET, HEAD, PUT, MKCOL, PROPFIND");
        if (parentFolder instanceof Lock) {
          builderAllow.append(", LOCK");
          builderDav.append("1, 2, 3");
        } else {
          builderDav.append("1, 3");
        }
        if (parentFolder instanceof Bind) {
          builderDav.append(", bind");
        }
      } else {
        // When neither the item nor its parent exists, Allow stays empty and DAV reports only
        // whether the root implements Lock.
        HierarchyItem rootFolder = getEngine().getHierarchyItem("/");
        builderDav.append(rootFolder instanceof Lock ? "1, 2, 3" : "1, 3");
      }
    }

    addHeader("DAV", builderDav.toString());
    addHeader("Allow", builderAllow.toString());
    // The Public header repeats the Allow list exactly.
    addHeader("Public", builderAllow.toString());
    addHeader("Accept-Ranges", "bytes");
    addHeader("MS-Author-Via", "DAV");
    setStatus(WebDavStatus.OK);
  }
}
