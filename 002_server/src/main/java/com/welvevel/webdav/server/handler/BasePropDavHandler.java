package com.welvevel.webdav.server.handler;

import com.welvevel.webdav.server.Engine;
import com.welvevel.webdav.server.File;
import com.welvevel.webdav.server.Folder;
import com.welvevel.webdav.server.HierarchyItem;
import com.welvevel.webdav.server.Lock;
import com.welvevel.webdav.server.LockInfo;
import com.welvevel.webdav.server.Logger;
import com.welvevel.webdav.server.Property;
import com.welvevel.webdav.server.deltav.AutoVersion;
import com.welvevel.webdav.server.deltav.DeltaVItem;
import com.welvevel.webdav.server.deltav.History;
import com.welvevel.webdav.server.deltav.Version;
import com.welvevel.webdav.server.deltav.VersionableItem;
import com.welvevel.webdav.server.exceptions.DavException;
import com.welvevel.webdav.server.exceptions.MultistatusException;
import com.welvevel.webdav.server.exceptions.ServerException;
import com.welvevel.webdav.server.exceptions.WebDavStatus;
import com.welvevel.webdav.server.util.ChildIterable;
import com.welvevel.webdav.server.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * WebDAV methods that has additional processing on the properties.
 * Common base class for methods: PROPFIND, PROPPATCH
 */
abstract class BasePropDavHandler extends BaseDavHandler {
    BasePropDavHandler(Engine engine, Logger logger) {
        super(engine, logger);
    }

    /**
     * Output all known and unknown properties of item
     *
     * @param mResp A wrapper around <code>XMLStreamWriter</code> that creates a multi-status response body
     * @param item  Item to process
     * @throws XMLStreamException Error writing an XML document to the HTTP output, for example because of wrong state of multi-status writer
     */
    void writeAllProp(MultistatusResponseWriter mResp, HierarchyItem item) throws XMLStreamException, MultistatusException, ServerException {
        // Inside a propstat the prop element comes first, then the status. The status applies to
        // every property written in between.
        mResp.startPropStat();
        mResp.startProp();
        // A writer that declines the item returns false and writes nothing, so this body holds
        // only the built-in properties that apply to the item's type. lockdiscovery and the DeltaV
        // properties are not in this list.
        writeContentLength(mResp, item);
        writeContentType(mResp, item);
        writeDisplayName(mResp, item);
        writeResourceType(mResp, item);
        writeCreated(mResp, item);
        writeModified(mResp, item);
        writeEtag(mResp, item);
        writeSupportedLock(mResp, item);
        writeQuotaAvailableBytes(mResp, item);
        writeQuotaUsedBytes(mResp, item);
        // Custom properties follow the built-in ones, and a null list is treated as none.
        List<Property> itemProps = item.getProperties(null);
        if (itemProps != null) {
            for (Property p : itemProps) {
                // Written with their values, unlike writePropertyNames, which writes empty
                // elements only.
                mResp.writeProperty(p.getName(), p.getNamespace(), p.getValue());
            }
        }
        mResp.endProp();
        mResp.writeItemStatus(WebDavStatus.OK);
        mResp.endPropStat();
    }

