/*
 * Answers a LOCK request, either by creating a new lock or by refreshing an existing one. A
 * request with an XML body is parsed into a LockInfo: the scope comes from lockinfo/lockscope, the
 * depth from the Depth header, the timeout from the Timeout header, and the owner from the owner
 * element. That LockInfo is then applied to the existing item, or to a file that is first created
 * at the request path when nothing exists there. A request without a body instead refreshes the
 * lock named by the first client lock token. Both paths fill the same LockInfo from the lock or
 * refresh result, and writeActiveLock then reports it inside a prop/lockdiscovery XML response.
 */
package com.welvevel.webdav.server.handler;

import com.welvevel.webdav.server.DavRequest;
import com.welvevel.webdav.server.DavResponse;
import com.welvevel.webdav.server.Engine;
import com.welvevel.webdav.server.File;
import com.welvevel.webdav.server.Folder;
import com.welvevel.webdav.server.HierarchyItem;
import com.welvevel.webdav.server.Lock;
import com.welvevel.webdav.server.LockInfo;
import com.welvevel.webdav.server.LockResult;
import com.welvevel.webdav.server.Logger;
import com.welvevel.webdav.server.Property;
import com.welvevel.webdav.server.RefreshLockResult;
import com.welvevel.webdav.server.exceptions.DavException;
import com.welvevel.webdav.server.exceptions.MultistatusException;
import com.welvevel.webdav.server.exceptions.ServerException;
import com.welvevel.webdav.server.exceptions.WebDavStatus;
import com.welvevel.webdav.server.util.ResponseUtil;

import java.io.IOException;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

