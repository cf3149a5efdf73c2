/*
 * Writes WebDAV live properties of hierarchy items into a multistatus response, both for a full
 * listing and for a request that names specific properties. writeProperties emits a fixed set of
 * live properties and then every custom property the item returns for getProperties(null).
 * writeRequestedProperties walks the requested prop element and sends each DAV: name to a
 * per-property writer that returns true only when it wrote an element. Names left unanswered are
 * looked up among the item's own properties, and the rest go into a second propstat with status
 * 404. The caller must have a propstat and prop open before calling writeRequestedProperties and
 * must close whatever prop is open afterwards.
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
import com.welvevel.webdav.server.resumableupload.UploadProgress;
import com.welvevel.webdav.server.util.ChildIterable;
import com.welvevel.webdav.server.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Node;

/**
 * Provides functionality for property query and reporting query.
 */
abstract class LivePropertyWriter extends AbstractDavMethodHandler {
    /**
     * Initializes new instance of LivePropertyWriter.
     */
    LivePropertyWriter(Engine engine, Logger log) {
        super(engine, log);
    }

    /**
     * Writes live and custom properties of the {@link HierarchyItem} instance.
     */
    final void writeProperties(MultistatusResponseWriter writer, HierarchyItem hierarchyItem)
            throws XMLStreamException, MultistatusException, ServerException {

        // Each writer decides for itself whether the item supports its property. The boolean
        // results are ignored here, so a property that does not apply is simply left out rather
        // than reported as 404. lockdiscovery and the DeltaV properties are not in this list, so
        // they appear only when a request names them.
        writeContentLength(writer, hierarchyItem);

        writeContentType(writer, hierarchyItem);

        writeDisplayName(writer, hierarchyItem);

        writeResourceType(writer, hierarchyItem);

        writeCreationDate(writer, hierarchyItem);

        writeLastModified(writer, hierarchyItem);

        writeEtag(writer, hierarchyItem);

        writeSupportedLock(writer, hierarchyItem);

        writeQuotaAvailable(writer, hierarchyItem);

        writeQuotaUsed(writer, hierarchyItem);

        // Passing null instead of a list of names. Returned values are written without the null
        // check that writeRequestedProperties applies, and a null list writes nothing.
        List<Property> properties = hierarchyItem.getProperties(null);

        if (properties != null) {
            for (Property property : properties) {
                writer.writeProperty(property.getName(), property.getNamespace(), property.getValue());
            }
        }


    }

    /**
     * Parses list of properties.
     *
     * @param doc The XML node to parse.
     * @return The list of properties.
     */
    static List<Property> parseProperties(Node doc) {

        // Only element children become entries, so whitespace text and comment nodes between
        // requested names are skipped. Order and duplicates are kept, each value is null, and an
        // element with no children gives an empty list rather than null.
        List<Property> requested = new ArrayList<>();

        for (Node node : new ChildIterable(doc)) {

            if (node.getNodeType() == Node.ELEMENT_NODE) {

                Property property = Property.create(node.getNamespaceURI(), node.getLocalName(), null);

                requested.add(property);

            }
        }

        return requested;
    }