    /**
     * Return multi-status response for specific properties requested in body of request
     * In case if we has known property we call corresponding write method
     * In other case we add property to properties that wasn't found.
     *
     * @param mResp    A wrapper around <code>XMLStreamWriter</code> that creates a multi-status response body
     * @param item     Item to process
     * @param propNode A <code>&lt;propfind&gt;</code> node, containing requested properties
     * @return List of properties that were not found
     * @throws XMLStreamException Error writing an XML document to the HTTP output, for example because of wrong state of multi-status writer
     * @throws DavException   If item implements callback dav properties and getting property value generated this error
     */
    List<Property> writeProperties(MultistatusResponseWriter mResp, HierarchyItem item, Node propNode) throws XMLStreamException, DavException {
        // Known DAV: properties are streamed straight into the open prop element as they are met.
        // This method must therefore run between startProp and endProp, and only the leftovers are
        // collected for a later propstat.
        List<Property> notFoundProperties = new ArrayList<Property>();
        List<Property> unknownProperties = new ArrayList<Property>();

        // Itterate trought all child nodes and try to find DAV known property
        for (Node n : new ChildIterable(propNode)) {
            // Whitespace, comments and other non-element children of the prop node are skipped.
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                // False covers two cases: a name outside DAV:, and a DAV: name whose writer
                // declined this item type, such as lockdiscovery on an item that is not a Lock.
                // Either way the name falls through to the item's own properties.
                if (!writeKnownDavProperty(mResp, item, n)) {
                    // node is unknown, adding it to
                    // unknown properties
                    unknownProperties.add(notFoundProp(n.getNamespaceURI(), n.getLocalName()));
                }
            }
        }
        // If specified there are any unknown properties - requesting from IT item.getProperties() method
        // and add properties to mResp response or if property is not found adding it to
        // notFoundProperties
        if (unknownProperties.size() > 0) {
            // The unknown names go to the item in one call. Each requested name is then matched
            // against the returned list, so that list's size and order need not follow the
            // request.
            List<Property> props = item.getProperties(unknownProperties.toArray(new Property[unknownProperties.size()]));
            // A null result means the item has none of them, so every unknown name is not found.
            if (props != null) {
                for (Property requiredProp : unknownProperties) {
                    boolean found = false;
                    for (Property p : props) {
                        // A match needs both namespace and local name to agree. A request that
                        // names the same property twice matches the same returned entry twice and
                        // writes it twice.
                        if (StringUtil.stringEquals(requiredProp.getNamespace(), p.getNamespace())
                                && StringUtil.stringEquals(requiredProp.getName(), p.getName())) {
                            found = true;
                            // A matching entry with a null value counts as absent. The item's
                            // entry, not the requested placeholder, goes to the not-found list.
                            if (p.getValue() != null) {
                                mResp.writeProperty(p.getName(), p.getNamespace(), p.getValue());
                            } else {
                                notFoundProperties.add(p);
                            }
                            // Only the first returned entry with a matching name is used; later
                            // entries with the same name are ignored.
                            break;
                        }
                    }
                    // Names the item did not return at all are reported through the placeholder
                    // built by notFoundProp.
                    if (!found) {
                        notFoundProperties.add(requiredProp);
                    }
                }
            } else {
                notFoundProperties.addAll(unknownProperties);
            }
        }