final class LockHandler
        extends AbstractDavMethodHandler {

    public LockHandler(Engine engine, Logger logger) {
        super(engine, logger);
    }

    @Override
    public final void processRequest(DavRequest request, DavResponse response, HierarchyItem item) throws IOException, DavException {
        super.processRequest(request, response, item);

        // A false result ends processing before the request body is read.
        if (!checkPreconditions(item, WebDavStatus.PRECONDITION_FAILED)) {
            return;
        }

        LockInfo lockInfo = null;

        // A null document leaves lockInfo null, and that null is what selects the refresh branch
        // below.
        Document doc = readXmlBody();
        if (doc == null) {
            lockInfo = null;
        } else {
            lockInfo = new LockInfo();
            // If the body names both scopes, shared wins because it is checked first. If it names
            // neither scope, the request fails with BAD_REQUEST.
            Node scope = selectNode(doc, "/d:lockinfo/d:lockscope/d:shared");
            if (scope != null) {
                lockInfo.setShared(true);
            } else {
                scope = selectNode(doc, "/d:lockinfo/d:lockscope/d:exclusive");
                if (scope == null) {
                    throw new ServerException(WebDavStatus.BAD_REQUEST);
                }
                lockInfo.setShared(false);
            }
            // Depth "0" gives a shallow lock, and a missing header or "infinity" in any letter
            // case gives a deep one. Any other value, such as "1", is rejected.
            if ("0".equals(getDepthHeader())) {
                lockInfo.setDeep(false);
            } else if (getDepthHeader() == null || getDepthHeader().toLowerCase().equals("infinity")) {
                lockInfo.setDeep(true);
            } else {
                throw new ServerException(WebDavStatus.BAD_REQUEST);
            }
            lockInfo.setTimeout(parseTimeout());
            // The token stays empty until the lock call below returns one.
            lockInfo.setToken(null);
            // getTextContent flattens any child markup of the owner element into its text. An
            // absent owner element becomes an empty string, so the owner is never null on this
            // path.
            Node owner = selectNode(doc, "/d:lockinfo/d:owner");
            if (owner != null) {
                lockInfo.setOwner(owner.getTextContent());
            } else {
                lockInfo.setOwner("");
            }
        }

        try {
            if (lockInfo == null) {
                // A refresh needs an existing item that implements Lock; if the item is missing,
                // ensureExists ends processing.
                if (!ensureExists(item)) {
                    return;
                }
                lockInfo = new LockInfo();
                Lock lock = null;
                if (item instanceof Lock) {
                    lock = (Lock) item;
                }
                if (lock == null) {
                    throw new ServerException(WebDavStatus.METHOD_NOT_ALLOWED);
                }
                // Only the first client lock token is refreshed. An empty token list answers
                // METHOD_NOT_ALLOWED, the same status as an item that cannot be locked.
                List<String> lockTokens = getRequest().getClientLockTokens();
                if (lockTokens.size() == 0) {
                    throw new ServerException(WebDavStatus.METHOD_NOT_ALLOWED);
                }
                lockInfo.setToken(lockTokens.get(0));

                // The requested timeout, which is -1 when no Second- value was sent, goes to
                // refreshLock. The timeout, scope, depth and owner it returns replace the blank
                // fields of the new LockInfo, so the response describes the lock as it now stands.
                RefreshLockResult refreshLockResult = IfHelper.refreshLock(lock, lockInfo.getToken(), parseTimeout());
                lockInfo.setTimeout(refreshLockResult.getTimeout());
                lockInfo.setShared(refreshLockResult.isShared());
                lockInfo.setDeep(refreshLockResult.isDeep());
                lockInfo.setOwner(refreshLockResult.getOwner());
                setStatus(WebDavStatus.OK);
            } else {
                // Locking an unmapped path creates a file in the parent folder, named after the
                // decoded last path segment. The new file is then locked and the request answers
                // CREATED along with the file's resource id header.
                if (item == null) {
                    String itemName = getDecodedName(getRequestPath());
                    Folder parentFolder = getParentFolder(getRequestPath());
                    requireFolder(parentFolder);

                    File createdFile = IfHelper.createFile(parentFolder, itemName);
                    Lock lockRef = null;
                    if (createdFile instanceof Lock) {
                        lockRef = (Lock) createdFile;
                    }
                    if (lockRef == null) {
                        // The file already exists at this point, so this failure leaves it in
                        // place without a lock.
                        throw new ServerException("File created doesn't implement Lock interface");
                    }
                    writeResourceIdHeader(createdFile);
                    LockResult lckResult = IfHelper.lock(lockRef, lockInfo.isShared(), lockInfo.isDeep(), lockInfo.getTimeout(), lockInfo.getOwner());
                    lockInfo.setToken(lckResult.getToken());
                    lockInfo.setTimeout(lckResult.getTimeout());
                    setStatus(WebDavStatus.CREATED);
                } else {
                    Lock lock = null;
                    if (item instanceof Lock) {
                        lock = (Lock) item;
                    }
                    if (lock == null) {
                        throw new ServerException(WebDavStatus.METHOD_NOT_ALLOWED);
                    }
                    LockResult lckResult = IfHelper.lock(lock, lockInfo.isShared(), lockInfo.isDeep(), lockInfo.getTimeout(), lockInfo.getOwner());
                    lockInfo.setToken(lckResult.getToken());
                    lockInfo.setTimeout(lckResult.getTimeout());
                    setStatus(WebDavStatus.OK);
                }
                // The Lock-Token header is sent only for a new lock, never for a refresh. It wraps
                // the token as <opaquelocktoken:TOKEN>.
                addHeader("Lock-Token", "<opaquelocktoken:" + lockInfo.getToken()
                        + ">");
            }
        } catch (MultistatusException e) {
            // Before the multistatus failure propagates, a lockdiscovery entry with
            // FAILED_DEPENDENCY is added for the request path and query.
            e.addResponse(getRequestPathAndQuery(), Property.createRaw("DAV:", "lockdiscovery", ""), WebDavStatus.FAILED_DEPENDENCY);
            throw e;
        }

        try {
            // The d prefix is bound before prop is started, so the elements are written as d:prop
            // and d:lockdiscovery. writeNamespace then declares that prefix on the prop element.
            XMLStreamWriter writer = ResponseUtil.createXmlResponse(getResponse(), getEngine().getResponseCharacterEncoding());
            writer.writeStartDocument();
            writer.setPrefix("d", "DAV:");
            writer.writeStartElement("DAV:", "prop");
            writer.writeNamespace("d", "DAV:");
            writer.writeStartElement("DAV:", "lockdiscovery");
            writeActiveLock(writer, lockInfo);
            writer.writeEndElement();
            writer.writeEndElement();
            writer.writeEndDocument();
            writer.flush();
        } catch (XMLStreamException e) {
            throw new ServerException(e);
        }

    }

    /**
     * The Timeout header is lowercased and split on commas, and the first entry containing
     * "second-" is used. For example, "Infinite, Second-3600" yields the entry " second-3600",
     * which splits on "-" into [" second", "3600"] and returns 3600. A missing header, or one such
     * as "Infinite" with no Second- entry, returns -1. A non-numeric value such as "Second-x"
     * makes Long.parseLong throw NumberFormatException.
     */
    private long parseTimeout() {
        if (getRequest().getHeader("Timeout") == null) {
            return -1;
        } else {
            boolean notationFound = false;
            String timeout = getRequest().getHeader("Timeout").toLowerCase();
            String[] timeouts = timeout.split(",");
            for (String t : timeouts) {
                if (t.contains("second-")) {
                    String[] tm = t.split("-");
                    timeout = tm[1].trim();
                    notationFound = true;
                    break;
                }
            }

            if (!notationFound) {
                return -1;
            } else {
                return Long.parseLong(timeout);
            }
        }
    }
}
