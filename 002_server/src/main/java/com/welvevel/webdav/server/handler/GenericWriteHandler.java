/*
 * Builds the propstat sections of WebDAV multistatus responses for one hierarchy item.
 * writeAllProperties writes a fixed run of live properties and then every property the item
 * returns. resolveHierarchyPropertyAndWrite walks a request's element children: DAV: names go to
 * writeConcreteProperty, and all others are asked of the item, with the results split into an OK
 * propstat and a NOT_FOUND propstat. writeConcreteProperty maps a DAV: local name to a writer
 * chosen by which interfaces the item implements, and returns false when the property does not
 * apply. The callers in this class call the property writers only between startProp and endProp on
 * the shared MultistatusResponseWriter.
 */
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
 * Common code for every write handler.
 */
abstract class GenericWriteHandler extends AbstractMethodHandler {

    GenericWriteHandler(Engine engine, Logger logger) {
        super(engine, logger);
    }

    /**
     * Writes default set of hierarchy items.
     *
     * @param writer        MultiStatusWriter to serialize data to.
     * @param hierarchyItem Hierarchy item to fill data with.
     * @throws XMLStreamException If unable to write XML.
     */
    final void writeAllProperties(MultistatusResponseWriter writer,
                                   HierarchyItem hierarchyItem)
            throws XMLStreamException, MultistatusException, ServerException {
        // One propstat with a single OK status covers every property written here. A writer that
        // does not apply, such as resourcetype for an item that is not a file, folder or history,
        // returns false and adds nothing, so no error entry appears.
        writer.startPropStat();
        writer.startProp();

        writeContentLengthProperty(writer, hierarchyItem);

        writeFileContentType(writer, hierarchyItem);

        writeDisplayNameProperty(writer, hierarchyItem);

        writeResourceTypeProperty(writer, hierarchyItem);

        writeCreatedProperty(writer, hierarchyItem);

        writeLastModifiedProperty(writer, hierarchyItem);

        writeFileTagProperty(writer, hierarchyItem);

        writeSupportedLockProperty(writer, hierarchyItem);

        writeQuotaAvailableBytesProperty(writer, hierarchyItem);

        writeQuotaUsedBytesProperty(writer, hierarchyItem);

        writeResourceIdProperty(writer, hierarchyItem);

        writeParentResourceIdProperty(writer, hierarchyItem);

        // Passes null instead of an array of requested names. Each returned property is written
        // verbatim from its raw XML value. A null list adds no extra properties.
        List<Property> propertyList = hierarchyItem.getProperties(null);
        if (propertyList != null) {
            for (Property property : propertyList) {
                writer.writeXmlRawProperty(property.getName(), property.getNamespace(), property.getXmlValueRaw());
            }
        }

        writer.endProp();
        // The status is written after the prop block is closed and inside the same propstat.
        writer.writeItemStatus(WebDavStatus.OK);
        writer.endPropStat();
    }

