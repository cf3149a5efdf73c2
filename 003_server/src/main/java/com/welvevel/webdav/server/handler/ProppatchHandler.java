/*
 * Applies a PROPPATCH request: it reads the request XML into a list of properties to set and a
 * list to remove, applies both to the requested item, and answers with a multistatus that reports
 * each property as OK. Items that have a version history go through autoVersionLogic, which may
 * check the item out before the change and check it in afterwards, depending on the item's
 * auto-version mode. Other files and folders are changed directly, and any other item type gets
 * NOT_ALLOWED. changeProperties rejects an empty update and fails the whole request with
 * per-property statuses when any property is read-only. Otherwise it passes both lists to the item
 * in a single updateProperties call. Failures leave these methods as a MultistatusException or
 * another DavException.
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
import com.welvevel.webdav.server.Property;
import com.welvevel.webdav.server.deltav.AutoVersion;
import com.welvevel.webdav.server.deltav.VersionableItem;
import com.welvevel.webdav.server.exceptions.ConflictException;
import com.welvevel.webdav.server.exceptions.DavException;
import com.welvevel.webdav.server.exceptions.FailedDependencyException;
import com.welvevel.webdav.server.exceptions.LockedException;
import com.welvevel.webdav.server.exceptions.MultistatusException;
import com.welvevel.webdav.server.exceptions.Response;
import com.welvevel.webdav.server.exceptions.ServerException;
import com.welvevel.webdav.server.exceptions.WebDavStatus;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Handles operation to update
 * properties
 */
class ProppatchHandler extends BaseDavHandler {

    /**
     * Creates new instance of this class
     *
     * @param engine Current Engine
     * @param log  Current Logger
     */
    public ProppatchHandler(Engine engine, Logger log) {
        super(engine, log);
    }

    /**
     * Processes HTTP request.
     *
     * @param request  Current servlet request
     * @param response Current servlet response
     * @throws java.io.IOException                 If an input or output exception occurs
     * @throws DavException            If error occurs
     */
    @Override
    public void processRequest(DavRequest request, DavResponse response, HierarchyItem requestedItem) throws DavException, IOException {
        super.processRequest(request, response, requestedItem);
        // Stops here when exists reports that the item is absent.
        if (!exists(requestedItem)) return;
        Document propRequest = initializeRequestDocumentAndMngr();
        VersionableItem versionableItem = requestedItem instanceof VersionableItem ? (VersionableItem) requestedItem : null;
        // This runs before the version history test below, so an item placed under version control
        // here can take the auto-version path in the same request.
        if (versionableItem != null && getEngine().getAutoPutUnderVersionControl()) {
            versionableItem.putUnderVersionControl(true);
        }
        // The auto-version path needs a version history. Items without one fall through to a plain
        // update if they are files or folders.
        if (versionableItem != null && versionableItem.getVersionHistory() != null) {
            autoVersionLogic(propRequest, requestedItem, versionableItem);
        } else if (requestedItem instanceof File || requestedItem instanceof Folder) {
            changeProperties(propRequest, requestedItem);
        } else {
            throw new ServerException(WebDavStatus.NOT_ALLOWED);
        }

        // Reaching this point means changeProperties returned without throwing. This exception
        // object only collects responses and is never thrown.
        MultistatusException ex = new MultistatusException();
        String itemPath = IfHelper.getPath(requestedItem);
        // The properties are parsed again from the same document, so the response lists them in
        // request order: all set properties first, then all removed ones.
        for (Property prop : getSetProps(propRequest)) {
            ex.addResponse(itemPath, prop, WebDavStatus.OK);
        }
        for (Property prop : getDelProps(propRequest)) {
            ex.addResponse(itemPath, prop, WebDavStatus.OK);
        }
        // ex - MultistatusResponse
        MultistatusResponseWriter writer = new MultistatusResponseWriter(getRequest(), getResponse(), getEngine().getResponseCharacterEncoding());
        try {
            writer.startMultiStatusResponse();
            for (Response resp : ex.getResponses()) {
                writer.addStatusResponse(resp);
            }
            writer.endMultiStatusResponse();
        } catch (XMLStreamException e) {
            throw new ServerException(e);
        }
    }

