/*
 * Answers a WebDAV OPTIONS request by building two comma-separated strings, the DAV compliance
 * classes and the allowed methods, from the interfaces the requested item implements. The checks
 * run in a fixed order: each branch appends to the string the earlier ones started, so the leading
 * entries without a comma must come first. When the path maps to no item, the answer is instead
 * based on its parent folder, or on the root folder if there is no parent. Both strings are then
 * sent as headers with status OK.
 */
package com.welvevel.webdav.server.handler;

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
import com.welvevel.webdav.server.http.DavRequest;
import com.welvevel.webdav.server.http.DavResponse;
import com.welvevel.webdav.server.resumableupload.UploadProgress;
import com.welvevel.webdav.server.search.Search;
import com.welvevel.webdav.server.util.RequestUtil;

import java.io.IOException;

/**
 * Request handler.
 */
final class OptionsHandler extends AbstractMethodHandler {

    /**
     * Initializes a new instance of the class OptionsHandler.
     *
     * @param engine       WebDAV Engine
     * @param logger The logger.
     */
    public OptionsHandler(Engine engine, Logger logger) {
        super(engine, logger);
    }

    /**
     * Process Options request.
     *
     * @param request  Web request.
     * @param response Web response.
     * @param item     Hierarchy item.
     * @throws DavException Error code if there was exception.
     * @throws IOException  IO exception.
     */
    @Override
    public final void processRequest(DavRequest request, DavResponse response, HierarchyItem item) throws DavException, IOException {
        // The null-item branch below reads this.request rather than the request parameter.
        super.processRequest(request, response, item);
        StringBuilder allowRequests = new StringBuilder();
        StringBuilder allowWebDav = new StringBuilder();
        if (item != null) {
            // Version and History items fill the DAV string completely here, so the lock check
            // further down skips them.
            if (item instanceof Version) {
                allowWebDav.append("1, 2, 3, version-control");
                allowRequests.append("OPTIONS, PROPFIND, PROPPATCH, GET, HEAD, REPORT");
            } else if (item instanceof History) {
                allowWebDav.append("1, 2, 3, version-history");
                allowRequests.append("OPTIONS, PROPFIND, DELETE, HEAD, REPORT");
            } else {
                allowRequests.append("OPTIONS, PROPFIND, PROPPATCH, COPY, MOVE, DELETE");
            }
            // Versions are excluded because their first list already has GET and HEAD, and PUT is
            // not offered for them.
            if (item instanceof File && !(item instanceof Version)) {
                allowRequests.append(", GET, HEAD, PUT");
            } else if (item instanceof Folder) {
                allowRequests.append(", MKCOL");
            }
            // For example, a lockable file with a version history that is checked in gets DAV "1,
            // 2, 3, version-control, checkout-in-place, version-history, update" and an Allow list
            // that ends with "LOCK, UNLOCK, VERSION-CONTROL, CHECKIN, CHECKOUT, UNCHECKOUT,
            // REPORT, UPDATE".
            if (item instanceof Lock) {
                allowRequests.append(", LOCK, UNLOCK");
                allowWebDav.append("1, 2, 3");
            } else if (!(item instanceof Version || item instanceof History)) {
                allowWebDav.append("1, 3");
            }
            if (item instanceof Search) {
                allowRequests.append(", SEARCH");
                addResponseHeader("DASL", "<DAV:basicsearch>");
            }
            if (item instanceof VersionableItem) {
                VersionableItem versionableItem = (VersionableItem) item;
                allowWebDav.append(", version-control");
                allowRequests.append(", VERSION-CONTROL");
                if (versionableItem.getVersionHistory() != null) {
                    allowWebDav.append(", checkout-in-place, version-history");
                    allowRequests.append(", CHECKIN, CHECKOUT, UNCHECKOUT, REPORT");
                    // UPDATE is offered only while the item is checked in.
                    if (!versionableItem.isCheckedOut()) {
                        allowRequests.append(", UPDATE");
                        allowWebDav.append(", update");
                    }
                }
            }
            if (item instanceof UploadProgress) {
                allowWebDav.append(", resumable-upload");
            }
        } else {
            // No item exists at this path, so only the methods that can create one, plus read and
            // probe methods, are listed, provided a parent folder exists to hold it.
            Folder parent;
            if ((parent = getParentFolder(RequestUtil.getRequestPath(this.request))) != null) {
                allowRequests.append("OPTIONS, GET, HEAD, PUT, MKCOL, PROPFIND");
                // LOCK without UNLOCK: an unmapped path can be lock-reserved, but there is no lock
                // on it to release yet.
                if (parent instanceof Lock) {
                    allowRequests.append(", LOCK");
                    allowWebDav.append("1, 2, 3");
                } else {
                    allowWebDav.append("1, 3");
                }
            } else {
                // With no parent folder, Allow stays empty and only the DAV classes, taken from
                // the root's lock support, are reported.
                HierarchyItem rootFolder = engine.getHierarchyItem("/");
                allowWebDav.append(rootFolder instanceof Lock ? "1, 2, 3" : "1, 3");
            }
        }
        addResponseHeader("DAV", allowWebDav.toString());
        addResponseHeader("Allow", allowRequests.toString());
        // The same list is sent as Public too, so Allow and Public always match.
        addResponseHeader("Public", allowRequests.toString());
        addResponseHeader("Accept-Ranges", "bytes");
        addResponseHeader("MS-Author-Via", "DAV");
        setResponseStatus(WebDavStatus.OK);
    }
}