    /**
     * Writes the requested properties of {@link HierarchyItem} instance.
     *
     * @param writer - multi-status response writer to use.
     * @param item Item instance to write.
     * @param propElement - XML-document representing all requested entries to write.
     * @throws XMLStreamException
     * @throws DavException
     */
    final void writeRequestedProperties(MultistatusResponseWriter writer, HierarchyItem item, Node propElement)
            throws XMLStreamException, DavException {

        // missing holds requested names that no live-property writer answered; nullProperties
        // holds the ones that will end up in the 404 propstat.
        List<Property> missing = new ArrayList<>();
        List<Property> nullProperties = new ArrayList<>();

        for (Node node : new ChildIterable(propElement)) {

            if (node.getNodeType() == Node.ELEMENT_NODE) {

                boolean processed = false;

                // An element with no namespace, or one outside DAV:, skips the switch and goes
                // straight to missing, where it can still be answered as a custom property.
                if (node.getNamespaceURI() != null && node.getNamespaceURI().equals("DAV:")) {

                    // A DAV: name with no case here leaves processed false, so it is handled the
                    // same way as a custom property.
                    switch (node.getLocalName()) {
                        case "creationdate":
                            processed = writeCreationDate(writer, item);
                            break;

                        case "displayname":
                            processed = writeDisplayName(writer, item);
                            break;

                        case "getcontentlength":
                            processed = writeContentLength(writer, item);
                            break;

                        case "getcontenttype":
                            processed = writeContentType(writer, item);
                            break;

                        case "resourcetype":
                            processed = writeResourceType(writer, item);
                            break;

                        case "getetag":
                            processed = writeEtag(writer, item);
                            break;

                        case "getlastmodified":
                            processed = writeLastModified(writer, item);
                            break;

                        case "supportedlock":
                            processed = writeSupportedLock(writer, item);
                            break;

                        case "lockdiscovery":
                            processed = writeLockDiscovery(writer, item);
                            break;

                        // Written only when the item is versionable, has a version history and is
                        // currently checked out. Asking a checked-in item for checked-out writes
                        // nothing here, so the name drops to missing and normally ends up as 404.
                        case "checked-out":

                            VersionableItem checkedOutItem = item instanceof VersionableItem ? (VersionableItem) item : null;

                            if (checkedOutItem != null && checkedOutItem.getVersionHistory() != null) {
                                if (checkedOutItem.isCheckedOut()) {
                                    XMLStreamWriter xmlWriter = writer.startProperty("DAV:", "checked-out");
                                    // The href is the path of the version that
                                    // IfHelper.getCurrenVersion selects from the item's history.
                                    writer.writeItemHref(xmlWriter, IfHelper.getPath(IfHelper.getCurrenVersion(checkedOutItem.getVersionHistory())));
                                    writer.endProperty();
                                    processed = true;
                                }
                            }
                            break;

                        // Mirror of checked-out: only a versionable item with a history that is
                        // not checked out gets this element.
                        case "checked-in":

                            VersionableItem checkedInItem = item instanceof VersionableItem ? (VersionableItem) item : null;

                            if (checkedInItem != null && checkedInItem.getVersionHistory() != null) {
                                if (!checkedInItem.isCheckedOut()) {
                                    XMLStreamWriter xmlWriter = writer.startProperty("DAV:", "checked-in");
                                    writer.writeItemHref(xmlWriter, IfHelper.getPath(IfHelper.getCurrenVersion(checkedInItem.getVersionHistory())));
                                    writer.endProperty();
                                    processed = true;
                                }
                            }
                            break;

                        case "successor-set":
                            processed = writeSuccessorSet(writer, item);
                            break;

                        case "predecessor-set":
                            processed = writePredecessorSet(writer, item);
                            break;

                        case "checkout-set":
                            processed = writeCheckoutSet(writer, item);
                            break;

                        case "creator-displayname":
                            processed = writeCreatorDisplayName(writer, item);
                            break;

                        case "comment":
                            processed = writeComment(writer, item);
                            break;

                        case "auto-version":

                            VersionableItem autoVersionItem = item instanceof VersionableItem ? (VersionableItem) item : null;
                            // A non-versionable item leaves processed false, so auto-version goes
                            // to missing like an unknown name.
                            if (autoVersionItem == null) {
                                break;
                            }

                            AutoVersion autoVersion = autoVersionItem.getAutoVersion();

                            String value = "";

                            // NoAutoVersioning leaves value empty, and an empty auto-version element
                            // is still written and counted as processed.
                            if (autoVersion != AutoVersion.NoAutoVersioning) {
                                // Maps the enum to a child element name; for example CheckOut
                                // produces an auto-version element containing an empty checkout
                                // element. Any value not matched by this chain also leaves value
                                // empty.
                                if (autoVersion == AutoVersion.CheckOutCheckIn) value = "checkout-checkin";
                                else if (autoVersion == AutoVersion.CheckOutUnlockedCheckIn) value = "checkout-unlocked-checkin";
                                else if (autoVersion == AutoVersion.CheckOut) value = "checkout";
                                else if (autoVersion == AutoVersion.LockedCheckOut) value = "locked-checkout";
                            }

                            XMLStreamWriter xmlWriter = writer.startProperty("DAV:", "auto-version");

                            if (value.length() > 0) {
                                xmlWriter.writeEmptyElement("DAV:", value);
                            }

                            writer.endProperty();

                            processed = true;

                            break;

                        case "supported-report-set":

                            // The report set is written only for versioning items and items that
                            // implement UploadProgress.
                            processed = writer.writeSupportedReportSet(item);

                            break;

                        case "supported-method-set":

                            // Written for every item and always counted as processed. For example,
                            // a Folder that implements Lock and is neither History nor Version
                            // gets OPTIONS, HEAD, PROPFIND, PROPPATCH, GET, LOCK, UNLOCK, DELETE,
                            // MOVE, COPY and MKCOL, but not PUT.
                            XMLStreamWriter methodSetStream = writer.startProperty("DAV:", "supported-method-set");

                            writeSupportedMethod(methodSetStream, "OPTIONS");
                            writeSupportedMethod(methodSetStream, "HEAD");
                            writeSupportedMethod(methodSetStream, "PROPFIND");

                            if (!(item instanceof History)) {
                                writeSupportedMethod(methodSetStream, "PROPPATCH");
                                writeSupportedMethod(methodSetStream, "GET");
                            }

                            if (item instanceof Lock) {
                                writeSupportedMethod(methodSetStream, "LOCK");
                                writeSupportedMethod(methodSetStream, "UNLOCK");
                            }

                            // History and Version items get REPORT and DELETE only. Every other
                            // item gets the namespace-changing methods, and PUT as well unless it
                            // is a Folder.
                            if (item instanceof History || item instanceof Version) {
                                writeSupportedMethod(methodSetStream, "REPORT");
                                writeSupportedMethod(methodSetStream, "DELETE");
                            } else {
                                writeSupportedMethod(methodSetStream, "DELETE");
                                writeSupportedMethod(methodSetStream, "MOVE");
                                writeSupportedMethod(methodSetStream, "COPY");
                                writeSupportedMethod(methodSetStream, "MKCOL");

                                if (!(item instanceof Folder)) {
                                    writeSupportedMethod(methodSetStream, "PUT");
                                }
                            }

                            if (item instanceof VersionableItem) {
                                writeSupportedMethod(methodSetStream, "VERSION-CONTROL");
                                writeSupportedMethod(methodSetStream, "REPORT");
                                writeSupportedMethod(methodSetStream, "CHECKIN");
                                writeSupportedMethod(methodSetStream, "CHECKOUT");
                                writeSupportedMethod(methodSetStream, "UNCHECKOUT");
                                writeSupportedMethod(methodSetStream, "UPDATE");
                            }

                            writer.endProperty();

                            processed = true;

                            break;

                        case "supported-live-property-set":

                            // Written for every item and always counted as processed. For example,
                            // a File that implements Lock but not DeltaVItem lists creationdate,
                            // displayname, resourcetype, the three set properties,
                            // getcontentlength, getcontenttype, getlastmodified, supportedlock and
                            // lockdiscovery.
                            XMLStreamWriter livePropertySetStream = writer.startProperty("DAV:", "supported-live-property-set");

                            if (!(item instanceof History)) {
                                writeSupportedLiveProperty(livePropertySetStream, "creationdate");
                                writeSupportedLiveProperty(livePropertySetStream, "displayname");
                                writeSupportedLiveProperty(livePropertySetStream, "resourcetype");
                                writeSupportedLiveProperty(livePropertySetStream, "supported-live-property-set");
                                writeSupportedLiveProperty(livePropertySetStream, "supported-method-set");
                                writeSupportedLiveProperty(livePropertySetStream, "supported-report-set");
                            }

                            if (!(item instanceof Folder) && !(item instanceof History)) {
                                writeSupportedLiveProperty(livePropertySetStream, "getcontentlength");
                                writeSupportedLiveProperty(livePropertySetStream, "getcontenttype");
                            }

                            if (item instanceof DeltaVItem) {
                                writeSupportedLiveProperty(livePropertySetStream, "comment");
                                writeSupportedLiveProperty(livePropertySetStream, "creator-displayname");
                            }

                            // The final else covers every item that is neither History nor
                            // Version, whether or not it implements Lock.
                            if (item instanceof History) {
                                writeSupportedLiveProperty(livePropertySetStream, "version-set");
                                writeSupportedLiveProperty(livePropertySetStream, "root-version");
                            } else if (item instanceof Version) {
                                writeSupportedLiveProperty(livePropertySetStream, "predecessor-set");
                                writeSupportedLiveProperty(livePropertySetStream, "successor-set");
                                writeSupportedLiveProperty(livePropertySetStream, "version-name");
                                writeSupportedLiveProperty(livePropertySetStream, "checkout-set");
                                writeSupportedLiveProperty(livePropertySetStream, "version-history");
                                writeSupportedLiveProperty(livePropertySetStream, "getetag");
                            } else {
                                writeSupportedLiveProperty(livePropertySetStream, "getlastmodified");
                                writeSupportedLiveProperty(livePropertySetStream, "supportedlock");
                                writeSupportedLiveProperty(livePropertySetStream, "lockdiscovery");
                            }

                            if (item instanceof VersionableItem) {
                                writeSupportedLiveProperty(livePropertySetStream, "auto-version");
                                writeSupportedLiveProperty(livePropertySetStream, "checked-in");
                                writeSupportedLiveProperty(livePropertySetStream, "checked-out");
                                writeSupportedLiveProperty(livePropertySetStream, "predecessor-set");
                                writeSupportedLiveProperty(livePropertySetStream, "version-history");
                            }

                            writer.endProperty();

                            processed = true;

                            break;

                        case "version-set":
                            processed = writeVersionSet(writer, item);
                            break;

                        case "root-version":
                            // Only a History has a root version. Any other item leaves processed
                            // false.
                            History root = item instanceof History ? (History) item : null;
                            if (root != null) {
                                XMLStreamWriter rootVersionStream = writer.startProperty("DAV:", "root-version");
                                writer.writeItemHref(rootVersionStream, IfHelper.getPath(IfHelper.getRootVersion(root)));
                                writer.endProperty();
                                processed = true;
                            }
                            break;

                        case "version-history":

                            VersionableItem versionableItem = item instanceof VersionableItem ? (VersionableItem) item : null;
                            Version version = item instanceof Version ? (Version) item : null;

                            if (versionableItem == null && version == null) {
                                break;
                            }

                            // For a Version, the history is taken from the versionable item that
                            // IfHelper.getVersionableItem resolves for it, not from the version
                            // itself.
                            if (version != null) {
                                versionableItem = IfHelper.getVersionableItem(version);
                            }

                            XMLStreamWriter versionHistoryStream = writer.startProperty("DAV:", "version-history");

                            // When there is no history, an empty version-history element is still
                            // written and counted as processed.
                            if (versionableItem.getVersionHistory() != null) {
                                writer.writeItemHref(versionHistoryStream, IfHelper.getPath(versionableItem.getVersionHistory()));
                            }

                            writer.endProperty();

                            processed = true;

                            break;

                        case "version-name":
                            processed = writeVersionName(writer, item);
                            break;

                        case "quota-available-bytes":
                            processed = writeQuotaAvailable(writer, item);
                            break;

                        case "quota-used-bytes":
                            processed = writeQuotaUsed(writer, item);
                            break;
                    }
                }

                if (!processed) {
                    missing.add(Property.create(node.getNamespaceURI(), node.getLocalName(), null));
                }
            }
        }

        List<Property> properties;

        // The assignment sits inside the condition, so getProperties runs only when something is
        // still unanswered. When it returns null, the item has none of them, so every unanswered
        // property is reported as not found.
        if (missing.size() > 0 && (properties = item.getProperties(missing.toArray(new Property[missing.size()]))) != null) {

            // Each missing name is matched against the returned properties by namespace and name,
            // and the first match wins. For example, if missing is {ns:a, ns:b} and the item
            // returns only ns:a with value x, then ns:a is written in the current propstat and
            // ns:b goes to nullProperties.
            for (Property property : missing) {

                boolean isFound = false;

                for (Property returnedProperty : properties) {
                    if (StringUtil.stringEquals(property.getNamespace(), returnedProperty.getNamespace()) &&
                            StringUtil.stringEquals(property.getName(), returnedProperty.getName())) {

                        isFound = true;

                        // A matching property with a null value counts as found but is still
                        // reported as not found.
                        if (returnedProperty.getValue() != null) {
                            writer.writeProperty(returnedProperty.getName(), returnedProperty.getNamespace(), returnedProperty.getValue());
                        } else {
                            nullProperties.add(returnedProperty);
                        }
                        break;
                    }
                }

                if (!isFound) {
                    nullProperties.add(property);
                }

            }
        } else {
            // Reached both when nothing is missing, which adds nothing, and when getProperties
            // returned null, which sends every missing name to 404.
            nullProperties.addAll(missing);
        }


        // Closes the prop and propstat that the caller opened, then opens a NOT_FOUND propstat
        // with its own prop. That inner prop is left open for the caller to close, just as in the
        // case where nothing is added here.
        if (nullProperties.size() > 0) {

            writer.endProp();
            writer.endPropStat();

            writer.startPropStat();
            writer.writeItemStatus(WebDavStatus.NOT_FOUND);
            writer.startProp();

            for (Property property : nullProperties) {
                if (property.getValue() == null) {
                    // Each name is written with an empty value, so the 404 block lists the
                    // property without any content.
                    writer.writeProperty(property.getName(), property.getNamespace(), "");
                }
            }
        }


    }

