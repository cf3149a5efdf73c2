/*
 * Handles LOCK: it either creates a new lock, possibly creating an empty file at an unmapped path,
 * or refreshes an existing one, and answers with a lockdiscovery XML body. processRequest runs the
 * base handler first so that the request, response and path helpers are set up, then getLockInfo
 * reads the body. A missing body means a refresh, which takes the lock token from the request and
 * the timeout from the Timeout header. Either path fills one LockInfo that
 * writeLockDiscoveryResponse turns into the reply.
 */
package com.welvevel.webdav.server.handler;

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
import com.welvevel.webdav.server.exceptions.LockedException;
import com.welvevel.webdav.server.exceptions.MultistatusException;
import com.welvevel.webdav.server.exceptions.PreconditionFailedException;
import com.welvevel.webdav.server.exceptions.ServerException;
import com.welvevel.webdav.server.exceptions.WebDavStatus;
import com.welvevel.webdav.server.util.ResponseUtil;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Handles LOCK method
 */
class LockHandler extends BaseDavHandler {

    /**
     * Initializes a new instance.
     *
     * @param engine Engine that running handler
     * @param logger The <code>Logger</code> used to log errors
     */
    public LockHandler(Engine engine, Logger logger) {
        super(engine, logger);
    }

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, HierarchyItem item) throws IOException, DavException {
        super.processRequest(request, response, item);
        LockInfo lockInfo = getLockInfo();
        try {
            // When getLockInfo finds no request document, the request is treated as a refresh of a
            // lock that already exists.
            if (lockInfo == null) {
                lockInfo = refreshLock(item);
            } else {
                // A null item means nothing exists at the request path, so a file is created there
                // and locked (CREATED); otherwise the existing item is locked (OK).
                if (item == null) {
                    createLockedItem(lockInfo);
                } else {
                    lockExistingItem(item, lockInfo);
                }
                // The token is known only after the lock call, and only new locks get this header;
                // a refresh answers without Lock-Token.
                addHeader("Lock-Token", "<opaquelocktoken:" + lockInfo.getToken() + ">");
            }
        } catch (MultistatusException ex) {
            // A dependent resource could not be locked. Before rethrowing, the requested resource
            // itself is added with FAILED_DEPENDENCY for its lockdiscovery property.
            String itemHref = getRequestPathAndQueryString();
            Property prop = new Property("DAV:", "lockdiscovery", "");
            ex.addResponse(itemHref, prop, WebDavStatus.FAILED_DEPENDENCY);
            throw ex;
        }
        writeLockDiscoveryResponse(lockInfo);
    }


    /**
     * Writes response text to output stream
     *
     * @param lockInfo Lock info
     * @throws IOException
     * @throws ServerException
     */
    private void writeLockDiscoveryResponse(LockInfo lockInfo) throws IOException, ServerException {
        try {
            // The body is a prop element holding lockdiscovery, with DAV: bound to prefix d. The
            // inherited writeLockInfo fills in the active lock details.
            XMLStreamWriter msWriter = ResponseUtil.createXmlResponse(getResponse(), getEngine().getResponseCharacterEncoding());
            msWriter.writeStartDocument();
            msWriter.setPrefix("d", "DAV:");
            msWriter.writeStartElement("DAV:", "prop");
            msWriter.writeNamespace("d", "DAV:");
            msWriter.writeStartElement("DAV:", "lockdiscovery");
            writeLockInfo(msWriter, lockInfo);
            msWriter.writeEndElement();
            msWriter.writeEndElement();
            msWriter.writeEndDocument();
            msWriter.flush();
        } catch (XMLStreamException e) {
            throw new ServerException(e);
        }
    }

    /**
     * Performs lock of an existing item.
     *
     * @param item     Item to be locked.
     * @param lockInfo Lock information.
     * @throws ServerException
     * @throws MultistatusException
     * @throws LockedException
     */
    private void lockExistingItem(HierarchyItem item, LockInfo lockInfo) throws ServerException, MultistatusException, LockedException {
        // Only items that implement Lock can be locked; any other item gets METHOD_NOT_ALLOWED.
        Lock itemLock = item instanceof Lock ? (Lock) item : null;
        if (itemLock == null) {
            throw new ServerException(WebDavStatus.METHOD_NOT_ALLOWED);
        }
        LockResult result = IfHelper.lock(itemLock, lockInfo.isShared(), lockInfo.isDeep(), lockInfo.getTimeout(), lockInfo.getOwner());
        // The store may choose its own token and change the requested timeout, so the values it
        // returns replace the requested ones before the response is written.
        lockInfo.setToken(result.getToken());
        lockInfo.setTimeout(result.getTimeout());
        setStatus(WebDavStatus.OK);
    }

    /**
     * Creates new item for locking.
     *
     * @param lockInfo Lock information.
     * @throws DavException
     */
    private void createLockedItem(LockInfo lockInfo) throws DavException{
        // The name and parent come from the request path. requireParentExists stops the request
        // when the parent folder is missing, before any file is created.
        String name = getName(getRequestPath());
        Folder parent = getParent(getRequestPath());
        requireParentExists(parent);
        File file = IfHelper.createFile(parent, name);
        Lock itemLock = file instanceof Lock ? (Lock) file : null;
        if (itemLock == null) {
            throw new ServerException("File created doesn't implement Lock interface");
        }
        LockResult lockResult = IfHelper.lock(itemLock, lockInfo.isShared(), lockInfo.isDeep(), lockInfo.getTimeout(), lockInfo.getOwner());
        lockInfo.setToken(lockResult.getToken());
        lockInfo.setTimeout(lockResult.getTimeout());
        setStatus(WebDavStatus.CREATED);
    }

    /**
     * Refreshes existing lock.
     *
     * @param item Hierarchy item to be locked.
     * @throws ServerException
     * @throws MultistatusException
     * @throws LockedException
     * @throws PreconditionFailedException
     */
    private LockInfo refreshLock(HierarchyItem item) throws ServerException, MultistatusException, LockedException, PreconditionFailedException {
        requireExists(item);
        LockInfo lockInfo = new LockInfo();
        Lock itemLock = item instanceof Lock ? (Lock) item : null;
        if (itemLock == null) {
            throw new ServerException(WebDavStatus.METHOD_NOT_ALLOWED);
        }
        // With no lock tokens in the request there is nothing to refresh, so the request is
        // refused.
        List<String> tokens = Engine.getClientLockTokens(getRequest());
        if (tokens.size() == 0) {
            throw new ServerException(WebDavStatus.METHOD_NOT_ALLOWED);
        }
	// Only the first token is refreshed; any further tokens are ignored.
	lockInfo.setToken(tokens.get(0));
        // The new timeout comes from the Timeout header, or -1 when it is absent. Scope, depth and
        // owner are read back from the store, because a refresh carries no lockinfo body.
        RefreshLockResult result = IfHelper.refreshLock(itemLock, lockInfo.getToken(), getTimeout());
        lockInfo.setTimeout(result.getTimeout());
        lockInfo.setShared(result.isShared());
        lockInfo.setDeep(result.isDeep());
        lockInfo.setOwner(result.getOwner());
        setStatus(WebDavStatus.OK);
        return lockInfo;
    }

    /**
     * Creates object with lock information.
     *
     * @return Lock information.
     * @throws ServerException
     * @throws IOException
     */
    private LockInfo getLockInfo() throws ServerException, IOException {
        LockInfo lockInfo = new LockInfo();
        Document lockRequest = initializeRequestDocumentAndMngr();
        if (lockRequest == null) {
            return null;
        }
        // A shared element wins if present. Otherwise an exclusive element is required, and a body
        // with neither is a BAD_REQUEST.
        Node node = selectNode(lockRequest, "/d:lockinfo/d:lockscope/d:shared");
        if (node != null) {
            lockInfo.setShared(true);
        } else {
            node = selectNode(lockRequest, "/d:lockinfo/d:lockscope/d:exclusive");
            if (node == null) {
                throw new ServerException(WebDavStatus.BAD_REQUEST);
            }
            lockInfo.setShared(false);
        }
        // Depth "0" gives a shallow lock, and an absent header or "infinity" in any case gives a
        // deep lock. Anything else, such as "1", is rejected with BAD_REQUEST.
        if ("0".equals(getDepth())) {
            lockInfo.setDeep(false);
        } else if (getDepth() == null || getDepth().toLowerCase().equals("infinity")) {
            lockInfo.setDeep(true);
        } else {
            throw new ServerException(WebDavStatus.BAD_REQUEST);
        }
        lockInfo.setTimeout(getTimeout());
        lockInfo.setToken(null); // Token is always null on lock
        node = selectNode(lockRequest, "/d:lockinfo/d:owner");
        if (node != null) {
            // The owner is the text content of the owner element, so nested markup is flattened to
            // its text. Without an owner element it is the empty string.
            lockInfo.setOwner(node.getTextContent());
        } else {
            lockInfo.setOwner("");
        }
        return lockInfo;
    }

    /**
     * Selects timeout value from TIMEOUT header
     *
     * @return Selected timeout value or -1 if timeout header is absent
     */
    private long getTimeout() {
        if (getRequest().getHeader("Timeout") == null) {
            return -1;
        }
        // The header is lower-cased and split on commas, and the first part containing "second-"
        // gives the number after its hyphen. "Infinite, Second-3600" gives 3600, while "Infinite"
        // alone gives -1.
        String timestr = getRequest().getHeader("Timeout").toLowerCase();
        String[] time = timestr.split(",");
        boolean found = false;
        for (String s : time) {
            if (s.contains("second-")) {
                timestr = s.split("-")[1].trim();
                found = true;
                break;
            }
        }
        // A non-numeric count such as "second-abc" makes parseLong throw NumberFormatException.
        return found ? Long.parseLong(timestr) : -1;
    }

}
