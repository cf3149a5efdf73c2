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
 * Provides methods for serialization of properties to xml.
 */
abstract class PropertyWriterBase extends AbstractDavMethodHandler {
    /**
     * Creates a new instance of the class with the specified attributes.
     *
     * @param engine Current WebDAV engine.
     * @param logger Provides ability to log exceptions.
     */
    PropertyWriterBase(Engine engine, Logger logger) {
        super(engine, logger);
    }

    /**
     * Writes all properties to xml.
     *
     * @param responseWriter  Helper class for building multi-status response.
     * @param hierarchyItem   The file or folder that contains the resources
     *                       which properties are being written.
     * @throws XMLStreamException Unhandled exception in xml serialization.
     * @throws MultistatusException Resource busy, locked, forbidden etc.
     * @see Lock
     * @see Folder
     * @see File
     * @throws ServerException Error occurs while processing method.
     */
    final void writeAllProperties(MultistatusResponseWriter responseWriter, HierarchyItem hierarchyItem)
            throws XMLStreamException, MultistatusException, ServerException {
        // This is the allprop set. Each writer emits its element only when it applies to the
        // item's type, so a Folder, for instance, gets no entries where a writer returns false.
        // lockdiscovery and the DeltaV properties are not part of this set and are returned only
        // when named explicitly.
        responseWriter.startPropStat();
        responseWriter.startProp();
        writeContentLength(responseWriter, hierarchyItem);
        writeContentType(responseWriter, hierarchyItem);
        writeDisplayName(responseWriter, hierarchyItem);
        writeResourceType(responseWriter, hierarchyItem);
        writeCreationDate(responseWriter, hierarchyItem);
        writeLastModified(responseWriter, hierarchyItem);
        writeEtag(responseWriter, hierarchyItem);
        writeSupportedLock(responseWriter, hierarchyItem);
        writeQuotaAvailable(responseWriter, hierarchyItem);
        writeQuotaUsed(responseWriter, hierarchyItem);
        writeResourceId(responseWriter, hierarchyItem);
        writeParentResourceId(responseWriter, hierarchyItem);
        // A null filter asks the item for all of its custom properties. A null result means none,
        // and nothing more is written.
        List<Property> properties = hierarchyItem.getProperties(null);
        if (properties != null) {
            for (Property property : properties) {
                responseWriter.writeXmlRawProperty(property.getName(), property.getNamespace(), property.getXmlValueRaw());
            }
        }
        responseWriter.endProp();
        responseWriter.writeItemStatus(WebDavStatus.OK);
        responseWriter.endPropStat();
    }

