/*
 * Builds the property part of WebDAV multistatus responses for a HierarchyItem. For an
 * all-properties request it writes a fixed set of standard live properties and then whatever the
 * item returns from getProperties(null). For a request that names properties, it sends each DAV:
 * name to a dedicated writer and fetches every leftover name from the item in one getProperties
 * call. Each writer returns false when the property does not fit the item's type or state, which
 * moves the name into that leftover lookup. Names nobody supplies go into a second propstat
 * carrying a 404 status, and all output goes through the shared MultistatusResponseWriter with
 * startProperty and endProperty in pairs.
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

/**
 * Abstract base for handlers that report properties; the two entry points are final, so subclasses
 * share this dispatch and cannot override it, and the writers declared here are static helpers
 * that keep no state between calls.
 */
abstract class PropWriterBase extends AbstractDavMethodHandler {

    PropWriterBase(Engine engine, Logger logger) {
        super(engine, logger);
    }

    /**
     * Writes all properties to response.
     *
     * @param writer {@link com.welvevel.webdav.server.handler.MultistatusResponseWriter} which is used to write XML
     * @param item   {@link com.welvevel.webdav.server.HierarchyItem} for which properties are returned
     */
    final void writeAllProperties(MultistatusResponseWriter writer, HierarchyItem item) throws XMLStreamException, MultistatusException, ServerException {
        // Write RFC standard properties
        writeContentLength(writer, item);
        // Like the call above, each writer's boolean result is ignored here, so each one decides
        // by itself whether to write anything; lockdiscovery and the DeltaV properties are not
        // written in this path and appear only when requested by name.
        writeContentType(writer, item);
        writeDisplayName(writer, item);
        writeResourceType(writer, item);
        writeCreationDate(writer, item);
        writeLastModified(writer, item);
        writeEtag(writer, item);
        writeSupportedLock(writer, item);
        writeQuotaAvailable(writer, item);
        writeQuotaUsed(writer, item);
        // Write custom properties
        List<Property> properties = item.getProperties(null);
        // A null list from getProperties(null) is treated as no custom properties, so only the
        // live properties above appear in the response.
        if (properties != null) {
            for (Property property : properties) {
                // Custom values are written as returned, under the name and namespace the item
                // reports for them.
                writer.writeProperty(property.getName(), property.getNamespace(), property.getValue());
            }
        }
    }

