/*
 * Handles a DeltaV UPDATE request on an existing versionable item that is checked in. The request
 * body must name a version through update/version/href, a set of properties under update/prop, or
 * both. The version switch runs first, then the property updates. Successful outcomes are
 * collected in a MultistatusException that is used only as a container and written out as a
 * multistatus response. Failures instead throw a separate MultistatusException straight away.
 */
package com.welvevel.webdav.server.handler;

import com.welvevel.webdav.server.Engine;
import com.welvevel.webdav.server.HierarchyItem;
import com.welvevel.webdav.server.Logger;
import com.welvevel.webdav.server.Property;
import com.welvevel.webdav.server.deltav.Version;
import com.welvevel.webdav.server.deltav.VersionableItem;
import com.welvevel.webdav.server.exceptions.ConflictException;
import com.welvevel.webdav.server.exceptions.DavException;
import com.welvevel.webdav.server.exceptions.FailedDependencyException;
import com.welvevel.webdav.server.exceptions.LockedException;
import com.welvevel.webdav.server.exceptions.MultistatusException;
import com.welvevel.webdav.server.exceptions.Response;
import com.welvevel.webdav.server.exceptions.ServerException;
import com.welvevel.webdav.server.exceptions.WebDavStatus;
import com.welvevel.webdav.server.util.RequestUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLStreamException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class UpdateHandler extends BaseDavHandler {

    public UpdateHandler(Engine engine, Logger logger) {
        super(engine, logger);
    }

    public void processRequest(HttpServletRequest request,
                               HttpServletResponse response, HierarchyItem item)
            throws IOException, DavException {
        super.processRequest(request, response, item);
        requireExists(item);

        // Items that cannot be versioned reject the method with 405.
        VersionableItem verContrItem = item instanceof VersionableItem ? (VersionableItem) item : null;
        if (verContrItem == null) {
            throw new ServerException(WebDavStatus.METHOD_NOT_ALLOWED);
        }

        // Check if resource is checked out. Updating of checked out resource should not be allowed.
        if (verContrItem.isCheckedOut()) {
            throw new ConflictException("Must be checked in", "DAV:", "must-be-checked-in");
        }

        // When no request document is available, the request is answered with 400.
        Document document = initializeRequestDocumentAndMngr();
        if (document == null) {
            throw new ServerException(WebDavStatus.BAD_REQUEST);
        }
        Node updateVersionNode = selectNode(document, "/d:update/d:version/d:href");
        Node updatePropNode = selectNode(document, "/d:update/d:prop");
        // A body with neither a version href nor a prop element is a bad request.
        if (updateVersionNode == null && updatePropNode == null) {
            throw new ServerException(WebDavStatus.BAD_REQUEST);
        }

        addHeader("Cache-Control", "no-cache");
        // This instance is never thrown here. It only gathers the 200 responses that are written
        // below.
        MultistatusException ex = new MultistatusException();
        if (updateVersionNode != null) {
            // If the version switch fails it throws, so the property block below never runs.
            writeUpdateResponse(ex, updateVersionNode, verContrItem);
        }

        if (updatePropNode != null) {
            writePropResponse(document, ex, item);
        }

        // Every collected response is written between the start and end of one multistatus body,
        // in the engine's response character encoding.
        MultistatusResponseWriter writer = new MultistatusResponseWriter(getRequest(), getResponse(), getEngine().getResponseCharacterEncoding());
        try {
            writer.startMultiStatusResponse();
            for (Response r : ex.getResponses()) {
                writer.addStatusResponse(r);
            }
            writer.endMultiStatusResponse();
        } catch (XMLStreamException e) {
            throw new ServerException(e);
        }
    }

    /**
     * Only properties to set are taken from the request. delProps is created empty, so the delete
     * path is not reached from here. Live properties are updated first, then item.updateProperties
     * receives the set list and null for removals.
     */
    private void writePropResponse(Document document, MultistatusException ex, HierarchyItem item) throws ServerException, MultistatusException, FailedDependencyException, LockedException, ConflictException {
        List<Property> setProps = getSetProps(document);
        List<Property> delProps = new ArrayList<Property>(0);

        // find read-only properties
        boolean[] setReadOnly = null;
        boolean[] delReadOnly = null;
        boolean setReadOnlyFound = false;
        if (setProps.size() != 0) {
            setReadOnly = findReadOnlyProps(setProps);
            // findReadOnlyProps returns null when no property is read-only, and that null is what
            // decides the branch below.
            setReadOnlyFound = setReadOnly != null;
        }

        if (delProps.size() != 0) {
            delReadOnly = findReadOnlyProps(delProps);
        }

        List<Property> updatedLiveProps = new ArrayList<Property>();
        if (setReadOnlyFound) {
            createFailedResponse(getRequestPathAndQueryString(), setProps, delProps, setReadOnly, delReadOnly);
        } else {
            updatedLiveProps = updateLiveProperties(item, setProps);
            try {
                item.updateProperties(setProps.toArray(new Property[setProps.size()]), null);
            } catch (MultistatusException mex) {
                // When the item's own update fails, the live properties already changed are
                // reported as 200 before rethrowing, so the client can see which changes took
                // effect.
                for (Property p: updatedLiveProps) {
                    mex.addResponse(IfHelper.getPath(item), p, WebDavStatus.OK);
                }
                throw mex;
            }
        }

        // Each set property and each updated live property is reported with 200 under the request
        // path.
        String itemPath = getRequestPathAndQueryString();
        for (Property prop: setProps) {
            ex.addResponse(itemPath, prop, WebDavStatus.OK);
        }
        for (Property prop: updatedLiveProps) {
            ex.addResponse(itemPath, prop, WebDavStatus.OK);
        }
    }

    /**
     * Each element child of update/prop becomes a Property built from its namespace, local name
     * and text content, so any nested markup is flattened to text. An empty prop element yields an
     * empty list.
     */
    private List<Property> getSetProps(Document document) throws ServerException {
        List<Property> setProps = new ArrayList<Property>();
        NodeList setNodes = selectNodes(document, "/d:update/d:prop/*");
        if ( setNodes.getLength() > 0 ) {
            for (int i = 0; i < setNodes.getLength(); i++) {
                Property p = new Property(setNodes.item(i).getNamespaceURI(),
                        setNodes.item(i).getLocalName(), setNodes.item(i).getTextContent());
                setProps.add(p);
            }
        }
        return setProps;
    }

    private void writeUpdateResponse(MultistatusException exception, Node updateVersionNode, VersionableItem verContrItem) throws DavException {
        // The href is resolved against the current request to a path and query before it is looked
        // up in the engine.
        String href = RequestUtil.getPathAndQueryString(updateVersionNode.getTextContent(), getRequest());
        HierarchyItem item = getEngine().getHierarchyItem(href);
        // A missing item gives null here, just as a non-version item does, and both lead to a 404
        // for the request path.
        Version version = item instanceof Version ? (Version)item : null;
        if (version == null) {
            MultistatusException ex = new MultistatusException();
            ex.addResponse(getRequestPathAndQueryString(), WebDavStatus.NOT_FOUND);
            throw ex;
        }
        try {
            verContrItem.updateToVersion(version);
            exception.addResponse(getRequestPathAndQueryString(), WebDavStatus.OK);
        } catch (ServerException e) {
            MultistatusException ex = new MultistatusException();
            ex.addResponse(getRequestPathAndQueryString(), e.getStatus());
            throw ex;
        }
    }
}
