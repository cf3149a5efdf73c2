/*
 * Applies a PROPPATCH body to an item and answers with a multistatus. processRequest checks
 * preconditions and existence and parses the XML. For an item with a version history, it wraps
 * applyUpdates in checkout and check-in steps chosen by the item's auto-version mode; unversioned
 * files and folders are updated directly. applyUpdates takes the set and remove lists from
 * getSetProperties and getRemoveProperties, and applies them only when none is a conflicting DAV
 * property; otherwise reportFailures throws a multistatus that marks every property. When
 * applyUpdates returns normally, each requested property is written back with OK.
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
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Handles PROPPATCH request.
 */
final class PropPatchHandler extends AbstractDavMethodHandler {
    /**
     * Constructor.
     *
     * @param engine Engine object
     * @param logger Logger
     */
    public PropPatchHandler(Engine engine, Logger logger) {
        super(engine, logger);
    }

    public final void processRequest(DavRequest request, DavResponse response, HierarchyItem item) throws DavException, IOException {
        super.processRequest(request, response, item);

        if (!checkPreconditions(item, WebDavStatus.PRECONDITION_FAILED)) {
            return;
        }

        // A missing item ends processing here, before the body is read.
        if (!ensureExists(item)) {
            return;
        }

        Document doc = readXmlBody();

        VersionableItem versionableItem = item instanceof VersionableItem ? (VersionableItem) item : null;
        // When the engine enables automatic version control, any versionable item is placed under
        // it before the update.
        if (versionableItem != null && getEngine().getAutoPutUnderVersionControl()) {
            versionableItem.putUnderVersionControl(true);
        }

        if (versionableItem != null && versionableItem.getVersionHistory() != null) {
            // Captured before any checkout, so only a checkout made by this request is later
            // checked in or undone.
            boolean isCheckedOut = versionableItem.isCheckedOut();
            Lock lockItem = item instanceof Lock ? (Lock) item : null;

            AutoVersion autoVersion;
            // CheckOutCheckIn: check out, apply, then check in, with auto check-in off because
            // this method checks in itself.
            if ((autoVersion = versionableItem.getAutoVersion()) == AutoVersion.CheckOutCheckIn) {
                if (!isCheckedOut) {
                    versionableItem.checkOut();
                    versionableItem.setAutoCheckIn(false);
                }

                try {
                    applyUpdates(doc, item);
                } catch (DavException e) {
                    // A failed update leaves nothing to version, so the checkout made here is undone.
                    if (!isCheckedOut) {
                        versionableItem.unCheckOut();
                    }
                    throw e;
                }

                if (!isCheckedOut) {
                    versionableItem.checkIn();
                }
            } else if (autoVersion == AutoVersion.CheckOutUnlockedCheckIn) {
                // CheckOutUnlockedCheckIn checks in at once unless the item is a Lock with active
                // locks. Then it stays checked out with auto check-in set.
                if (!isCheckedOut) {
                    versionableItem.checkOut();
                    versionableItem.setAutoCheckIn(true);
                }

                try {
                    applyUpdates(doc, item);
                } catch (DavException e) {
                    // A failed update leaves nothing to version, so the checkout made here is undone.
                    if (!isCheckedOut) {
                        versionableItem.unCheckOut();
                    }
                    throw e;
                }

                // An item that was already checked out before this request is left as it was.
                if (!isCheckedOut && (lockItem == null || !IfHelper.hasActiveLocks(lockItem))) {
                    versionableItem.checkIn();
                }

            } else if (autoVersion == AutoVersion.CheckOut) {
                // CheckOut mode leaves the item checked out with auto check-in on; no check-in
                // happens here, and a failed update does not undo the checkout.
                if (!isCheckedOut) {
                    versionableItem.checkOut();
                    versionableItem.setAutoCheckIn(true);
                }
                applyUpdates(doc, item);
            } else if (autoVersion == AutoVersion.LockedCheckOut) {
                // LockedCheckOut checks out only a Lock with active locks; any other item must
                // already be checked out.
                if (!isCheckedOut && lockItem != null && IfHelper.hasActiveLocks(lockItem)) {
                    versionableItem.checkOut();
                    versionableItem.setAutoCheckIn(true);
                }

                // Read again, since the checkout above may have changed the state captured in
                // isCheckedOut.
                if (!versionableItem.isCheckedOut()) {
                    throw new ConflictException();
                }

                applyUpdates(doc, item);
            } else {
                // Any other auto-version mode needs the item to be checked out already, or the
                // request fails with a conflict.
                if (!isCheckedOut) {
                    throw new ConflictException();
                }

                applyUpdates(doc, item);
            }
        } else {
            // Items without a version history are updated only when they are a File or a Folder;
            // anything else gets NOT_ALLOWED.
            if (item instanceof File || item instanceof Folder) {
                applyUpdates(doc, item);
            } else {
                throw new ServerException(WebDavStatus.NOT_ALLOWED);
            }
        }

        // Used only to collect responses for writing and never thrown. Reaching this point means
        // applyUpdates returned normally, so every set and removed property is reported with OK.
        MultistatusException ex = new MultistatusException();
        String itemUrl = IfHelper.getPath(item);

        // The property lists are parsed again from the same document, so they match the ones
        // applyUpdates received.
        List<Property> setprops = getSetProperties(doc);
        for (Property prop : setprops) {
            ex.addResponse(itemUrl, prop, WebDavStatus.OK);
        }
        List<Property> removeprops = getRemoveProperties(doc);
        for (Property prop : removeprops) {
            ex.addResponse(itemUrl, prop, WebDavStatus.OK);
        }
        MultistatusResponseWriter multistatusResponse = new MultistatusResponseWriter(getRequest(), getResponse(), getEngine().getResponseCharacterEncoding());
        try {
            multistatusResponse.startMultiStatusResponse();
            for (Response r : ex.getResponses()) {
                multistatusResponse.addStatusResponse(r);
            }
            multistatusResponse.endMultiStatusResponse();
        } catch (XMLStreamException e) {
            throw new ServerException(e);
        }
    }