    /**
     * Produces an empty DAV: supported-method element carrying the method as its name attribute,
     * for example name="GET".
     */
    private static void writeSupportedMethod(XMLStreamWriter writer, String method) throws XMLStreamException {
        writer.writeStartElement("DAV:", "supported-method");
        writer.writeAttribute("name", method);
        writer.writeEndElement();
    }

    /**
     * Produces a supported-live-property element wrapping a prop element that contains one empty
     * element named after the property. The two end calls close prop and then the outer element;
     * the empty element needs no end call.
     */
    private static void writeSupportedLiveProperty(XMLStreamWriter writer, String propName) throws
            XMLStreamException {
        writer.writeStartElement("DAV:", "supported-live-property");
        writer.writeStartElement("DAV:", "prop");
        writer.writeEmptyElement("DAV:", propName);
        writer.writeEndElement();
        writer.writeEndElement();
    }

    /**
     * A versionable item supplies its history through getVersionHistory; otherwise the item is
     * used as its own history when it is a History. A versionable item with no history returns
     * false without trying the History case.
     */
    private static boolean writeVersionSet(MultistatusResponseWriter writer, HierarchyItem item)
            throws XMLStreamException, ServerException {

        VersionableItem versionableItem = item instanceof VersionableItem ? (VersionableItem) item : null;

        History history = versionableItem != null ? versionableItem.getVersionHistory() : item instanceof History ? (History) item : null;

        if (history == null) {
            return false;
        }

        XMLStreamWriter xmlWriter = writer.startProperty("DAV:", "version-set");
        // Each version in IfHelper.getVersionSet contributes one href, so a history with three
        // versions writes three hrefs inside version-set.
        List<? extends Version> versions = IfHelper.getVersionSet(history);

        for (Version version : versions) {
            writer.writeItemHref(xmlWriter, IfHelper.getPath(version));
        }

        writer.endProperty();

        return true;
    }