    private void autoVersionLogic(Document propRequest, HierarchyItem requestedItem, VersionableItem versionableItem) throws MultistatusException, ServerException, ConflictException, FailedDependencyException, LockedException {
        // Read before any checkout, so each branch knows whether this request did the checkout and
        // therefore has to check the item back in.
        boolean checkedOut = versionableItem.isCheckedOut();
        // Holds a value only when the item itself implements Lock. When it is null, the
        // lock-dependent branches below act as if the item has no active locks.
        Lock lockedItem = requestedItem instanceof Lock ? (Lock) requestedItem : null;
        AutoVersion autoVersionMode = versionableItem.getAutoVersion();
        // CheckOutCheckIn: an item that was checked in is checked out, changed and checked in
        // again within this request. Auto check-in is turned off because the check-in happens
        // right here.
        if (autoVersionMode == AutoVersion.CheckOutCheckIn) {
            if (!checkedOut) {
                versionableItem.checkOut();
                versionableItem.setAutoCheckIn(false);
            }
            changeProperties(propRequest, requestedItem);
            if (!checkedOut) {
                versionableItem.checkIn();
            }
        } else if (autoVersionMode == AutoVersion.CheckOutUnlockedCheckIn) {
            if (!checkedOut) {
                versionableItem.checkOut();
                versionableItem.setAutoCheckIn(true);
            }
            changeProperties(propRequest, requestedItem);
            if (!checkedOut && lockedItem != null) {
                if (!IfHelper.hasActiveLocks(lockedItem)) {
                    versionableItem.checkIn();
                }
            }
        } else if (autoVersionMode == AutoVersion.CheckOut) {
            if (!checkedOut) {
                versionableItem.checkOut();
                versionableItem.setAutoCheckIn(true);
            }
            changeProperties(propRequest, requestedItem);
        } else if (autoVersionMode == AutoVersion.LockedCheckOut) {
            if (!checkedOut && lockedItem != null && IfHelper.hasActiveLocks(lockedItem)) {
                versionableItem.checkOut();
                versionableItem.setAutoCheckIn(true);
            }
            if (!versionableItem.isCheckedOut()) {
                throw new ConflictException();
            } else {
                changeProperties(propRequest, requestedItem);
            }
        } else {
            if (!checkedOut) {
                throw new ConflictException();
            } else {
                changeProperties(propRequest, requestedItem);
            }
        }
    }

    /**
     * Updates properties
     *
     * @param requestDocument Current request
     */
    private void changeProperties(Document requestDocument, HierarchyItem hi)
            throws MultistatusException, ServerException, FailedDependencyException, LockedException, ConflictException {
        // Both lists keep document order, and the read-only flag arrays rely on that: each flag
        // index matches a list index.
        List<Property> setProps = getSetProps(requestDocument);
        List<Property> delProps = getDelProps(requestDocument);

        // A propertyupdate with neither set nor remove properties is a BAD_REQUEST, so at least
        // one list below is non-empty.
        if (setProps.size() == 0 && delProps.size() == 0) {
            throw new ServerException(WebDavStatus.BAD_REQUEST);
        }
        // The flag arrays stay null for an empty list. A non-null result from findReadOnlyProps is
        // taken to mean that it found at least one read-only property.
        boolean[] setReadOnly = null;
        boolean[] delReadOnly = null;
        boolean setReadOnlyFound = false;
        boolean delReadOnlyFound = false;
        if (setProps.size() != 0) {
            setReadOnly = findReadOnlyProps(setProps);
            setReadOnlyFound = setReadOnly != null;
        }
        if (delProps.size() != 0) {
            delReadOnly = findReadOnlyProps(delProps);
            delReadOnlyFound = delReadOnly != null;
        }
        // One read-only property fails the whole request before anything is changed, because
        // createFailedResponse always throws.
        if (setReadOnlyFound || delReadOnlyFound) {
            //One of properties is read only property
            createFailedResponse(IfHelper.getPath(hi), setProps, delProps, setReadOnly, delReadOnly);
        }
        // Runs before the item's own updateProperties and returns the properties it applied, which
        // the catch block below needs.
        List<Property> updatedLiveProps = updateLiveProperties(hi, setProps);
        try {
            if (setProps.size() != 0 || delProps.size() != 0) {
                hi.updateProperties(setProps.toArray(new Property[setProps.size()]), delProps.toArray(new Property[delProps.size()]));
            }
        } catch (MultistatusException ex) {
            for (Property p : updatedLiveProps) {
                ex.addResponse(IfHelper.getPath(hi), p, WebDavStatus.OK);
            }
            throw ex;
        }
    }