    /**
     * Converts the element children of a prop node to a list of properties without values.
     *
     * @param propList xml node representing proplist.
     * @return list of properties.
     */
    static List<Property> toProperties(Node propList) {
        List<Property> properties = new ArrayList<>();
        for (Node node : new ChildIterable(propList)) {
            // Text, comment and whitespace children are skipped, and only element children become
            // properties.
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                String namespace = node.getNamespaceURI();
                String name = node.getLocalName();
                // The value is null because only the requested names are needed at this point.
                properties.add(Property.create(namespace, name, null));
            }
        }
        return properties;
    }

    /**
     * Writes requested properties to xml. Properties that cannot be found are written
     * in a separate propstat with NOT_FOUND status.
     *
     * @param responseWriter  Helper class for building multi-status response.
     * @param hierarchyItem   The hierarchyItem whose properties are being written.
     * @param propNode        Node whose element children are the requested properties.
     * @throws XMLStreamException Unhandled exception in xml serialization.
     * @throws DavException Error occurs while processing method.
     */
    final void writeRequestedProperties(MultistatusResponseWriter responseWriter, HierarchyItem hierarchyItem, Node propNode)
            throws XMLStreamException, DavException {
        responseWriter.startPropStat();
        responseWriter.startProp();
        List<Property> notFoundProperties = new ArrayList<>();
        List<Property> unknownProperties = new ArrayList<>();
        for (Node node : new ChildIterable(propNode)) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                // A property goes to the item's own lookup when it is outside the DAV: namespace
                // or has no namespace, and also when it is a DAV: name that writeNamedProperty
                // does not write for this item. For example, lockdiscovery on an item that is not
                // a Lock falls through here and is looked up as a custom property.
                if (node.getNamespaceURI() == null || !node.getNamespaceURI().equals("DAV:") || !writeNamedProperty(responseWriter, hierarchyItem, node.getLocalName())) {
                    unknownProperties.add(Property.create(node.getNamespaceURI(), node.getLocalName(), null));
                }
            }
        }
        if (unknownProperties.size() > 0) {
            // All unresolved names are requested in one call. The null values from
            // toProperties-style creation mean only names are passed, not values.
            List<Property> foundProperties = hierarchyItem.getProperties(unknownProperties.toArray(new Property[unknownProperties.size()]));
            if (foundProperties != null) {
                // Each requested name is matched against the returned list by namespace and then
                // by local name. The first match wins, so a duplicate in the returned list is
                // ignored.
                for (Property unkProp : unknownProperties) {
                    boolean found = false;
                    for (Property foundProp : foundProperties) {
                        if (!StringUtil.stringEquals(unkProp.getNamespace(), foundProp.getNamespace())) {
                            continue;
                        }
                        if (!StringUtil.stringEquals(unkProp.getName(), foundProp.getName())) {
                            continue;
                        }
                        found = true;
                        // A matching property returned with no raw value counts as not found, the
                        // same as a name the item did not return at all.
                        if (foundProp.getXmlValueRaw() != null) {
                            responseWriter.writeXmlRawProperty(foundProp.getName(), foundProp.getNamespace(), foundProp.getXmlValueRaw());
                        } else {
                            notFoundProperties.add(foundProp);
                        }
                        break;
                    }
                    if (!found) {
                        notFoundProperties.add(unkProp);
                    }
                }
            } else {
                // A null result means the item has none of them, so every name is not found.
                notFoundProperties.addAll(unknownProperties);
            }
        }
        // The OK propstat is always written, even when every requested property ended up unknown
        // or not found, so it may contain an empty prop element.
        responseWriter.endProp();
        responseWriter.writeItemStatus(WebDavStatus.OK);
        responseWriter.endPropStat();
        // A second propstat with NOT_FOUND status is emitted only when at least one requested
        // property could not be resolved.
        if (notFoundProperties.size() > 0) {
            responseWriter.startPropStat();
            responseWriter.startProp();
            for (Property prop : notFoundProperties) {
                // Every entry collected above has a null raw value, because it is either created
                // with null or added only when the raw value is null. Each is written as an empty
                // element carrying just its name and namespace.
                if (prop.getXmlValueRaw() == null) {
                    responseWriter.writeProperty(prop.getName(), prop.getNamespace(), "");
                }
            }
            responseWriter.endProp();
            responseWriter.writeItemStatus(WebDavStatus.NOT_FOUND);
            responseWriter.endPropStat();
        }
    }

    /**
     * Writes list of properties.
     *
     * @param responseWriter  Helper class for building multi-status response.
     * @param hierarchyItem   The hierarchyItem whose properties are being written.
     * @param names           List of requested properties. If null then no properties are written.
     * @throws XMLStreamException Unhandled exception in xml serialization.
     * @see DavException
     * @throws DavException Error occurs while processing method.
     */
    final void writePropertyList(MultistatusResponseWriter responseWriter, HierarchyItem hierarchyItem, List<Property> names)
            throws XMLStreamException, DavException {
        responseWriter.startPropStat();
        responseWriter.startProp();
        if (names != null) {
            for (Property name : names) {
                // Only the local name is used to dispatch, so the namespace of each entry is
                // ignored. The boolean result is discarded, so names that do not apply to the item
                // are simply left out, with no NOT_FOUND entry.
                writeNamedProperty(responseWriter, hierarchyItem, name.getName());
            }
        }
        responseWriter.endProp();
        responseWriter.writeItemStatus(WebDavStatus.OK);
        responseWriter.endPropStat();
    }

    /**
     * Writes the DAV: property with the given name.
     *
     * @param responseWriter   Helper class for building multi-status response.
     * @param hierarchyItem    The hierarchyItem whose properties are being written.
     * @param propertyName     Property name.
     * @return <b>true</b> if the property has been written.
     * @throws XMLStreamException Unhandled exception in xml serialization.
     * @see DavException
     * @throws DavException Error occurs while processing method.
     */
    private boolean writeNamedProperty(MultistatusResponseWriter responseWriter, HierarchyItem hierarchyItem, String propertyName)
            throws XMLStreamException, DavException {
        // Names are matched exactly and case-sensitively against DAV: live property names. The
        // caller is responsible for checking the namespace. Any other name returns false so the
        // caller can treat it as a custom property.
        if (propertyName.equals("creationdate")) {
            return writeCreationDate(responseWriter, hierarchyItem);
        } else if (propertyName.equals("displayname")) {
            return writeDisplayName(responseWriter, hierarchyItem);
        } else if (propertyName.equals("getcontentlength")) {
            return writeContentLength(responseWriter, hierarchyItem);
        } else if (propertyName.equals("getetag")) {
            return writeEtag(responseWriter, hierarchyItem);
        } else if (propertyName.equals("getcontenttype")) {
            return writeContentType(responseWriter, hierarchyItem);
        } else if (propertyName.equals("getlastmodified")) {
            return writeLastModified(responseWriter, hierarchyItem);
        } else if (propertyName.equals("resourcetype")) {
            return writeResourceType(responseWriter, hierarchyItem);
        } else if (propertyName.equals("supportedlock")) {
            return writeSupportedLock(responseWriter, hierarchyItem);
        } else if (propertyName.equals("lockdiscovery")) {
            return writeLockDiscovery(responseWriter, hierarchyItem);
        } else if (propertyName.equals("checked-in")) {
            return writeCheckedIn(responseWriter, hierarchyItem);
        } else if (propertyName.equals("checked-out")) {
            return writeCheckedOut(responseWriter, hierarchyItem);
        } else if (propertyName.equals("successor-set")) {
            return writeSuccessorSet(responseWriter, hierarchyItem);
        } else if (propertyName.equals("predecessor-set")) {
            return writePredecessorSet(responseWriter, hierarchyItem);
        } else if (propertyName.equals("checkout-set")) {
            return writeCheckoutSet(responseWriter, hierarchyItem);
        } else if (propertyName.equals("creator-displayname")) {
            return writeCreatorDisplayName(responseWriter, hierarchyItem);
        } else if (propertyName.equals("comment")) {
            return writeComment(responseWriter, hierarchyItem);
        } else if (propertyName.equals("auto-version")) {
            return writeAutoVersion(responseWriter, hierarchyItem);
        } else if (propertyName.equals("supported-report-set")) {
            return responseWriter.writeSupportedReportSet(hierarchyItem);
        } else if (propertyName.equals("supported-method-set")) {
            return writeSupportedMethodSet(responseWriter, hierarchyItem);
        } else if (propertyName.equals("supported-live-property-set")) {
            return writeSupportedLivePropertySet(responseWriter, hierarchyItem);
        } else if (propertyName.equals("version-set")) {
            return writeVersionSet(responseWriter, hierarchyItem);
        } else if (propertyName.equals("root-version")) {
            return writeRootVersion(responseWriter, hierarchyItem);
        } else if (propertyName.equals("version-history")) {
            return writeVersionHistory(responseWriter, hierarchyItem);
        } else if (propertyName.equals("version-name")) {
            return writeVersionName(responseWriter, hierarchyItem);
        } else if (propertyName.equals("quota-available-bytes")) {
            return writeQuotaAvailable(responseWriter, hierarchyItem);
        } else if (propertyName.equals("quota-used-bytes")) {
            return writeQuotaUsed(responseWriter, hierarchyItem);
        } else if (propertyName.equals("resource-id")) {
            return writeResourceId(responseWriter, hierarchyItem);
        } else if (propertyName.equals("parent-resource-id")) {
            return writeParentResourceId(responseWriter, hierarchyItem);
        }
        return false;
    }

    /**
     * Writes all properties names.
     *
     * @param responseWriter  Helper class for building multi-status response.
     * @param hierarchyItem   The hierarchyItem whose properties are being written.
     * @throws XMLStreamException Unhandled exception in xml serialization.
     * @see DavException
     * @throws DavException Error occurs while processing method.
     */
    static void writeEmptyProperties(MultistatusResponseWriter responseWriter, HierarchyItem hierarchyItem)
            throws XMLStreamException, DavException {
        responseWriter.startPropStat();
        responseWriter.startProp();
        // Names only, without values, are written here for a propname-style listing. Folders get
        // no content length, content type or etag entries.
        if (!(hierarchyItem instanceof Folder)) {
            responseWriter.writeEmptyProperty("getcontentlength", "DAV:");
            responseWriter.writeEmptyProperty("getcontenttype", "DAV:");
            responseWriter.writeEmptyProperty("getetag", "DAV:");
        }
        if (hierarchyItem instanceof DeltaVItem) {
            responseWriter.writeEmptyProperty("comment", "DAV:");
            responseWriter.writeEmptyProperty("creator-displayname", "DAV:");
        }
        VersionableItem versionableItem = hierarchyItem instanceof VersionableItem ? (VersionableItem) hierarchyItem : null;
        // Version properties are listed only for an item that is under version control, meaning it
        // has a history. checked-out and checked-in are mutually exclusive, depending on the
        // current state.
        if (versionableItem != null && versionableItem.getVersionHistory() != null) {
            responseWriter.writeEmptyProperty("auto-version", "DAV:");
            if (versionableItem.isCheckedOut()) {
                responseWriter.writeEmptyProperty("checked-out", "DAV:");
                responseWriter.writeEmptyProperty("predecessor-set", "DAV:");
            } else {
                responseWriter.writeEmptyProperty("checked-in", "DAV:");
            }
        }
        responseWriter.writeEmptyProperty("displayname", "DAV:");
        responseWriter.writeEmptyProperty("resourcetype", "DAV:");
        responseWriter.writeEmptyProperty("creationdate", "DAV:");
        responseWriter.writeEmptyProperty("getlastmodified", "DAV:");
        responseWriter.writeEmptyProperty("supportedlock", "DAV:");
        responseWriter.writeEmptyProperty("lockdiscovery", "DAV:");
        responseWriter.writeEmptyProperty("supported-live-property-set", "DAV:");
        responseWriter.writeEmptyProperty("supported-method-set", "DAV:");
        responseWriter.writeEmptyProperty("supported-report-set", "DAV:");

        List<Property> properties = hierarchyItem.getProperties(null);
        if (properties != null) {
            for (Property property : properties) {
                // The namespace is compared case-insensitively here. DAV: custom properties use
                // the two-argument overload, and all other namespaces pass an extra empty string.
                if ("DAV:".equalsIgnoreCase(property.getNamespace())) {
                    responseWriter.writeEmptyProperty(property.getName(), property.getNamespace());
                } else {
                    responseWriter.writeEmptyProperty(property.getName(), property.getNamespace(), "");
                }
            }
        }
        responseWriter.endProp();
        responseWriter.writeItemStatus(WebDavStatus.OK);
        responseWriter.endPropStat();
    }

    /**
     * Writes checked-in property.
     *
     * @param responseWriter Helper class for building multi-status response.
     * @param hierarchyItem  The file or folder that contains the resources
     *                      which properties are being written.
     * @see DavException
     * @throws XMLStreamException Unhandled exception in xml serialization.
     * @throws ServerException Error occurs while processing method.
     */
    private static boolean writeCheckedIn(MultistatusResponseWriter responseWriter, HierarchyItem hierarchyItem)
            throws ServerException, XMLStreamException {
        VersionableItem versionableItem = hierarchyItem instanceof VersionableItem ? (VersionableItem) hierarchyItem : null;
        if (versionableItem != null) {
            // checked-in is written only for a versionable item that has a history and is not
            // checked out. Its href points at the current version in that history.
            if (versionableItem.getVersionHistory() != null) {
                if (!versionableItem.isCheckedOut()) {
                    XMLStreamWriter xml = responseWriter.startProperty("DAV:", "checked-in");
                    responseWriter.writeItemHref(xml, IfHelper.getPath(IfHelper.getCurrenVersion(versionableItem.getVersionHistory())));
                    responseWriter.endProperty();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Writes auto-version property.
     *
     * @param responseWriter   Helper class for building multi-status response.
     * @param hierarchyItem    The file or folder that contains the resources
     *                        which properties are being written.
     * @see DavException
     * @throws XMLStreamException Unhandled exception in xml serialization.
     * @throws ServerException Error occurs while processing method.
     */
    private static boolean writeAutoVersion(MultistatusResponseWriter responseWriter, HierarchyItem hierarchyItem)
            throws ServerException, XMLStreamException {
        VersionableItem versionableItem = hierarchyItem instanceof VersionableItem ? (VersionableItem) hierarchyItem : null;
        if (versionableItem == null) {
            return false;
        }
        // A null mode and NoAutoVersioning both leave the string empty, which yields an empty
        // auto-version element. The property is still written, and true is returned, for any
        // VersionableItem, even one without a history.
        AutoVersion autoVersionMode = versionableItem.getAutoVersion();
        String autoVersion = "";
        if (autoVersionMode == AutoVersion.NoAutoVersioning) {
            autoVersion = "";
        } else if (autoVersionMode == AutoVersion.CheckOutCheckIn) {
            autoVersion = "checkout-checkin";
        } else if (autoVersionMode == AutoVersion.CheckOutUnlockedCheckIn) {
            autoVersion = "checkout-unlocked-checkin";
        } else if (autoVersionMode == AutoVersion.CheckOut) {
            autoVersion = "checkout";
        } else if (autoVersionMode == AutoVersion.LockedCheckOut) {
            autoVersion = "locked-checkout";
        }
        XMLStreamWriter xml = responseWriter.startProperty("DAV:", "auto-version");
        // The mode is written as a child element named after the mode, for example an empty
        // checkout-checkin element.
        if (autoVersion.length() > 0) {
            xml.writeEmptyElement("DAV:", autoVersion);
        }
        responseWriter.endProperty();
        return true;
    }

    /**
     * Writes supported-method-set property.
     *
     * @param responseWriter  Helper class for building multi-status response.
     * @param hierarchyItem   The hierarchyItem whose properties are being written.
     * @throws XMLStreamException Unhandled exception in xml serialization.
     */
    private boolean writeSupportedMethodSet(MultistatusResponseWriter responseWriter, HierarchyItem hierarchyItem)
            throws XMLStreamException {
        // This always returns true, so supported-method-set is reported for every item type. The
        // list depends on which interfaces the item implements, and an item can match several
        // branches.
        XMLStreamWriter xml = responseWriter.startProperty("DAV:", "supported-method-set");
        writeSupportedMethod(xml, "OPTIONS");
        writeSupportedMethod(xml, "HEAD");
        writeSupportedMethod(xml, "PROPFIND");
        // History items do not advertise PROPPATCH or GET.
        if (!(hierarchyItem instanceof History)) {
            writeSupportedMethod(xml, "PROPPATCH");
            writeSupportedMethod(xml, "GET");
        }
        if (hierarchyItem instanceof Lock) {
            writeSupportedMethod(xml, "LOCK");
            writeSupportedMethod(xml, "UNLOCK");
        }
        // Histories and versions advertise only REPORT and DELETE from this group. All other items
        // get the namespace-changing methods, and PUT is added only when the item is not a Folder.
        if (hierarchyItem instanceof History || hierarchyItem instanceof Version) {
            writeSupportedMethod(xml, "REPORT");
            writeSupportedMethod(xml, "DELETE");
        } else {
            writeSupportedMethod(xml, "DELETE");
            writeSupportedMethod(xml, "MOVE");
            writeSupportedMethod(xml, "COPY");
            writeSupportedMethod(xml, "MKCOL");
            if (!(hierarchyItem instanceof Folder)) {
                writeSupportedMethod(xml, "PUT");
            }
        }
        if (hierarchyItem instanceof VersionableItem) {
            writeSupportedMethod(xml, "VERSION-CONTROL");
            writeSupportedMethod(xml, "REPORT");
            writeSupportedMethod(xml, "CHECKIN");
            writeSupportedMethod(xml, "CHECKOUT");
            writeSupportedMethod(xml, "UNCHECKOUT");
            writeSupportedMethod(xml, "UPDATE");
        }
        responseWriter.endProperty();
        return true;
    }

    /**
     * Writes method name to xml
     *
     * @param xml Xml writer.
     * @param method Method name.
     * @throws XMLStreamException Unhandled exception in xml serialization.
     */
    private static void writeSupportedMethod(XMLStreamWriter xml, String method) throws XMLStreamException {
        xml.writeStartElement("DAV:", "supported-method");
        xml.writeAttribute("name", method);
        xml.writeEndElement();
    }

    /**
     * Writes supported-live-properties property.
     *
     * @param responseWriter  Helper class for building multi-status response.
     * @param hierarchyItem   The hierarchyItem whose properties are being written.
     * @throws XMLStreamException Unhandled exception in xml serialization.
     */
    private boolean writeSupportedLivePropertySet(MultistatusResponseWriter responseWriter, HierarchyItem hierarchyItem)
            throws XMLStreamException {
        XMLStreamWriter xml = responseWriter.startProperty("DAV:", "supported-live-property-set");
        // A History reports none of the basic live properties. It gets only version-set and
        // root-version, plus comment and creator-displayname when it is also a DeltaVItem.
        if (!(hierarchyItem instanceof History)) {
            writeSupportedLiveProperty(xml, "creationdate");
            writeSupportedLiveProperty(xml, "displayname");
            writeSupportedLiveProperty(xml, "resourcetype");
            writeSupportedLiveProperty(xml, "supported-live-property-set");
            writeSupportedLiveProperty(xml, "supported-method-set");
            writeSupportedLiveProperty(xml, "supported-report-set");
        }
        // Content length and type are listed only for non-folder, non-history items, which mirrors
        // writeEmptyProperties.
        if (!(hierarchyItem instanceof Folder) && !(hierarchyItem instanceof History)) {
            writeSupportedLiveProperty(xml, "getcontentlength");
            writeSupportedLiveProperty(xml, "getcontenttype");
        }
        if (hierarchyItem instanceof DeltaVItem) {
            writeSupportedLiveProperty(xml, "comment");
            writeSupportedLiveProperty(xml, "creator-displayname");
        }
        if (hierarchyItem instanceof History) {
            writeSupportedLiveProperty(xml, "version-set");
            writeSupportedLiveProperty(xml, "root-version");
        } else if (hierarchyItem instanceof Version) {
            writeSupportedLiveProperty(xml, "predecessor-set");
            writeSupportedLiveProperty(xml, "successor-set");
            writeSupportedLiveProperty(xml, "version-name");
            writeSupportedLiveProperty(xml, "checkout-set");
            writeSupportedLiveProperty(xml, "version-history");
            writeSupportedLiveProperty(xml, "getetag");
        } else {
            writeSupportedLiveProperty(xml, "getlastmodified");
            writeSupportedLiveProperty(xml, "supportedlock");
            writeSupportedLiveProperty(xml, "lockdiscovery");
        }
        if (hierarchyItem instanceof VersionableItem) {
            writeSupportedLiveProperty(xml, "auto-version");
            writeSupportedLiveProperty(xml, "checked-in");
            writeSupportedLiveProperty(xml, "checked-out");
            writeSupportedLiveProperty(xml, "predecessor-set");
            writeSupportedLiveProperty(xml, "version-history");
        }
        responseWriter.endProperty();
        return true;
    }

    /**
     * Writes property name.
     *
     * @param xml       Xml writer.
     * @param property Property name.
     * @throws XMLStreamException Unhandled exception in xml serialization.
     */
    private static void writeSupportedLiveProperty(XMLStreamWriter xml, String property) throws XMLStreamException {
        // Each entry is wrapped as supported-live-property, then prop, then an empty element named
        // after the property. The two end calls close prop and supported-live-property in that
        // order.
        xml.writeStartElement("DAV:", "supported-live-property");
        xml.writeStartElement("DAV:", "prop");
        xml.writeEmptyElement("DAV:", property);
        xml.writeEndElement();
        xml.writeEndElement();
    }

    /**
     * Writes version-set property.
     *
     * @param responseWriter  Helper class for building multi-status response.
     * @param hierarchyItem   The versionable item, versions of which to retrieve.
     * @throws XMLStreamException Unhandled exception in xml serialization.
     * @see Version
     * @see DavException
     * @throws ServerException Error occurs while processing method.
     */
    private static boolean writeVersionSet(MultistatusResponseWriter responseWriter, HierarchyItem hierarchyItem)
            throws XMLStreamException, ServerException {
        VersionableItem versionableItem = hierarchyItem instanceof VersionableItem ? (VersionableItem) hierarchyItem : null;
        // A versionable item reports the versions of its own history. A History reports its own
        // versions. Anything else, including a versionable item not under version control, returns
        // false.
        History history = versionableItem != null ? versionableItem.getVersionHistory()
                : (hierarchyItem instanceof History ? (History) hierarchyItem : null);
        if (history == null) {
            return false;
        }
        XMLStreamWriter xml = responseWriter.startProperty("DAV:", "version-set");
        List<? extends Version> versions = IfHelper.getVersionSet(history);
        for (Version version : versions) {
            responseWriter.writeItemHref(xml, IfHelper.getPath(version));
        }
        responseWriter.endProperty();
        return true;
    }

    /**
     * Writes root-version property.
     *
     * @param responseWriter  Helper class for building multi-status response.
     * @param hierarchyItem   The versionable item, root version of which to retrieve.
     * @throws XMLStreamException Unhandled exception in xml serialization.
     * @see History
     * @see DavException
     * @throws ServerException Error occurs while processing method.
     */
    private static boolean writeRootVersion(MultistatusResponseWriter responseWriter, HierarchyItem hierarchyItem)
            throws ServerException, XMLStreamException {
        // root-version applies only when the item itself is a History.
        History versionHistory = hierarchyItem instanceof History ? (History) hierarchyItem : null;
        if (versionHistory == null) {
            return false;
        }
        XMLStreamWriter xml = responseWriter.startProperty("DAV:", "root-version");
        responseWriter.writeItemHref(xml, IfHelper.getPath(IfHelper.getRootVersion(versionHistory)));
        responseWriter.endProperty();
        return true;
    }

    /**
     * Writes version-history property.
     *
     * @param responseWriter  Helper class for building multi-status response.
     * @param hierarchyItem   The versionable item or version, version history of which to retrieve.
     * @return <b>true</b> - if the property has been written.
     * <p><b>false</b>  - if the property has not been written.</p>
     * @throws XMLStreamException Unhandled exception in xml serialization.
     * @see VersionableItem
     * @see DavException
     * @throws ServerException Error occurs while processing method.
     */
    private static boolean writeVersionHistory(MultistatusResponseWriter responseWriter, HierarchyItem hierarchyItem)
            throws ServerException, XMLStreamException {
        VersionableItem versionableItem = hierarchyItem instanceof VersionableItem ? (VersionableItem) hierarchyItem : null;
        Version version = hierarchyItem instanceof Version ? (Version) hierarchyItem : null;
        if (versionableItem == null && version == null) {
            return false;
        }
        // For a Version, the history is reached through the versionable item that IfHelper
        // resolves for it, and the versionableItem local is replaced with that item.
        if (version != null) {
            versionableItem = IfHelper.getVersionableItem(version);
        }
        XMLStreamWriter xml = responseWriter.startProperty("DAV:", "version-history");
        // When there is no history, an empty version-history element is still written and true is
        // returned.
        if (versionableItem.getVersionHistory() != null) {
            responseWriter.writeItemHref(xml, IfHelper.getPath(versionableItem.getVersionHistory()));
        }
        responseWriter.endProperty();
        return true;
    }

    /**
     * Writes resource type property.
     *
     * @param responseWriter  Helper class for building multi-status response.
     * @param hierarchyItem   The hierarchyItem whose property is being written.
     * @throws XMLStreamException Unhandled exception in xml serialization.
     * @see HierarchyItem
     */
    private static boolean writeResourceType(MultistatusResponseWriter responseWriter, HierarchyItem hierarchyItem)
            throws XMLStreamException {
        // Only files, folders and histories get a resourcetype. A file gets an empty element, a
        // folder gets collection, and a history gets version-history. Any other type returns
        // false.
        if (hierarchyItem instanceof File || hierarchyItem instanceof Folder || hierarchyItem instanceof History) {
            XMLStreamWriter xml = responseWriter.startProperty("DAV:", "resourcetype");
            if (hierarchyItem instanceof Folder) {
                xml.writeEmptyElement("DAV:", "collection");
            }
            if (hierarchyItem instanceof History) {
                xml.writeEmptyElement("DAV:", "version-history");
            }
            responseWriter.endProperty();
            return true;
        }
        return false;
    }

    /**
     * Writes display name property.
     *
     * @param responseWriter  Helper class for building multi-status response.
     * @param hierarchyItem   The hierarchyItem whose properties are being written.
     * @throws XMLStreamException Unhandled exception in xml serialization.
     * @see HierarchyItem
     * @throws ServerException Error occurs while processing method.
     */
    private static boolean writeDisplayName(MultistatusResponseWriter responseWriter, HierarchyItem hierarchyItem)
            throws ServerException, XMLStreamException {
        // displayname is written for every item type, so this always returns true.
        responseWriter.writeProperty("displayname", "DAV:", IfHelper.getName(hierarchyItem));
        return true;
    }

    /**
     * Writes supported lock property.
     *
     * @param responseWriter  Helper class for building multi-status response.
     * @param hierarchyItem   The hierarchyItem whose properties are being written.
     * @throws XMLStreamException Unhandled exception in xml serialization.
     * @see HierarchyItem
     */
    private static boolean writeSupportedLock(MultistatusResponseWriter responseWriter, HierarchyItem hierarchyItem)
            throws XMLStreamException {
        // Only Lock items advertise lock support. Two write lock entries are written, one
        // exclusive and one shared.
        if (!(hierarchyItem instanceof Lock)) {
            return false;
        }
        XMLStreamWriter xml = responseWriter.startProperty("DAV:", "supportedlock");
        xml.writeStartElement("DAV:", "lockentry");
        xml.writeStartElement("DAV:", "lockscope");
        xml.writeEmptyElement("DAV:", "exclusive");
        xml.writeEndElement();
        xml.writeStartElement("DAV:", "locktype");
        xml.writeEmptyElement("DAV:", "write");
        xml.writeEndElement();
        xml.writeEndElement();
        xml.writeStartElement("DAV:", "lockentry");
        xml.writeStartElement("DAV:", "lockscope");
        xml.writeEmptyElement("DAV:", "shared");
        xml.writeEndElement();
        xml.writeStartElement("DAV:", "locktype");
        xml.writeEmptyElement("DAV:", "write");
        xml.writeEndElement();
        xml.writeEndElement();
        responseWriter.endProperty();
        return true;
    }

    /**
     * Writes lock discovery property.
     *
     * @param responseWriter  Helper class for building multi-status response.
     * @param hierarchyItem   The hierarchyItem whose properties are being written.
     * @throws XMLStreamException Unhandled exception in xml serialization.
     * @see HierarchyItem
     * @throws DavException Error occurs while processing method.
     */
    private static boolean writeLockDiscovery(MultistatusResponseWriter responseWriter, HierarchyItem hierarchyItem)
            throws XMLStreamException, DavException {
        // lockdiscovery is limited to Lock items. A null or empty active-lock list still yields an
        // empty lockdiscovery element and returns true.
        if (!(hierarchyItem instanceof Lock)) {
            return false;
        }
        Lock lockItem = (Lock) hierarchyItem;
        XMLStreamWriter xml = responseWriter.startProperty("DAV:", "lockdiscovery");
        List<LockInfo> activeLocks = lockItem.getActiveLocks();
        if (activeLocks != null) {
            for (LockInfo li : activeLocks) {
                writeActiveLock(xml, li);
            }
        }
        responseWriter.endProperty();
        return true;
    }

    /**
     * Retrieves node value from xml document node
     *
     * @param node Xml document node
     * @return Xml document node value, or null if it is empty.
     */
    protected static String getNodeText(Node node) {
        String ret = null;
        // Only the first child is inspected, and only when it is a Text node. For example, a node
        // holding abc returns "abc", while a node whose first child is an element returns null,
        // even if text follows it.
        if (node != null && node.hasChildNodes() && node.getFirstChild() instanceof Text) {
            ret = node.getFirstChild().getNodeValue();
        }
        // An empty string is reported as null, so callers see null for both a missing value and an
        // empty one.
        if (StringUtil.isNullOrEmpty(ret)) {
            return null;
        }
        return ret;
    }
}