    /**
     * Applies changes to item properties.
     *
     * @param doc  PROPPATCH document
     * @param item Item which properties should be modified
     * @throws MultistatusException
     * @throws ServerException
     * @throws FailedDependencyException
     * @throws LockedException
     * @throws ConflictException
     */
    private void applyUpdates(Document doc, HierarchyItem item) throws MultistatusException, ServerException, FailedDependencyException, LockedException, ConflictException {
        List<Property> propertiesToSet = getSetProperties(doc);
        List<Property> propertiesToRemove = getRemoveProperties(doc);
        // A body with neither set nor remove properties is a bad request, so at least one list is
        // non-empty below.
        if (propertiesToSet.size() == 0 && propertiesToRemove.size() == 0) {
            throw new ServerException(WebDavStatus.BAD_REQUEST);
        }
        // A non-null array from markDavProperties signals at least one conflicting property; null
        // means none conflict.
        boolean[] setPropsConflicting = null;
        boolean[] removePropsConflicting = null;
        boolean hasSetPropsConflicting = false;
        boolean hasRemovePropsConflicting = false;
        if (propertiesToSet.size() != 0) {
            setPropsConflicting = markDavProperties(propertiesToSet);
            hasSetPropsConflicting = setPropsConflicting != null;
        }
        if (propertiesToRemove.size() != 0) {
            removePropsConflicting = markDavProperties(propertiesToRemove);
            hasRemovePropsConflicting = removePropsConflicting != null;
        }

        // If any property is conflicting, the update fails for all of them:
        // either all listed properties are changed or none.
        if (!hasSetPropsConflicting && !hasRemovePropsConflicting) {
            // Writable auto properties are applied first. If updateProperties then throws a
            // multistatus, these are added to it with OK so the client sees that they did change.
            List<Property> changedAutoProperties = applyWritableProperties(item, propertiesToSet);
            try {
                if (propertiesToSet.size() != 0 || propertiesToRemove.size() != 0) {
                    item.updateProperties(propertiesToSet.toArray(new Property[propertiesToSet.size()]),
                            propertiesToRemove.toArray(new Property[propertiesToRemove.size()]));

                }
            } catch (MultistatusException e) {
                for (Property property : changedAutoProperties) {
                    e.addResponse(IfHelper.getPath(item), property, WebDavStatus.OK);
                }
                throw e;
            }
        } else {
            // reportFailures always throws, so when there is a conflict no update is made and the
            // method ends here.
            reportFailures(IfHelper.getPath(item), propertiesToSet, propertiesToRemove, setPropsConflicting, removePropsConflicting);
        }
    }