    /**
     * Only File, Folder and History items have a resourcetype here. A File gets an empty element,
     * a Folder adds collection, and a History adds version-history. Any other item, such as a
     * Version that is not a File, returns false.
     */
    private static boolean writeResourceType(MultistatusResponseWriter writer, HierarchyItem item) throws XMLStreamException {

        if (!(item instanceof File) && !(item instanceof Folder) && !(item instanceof History)) {
            return false;
        }

        XMLStreamWriter xmlWriter = writer.startProperty("DAV:", "resourcetype");

        if (item instanceof Folder) {
            xmlWriter.writeEmptyElement("DAV:", "collection");
        }

        if (item instanceof History) {
            xmlWriter.writeEmptyElement("DAV:", "version-history");
        }

        writer.endProperty();

        return true;
    }

    /**
     * Applies to every item and always returns true, with the value taken from IfHelper.getName.
     */
    private static boolean writeDisplayName(MultistatusResponseWriter writer, HierarchyItem item) throws ServerException,
            XMLStreamException {
        writer.writeProperty("displayname", "DAV:", IfHelper.getName(item));
        return true;
    }

    /**
     * Any Lock item advertises the same two fixed entries, exclusive write and shared write,
     * regardless of its current locks.
     */
    private static boolean writeSupportedLock(MultistatusResponseWriter writer, HierarchyItem item) throws XMLStreamException {
        if (!(item instanceof Lock)) {
            return false;
        }

        XMLStreamWriter xmlWriter = writer.startProperty("DAV:", "supportedlock");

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
     * Only Lock items answer. The element is written and counted as processed even when
     * getActiveLocks returns null or an empty list, which gives an empty lockdiscovery.
     */
    private static boolean writeLockDiscovery(MultistatusResponseWriter writer, HierarchyItem item) throws XMLStreamException, DavException {

        if (!(item instanceof Lock)) {

            return false;
        }

        Lock lockedItem = (Lock) item;

        XMLStreamWriter xmlWriter = writer.startProperty("DAV:", "lockdiscovery");

        List<LockInfo> lockInfos = lockedItem.getActiveLocks();

        if (lockInfos != null) {

            // Each active lock is written in list order inside lockdiscovery through
            // writeActiveLock.
            for (LockInfo lock : lockInfos) {
                writeActiveLock(xmlWriter, lock);
            }
        }

        writer.endProperty();

        return true;
    }
}