    /**
     * If property requested to set is read only - create error response.
     *
     * @param itemPath     Path of item for which request is issued
     * @param setProps     Specifies the properties and values to be set.
     * @param delProps     Specifies the properties to be removed.
     * @param setReadOnly  Setting of particular property is write protected
     * @param delReadOnly  Removing of particular property is write protected
     * @throws MultistatusException Multistatus exception
     */
    protected static void createFailedResponse(String itemPath, List<Property> setProps, List<Property> delProps, boolean[] setReadOnly, boolean[] delReadOnly) throws MultistatusException {
        //Attempt to set at least one read only property - error response with CONFLICT status

        MultistatusException multistatus = new MultistatusException();
        // Example: set list [a, b] with flags [true, false] and remove list [c] with null flags.
        // Here a gets CONFLICT, while b and c get FAILED_DEPENDENCY because they fail only on
        // account of a.
        for (int i = 0; i < setProps.size(); i++) {
            if (setReadOnly != null && setReadOnly[i])
                multistatus.addResponse(itemPath, setProps.get(i), WebDavStatus.CONFLICT);
            else multistatus.addResponse(itemPath, setProps.get(i), WebDavStatus.FAILED_DEPENDENCY);
        }
        for (int i = 0; i < delProps.size(); i++) {
            if (delReadOnly != null && delReadOnly[i])
                multistatus.addResponse(itemPath, delProps.get(i), WebDavStatus.CONFLICT);
            else multistatus.addResponse(itemPath, delProps.get(i), WebDavStatus.FAILED_DEPENDENCY);
        }
        // Thrown in every case, even when no flag is set, so this is only called once a read-only
        // property has been found.
        throw multistatus;
    }

    /**
     * Creates list of properties that to be set and values
     *
     * @param propRequest Current request
     * @return Properties and values to set
     * @throws com.welvevel.webdav.server.exceptions.ServerException
     *          If error occurs
     */
    private List<Property> getSetProps(Document propRequest) throws ServerException {
        // Each element child of any set/prop becomes one property, named by its namespace URI and
        // local name. When nothing matches, the list is empty.
        List<Property> setProps = new ArrayList<Property>();
        NodeList setNodes = selectNodes(propRequest, "/d:propertyupdate/d:set/d:prop/*");
        if (setNodes.getLength() > 0) {
            for (int i = 0; i < setNodes.getLength(); i++) {
                // Text content covers plain values. When it is null or empty, as for a property
                // that holds only empty child elements, the children are serialized as XML text
                // instead.
                String propValue = setNodes.item(i).getTextContent();
                if (propValue == null || propValue.length() == 0) {
                    propValue = getInnerText(setNodes.item(i));
                }

                // For DAV:auto-version, the value becomes the local name of a DAV: child element,
                // for example checkout-checkin. The child is found by a search from the document
                // root, not from this node.
                if (setNodes.item(i).getLocalName().equals("auto-version") && setNodes.item(i).getNamespaceURI().equals("DAV:")) {
                    Node autoversion = selectNode(propRequest, "/d:propertyupdate/d:set/d:prop/d:auto-version/*");
                    if (autoversion != null && autoversion.getNamespaceURI().equals("DAV:")) {
                        propValue = autoversion.getLocalName();
                    }
                }

                // The namespace URI and local name are taken as they are, so prefixes in the
                // request do not affect matching.
                Property p = new Property(setNodes.item(i).getNamespaceURI(), setNodes.item(i).getLocalName(), propValue);
                setProps.add(p);
            }
        }

        return setProps;
    }

    /**
     * Serializes each child node in turn into one StringWriter through a single identity
     * transformer. The result is the children's markup and text joined together, with no XML
     * declarations.
     */
    private String getInnerText(Node node) throws ServerException {
        try {
            StreamResult result = new StreamResult(new StringWriter());
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            for(int i = 0; i < node.getChildNodes().getLength(); i++) {
                DOMSource source = new DOMSource(node.getChildNodes().item(i));
                transformer.transform(source, result);
            }
            return result.getWriter().toString();
        } catch (TransformerException e) {
            throw new ServerException(e);
        }
    }

    /**
     * Gets list of properties to delete
     *
     * @param propRequest Current request
     * @return Set of properties to delete
     * @throws com.welvevel.webdav.server.exceptions.ServerException
     *          If error occurs
     */

    private List<Property> getDelProps(Document propRequest) throws ServerException {
        // Only the names matter for removal, so each property gets an empty string as its value.
        List<Property> delProps = new ArrayList<Property>();
        NodeList delNodes = selectNodes(propRequest, "/d:propertyupdate/d:remove/d:prop/*");
        if (delNodes.getLength() > 0) {
            for (int i = 0; i < delNodes.getLength(); i++) {
                Property p = new Property(delNodes.item(i).getNamespaceURI(), delNodes.item(i).getLocalName(), "");
                delProps.add(p);
            }
        }
        return delProps;
    }

}