    /**
     * Reports that update on given set and list of properties failed.
     *
     * @param itemPath                Item path
     * @param setProps                Set of properties to be set
     * @param removeProps             List of properties to be removed
     * @param setPropsConflicting     Which of the setProps are conflicting?
     * @param removePropsConflicting  Which of the removeProps are conflicting?
     * @throws MultistatusException
     */
    private static void reportFailures(String itemPath, List<Property> setProps, List<Property> removeProps, boolean[] setPropsConflicting, boolean[] removePropsConflicting) throws MultistatusException {
        // Conflicting properties get CONFLICT, and every other listed property gets
        // FAILED_DEPENDENCY. Example: a set list [a, b] with b conflicting yields a with
        // FAILED_DEPENDENCY and b with CONFLICT.
        MultistatusException ex = new MultistatusException();

        for (int i = 0; i < setProps.size(); i++) {
            if (setPropsConflicting != null && setPropsConflicting[i]) {
                ex.addResponse(itemPath, setProps.get(i), WebDavStatus.CONFLICT);
            } else {
                ex.addResponse(itemPath, setProps.get(i), WebDavStatus.FAILED_DEPENDENCY);
            }
        }

        for (int i = 0; i < removeProps.size(); i++) {
            if (removePropsConflicting != null && removePropsConflicting[i]) {
                ex.addResponse(itemPath, removeProps.get(i), WebDavStatus.CONFLICT);
            } else {
                ex.addResponse(itemPath, removeProps.get(i), WebDavStatus.FAILED_DEPENDENCY);
            }
        }

        throw ex;
    }

    /**
     * Gets properties to set from PROPPATCH xml document.
     *
     * @param doc PROPPATCH document
     * @return Properties to set
     * @throws ServerException
     */
    private List<Property> getSetProperties(Document doc) throws ServerException {
        List<Property> properties = new ArrayList<Property>();
        // Each child of d:set/d:prop becomes one property whose value is its serialized child
        // markup.
        NodeList children = selectNodes(doc, "/d:propertyupdate/d:set/d:prop/*");
        if (children.getLength() > 0) {
            for (int i = 0; i < children.getLength(); i++) {
                String propertyValue = serializeChildren(children.item(i));
                Node node;
                // DAV:auto-version is stored by the local name of the DAV element inside it:
                // <d:auto-version><d:checkout-checkin/></d:auto-version> gives the value
                // "checkout-checkin".
                if (children.item(i).getLocalName().equals("auto-version") && children.item(i).getNamespaceURI().equals("DAV:") &&
                        (node = selectNode(doc, "/d:propertyupdate/d:set/d:prop/d:auto-version/*")) != null && node.getNamespaceURI().equals("DAV:")) {

                    propertyValue = node.getLocalName();
                }
                properties.add(Property.createRaw(children.item(i).getNamespaceURI(), children.item(i).getLocalName(), propertyValue));
            }
        }
        return properties;
    }

    /**
     * Gets properties to remove from PROPPATCH xml document.
     *
     * @param doc PROPPATCH document
     * @return Properties to remove
     * @throws ServerException
     */
    private List<Property> getRemoveProperties(Document doc) throws ServerException {
        List<Property> properties = new ArrayList<Property>();
        NodeList children = selectNodes(doc, "/d:propertyupdate/d:remove/d:prop/*");
        if (children.getLength() > 0) {
            for (int i = 0; i < children.getLength(); i++) {
                // Only name and namespace matter for removal, so each entry gets an empty value.
                properties.add(Property.createRaw(children.item(i).getNamespaceURI(), children.item(i).getLocalName(), ""));
            }
        }
        return properties;
    }
}