    /**
     * Turns the children of a prop element into name-only Property objects with a null value,
     * keeping each namespace URI and local name; non-element children such as whitespace text are
     * skipped, so a prop with no element children gives an empty list.
     */
    static List<Property> collectRequestedProperties(Node requestProperties) {
        List<Property> items = new ArrayList<Property>();

        for (Node child : new ChildIterable(requestProperties)) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                items.add(Property.create(child.getNamespaceURI(), child.getLocalName(), null));
            }
        }

        return items;
    }

    /**
     * Writes each property named under requestProperties into the prop element that is currently
     * open. The caller must already have a prop open inside a propstat, since the not-found branch
     * closes both; on return a prop is open again, under the 404 propstat when anything was
     * missing. Example: for DAV:getetag and ns:color on an item whose getProperties returns an
     * empty list, getetag is written if writeEtag accepts it, and ns:color moves into a new 404
     * propstat as an empty element.
     */
    final void writeRequestedProperties(MultistatusResponseWriter writer, HierarchyItem item, Node requestProperties) throws XMLStreamException, DavException {
        boolean handled;
        List<Property> fallbackProperties = new ArrayList<Property>();
        List<Property> failedPropertiesList = new ArrayList<Property>();
        for (Node child : new ChildIterable(requestProperties)) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                // Only names in the DAV: namespace are matched against live properties; an element
                // with a null namespace URI or any other namespace goes straight to the fallback
                // list.
                if (child.getNamespaceURI() != null && child.getNamespaceURI().equals("DAV:")) {
                    String propertyName = child.getLocalName();
                    if (propertyName.equals("creationdate")) {
                        handled = writeCreationDate(writer, item);
                    } else if (propertyName.equals("displayname")) {
                        handled = writeDisplayName(writer, item);
                    } else if (propertyName.equals("getcontentlength")) {
                        handled = writeContentLength(writer, item);
                    } else if (propertyName.equals("getetag")) {
                        handled = writeEtag(writer, item);
                    } else if (propertyName.equals("getcontenttype")) {
                        handled = writeContentType(writer, item);
                    } else if (propertyName.equals("getlastmodified")) {
                        handled = writeLastModified(writer, item);
                    } else if (propertyName.equals("resourcetype")) {
                        handled = writeResourceType(writer, item);
                    } else if (propertyName.equals("supportedlock")) {
                        handled = writeSupportedLock(writer, item);
                    } else if (propertyName.equals("lockdiscovery")) {
                        handled = writeLockDiscovery(writer, item);
                    } else if (propertyName.equals("checked-in")) {
                        handled = writeCheckedInProperty(writer, item);
                    } else if (propertyName.equals("checked-out")) {
                        handled = writeCheckedOutProperty(writer, item);
                    } else if (propertyName.equals("successor-set")) {
                        handled = writeSuccessorSet(writer, item);
                    } else if (propertyName.equals("predecessor-set")) {
                        handled = writePredecessorSet(writer, item);
                    } else if (propertyName.equals("checkout-set")) {
                        handled = writeCheckoutSet(writer, item);
                    } else if (propertyName.equals("creator-displayname")) {
                        handled = writeCreatorDisplayName(writer, item);
                    } else if (propertyName.equals("comment")) {
                        handled = writeComment(writer, item);
                    } else if (propertyName.equals("auto-version")) {
                        handled = writeAutoVersion(writer, item);
                    } else if (propertyName.equals("supported-report-set")) {
                        // supported-report-set is delegated to the response writer, and its
                        // boolean result is used the same way as the other writers' results.
                        handled = writer.writeSupportedReportSet(item);
                    } else if (propertyName.equals("supported-method-set")) {
                        handled = writeSupportedMethodSet(writer, item);
                    } else if (propertyName.equals("supported-live-property-set")) {
                        handled = writeSupportedLivePropertySet(writer, item);
                    } else if (propertyName.equals("version-set")) {
                        handled = writeVersionSet(writer, item);
                    } else if (propertyName.equals("root-version")) {
                        handled = writeRootVersionProperty(writer, item);
                    } else if (propertyName.equals("version-history")) {
                        handled = writeVersionHistoryProperty(writer, item);
                    } else if (propertyName.equals("version-name")) {
                        handled = writeVersionName(writer, item);
                    } else if (propertyName.equals("quota-available-bytes")) {
                        handled = writeQuotaAvailable(writer, item);
                    } else if (propertyName.equals("quota-used-bytes")) {
                        handled = writeQuotaUsed(writer, item);
                    } else {
                        handled = false;
                    }
                } else {
                    handled = false;
                }
                // A false result means the writer did not apply, for example checked-in on an item
                // that is not under version control; the name is then retried against the item's
                // own properties, so the item can still supply it.
                if (!handled) {
                    fallbackProperties.add(Property.create(child.getNamespaceURI(), child.getLocalName(), null));
                }
            }
        }
        // All other properties should be written through HierarchyItem.getProperties method.
        // Call getProperties only if fallbackProperties is not empty.
        if (fallbackProperties.size() > 0) {
            // Every unhandled name goes to the item in a single call, each as a name-only
            // Property.
            List<Property> properties = item.getProperties(fallbackProperties.toArray(new Property[fallbackProperties.size()]));
            // When the item returns null, it has none of the unhandled names, so all are not found.
            if (properties != null) {
                // Matching compares namespace and name with StringUtil.stringEquals; the break
                // makes the first matching returned property win, and returned properties that
                // were not requested are ignored.
                for (Property property : fallbackProperties) {
                    boolean found = false;
                    for (Property returnProperty : properties) {
                        if (StringUtil.stringEquals(property.getNamespace(), returnProperty.getNamespace()) && StringUtil.stringEquals(property.getName(), returnProperty.getName())) {
                            // Property found. Write it to output.
                            found = true;
                            // A matching property with a null value counts as missing and is
                            // reported under 404 instead of being written.
                            if (returnProperty.getValue() != null) {
                                writer.writeProperty(returnProperty.getName(), returnProperty.getNamespace(), returnProperty.getValue());
                            } else {
                                failedPropertiesList.add(returnProperty);
                            }
                            break;
                        }
                    }
                    if (!found) {
                        failedPropertiesList.add(property);
                    }
                }
            } else {
                failedPropertiesList.addAll(fallbackProperties);
            }
        }
        // Closes the success prop and propstat that are already open and opens a second propstat
        // with NOT_FOUND; its prop is left open, which matches the state on entry.
        if (failedPropertiesList.size() > 0) {
            writer.endProp();
            writer.endPropStat();
            writer.startPropStat();
            writer.writeItemStatus(WebDavStatus.NOT_FOUND);
            writer.startProp();
            for (Property property : failedPropertiesList) {
                // Missing names are written as empty elements, which is how the 404 propstat lists
                // them.
                if (property.getValue() == null) {
                    writer.writeProperty(property.getName(), property.getNamespace(), "");
                }
            }
        }
    }

    /**
     * Writes DAV:checked-in as an href to the current version of the item's history. It returns
     * false for an item that is not versionable, has no version history or is checked out, and
     * such items fall back to their own properties; for a versioned item exactly one of checked-in
     * and checked-out is therefore written.
     */
    private static boolean writeCheckedInProperty(MultistatusResponseWriter writer, HierarchyItem item) throws XMLStreamException, DavException {
        VersionableItem vi = item instanceof VersionableItem ? (VersionableItem) item : null;
        if (vi == null || vi.getVersionHistory() == null) return false;
        if (vi.isCheckedOut()) return false;
        writer.writeItemHref(writer.startProperty("DAV:", "checked-in"),
                IfHelper.getPath(IfHelper.getCurrenVersion(vi.getVersionHistory())));
        writer.endProperty();
        return true;
    }

    /**
     * Mirror of writeCheckedInProperty for a checked-out item; both point at the version that
     * IfHelper.getCurrenVersion gives for the history.
     */
    private static boolean writeCheckedOutProperty(MultistatusResponseWriter writer, HierarchyItem item) throws XMLStreamException, DavException {
        VersionableItem vi = item instanceof VersionableItem ? (VersionableItem) item : null;
        if (vi == null || vi.getVersionHistory() == null) return false;
        if (!vi.isCheckedOut()) return false;
        writer.writeItemHref(writer.startProperty("DAV:", "checked-out"),
                IfHelper.getPath(IfHelper.getCurrenVersion(vi.getVersionHistory())));
        writer.endProperty();
        return true;
    }

    /**
     * Reports the item's auto-version mode as one empty DAV: child element named after the mode,
     * so CheckOutUnlockedCheckIn becomes checkout-unlocked-checkin. Any versionable item returns
     * true, even one that is not under version control.
     */
    private static boolean writeAutoVersion(MultistatusResponseWriter writer, HierarchyItem item) throws XMLStreamException, DavException {
        VersionableItem vi = item instanceof VersionableItem ? (VersionableItem) item : null;
        if (vi == null) return false;
        AutoVersion autoVersion = vi.getAutoVersion();
        String value = "";
        // NoAutoVersioning, and any mode not listed below, leave value empty, so the property is
        // written with no child.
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
        XMLStreamWriter stream = writer.startProperty("DAV:", "auto-version");
        // An empty property means no auto-versioning.
        if (value.length() > 0) {
            stream.writeEmptyElement("DAV:", value);
        }
        writer.endProperty();
        return true;
    }

    /**
     * Lists the methods allowed on the item according to its type, and always returns true. A
     * Folder that is neither Lock nor versionable gets OPTIONS, HEAD, PROPFIND, PROPPATCH, GET,
     * DELETE, MOVE, COPY and MKCOL but not PUT, while a History gets OPTIONS, HEAD, PROPFIND,
     * REPORT and DELETE.
     */
    private static boolean writeSupportedMethodSet(MultistatusResponseWriter writer, HierarchyItem item) throws XMLStreamException {
        XMLStreamWriter stream = writer.startProperty("DAV:", "supported-method-set");
        writeSupportedMethod(stream, "OPTIONS");
        writeSupportedMethod(stream, "HEAD");
        writeSupportedMethod(stream, "PROPFIND");
        if (!(item instanceof History)) {
            writeSupportedMethod(stream, "PROPPATCH");
            writeSupportedMethod(stream, "GET");
        }
        if (item instanceof Lock) {
            writeSupportedMethod(stream, "LOCK");
            writeSupportedMethod(stream, "UNLOCK");
        }
        if (!(item instanceof History) && !(item instanceof Version)) {
            writeSupportedMethod(stream, "DELETE");
            writeSupportedMethod(stream, "MOVE");
            writeSupportedMethod(stream, "COPY");
            writeSupportedMethod(stream, "MKCOL");
            if (!(item instanceof Folder)) {
                writeSupportedMethod(stream, "PUT");
            }
        } else {
            // History and Version items get only REPORT and DELETE in this block; a Version still
            // received PROPPATCH and GET above, since only History is excluded there.
            writeSupportedMethod(stream, "REPORT");
            writeSupportedMethod(stream, "DELETE");
        }
        // Versionable items add the DeltaV methods on top of whatever their other types already
        // allowed.
        if (item instanceof VersionableItem) {
            writeSupportedMethod(stream, "VERSION-CONTROL");
            writeSupportedMethod(stream, "REPORT");
            writeSupportedMethod(stream, "CHECKIN");
            writeSupportedMethod(stream, "CHECKOUT");
            writeSupportedMethod(stream, "UNCHECKOUT");
            writeSupportedMethod(stream, "UPDATE");
        }
        writer.endProperty();
        return true;
    }

    /**
     * Lists the live properties the item supports, grouped by type, and always returns true.
     * Folder and History omit the content length and type, History lists version-set and
     * root-version in place of the date and lock properties, and Version lists its version links
     * and getetag in their place.
     */
    private static boolean writeSupportedLivePropertySet(MultistatusResponseWriter writer, HierarchyItem item) throws XMLStreamException {
        XMLStreamWriter stream = writer.startProperty("DAV:", "supported-live-property-set");
        if (!(item instanceof History)) {
            writeSupportedLiveProperty(stream, "creationdate");
            writeSupportedLiveProperty(stream, "displayname");
            writeSupportedLiveProperty(stream, "resourcetype");
            writeSupportedLiveProperty(stream, "supported-live-property-set");
            writeSupportedLiveProperty(stream, "supported-method-set");
            writeSupportedLiveProperty(stream, "supported-report-set");
        }
        if (!(item instanceof Folder) && !(item instanceof History)) {
            writeSupportedLiveProperty(stream, "getcontentlength");
            writeSupportedLiveProperty(stream, "getcontenttype");
        }
        // Any DeltaVItem adds comment and creator-displayname, whichever branch below it also
        // takes.
        if (item instanceof DeltaVItem) {
            writeSupportedLiveProperty(stream, "comment");
            writeSupportedLiveProperty(stream, "creator-displayname");
        }
        if (item instanceof History) {
            writeSupportedLiveProperty(stream, "version-set");
            writeSupportedLiveProperty(stream, "root-version");
        } else if (item instanceof Version) {
            writeSupportedLiveProperty(stream, "predecessor-set");
            writeSupportedLiveProperty(stream, "successor-set");
            writeSupportedLiveProperty(stream, "version-name");
            writeSupportedLiveProperty(stream, "checkout-set");
            writeSupportedLiveProperty(stream, "version-history");
            writeSupportedLiveProperty(stream, "getetag");
        } else {
            writeSupportedLiveProperty(stream, "getlastmodified");
            writeSupportedLiveProperty(stream, "supportedlock");
            writeSupportedLiveProperty(stream, "lockdiscovery");
        }
        // These are the versionable-item names that writeRequestedProperties dispatches:
        // auto-version, checked-in, checked-out, predecessor-set and version-history.
        if (item instanceof VersionableItem) {
            writeSupportedLiveProperty(stream, "auto-version");
            writeSupportedLiveProperty(stream, "checked-in");
            writeSupportedLiveProperty(stream, "checked-out");
            writeSupportedLiveProperty(stream, "predecessor-set");
            writeSupportedLiveProperty(stream, "version-history");
        }
        writer.endProperty();
        return true;
    }

    /**
     * Writes DAV:root-version as an href to the history's root version; only History items apply,
     * and all others fall back.
     */
    private static boolean writeRootVersionProperty(MultistatusResponseWriter writer, HierarchyItem item) throws XMLStreamException, DavException {
        History vh = item instanceof History ? (History) item : null;
        if (vh == null) return false;
        writer.writeItemHref(writer.startProperty("DAV:", "root-version"),
                IfHelper.getPath(IfHelper.getRootVersion(vh)));
        writer.endProperty();
        return true;
    }

    /**
     * Writes DAV:version-history for a versionable item or a Version. For a Version, the history
     * reported is that of the versionable item it belongs to; when that item has no history the
     * property is written empty but still counts as handled.
     */
    private static boolean writeVersionHistoryProperty(MultistatusResponseWriter writer, HierarchyItem item) throws XMLStreamException, DavException {
        VersionableItem vi = item instanceof VersionableItem ? (VersionableItem) item : null;
        Version version = item instanceof Version ? (Version) item : null;
        if (vi == null && version == null) return false;
        // For a version, report the history of the item it belongs to.
        if (version != null) {
            vi = IfHelper.getVersionableItem(version);
        }
        XMLStreamWriter stream = writer.startProperty("DAV:", "version-history");
        if (vi.getVersionHistory() != null) {
            writer.writeItemHref(stream, IfHelper.getPath(vi.getVersionHistory()));
        }
        writer.endProperty();
        return true;
    }

    /**
     * Emits one supported-method element in the DAV: namespace, with the method name in an
     * unqualified name attribute.
     */
    private static void writeSupportedMethod(XMLStreamWriter stream, String methodName) throws XMLStreamException {
        stream.writeStartElement("DAV:", "supported-method");
        stream.writeAttribute("name", methodName);
        stream.writeEndElement();
    }

    /**
     * Nests the name as supported-live-property, then prop, then an empty element for the
     * property, all in the DAV: namespace.
     */
    private static void writeSupportedLiveProperty(XMLStreamWriter stream, String propertyName) throws XMLStreamException {
        stream.writeStartElement("DAV:", "supported-live-property");
        stream.writeStartElement("DAV:", "prop");
        stream.writeEmptyElement("DAV:", propertyName);
        stream.writeEndElement();
        stream.writeEndElement();
    }

    /**
     * Writes DAV:version-set as one href per version of a history. The history comes from
     * getVersionHistory when the item is versionable, otherwise from the item itself when it is a
     * History; the versionable check runs first, so an item that is both reports the history it
     * points to.
     */
    private static boolean writeVersionSet(MultistatusResponseWriter writer, HierarchyItem item) throws XMLStreamException, ServerException {
        History vh;

        if (item instanceof VersionableItem) {
            VersionableItem vi = (VersionableItem) item;
            vh = vi.getVersionHistory();
        } else {
            vh = item instanceof History ? (History) item : null;
        }

        // A versionable item that is not under version control, or an item that is neither
        // versionable nor a history, has no history and falls back.
        if (vh == null) return false;

        XMLStreamWriter stream = writer.startProperty("DAV:", "version-set");
        // Versions are written in the order IfHelper.getVersionSet returns them.
        List<? extends Version> versions = IfHelper.getVersionSet(vh);
        for (Version version : versions) {
            writer.writeItemHref(stream, IfHelper.getPath(version));
        }
        writer.endProperty();
        return true;
    }

    /**
     * Writes DAV:resourcetype only for File, Folder and History items. A File gives an empty
     * element, a Folder adds collection and a History adds version-history, so an item that is
     * both Folder and History gets both children.
     */
    private static boolean writeResourceType(MultistatusResponseWriter writer, HierarchyItem item) throws XMLStreamException {
        boolean knownType = (item instanceof File || item instanceof Folder || item instanceof History);
        if (!knownType) return false;
        XMLStreamWriter stream = writer.startProperty("DAV:", "resourcetype");
        // Is this item a folder?
        if (item instanceof Folder) {
            // Folder element should be empty.
            stream.writeEmptyElement("DAV:", "collection");
        }
        if (item instanceof History) {
            // Version history support.
            stream.writeEmptyElement("DAV:", "version-history");
        }
        writer.endProperty();
        return true;
    }

    /**
     * The display name is always written, using the name IfHelper.getName gives for the item, so
     * this property never falls back.
     */
    private static boolean writeDisplayName(MultistatusResponseWriter writer, HierarchyItem item) throws ServerException, XMLStreamException {
        writer.writeProperty("displayname", "DAV:", IfHelper.getName(item));
        return true;
    }

    /**
     * For Lock items, advertises two lock entries, exclusive write and shared write; items that
     * cannot be locked fall back.
     */
    private static boolean writeSupportedLock(MultistatusResponseWriter writer, HierarchyItem item) throws XMLStreamException {
        if (!(item instanceof Lock)) return false;
        XMLStreamWriter stream = writer.startProperty("DAV:", "supportedlock");
        stream.writeStartElement("DAV:", "lockentry");
        stream.writeStartElement("DAV:", "lockscope");
        stream.writeEmptyElement("DAV:", "exclusive");
        stream.writeEndElement();
        stream.writeStartElement("DAV:", "locktype");
        stream.writeEmptyElement("DAV:", "write");
        stream.writeEndElement();
        stream.writeEndElement();
        stream.writeStartElement("DAV:", "lockentry");
        stream.writeStartElement("DAV:", "lockscope");
        stream.writeEmptyElement("DAV:", "shared");
        stream.writeEndElement();
        stream.writeStartElement("DAV:", "locktype");
        stream.writeEmptyElement("DAV:", "write");
        stream.writeEndElement();
        stream.writeEndElement();
        writer.endProperty();
        return true;
    }

    /**
     * Writes DAV:lockdiscovery with one entry per LockInfo from getActiveLocks, each through
     * writeActiveLock; a null or empty list gives an empty property that still counts as handled.
     */
    private static boolean writeLockDiscovery(MultistatusResponseWriter writer, HierarchyItem item) throws XMLStreamException, DavException {
        if (!(item instanceof Lock)) return false;
        Lock lockedItem = (Lock) item;
        XMLStreamWriter stream = writer.startProperty("DAV:", "lockdiscovery");
        List<LockInfo> activeLocks = lockedItem.getActiveLocks();
        if (activeLocks != null) {
            for (LockInfo lockInfo : activeLocks) {
                writeActiveLock(stream, lockInfo);
            }
        }
        writer.endProperty();
        return true;
    }
}