    /**
     * Turns each element child of the node into a value-less Property keyed by namespace and local
     * name, skipping text, whitespace and comment children. For example, a prop holding D:getetag,
     * whitespace and x:foo gives two properties. The list is never null and is empty when there
     * are no element children.
     */
    static List<Property> deriveElementNodeProperty(
            Node node) {
        List<Property> propertyList = new ArrayList<>();
        for (Node n : new ChildIterable(node)) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                String namespaceURI = n.getNamespaceURI();
                String localName = n.getLocalName();
                propertyList.add(Property.create(namespaceURI, localName, null));
            }
        }
        return propertyList;
    }

    /**
     * Writes live DAV: properties directly; all other requested properties are
     * fetched from the item, and those without a value are reported as not found.
     */
    final void resolveHierarchyPropertyAndWrite(MultistatusResponseWriter writer,
       HierarchyItem hierarchyItem, Node node) throws XMLStreamException, DavException {
        writer.startPropStat();
        writer.startProp();
        List<Property> propertiesNotFound = new ArrayList<>();
        List<Property> propertiesToGet = new ArrayList<>();
        for (Node n : new ChildIterable(node)) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                boolean isHandled = false;
                // Only the DAV: namespace is tried as a live property. A DAV: name that
                // writeConcreteProperty rejects also falls through to the item lookup. For
                // example, lockdiscovery on an item that is not a Lock is asked of the item and
                // reported not found if the item lacks it.
                if (n.getNamespaceURI() != null && n.getNamespaceURI().equals("DAV:")) {
                    String nodeName = n.getLocalName();
                    isHandled = writeConcreteProperty(
                            writer,
                            hierarchyItem,
                            nodeName);
                }
                if (!isHandled) {
                    String namespaceUri = n.getNamespaceURI();
                    String localName = n.getLocalName();
                    Property newProperty = Property.create(namespaceUri, localName, null);
                    propertiesToGet.add(newProperty);
                }
            }
        }
        // The item is queried even when no names are left, in which case it receives an empty
        // array.
        List<Property> hierarchyProperties = hierarchyItem.getProperties(propertiesToGet.toArray(new Property[0]));
        // Requested names are matched against the returned list by both namespace and name, and
        // returned entries that were not requested are ignored. For example, if x:a and x:b are
        // requested and the item returns only x:a with a value, then x:a is written under OK and
        // x:b is listed as not found. If x:a came back with a null raw value, it would also be not
        // found.
        if (propertiesToGet.size() > 0 && hierarchyProperties != null) {
            for (Property property : propertiesToGet) {
                boolean propertyFound = false;
                for (Property hProperty : hierarchyProperties) {
                    if (StringUtil.stringEquals(property.getNamespace(), hProperty.getNamespace()) &&
                            StringUtil.stringEquals(property.getName(), hProperty.getName())) {
                        propertyFound = true;
                        if (hProperty.getXmlValueRaw() != null) {
                            writer.writeXmlRawProperty(hProperty.getName(), hProperty.getNamespace(), hProperty.getXmlValueRaw());
                        } else {
                            propertiesNotFound.add(hProperty);
                        }
                        // Only the first returned entry with a matching name is used.
                        break;
                    }
                }
                if (!propertyFound) {
                    propertiesNotFound.add(property);
                }
            }
        } else {
            // Nothing left to look up, or a null result: the item has none of them.
            propertiesNotFound.addAll(propertiesToGet);
        }
        // The OK propstat is always emitted, even when every requested property ended up not
        // found.
        writer.endProp();
        writer.writeItemStatus(WebDavStatus.OK);
        writer.endPropStat();
        // A second propstat is added only when at least one property is missing. Each missing
        // property is written as an empty element under a NOT_FOUND status.
        if (propertiesNotFound.size() > 0) {
            writer.startPropStat();
            writer.startProp();
            for (Property property : propertiesNotFound) {
                // Entries are written by name and namespace with an empty value. Any entry
                // carrying a raw value is skipped.
                if (property.getXmlValueRaw() == null) {
                    writer.writeProperty(property.getName(), property.getNamespace(), "");
                }
            }
            writer.endProp();
            writer.writeItemStatus(WebDavStatus.NOT_FOUND);
            writer.endPropStat();
        }
    }

    /**
     * Each listed property is routed through writeConcreteProperty by local name alone, so its
     * namespace plays no part. Names that are not recognized produce no output but still sit under
     * the single OK status. A null list gives an empty OK propstat.
     */
    final void writePropertyList(MultistatusResponseWriter writer,
                                 HierarchyItem hierarchyItem,
                                 List<Property> propertyList) throws XMLStreamException, DavException {
        writer.startPropStat();
        writer.startProp();

        if (propertyList != null) {
            for (Property property : propertyList) {
                writeConcreteProperty(writer, hierarchyItem, property.getName());

            }
        }
        writer.endProp();
        writer.writeItemStatus(WebDavStatus.OK);
        writer.endPropStat();
    }

    /**
     * Returns true only when it wrote the property, and false when the name is unknown or does not
     * apply to this item, so callers can fall back. The name is matched through two switches and a
     * chain of equals checks. A null name throws NullPointerException at the first switch.
     */
    private boolean writeConcreteProperty(MultistatusResponseWriter writer, HierarchyItem hierarchyItem, String name) throws XMLStreamException, DavException {
        switch (name) {
            case "creationdate":
                return writeCreatedProperty(writer, hierarchyItem);
            case "displayname":
                return writeDisplayNameProperty(writer, hierarchyItem);
            case "getcontentlength":
                return writeContentLengthProperty(writer, hierarchyItem);
            case "getetag":
                return writeFileTagProperty(writer, hierarchyItem);
            case "getcontenttype":
                return writeFileContentType(writer, hierarchyItem);
            case "getlastmodified":
                return writeLastModifiedProperty(writer, hierarchyItem);
            case "resourcetype":
                return writeResourceTypeProperty(writer, hierarchyItem);
            case "supportedlock":
                return writeSupportedLockProperty(writer, hierarchyItem);
        }
        if (name.equals("lockdiscovery")) {
            // lockdiscovery applies only to items implementing Lock. One activelock is written per
            // LockInfo. A null or empty lock list still yields an empty lockdiscovery element and
            // returns true.
            if (!(hierarchyItem instanceof Lock)) {
                return false;
            }
            Lock lock = (Lock) hierarchyItem;
            XMLStreamWriter xmlStreamWriter = writer.startProperty(
                    "DAV:",
                    "lockdiscovery");
            List<LockInfo> activeLocks = lock.getActiveLocks();
            if (activeLocks != null) {
                for (LockInfo lockInfo : activeLocks) {
                    writeActiveLock(xmlStreamWriter, lockInfo);
                }
            }
            writer.endProperty();
            return true;
        }
        // checked-in and checked-out both require a version history and are mutually exclusive on
        // isCheckedOut. Each writes the href of the history's current version, so for a given item
        // exactly one of them succeeds.
        if (name.equals("checked-in")) {
            VersionableItem versionableItem = hierarchyItem instanceof VersionableItem
                    ? (VersionableItem) hierarchyItem
                    : null;
            if (versionableItem == null || versionableItem.getVersionHistory() == null) {
                return false;
            }
            if (!versionableItem.isCheckedOut()) {
                XMLStreamWriter xmlStreamWriter = writer.startProperty("DAV:", "checked-in");
                Version currentVersion = IfHelper.getCurrenVersion(versionableItem.getVersionHistory());
                writer.writeItemHref(xmlStreamWriter, IfHelper.getPath(currentVersion));
                writer.endProperty();
                return true;
            }
            return false;
        }
        // The mirror of checked-in: this is written only while the item is checked out, and it
        // points at the same current version.
        if (name.equals("checked-out")) {
            VersionableItem versionableItem = hierarchyItem instanceof VersionableItem
                    ? (VersionableItem) hierarchyItem
                    : null;
            if (versionableItem == null || versionableItem.getVersionHistory() == null) {
                return false;
            }
            if (versionableItem.isCheckedOut()) {
                XMLStreamWriter xmlStreamWriter = writer.startProperty("DAV:", "checked-out");
                Version currentVersion = IfHelper.getCurrenVersion(versionableItem.getVersionHistory());
                writer.writeItemHref(xmlStreamWriter, IfHelper.getPath(currentVersion));
                writer.endProperty();
                return true;
            }
            return false;
        }
        if (name.equals("successor-set")) {
            return writeSuccessorProperty(writer, hierarchyItem);
        }
        if (name.equals("predecessor-set")) {
            return writePredecessorSetProperty(writer, hierarchyItem);
        }
        if (name.equals("checkout-set")) {
            return writeCheckoutSetProperty(writer, hierarchyItem);
        }
        if (name.equals("creator-displayname")) {
            return writeCreatorDisplayName(writer, hierarchyItem);
        }
        if (name.equals("comment")) {
            return writeComment(writer, hierarchyItem);
        }
        switch (name) {
            case "auto-version": {
                // The item must be a VersionableItem, but it does not need a version history.
                final VersionableItem versionableItem = hierarchyItem instanceof VersionableItem ? (VersionableItem) hierarchyItem : null;
                if (versionableItem == null) {
                    return false;
                }
                AutoVersion autoVersion = versionableItem.getAutoVersion();
                String tag = "";
                // Each of the four known modes maps to one child element name. Any other value,
                // including null, leaves the tag empty, so an empty auto-version element is
                // written and true is still returned.
                if (autoVersion == AutoVersion.CheckOutCheckIn) {
                    tag = "checkout-checkin";
                } else if (autoVersion == AutoVersion.CheckOutUnlockedCheckIn) {
                    tag = "checkout-unlocked-checkin";
                } else if (autoVersion == AutoVersion.CheckOut) {
                    tag = "checkout";
                } else if (autoVersion == AutoVersion.LockedCheckOut) {
                    tag = "locked-checkout";
                }
                XMLStreamWriter xmlWriter = writer.startProperty("DAV:", "auto-version");
                if (tag.length() > 0) {
                    xmlWriter.writeEmptyElement("DAV:", tag);
                }
                writer.endProperty();
                return true;
            }
            case "supported-report-set": {
                // Only versionable items, versions, histories and items reporting upload progress
                // advertise a report set. Other items return false here.
                return writer.writeSupportedReportSet(hierarchyItem);
            }
            case "supported-method-set": {
                // The method list is built from the item's type. For example, a Folder that is a
                // Lock but not versionable gets OPTIONS, HEAD, PROPFIND, PROPPATCH, GET, LOCK,
                // UNLOCK, DELETE, MOVE, COPY and MKCOL. A History that is neither a Lock nor
                // versionable gets only OPTIONS, HEAD, PROPFIND, REPORT and DELETE.
                XMLStreamWriter xmlWriter = writer.startProperty("DAV:", "supported-method-set");
                writeMethod(xmlWriter, "OPTIONS");
                writeMethod(xmlWriter, "HEAD");
                writeMethod(xmlWriter, "PROPFIND");
                if (!(hierarchyItem instanceof History)) {
                    writeMethod(xmlWriter, "PROPPATCH");
                    writeMethod(xmlWriter, "GET");
                }
                if (hierarchyItem instanceof Lock) {
                    writeMethod(xmlWriter, "LOCK");
                    writeMethod(xmlWriter, "UNLOCK");
                }
                if (hierarchyItem instanceof History || hierarchyItem instanceof Version) {
                    writeMethod(xmlWriter, "REPORT");
                    writeMethod(xmlWriter, "DELETE");
                } else {
                    writeMethod(xmlWriter, "DELETE");
                    writeMethod(xmlWriter, "MOVE");
                    writeMethod(xmlWriter, "COPY");
                    writeMethod(xmlWriter, "MKCOL");
                    // PUT is advertised only for non-folder items that are neither histories nor
                    // versions.
                    if (!(hierarchyItem instanceof Folder)) {
                        writeMethod(xmlWriter, "PUT");
                    }
                }
                if (hierarchyItem instanceof VersionableItem) {
                    writeMethod(xmlWriter, "VERSION-CONTROL");
                    writeMethod(xmlWriter, "REPORT");
                    writeMethod(xmlWriter, "CHECKIN");
                    writeMethod(xmlWriter, "CHECKOUT");
                    writeMethod(xmlWriter, "UNCHECKOUT");
                    writeMethod(xmlWriter, "UPDATE");
                }
                writer.endProperty();
                return true;
            }
            case "supported-live-property-set": {
                // Advertised names depend on the item's interfaces. For example, a plain file that
                // is neither a DeltaVItem nor versionable lists creationdate, displayname,
                // resourcetype, the three supported-* sets, getcontentlength, getcontenttype,
                // getlastmodified, supportedlock and lockdiscovery. lockdiscovery is listed here
                // whether or not the item implements Lock.
                XMLStreamWriter xmlWriter = writer.startProperty("DAV:", "supported-live-property-set");
                if (!(hierarchyItem instanceof History)) {
                    writeSupportedLiveProperty(xmlWriter, "creationdate");
                    writeSupportedLiveProperty(xmlWriter, "displayname");
                    writeSupportedLiveProperty(xmlWriter, "resourcetype");
                    writeSupportedLiveProperty(xmlWriter, "supported-live-property-set");
                    writeSupportedLiveProperty(xmlWriter, "supported-method-set");
                    writeSupportedLiveProperty(xmlWriter, "supported-report-set");
                }
                if (!(hierarchyItem instanceof Folder) && !(hierarchyItem instanceof History)) {
                    writeSupportedLiveProperty(xmlWriter, "getcontentlength");
                    writeSupportedLiveProperty(xmlWriter, "getcontenttype");
                }
                if (hierarchyItem instanceof DeltaVItem) {
                    writeSupportedLiveProperty(xmlWriter, "comment");
                    writeSupportedLiveProperty(xmlWriter, "creator-displayname");
                }
                if (hierarchyItem instanceof History) {
                    writeSupportedLiveProperty(xmlWriter, "version-set");
                    writeSupportedLiveProperty(xmlWriter, "root-version");
                } else if (hierarchyItem instanceof Version) {
                    writeSupportedLiveProperty(xmlWriter, "predecessor-set");
                    writeSupportedLiveProperty(xmlWriter, "successor-set");
                    writeSupportedLiveProperty(xmlWriter, "version-name");
                    writeSupportedLiveProperty(xmlWriter, "checkout-set");
                    writeSupportedLiveProperty(xmlWriter, "version-history");
                    writeSupportedLiveProperty(xmlWriter, "getetag");
                } else {
                    writeSupportedLiveProperty(xmlWriter, "getlastmodified");
                    writeSupportedLiveProperty(xmlWriter, "supportedlock");
                    writeSupportedLiveProperty(xmlWriter, "lockdiscovery");
                }
                if (hierarchyItem instanceof VersionableItem) {
                    writeSupportedLiveProperty(xmlWriter, "auto-version");
                    writeSupportedLiveProperty(xmlWriter, "checked-in");
                    writeSupportedLiveProperty(xmlWriter, "checked-out");
                    writeSupportedLiveProperty(xmlWriter, "predecessor-set");
                    writeSupportedLiveProperty(xmlWriter, "version-history");
                }
                writer.endProperty();
                return true;
            }
        }
        switch (name) {
            case "version-set": {
                VersionableItem versionableItem = hierarchyItem instanceof VersionableItem
                        ? (VersionableItem) hierarchyItem
                        : null;
                // A versionable item supplies its own history, and a History item is used
                // directly. A versionable item whose history is null therefore returns false, even
                // if it also implements History.
                History history = versionableItem != null ? versionableItem.getVersionHistory()
                        : hierarchyItem instanceof History ? (History) hierarchyItem : null;
                if (history == null) {
                    return false;
                }
                XMLStreamWriter xmlStreamWriter = writer.startProperty("DAV:", "version-set");
                // Writes one href per version that IfHelper.getVersionSet returns for the history.
                for (Version version : IfHelper.getVersionSet(history)) {
                    writer.writeItemHref(xmlStreamWriter, IfHelper.getPath(version));
                }
                writer.endProperty();
                return true;
            }
            case "root-version":
                // root-version is answered only for History items, and it points at the version
                // that IfHelper.getRootVersion returns.
                History history = hierarchyItem instanceof History ? (History) hierarchyItem : null;
                if (history == null) {
                    return false;
                }
                XMLStreamWriter xmlStreamWriter = writer.startProperty("DAV:", "root-version");
                Version rootVersion = IfHelper.getRootVersion(history);
                writer.writeItemHref(xmlStreamWriter, IfHelper.getPath(rootVersion));
                writer.endProperty();
                return true;
            case "version-history":
                VersionableItem versionableItem = hierarchyItem instanceof VersionableItem ? (VersionableItem) hierarchyItem : null;
                Version version = hierarchyItem instanceof Version ? (Version) hierarchyItem : null;
                if (versionableItem == null && version == null) {
                    return false;
                }
                // For a Version, the owning versionable item is looked up through IfHelper and its
                // history is reported.
                if (version != null) {
                    versionableItem = IfHelper.getVersionableItem(version);
                }
                // There are no braces around the root-version case, so history and xmlStreamWriter
                // declared under it are in scope for the rest of this switch. This line assigns
                // that variable rather than declaring a new one. Adding braces to root-version
                // means redeclaring it here.
                xmlStreamWriter = writer.startProperty("DAV:", "version-history");
                // When the history is null, an empty version-history element is still written and
                // true is returned.
                if (versionableItem.getVersionHistory() != null) {
                    writer.writeItemHref(xmlStreamWriter, IfHelper.getPath(versionableItem.getVersionHistory()));
                }
                writer.endProperty();
                return true;
            case "version-name":
                return writeVersionNameProperty(writer, hierarchyItem);
            case "quota-available-bytes":
                return writeQuotaAvailableBytesProperty(writer, hierarchyItem);
            case "quota-used-bytes":
                return writeQuotaUsedBytesProperty(writer, hierarchyItem);
            case "resource-id":
                return writeResourceIdProperty(writer, hierarchyItem);
            case "parent-resource-id":
                return writeParentResourceIdProperty(writer, hierarchyItem);
        }
        // Reached for any name none of the branches above recognized, which tells the caller the
        // property was not written.
        return false;
    }

    /**
     * Writes a single supported-method element whose name attribute carries the method, for
     * example name="PUT", as a start and end pair.
     */
    private static void writeMethod(XMLStreamWriter xmlWriter, String method) throws XMLStreamException {
        xmlWriter.writeStartElement("DAV:", "supported-method");
        xmlWriter.writeAttribute("name", method);
        xmlWriter.writeEndElement();
    }

    /**
     * Nests an empty element named after the property inside a DAV:prop element, which is itself
     * inside supported-live-property. Both end calls are needed to close prop and then
     * supported-live-property.
     */
    private static void writeSupportedLiveProperty(XMLStreamWriter xmlWriter, String localName) throws XMLStreamException {
        xmlWriter.writeStartElement("DAV:", "supported-live-property");
        xmlWriter.writeStartElement("DAV:", "prop");
        xmlWriter.writeEmptyElement("DAV:", localName);
        xmlWriter.writeEndElement();
        xmlWriter.writeEndElement();
    }

    /**
     * Writes resource type information for folder, version history or file.
     *
     * @param writer        Response writer.
     * @param hierarchyItem File, folder or version history to write resource type for.
     * @throws XMLStreamException If unable to write XML.
     */
    private static boolean writeResourceTypeProperty(MultistatusResponseWriter writer,
                                                          HierarchyItem hierarchyItem)
            throws XMLStreamException {
        // A File gets an empty resourcetype, a Folder gets a collection child, and a History gets
        // a version-history child. An item implementing both Folder and History gets both
        // children. Any other item returns false.
        if (!(hierarchyItem instanceof File) && !(hierarchyItem instanceof Folder) && !(hierarchyItem instanceof History)) {
            return false;
        }
        XMLStreamWriter xmlStreamWriter = writer.startProperty("DAV:", "resourcetype");
        if (hierarchyItem instanceof Folder) {
            xmlStreamWriter.writeEmptyElement("DAV:", "collection");
        }
        if (hierarchyItem instanceof History) {
            xmlStreamWriter.writeEmptyElement("DAV:", "version-history");
        }
        writer.endProperty();
        return true;
    }

    /**
     * Writes display name property.
     *
     * @param writer        Response writer.
     * @param hierarchyItem File or folder to retrieve display name value from
     * @throws XMLStreamException If unable to write XML
     */
    private static boolean writeDisplayNameProperty(MultistatusResponseWriter writer,
                                                   HierarchyItem hierarchyItem)
            throws ServerException, XMLStreamException {
        // displayname is written for every item and always returns true. Its value is the name
        // that IfHelper.getName gives.
        String name = IfHelper.getName(hierarchyItem);
        writer.writeProperty("displayname", "DAV:", name);
        return true;
    }

    private static boolean writeSupportedLockProperty(MultistatusResponseWriter writer,
                                                      HierarchyItem hierarchyItem) throws XMLStreamException {
        // Only Lock items advertise locks. They offer exactly two lockentry elements: exclusive
        // write and shared write.
        final boolean supportsLocking = hierarchyItem instanceof Lock;
        if (!supportsLocking) {
            return false;
        }
        XMLStreamWriter xmlWriter = writer.startProperty("DAV:", "supportedlock");
        // Each start element here is closed by a matching end call in reverse order. Removing one
        // would nest the next lockentry inside the previous one.
        xmlWriter.writeStartElement("DAV:", "lockentry");
        xmlWriter.writeStartElement("DAV:", "lockscope");
        xmlWriter.writeEmptyElement("DAV:", "exclusive");
        xmlWriter.writeEndElement();
        xmlWriter.writeStartElement("DAV:", "locktype");
        xmlWriter.writeEmptyElement("DAV:", "write");
        xmlWriter.writeEndElement();
        xmlWriter.writeEndElement();
        xmlWriter.writeStartElement("DAV:", "lockentry");
        xmlWriter.writeStartElement("DAV:", "lockscope");
        xmlWriter.writeEmptyElement("DAV:", "shared");
        xmlWriter.writeEndElement();
        xmlWriter.writeStartElement("DAV:", "locktype");
        xmlWriter.writeEmptyElement("DAV:", "write");
        xmlWriter.writeEndElement();
        xmlWriter.writeEndElement();
        writer.endProperty();
        return true;
    }

    /**
     * Reads only the first child node. If that child is an element or a comment, the result is
     * null even when text follows later. An empty string is also turned into null, so an element
     * with text "hello" gives "hello", while an empty element or one with empty text gives null.
     * CDATA sections are DOM Text nodes, so they are read as well.
     */
    protected static String getFirstTextChildValue(Node node) {
        String result = null;
        if (node != null && node.hasChildNodes()) {
            if (node.getFirstChild() instanceof Text) {
                result = node.getFirstChild().getNodeValue();
            }
        }
        return StringUtil.isNullOrEmpty(result) ? null : result;
    }
}