        return notFoundProperties;
    }

    /**
     * Gets the list of properties contained in the PROPPATCH request
     *
     * @param propNode A <code>&lt;propfind&gt;</code> node, containing properties to find
     * @return List of properties
     */
    List<Property> getPropertyList(Node propNode) {
        List<Property> propertyList = new ArrayList<Property>();
        // Only element children become entries. Repeated names stay repeated, and the order
        // follows the request.
        for (Node n : new ChildIterable(propNode)) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                propertyList.add(notFoundProp(n.getNamespaceURI(), n.getLocalName()));
            }
        }
        return propertyList;
    }

    /**
     * Return multi-status response for specific properties requested in body of request
     * In case if we has known property we call corresponding write method
     *
     * @param mResp    A wrapper around <code>XMLStreamWriter</code> that creates a multi-status response body
     * @param item     Item to process
     * @param propNode A <code>&lt;propfind&gt;</code> node, containing requested properties
     * @throws XMLStreamException Error writing an XML document to the HTTP output, for example because of wrong state of multi-status writer
     * @throws DavException   If item implements callback dav properties and getting property value generated this error
     */
    void writeDavProperties(MultistatusResponseWriter mResp, HierarchyItem item, Node propNode) throws XMLStreamException, DavException {
        mResp.startPropStat();
        mResp.startProp();
        // The OK propstat is opened before the leftovers are known, because known properties are
        // written while scanning. It is therefore emitted even when it holds no property.
        List<Property> notFoundProperties = writeProperties(mResp, item, propNode);
        mResp.endProp();
        mResp.writeItemStatus(WebDavStatus.OK);
        mResp.endPropStat();
        // Names that were not found get their own propstat with a 404 status. That block can only
        // be opened after the OK one is closed, because the writer is sequential.
        if (notFoundProperties.size() > 0) {
            mResp.startPropStat();
            mResp.startProp();
            for (Property p : notFoundProperties) {
                // Entries carrying a non-null value are left out of the 404 block.
                if (p.getValue() == null) {
                    mResp.writeProperty(p.getName(), p.getNamespace(), "");
                }
            }
            mResp.endProp();
            mResp.writeItemStatus(WebDavStatus.NOT_FOUND);
            mResp.endPropStat();
        }
    }

    /**
     * Find and write dav property with passed dav node value.
     *
     * @param mResp A wrapper around <code>XMLStreamWriter</code> that creates a multi-status response body
     * @param item  Item to process
     * @param node  The <code>&lt;dav&gt;</code> namespace node, containing requested property name
     * @return <code>true</code> if found property with value of passed dav node, <code>false</code> else.
     * @throws XMLStreamException Error writing an XML document to the HTTP output, for example because of wrong state of multi-status writer
     * @throws DavException   If item implements callback dav properties and getting property value generated this error
     */
    private boolean writeKnownDavProperty(MultistatusResponseWriter mResp, HierarchyItem item, Node node) throws XMLStreamException, DavException {
        // The namespace test is an exact, case-sensitive match on "DAV:". An element without a
        // namespace never counts as a known property.
        if (node.getNamespaceURI() != null && node.getNamespaceURI().equals("DAV:")) {
            // Property name
            String localName = node.getLocalName();
            // Each name maps to one writer, and that writer's return value decides whether the
            // property counts as found for this item type.
            if (localName.equals("creationdate")) {
                return writeCreated(mResp, item);
            }
            if (localName.equals("displayname")) {
                return writeDisplayName(mResp, item);
            }
            if (localName.equals("getcontentlength")) {
                return writeContentLength(mResp, item);
            }
            if (localName.equals("getetag")) {
                return writeEtag(mResp, item);
            }
            if (localName.equals("getcontenttype")) {
                return writeContentType(mResp, item);
            }
            if (localName.equals("getlastmodified")) {
                return writeModified(mResp, item);
            }
            if (localName.equals("resourcetype")) {
                return writeResourceType(mResp, item);
            }
            if (localName.equals("supportedlock")) {
                return writeSupportedLock(mResp, item);
            }
            if (localName.equals("lockdiscovery")) {
                return writeLockDiscovery(mResp, item);
            }
            if (localName.equals("checked-in")) {
                return writeCheckedIn(mResp, item);
            }
            if (localName.equals("checked-out")) {
                return writeCheckedOut(mResp, item);
            }
            if (localName.equals("successor-set")) {
                return writeSuccessorSet(mResp, item);
            }
            if (localName.equals("predecessor-set")) {
                return writePredecessorSet(mResp, item);
            }
            if (localName.equals("checkout-set")) {
                return writeCheckoutSet(mResp, item);
            }
            if (localName.equals("creator-displayname")) {
                return writeCreatorDisplayname(mResp, item);
            }
            if (localName.equals("comment")) {
                return writeComment(mResp, item);
            }
            if (localName.equals("auto-version")) {
                return writeAutoVersion(mResp, item);
            }
            if (localName.equals("supported-report-set")) {
                return mResp.writeSupportedReportSet(item);
            }
            if (localName.equals("supported-method-set")) {
                return writeSupportedMethodSet(mResp, item);
            }
            if (localName.equals("supported-live-property-set")) {
                return writeSupportedLivePropertySet(mResp, item);
            }
            if (localName.equals("version-set")) {
                return writeVersionSet(mResp, item);
            }
            if (localName.equals("root-version")) {
                return writeRootVersion(mResp, item);
            }
            if (localName.equals("version-history")) {
                return writeVersionHistory(mResp, item);
            }
            if (localName.equals("version-name")) {
                return writeVersionName(mResp, item);
            }
            if (localName.equals("quota-available-bytes")) {
                return writeQuotaAvailableBytes(mResp, item);
            }
            if (localName.equals("quota-used-bytes")) {
                return writeQuotaUsedBytes(mResp, item);
            }
        }
        return false;
    }

    /**
     * Return property names of item
     *
     * @param mResp A wrapper around <code>XMLStreamWriter</code> that creates a multi-status response body
     * @param item  Item to process
     * @throws XMLStreamException Error writing an XML document to the HTTP output, for example because of wrong state of multi-status writer
     * @throws DavException   If item implements callback dav properties and getting property value generated this error
     */
    void writePropertyNames(MultistatusResponseWriter mResp, HierarchyItem item) throws XMLStreamException, DavException {
        mResp.startPropStat();
        mResp.startProp();
        // Content length, content type and etag are not advertised for folders.
        if (!(item instanceof Folder)) {
            mResp.writeEmptyProperty("getcontentlength", "DAV:");
            mResp.writeEmptyProperty("getcontenttype", "DAV:");
            mResp.writeEmptyProperty("getetag", "DAV:");
        }
        if (item instanceof DeltaVItem) {
            mResp.writeEmptyProperty("comment", "DAV:");
            mResp.writeEmptyProperty("creator-displayname", "DAV:");
        }

        VersionableItem verItem = item instanceof VersionableItem ? (VersionableItem) item : null;
        if (verItem != null) {
            // auto-version, checked-out and checked-in are listed only for items that have a
            // version history. checked-out and checked-in exclude each other here, in line with
            // writeCheckedIn.
            if (verItem.getVersionHistory() != null) {
                mResp.writeEmptyProperty("auto-version", "DAV:");
                if (verItem.isCheckedOut()) {
                    mResp.writeEmptyProperty("checked-out", "DAV:");
                    mResp.writeEmptyProperty("predecessor-set", "DAV:");
                } else {
                    mResp.writeEmptyProperty("checked-in", "DAV:");
                }
            }
        }

        mResp.writeEmptyProperty("displayname", "DAV:");
        mResp.writeEmptyProperty("resourcetype", "DAV:");
        mResp.writeEmptyProperty("creationdate", "DAV:");
        mResp.writeEmptyProperty("getlastmodified", "DAV:");
        mResp.writeEmptyProperty("supportedlock", "DAV:");
        mResp.writeEmptyProperty("lockdiscovery", "DAV:");
        mResp.writeEmptyProperty("supported-live-property-set", "DAV:");
        mResp.writeEmptyProperty("supported-method-set", "DAV:");
        mResp.writeEmptyProperty("supported-report-set", "DAV:");
        List<Property> itemProps = item.getProperties(null);
        if (itemProps != null) {
            for (Property p : itemProps) {
                // Here the DAV: namespace is compared case-insensitively, and custom namespaces go
                // through the three-argument overload.
                if ("DAV:".equalsIgnoreCase(p.getNamespace())) {
                    mResp.writeEmptyProperty(p.getName(), p.getNamespace());
                } else {
                    mResp.writeEmptyProperty(p.getName(), p.getNamespace(), "");
                }
            }
        }
        mResp.endProp();
        mResp.writeItemStatus(WebDavStatus.OK);
        mResp.endPropStat();
    }

    /**
     * <pre>
     *    Name:       checked-in
     *    Namespace:  DAV:
     *    Purpose:   points to the version history's current version.
     *    Protected: MUST be protected (can be changed during auto-versioning or VERSION-CONTROL processing)
     *    COPY/MOVE behavior: This property value is preserved in COPY and MOVE operations.
     *    Description: The DAV:checked-in property identifies the current version of the version history
     *    of a version-controlled resource. This property appears on version-controlled resources that are not checked out.
     * </pre>
     *
     * @param mResp A wrapper around <code>XMLStreamWriter</code> that creates a multi-status response body
     * @param item  Item to process
     * @throws ServerException    If there is failed load current version from version history of item
     * @throws XMLStreamException Error writing an XML document to the HTTP output, for example because of wrong state of multi-status writer
     */
    private boolean writeCheckedIn(MultistatusResponseWriter mResp, HierarchyItem item) throws ServerException, XMLStreamException {
        VersionableItem verItem = item instanceof VersionableItem ? (VersionableItem) item : null;
        // Written only for items that have a version history and are not checked out. A
        // checked-out item returns false here.
        if (verItem != null && verItem.getVersionHistory() != null) {
            if (verItem.isCheckedOut() == false) {
                XMLStreamWriter msWriter = mResp.startProperty("DAV:", "checked-in");
                // The href points to the current version of the item's version history.
                mResp.writeItemHref(msWriter, IfHelper.getPath(IfHelper.getCurrenVersion(verItem.getVersionHistory())));
                mResp.endProperty();
                return true;
            }
        }
        return false;
    }


    /**
     * <pre>
     *    Name:       auto-version
     *    Namespace:  DAV:
     *    Purpose:    Identifies a version control mechanism to automatically create a new version (and the proper operations to use to make the version available in the version-history) when the resource is updated.
     *    Value:      EMPTY|checkout|checkout-checkin|checkout-unlocked-checkin|locked-checkout|
     *                            checked-in-checked-in-unlocked locked-checked-in-changes-allowed|
     *                            locked-checked-out-with-versioning
     *    Protected: SHOULD be protected.
     *    COPY/MOVE behavior: This property value is preserved in COPY and MOVE operations.
     *    Description: The DAV:auto-version property contains either EMPTY, or an element (e.g., DAV:locked-checkout)
     *    indicating the procedure to use when automatically creating a new version when the resource is updated.
     * </pre>
     *
     * @param mResp A wrapper around <code>XMLStreamWriter</code> that creates a multi-status response body
     * @param item  Item to process
     * @throws ServerException    If there is possible to error while retrieve auto version
     * @throws XMLStreamException Error writing an XML document to the HTTP output, for example because of wrong state of multi-status writer
     */
    private boolean writeAutoVersion(MultistatusResponseWriter mResp, HierarchyItem item) throws ServerException, XMLStreamException {
        VersionableItem verItem = item instanceof VersionableItem ? (VersionableItem) item : null;
        if (verItem == null) {
            return false;
        }
        // Only four AutoVersion values map to an element name. NoAutoVersioning and every other
        // value leave the value empty.
        AutoVersion autoVersion = verItem.getAutoVersion();
        String value = "";
        if (autoVersion != AutoVersion.NoAutoVersioning) {
            if (autoVersion == AutoVersion.CheckOutCheckIn) {
                value = "checkout-checkin";
            } else if (autoVersion == AutoVersion.CheckOutUnlockedCheckIn) {
                value = "checkout-unlocked-checkin";
            } else if (autoVersion == AutoVersion.CheckOut) {
                value = "checkout";
            } else if (autoVersion == AutoVersion.LockedCheckOut) {
                value = "locked-checkout";
            }
        }
        XMLStreamWriter msWriter = mResp.startProperty("DAV:", "auto-version");
        // An empty value yields an empty auto-version element, which still counts as found for any
        // VersionableItem.
        if (value.length() > 0) {
            msWriter.writeEmptyElement("DAV:", value);
        }
        mResp.endProperty();
        return true;
    }

    /**
     * Write supported methods
     *
     * @param mResp A wrapper around <code>XMLStreamWriter</code> that creates a multi-status response body
     * @param item  Item to process
     * @throws XMLStreamException Error writing an XML document to the HTTP output, for example because of wrong state of multi-status writer
     */
    private boolean writeSupportedMethodSet(MultistatusResponseWriter mResp, HierarchyItem item) throws XMLStreamException {
        XMLStreamWriter msWriter = mResp.startProperty("DAV:", "supported-method-set");
        writeSupportedMethod(msWriter, "OPTIONS");
        writeSupportedMethod(msWriter, "HEAD");
        writeSupportedMethod(msWriter, "PROPFIND");
        // History items are not offered PROPPATCH or GET.
        if (!(item instanceof History)) {
            writeSupportedMethod(msWriter, "PROPPATCH");
            writeSupportedMethod(msWriter, "GET");
        }
        if (item instanceof Lock) {
            writeSupportedMethod(msWriter, "LOCK");
            writeSupportedMethod(msWriter, "UNLOCK");
        }
        // History and Version items get REPORT and DELETE but none of the methods that move or
        // create resources. Every other item gets DELETE, MOVE, COPY and MKCOL, plus PUT unless it
        // is a folder.
        if ((item instanceof History) || (item instanceof Version)) {
            writeSupportedMethod(msWriter, "REPORT");
            writeSupportedMethod(msWriter, "DELETE");
        } else {
            writeSupportedMethod(msWriter, "DELETE");
            writeSupportedMethod(msWriter, "MOVE");
            writeSupportedMethod(msWriter, "COPY");
            writeSupportedMethod(msWriter, "MKCOL");
            if (!(item instanceof Folder)) {
                writeSupportedMethod(msWriter, "PUT");
            }
        }
        // These are added on top of the earlier entries, so a versionable item gets REPORT from
        // this block.
        if (item instanceof VersionableItem) {
            writeSupportedMethod(msWriter, "VERSION-CONTROL");
            writeSupportedMethod(msWriter, "REPORT");
            writeSupportedMethod(msWriter, "CHECKIN");
            writeSupportedMethod(msWriter, "CHECKOUT");
            writeSupportedMethod(msWriter, "UNCHECKOUT");
            writeSupportedMethod(msWriter, "UPDATE");
        }
        mResp.endProperty();
        return true;
    }


    private void writeSupportedMethod(XMLStreamWriter msWriter, String methodName) throws XMLStreamException {
        // Each method is written as an empty supported-method element carrying the method in its
        // name attribute.
        msWriter.writeStartElement("DAV:", "supported-method");
        msWriter.writeAttribute("name", methodName);
        msWriter.writeEndElement();
    }

    /**
     * @param mResp A wrapper around <code>XMLStreamWriter</code> that creates a multi-status response body
     * @param item  Item to process
     * @throws XMLStreamException Error writing an XML document to the HTTP output, for example because of wrong state of multi-status writer
     */
    private boolean writeSupportedLivePropertySet(MultistatusResponseWriter mResp, HierarchyItem item) throws XMLStreamException {
        XMLStreamWriter msWriter = mResp.startProperty("DAV:", "supported-live-property-set");
        if (!(item instanceof History)) {
            writeSupportedLiveProperty(msWriter, "creationdate");
            writeSupportedLiveProperty(msWriter, "displayname");
            writeSupportedLiveProperty(msWriter, "resourcetype");
            writeSupportedLiveProperty(msWriter, "supported-live-property-set");
            writeSupportedLiveProperty(msWriter, "supported-method-set");
            writeSupportedLiveProperty(msWriter, "supported-report-set");
        }
        // Content length and content type are listed for neither folders nor histories.
        if (!(item instanceof Folder) && !(item instanceof History)) {
            writeSupportedLiveProperty(msWriter, "getcontentlength");
            writeSupportedLiveProperty(msWriter, "getcontenttype");
        }
        if (item instanceof DeltaVItem) {
            writeSupportedLiveProperty(msWriter, "comment");
            writeSupportedLiveProperty(msWriter, "creator-displayname");
        }
        // Exactly one of the three groups applies: history, version, or everything else. The last
        // group gets the modification date and the lock properties.
        if (item instanceof History) {
            writeSupportedLiveProperty(msWriter, "version-set");
            writeSupportedLiveProperty(msWriter, "root-version");
        } else if (item instanceof Version) {
            writeSupportedLiveProperty(msWriter, "predecessor-set");
            writeSupportedLiveProperty(msWriter, "successor-set");
            writeSupportedLiveProperty(msWriter, "version-name");
            writeSupportedLiveProperty(msWriter, "checkout-set");
            writeSupportedLiveProperty(msWriter, "version-history");
            writeSupportedLiveProperty(msWriter, "getetag");
        } else {
            writeSupportedLiveProperty(msWriter, "getlastmodified");
            writeSupportedLiveProperty(msWriter, "supportedlock");
            writeSupportedLiveProperty(msWriter, "lockdiscovery");
        }
        if (item instanceof VersionableItem) {
            writeSupportedLiveProperty(msWriter, "auto-version");
            writeSupportedLiveProperty(msWriter, "checked-in");
            writeSupportedLiveProperty(msWriter, "checked-out");
            writeSupportedLiveProperty(msWriter, "predecessor-set");
            writeSupportedLiveProperty(msWriter, "version-history");
        }
        mResp.endProperty();
        return true;
    }

    /**
     * The second argument becomes the name of an empty DAV: element wrapped in
     * supported-live-property and prop.
     */
    private void writeSupportedLiveProperty(XMLStreamWriter msWriter, String propertyName) throws XMLStreamException {
        msWriter.writeStartElement("DAV:", "supported-live-property");
        msWriter.writeStartElement("DAV:", "prop");
        msWriter.writeEmptyElement("DAV:", propertyName);
        msWriter.writeEndElement();
        msWriter.writeEndElement();
    }

    /**
     * <pre>
     *     Name:		version-set
     *     Namespace:	DAV:
     *     Purpose:		Identifies the versions in a version history.
     *     Value:		zero or more DAV:response/DAV:href hyperlinks, where each hyperlink points to a version resource.
     *     Protected:	MUST be protected
     *     COPY/MOVE		behavior:	This property value is preserved in COPY and MOVE operations.
     *     Description:	This property is protected so that clients have client-authored only one way to state the membership of a version history.
     *     Any on-disk representation of a version history is free to "denormalize" state.
     * </pre>
     *
     * @param mResp A wrapper around <code>XMLStreamWriter</code> that creates a multi-status response body
     * @param item  Item to process
     * @throws ServerException    If there is an error while retrieving the version history or its versions
     * @throws XMLStreamException Error writing an XML document to the HTTP output, for example because of wrong state of multi-status writer
     */
    private boolean writeVersionSet(MultistatusResponseWriter mResp, HierarchyItem item) throws XMLStreamException, ServerException {
        VersionableItem verItem = item instanceof VersionableItem ? (VersionableItem) item : null;
        // A versionable item uses its own history and a History item stands for itself. Anything
        // else, including a versionable item without a history, returns false.
        History history = verItem != null ? verItem.getVersionHistory() : (item instanceof History ? (History) item : null);
        if (history == null) {
            return false;
        }
        XMLStreamWriter msWriter = mResp.startProperty("DAV:", "version-set");
        List<? extends Version> versions = IfHelper.getVersionSet(history);
        // A history with zero versions gives an empty version-set, which still counts as found.
        for (Version version : versions) {
            mResp.writeItemHref(msWriter, IfHelper.getPath(version));
        }
        mResp.endProperty();
        return true;
    }

    /**
     * <pre>
     *     Name:		root-version
     *     Namespace:	DAV:
     *     Purpose:		Identifies the root version.
     *     Value:		a single DAV:response/DAV:href hyperlink that points to a version resource
     *     Protected:	MUST be protected.
     *     COPY/MOVE		behavior:	This property value is preserved in COPY and MOVE operations.
     *     Description:	The root version is the only version that is not stated by the property DAV:predecessor-set
     *                  in a resource from the version history.
     * </pre>
     *
     * @param mResp A wrapper around <code>XMLStreamWriter</code> that creates a multi-status response body
     * @param item  Item to process
     * @throws ServerException    If there is an error while retrieving the root version
     * @throws XMLStreamException Error writing an XML document to the HTTP output, for example because of wrong state of multi-status writer
     */
    private boolean writeRootVersion(MultistatusResponseWriter mResp, HierarchyItem item) throws ServerException, XMLStreamException {
        // Only History items carry root-version.
        History history = item instanceof History ? (History) item : null;
        if (history == null) {
            return false;
        }
        XMLStreamWriter msWriter = mResp.startProperty("DAV:", "root-version");
        mResp.writeItemHref(msWriter, IfHelper.getPath(IfHelper.getRootVersion(history)));
        mResp.endProperty();
        return true;
    }

    /**
     * <pre>
     *     Name				version-history
     *     Namespace:			DAV:
     *     Purpose:			Identifies the version history for a version.
     *     Value:			a single DAV:response/DAV:href hyperlink, where the hyperlink points to a version
     *                      history resource
     *     Protected:			MUST be protected.
     *     COPY/MOVE behavior:		This property value is preserved in COPY and MOVE operations.
     *     Description:		This property identifies the one version history that it is possible to get to from this couple
     *     of version-history/version-controlled-resource.
     * </pre>
     *
     * @param mResp A wrapper around <code>XMLStreamWriter</code> that creates a multi-status response body
     * @param item  Item to process
     * @throws ServerException    If there is an error while retrieving the version history
     * @throws XMLStreamException Error writing an XML document to the HTTP output, for example because of wrong state of multi-status writer
     */
    private boolean writeVersionHistory(MultistatusResponseWriter mResp, HierarchyItem item) throws ServerException, XMLStreamException {
        VersionableItem verItem = item instanceof VersionableItem ? (VersionableItem) item : null;
        Version version = item instanceof Version ? (Version) item : null;
        if (verItem == null && version == null) {
            return false;
        }
        // For a Version, the version history is taken from the item it belongs to, as found
        // through IfHelper, not from the version itself.
        if (version != null) {
            verItem = IfHelper.getVersionableItem(version);

        }
        XMLStreamWriter msWriter = mResp.startProperty("DAV:", "version-history");
        // Without a version history the property is still written, empty, and still counts as
        // found.
        if (verItem.getVersionHistory() != null) {
            mResp.writeItemHref(msWriter, IfHelper.getPath(verItem.getVersionHistory()));
        }
        mResp.endProperty();
        return true;
    }

    /**
     * Calculates resource type of item.
     * The resource type is the collection if item is Folder class.
     *
     * @param mResp A wrapper around <code>XMLStreamWriter</code> that creates a multi-status response body
     * @param item  Item to process
     * @throws XMLStreamException Error writing an XML document to the HTTP output, for example because of wrong state of multi-status writer
     */
    private boolean writeResourceType(MultistatusResponseWriter mResp, HierarchyItem item) throws XMLStreamException {
        // Version items fail this test, so their resourcetype is looked up among the item's own
        // properties.
        if (!(item instanceof File) && !(item instanceof Folder) && !(item instanceof History)) {
            return false;
        }
        XMLStreamWriter msWriter = mResp.startProperty("DAV:", "resourcetype");
        // A File gets an empty resourcetype, a Folder gets collection, and a History gets
        // version-history. An item that is both a Folder and a History gets both elements.
        if (item instanceof Folder) {
            msWriter.writeEmptyElement("DAV:", "collection");
        }
        if (item instanceof History) {
            msWriter.writeEmptyElement("DAV:", "version-history");
        }
        mResp.endProperty();
        return true;
    }

    /**
     * Gets item name from <code>HierarchyItem</code>.
     *
     * @param mResp A wrapper around <code>XMLStreamWriter</code> that creates a multi-status response body
     * @param item  The target of the request.
     * @throws ServerException Some error occurred querying for properties on the Item.
     */
    private boolean writeDisplayName(MultistatusResponseWriter mResp, HierarchyItem item) throws ServerException, XMLStreamException {
        // displayname is written for every item type and always counts as found.
        mResp.writeProperty("displayname", "DAV:", IfHelper.getName(item));
        return true;
    }

    /**
     * <p>Calculates supported lock for item</p>
     *
     * <pre>
     *     Name:	supportedlock
     *     Namespace:	DAV:
     *     Purpose:		To provide a listing of the lock capabilities supported by the resource
     *     Value:		DAV:supportedlock
     *     Protected:	MUST be protected.
     *     Description:	Returns lock capabilities which are supported by a resource
     *
     * Each element in this property must describe either an exclusive or shared lock.
     * </pre>
     * <p/>
     * <p>An example of a response for item supporting LockDiscovery looks like:</p>
     * <pre>
     *     &lt;supportedlock&gt;
     *                 &lt;lockentry&gt;
     *                     &lt;lockscope&gt;&lt;exclusive/&gt;&lt;/lockscope&gt;
     *                     &lt;locktype&gt;&lt;write/&gt;&lt;/locktype&gt;
     *                 &lt;/lockentry&gt;
     *                 &lt;lockentry&gt;
     *                     &lt;lockscope&gt;&lt;shared/&gt;&lt;/lockscope&gt;
     *                     &lt;locktype&gt;&lt;write/&gt;&lt;/locktype&gt;
     *                 &lt;/lockentry&gt;
     *             &lt;/supportedlock&gt&gt;
     *     </pre>
     *
     * @param mResp A wrapper around <code>XMLStreamWriter</code> that creates a multi-status response body
     * @param item  Item to process
     * @throws XMLStreamException Error writing an XML document to the HTTP output, for example because of wrong state of multi-status writer
     */
    private boolean writeSupportedLock(MultistatusResponseWriter mResp, HierarchyItem item) throws XMLStreamException {
        // Items that are not a Lock report no lock capability. For all others the two entries
        // below are fixed and do not depend on the item's current locks.
        if (!(item instanceof Lock)) {
            return false;
        }
        XMLStreamWriter msWriter = mResp.startProperty("DAV:", "supportedlock");
        //--Exclusive lock.
        msWriter.writeStartElement("DAV:", "lockentry");
        //----Lock scope.
        msWriter.writeStartElement("DAV:", "lockscope");
        msWriter.writeEmptyElement("DAV:", "exclusive");
        msWriter.writeEndElement();

        //----Lock type.
        msWriter.writeStartElement("DAV:", "locktype");
        msWriter.writeEmptyElement("DAV:", "write");
        msWriter.writeEndElement();
        // This third end closes the exclusive lockentry; the shared entry below follows the same
        // nesting.
        msWriter.writeEndElement();

        //--Shared lock.
        msWriter.writeStartElement("DAV:", "lockentry");
        //----Lock scope.
        msWriter.writeStartElement("DAV:", "lockscope");
        msWriter.writeEmptyElement("DAV:", "shared");
        msWriter.writeEndElement();

        //----Lock type.
        msWriter.writeStartElement("DAV:", "locktype");
        msWriter.writeEmptyElement("DAV:", "write");
        msWriter.writeEndElement();
        msWriter.writeEndElement();
        mResp.endProperty();
        return true;
    }

    /**
     * <p>Calculates discovery locks for item</p>
     * <p/>
     * <pre>
     *     Name:		lockdiscovery
     *     Namespace:	DAV:
     *     Purpose:		Describes the active locks on a resource
     *     Value:		Zero or more active locks
     *     Protected:	MUST be protected.
     *     Description:	Returns the list of active locks for a resource.
     *
     *     The value is empty if there are no active locks. Additionally there is possible there to be multiple lock entries.
     * </pre>
     * <p>When write lock was created it should be shown in lock discovery response. A server response should look like:</p>
     *
     * <pre>
     *     &lt;lockinfo&gt;
     *         &lt;locktype&gt;&lt;write/&gt;&lt;/locktype&gt;
     *         &lt;lockscope&gt;&lt;exclusive/&gt;&lt;/lockscope&gt;
     *         &lt;locktoken&gt;&lt;href&gt;a_write_lock_token&lt;/href&gt;&lt;/locktoken&gt;
     *         &lt;lockroot&gt;&lt;href&gt;a_request_uri&lt;/href&gt;&lt;/lockroot&gt;
     *     &lt;/lockinfo&gt;
     * </pre>
     *
     * @param mResp A wrapper around <code>XMLStreamWriter</code> that creates a multi-status response body
     * @param item  Item to process
     * @throws XMLStreamException Error writing an XML document to the HTTP output, for example because of wrong state of multi-status writer
     * @throws DavException   If item implements callback dav properties and getting property value generated this error
     */
    private boolean writeLockDiscovery(MultistatusResponseWriter mResp, HierarchyItem item) throws XMLStreamException, DavException {
        if (!(item instanceof Lock)) {
            return false;
        }
        Lock itemLock = (Lock) item;
        XMLStreamWriter sw = mResp.startProperty("DAV:", "lockdiscovery");
        List<LockInfo> activeLocks = itemLock.getActiveLocks();
        // A null or empty lock list gives an empty lockdiscovery element, which still counts as
        // found.
        if (activeLocks != null) {
            for (LockInfo li : activeLocks) {
                writeLockInfo(sw, li);
            }
        }
        mResp.endProperty();
        return true;
    }

    /**
     * Returns null when the node is null, has no children, its first child is not a Text node, or
     * that text is empty. Only the first child is read, so text split over several nodes yields
     * just its first part. CDATA sections are Text nodes and are read too.
     */
    protected static String getText(Node xmlNode) {
        String text = null;
        if (xmlNode != null) {
            if (xmlNode.hasChildNodes() && xmlNode.getFirstChild() instanceof Text) {
                text = xmlNode.getFirstChild().getNodeValue();
            }
        }
        // Empty and missing text are folded into null, so callers have a single case to test.
        if (StringUtil.isNullOrEmpty(text)) {
            return null;
        }
        return text;
    }
}
