/*
 * Builds the WebDAV PROPFIND multistatus reply for a resource and, depending on the Depth header,
 * for its children or its whole subtree. processRequest checks Depth and that the item exists,
 * then generatePropfindResponse parses the request body into the propRequest field and chooses
 * among allprop, propname or a named-property list. writeElement is called once per resource and
 * writes one response element. It dispatches DAV: live properties to dedicated writers and looks
 * up every other name through HierarchyItem.getProperties. Properties that cannot be produced are
 * grouped into a second propstat marked NOT_FOUND.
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Processes WebDAV PROPFIND requests.
 *
 */
final class PropfindHandler extends BaseDavHandler {
    /**
     * Parsed request body, or null when there is none. It is set by generatePropfindResponse and
     * then read by writeProperties for every resource, so it must be assigned before any
     * writeElement call in the same request.
     */
    private Document propRequest;

    public PropfindHandler(Engine engine, Logger log) {
        super(engine, log);
    }

    /**
     * The base class call has to run first, because getDepth and the request and response
     * accessors used below depend on it. Depth is accepted only as absent, "0", "1" or "infinity"
     * (in any letter case), so for example "2" fails with BAD_REQUEST before anything is written.
     */
    @Override
    public void processRequest(DavRequest request, DavResponse response, HierarchyItem item) throws DavException, IOException {
        super.processRequest(request, response, item);
        if (getDepth() != null && !getDepth().equals("0") && !getDepth().equals("1") && !getDepth().toLowerCase().equals("infinity")) {
            throw new ServerException(WebDavStatus.BAD_REQUEST);
        }
        // When exists reports false, the method returns without writing any multistatus body.
        if (!exists(item)) return;
        try {
            generatePropfindResponse(item);
        } catch (XMLStreamException e) {
            throw new ServerException(e);
        }
    }

    /**
     * Opens one multistatus document and writes into it every resource selected by Depth, then
     * closes it. A missing Depth header falls into the final else branch and is treated like
     * "infinity", so the whole subtree is walked.
     */
    private void generatePropfindResponse(HierarchyItem item) throws DavException, IOException, XMLStreamException {
        boolean allprop, propname = false;

        // A null document means the request had no usable body. That case falls back to allprop,
        // so an empty PROPFIND returns all properties. When a body names a prop list, allprop and
        // propname both stay false and writeElement takes its named-property path.
        propRequest = initializeRequestDocumentAndMngr();
        if (propRequest != null) {
            allprop = selectNode(propRequest, "/d:propfind/d:allprop") != null;
            propname = selectNode(propRequest, "/d:propfind/d:propname") != null;
        } else {
            allprop = true;
        }
        MultistatusResponseWriter mResp = new MultistatusResponseWriter(getRequest(), getResponse(),
                getEngine().getResponseCharacterEncoding());

        mResp.startMultiStatusResponse();
        // Depth "0" writes only the target item. Depth "1" writes the item followed by its direct
        // children, and only a Folder has children listed.
        if (getDepth() != null && getDepth().equals("0"))
        {
            writeElement(mResp, item, allprop, propname);
        } else if (getDepth() != null && getDepth().equals("1"))
        {
            writeElement(mResp, item, allprop, propname);

            if (item instanceof Folder) {
                Folder folder = (Folder) item;
                // The children are fetched with an empty property list and null paging arguments,
                // and only the returned page is written.
                for (HierarchyItem child : IfHelper.getChildren(folder, new ArrayList<Property>(), null, null, null).getPage()) {
                    writeElement(mResp, child, allprop, propname);
                }
            }
        } else {
            writeElementRecursive(mResp, item, allprop, propname);
        }
        mResp.endMultiStatusResponse();
    }

    /**
     * Depth-first walk: each resource is written before its children, so the output order is
     * parent, then the first child's subtree, then the next child's subtree. Any non-folder ends
     * the recursion.
     */
    private void writeElementRecursive(MultistatusResponseWriter mResp, HierarchyItem item, boolean allprop, boolean propname) throws XMLStreamException, DavException {
        writeElement(mResp, item, allprop, propname);
        if (item instanceof Folder) {
            Folder folder = (Folder) item;
            for (HierarchyItem child : IfHelper.getChildren(folder, new ArrayList<Property>(), null, null, null).getPage()) {
                writeElementRecursive(mResp, child, allprop, propname);
            }
        }
    }

    /**
     * Writes one response element. It opens a first propstat with status OK, and all values that
     * were found go inside it. If writeProperties reports missing names, that propstat is closed
     * and a second one with NOT_FOUND is opened. The closing calls at the end then close whichever
     * propstat is still open. For example, asking for DAV:displayname and a custom x:foo that the
     * item lacks puts displayname under OK and an empty x:foo under NOT_FOUND.
     */
    private void writeElement(MultistatusResponseWriter mResp, HierarchyItem item, boolean allprop, boolean propname) throws XMLStreamException, DavException {
        mResp.startResponse(IfHelper.getPath(item));
        mResp.startPropStat();
        mResp.writeItemStatus(WebDavStatus.OK);
        mResp.startProp();
        if (allprop) {
            writeAllProp(mResp, item);
        } else if (propname) {
            writePropertyNames(mResp, item);
        } else {
            List<Property> notFoundProperties = writeProperties(mResp, item);
            if (notFoundProperties.size() > 0)
            {
                mResp.endProp();
                mResp.endPropStat();

                mResp.startPropStat();
                mResp.writeItemStatus(WebDavStatus.NOT_FOUND);
                mResp.startProp();
                for (Property p : notFoundProperties)
                {
                    // Only entries whose value is null are listed here, each written as an empty
                    // string.
                    if (p.getValue() == null) {
                        mResp.writeProperty(p.getName(), p.getNamespace(), ""); // return property that is not initialized as empty string
                    }
                }
            }
        }
        mResp.endProp();
        mResp.endPropStat();
        mResp.endResponse();
    }

    /**
     * Each element child of d:prop is first tried as a known DAV: live property. Names the live
     * writers reject are gathered and fetched from the item in a single getProperties call. A
     * returned property is matched to its request by both namespace and name. A match with a value
     * is written under OK. A match with a null value, or a requested name with no match, is
     * returned as not found.
     */
    private List<Property> writeProperties(MultistatusResponseWriter mResp, HierarchyItem item) throws XMLStreamException, DavException {
        List<Property> notFoundProperties = new ArrayList<Property>();
        Node propNode = selectNode(propRequest, "/d:propfind/d:prop");
        List<Property> unknownProperties = new ArrayList<Property>();
        for (Node n : new ChildIterable(propNode)) {
            // Text and comment nodes between the requested property elements are skipped.
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                // A false result covers two cases: a name outside DAV: or not in the known list,
                // and a known name that does not apply to this item type, such as supportedlock on
                // an item that is not a Lock. Both kinds are then looked up as item properties.
                if (!writeKnownDavProperty(mResp, item, n)) {
                    unknownProperties.add(notFoundProp(n.getNamespaceURI(), n.getLocalName()));
                }
            }
        }
        if (unknownProperties.size() > 0) {
            List<Property> props = item.getProperties(unknownProperties.toArray(new Property[unknownProperties.size()]));
            if (props != null) {
                for (Property requiredProp : unknownProperties) {
                    boolean found = false;
                    for (Property p : props) {
                        if (StringUtil.stringEquals(requiredProp.getNamespace(), p.getNamespace()) && StringUtil.stringEquals(requiredProp.getName(), p.getName())) {
                            found = true;
                            if (p.getValue() != null) {
                                mResp.writeProperty(p.getName(), p.getNamespace(), p.getValue());
                            } else {
                                notFoundProperties.add(p);
                            }
                            // Only the first returned property with the same namespace and name is
                            // used for each requested name.
                            break;
                        }
                    }
                    if (!found)
                        notFoundProperties.add(requiredProp);
                }
            }
        }
        return notFoundProperties;
    }

    /**
     * Dispatches on the local name, and only when the namespace is exactly "DAV:". Each writer
     * returns true only when it wrote the property. Because the comparisons are case-sensitive, a
     * name such as "DisplayName" falls through to false.
     */
    private boolean writeKnownDavProperty(MultistatusResponseWriter mResp, HierarchyItem item, Node node) throws XMLStreamException, DavException {
        if (node.getNamespaceURI() != null && node.getNamespaceURI().equals("DAV:")) {
            String localName = node.getLocalName();
            if (localName.equals("creationdate")) {
                return writeCreated(mResp, item);
            } else if (localName.equals("displayname")) {
                return writeDisplayName(mResp, item);
            } else if (localName.equals("getcontentlength")) {
                return writeContentLength(mResp, item);
            } else if (localName.equals("getcontenttype")) {
                return writeContentType(mResp, item);
            } else if (localName.equals("getlastmodified")) {
                return writeModified(mResp, item);
            } else if (localName.equals("resourcetype")) {
                return writeResourceType(mResp, item);
            } else if (localName.equals("supportedlock")) {
                return writeSupportedLock(mResp, item);
            } else if (localName.equals("lockdiscovery")) {
                return writeLockDiscovery(mResp, item);
            } else if (localName.equals("checked-in")) {
                return writeCheckedIn(mResp, item);
            } else if (localName.equals("checked-out")) {
                return writeCheckedOut(mResp, item);
            } else if (localName.equals("successor-set")) {
                return writeSuccessorSet(mResp, item);
            } else if (localName.equals("predecessor-set")) {
                return writePredecessorSet(mResp, item);
            } else if (localName.equals("checkout-set")) {
                return writeCheckoutSet(mResp, item);
            } else if (localName.equals("creator-displayname")) {
                return writeCreatorDisplayname(mResp, item);
            } else if (localName.equals("comment")) {
                return writeComment(mResp, item);
            } else if (localName.equals("auto-version")) {
                return writeAutoVersion(mResp, item);
            } else if (localName.equals("supported-report-set")) {
                return mResp.writeSupportedReportSet(item);
            } else if (localName.equals("supported-method-set")) {
                return writeSupportedMethodSet(mResp, item);
            } else if (localName.equals("supported-live-property-set")) {
                return writeSupportedLivePropertySet(mResp, item);
            } else if (localName.equals("version-set")) {
                return writeVersionSet(mResp, item);
            } else if (localName.equals("root-version")) {
                return writeRootVersion(mResp, item);
            } else if (localName.equals("version-history")) {
                return writeVersionHistory(mResp, item);
            } else if (localName.equals("version-name")) {
                return writeVersionName(mResp, item);
            }
        }
        return false;
    }

    /**
     * Return values are ignored here, so live properties that do not apply to the item are
     * silently left out. Only these seven live properties are written, followed by every property
     * returned by getProperties(null), each with its value.
     */
    private void writeAllProp(MultistatusResponseWriter mResp, HierarchyItem item) throws XMLStreamException, MultistatusException, ServerException {
        writeContentLength(mResp, item);
        writeContentType(mResp, item);
        writeDisplayName(mResp, item);
        writeResourceType(mResp, item);
        writeCreated(mResp, item);
        writeModified(mResp, item);
        writeSupportedLock(mResp, item);

        // Write item properties
        List<Property> itemProps = item.getProperties(null);
        if (itemProps != null) {
            for (Property p : itemProps) {
                mResp.writeProperty(p.getName(), p.getNamespace(), p.getValue());
            }
        }
    }

    /**
     * Writes names only, as empty elements, with no values. The set of DAV: names depends on the
     * item's type: content properties for non-folders, comment and creator for DeltaV items, and
     * versioning names only when the item has a version history. The item's own properties are
     * then listed by name after the fixed DAV: names.
     */
    private void writePropertyNames(MultistatusResponseWriter mResp, HierarchyItem item) throws XMLStreamException, DavException {
        if (!(item instanceof Folder)) {
            mResp.writeEmptyProperty("getcontentlength", "DAV:");
            mResp.writeEmptyProperty("getcontenttype", "DAV:");
        }
        if (item instanceof DeltaVItem) {
            mResp.writeEmptyProperty("comment", "DAV:");
            mResp.writeEmptyProperty("creator-displayname", "DAV:");
        }
        VersionableItem verItem = (item instanceof VersionableItem) ? (VersionableItem) item : null;
        if (verItem != null && verItem.getVersionHistory() != null)
        {
            mResp.writeEmptyProperty("auto-version", "DAV:");
            // A checked-out item lists checked-out and predecessor-set; otherwise it lists
            // checked-in.
            if (verItem.isCheckedOut()) {
                mResp.writeEmptyProperty("checked-out", "DAV:");
                mResp.writeEmptyProperty("predecessor-set", "DAV:");
            } else {
                mResp.writeEmptyProperty("checked-in", "DAV:");}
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
        // Write custom properties
        List<Property> itemProps = item.getProperties(null);
        if (itemProps != null) {
            for (Property p : itemProps) {
                mResp.writeEmptyProperty(p.getName(), p.getNamespace());
            }
        }
    }

    /**
     * Writes checked-in only for a versionable item that has a version history and is not checked
     * out. The value is an href to the current version of that history.
     */
    private boolean writeCheckedIn(MultistatusResponseWriter mResp, HierarchyItem item) throws ServerException, XMLStreamException {
        VersionableItem verItem = (item instanceof VersionableItem) ? (VersionableItem) item : null;
        if (verItem != null && verItem.getVersionHistory() != null)
        {
            if (!verItem.isCheckedOut()) {
                XMLStreamWriter msWriter = mResp.startProperty("DAV:", "checked-in");
                mResp.writeItemHref(msWriter, IfHelper.getPath(IfHelper.getCurrenVersion(verItem.getVersionHistory())));
                mResp.endProperty();
                return true;
            }
        }
        return false;
    }

    /**
     * Any VersionableItem gets this property, even one without a version history. The enum value
     * is mapped to a single empty DAV: child element, for example CheckOut becomes an empty
     * checkout element. NoAutoVersioning, or any value not mapped below, leaves the property
     * element empty.
     */
    private boolean writeAutoVersion(MultistatusResponseWriter mResp, HierarchyItem item) throws ServerException, XMLStreamException {
        VersionableItem verItem = (item instanceof VersionableItem) ? (VersionableItem) item : null;
        if (verItem == null) {
            return false;
        }

        // Store auto-version string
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
        if (value.length() > 0) {
            msWriter.writeEmptyElement("DAV:", value);
        }
        mResp.endProperty();
        return true;
    }

    /**
     * Builds the method list from the item's type, with OPTIONS, HEAD and PROPFIND always
     * included. For example, an item that is a Folder but none of History, Version, Lock or
     * VersionableItem lists OPTIONS, HEAD, PROPFIND, PROPPATCH, GET, DELETE, MOVE, COPY and MKCOL.
     * PUT is left out because the item is a Folder.
     */
    private boolean writeSupportedMethodSet(MultistatusResponseWriter mResp, HierarchyItem item) throws XMLStreamException {
        XMLStreamWriter msWriter = mResp.startProperty("DAV:", "supported-method-set");
        writeSupportedMethod(msWriter, "OPTIONS");
        writeSupportedMethod(msWriter, "HEAD");
        writeSupportedMethod(msWriter, "PROPFIND");
        if (!(item instanceof History)) {
            writeSupportedMethod(msWriter, "PROPPATCH");
            writeSupportedMethod(msWriter, "GET");
        }
        if (item instanceof Lock) {
            writeSupportedMethod(msWriter, "LOCK");
            writeSupportedMethod(msWriter, "UNLOCK");
        }
        if (!(item instanceof History) && !(item instanceof Version)) {
            writeSupportedMethod(msWriter, "DELETE");
            writeSupportedMethod(msWriter, "MOVE");
            writeSupportedMethod(msWriter, "COPY");
            writeSupportedMethod(msWriter, "MKCOL");
            if (!(item instanceof Folder)) {
                writeSupportedMethod(msWriter, "PUT");
            }
        } else {
            writeSupportedMethod(msWriter, "REPORT");
            writeSupportedMethod(msWriter, "DELETE");
        }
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

    /**
     * Each method is written as a supported-method element that carries the method name in a name
     * attribute and has no content.
     */
    private void writeSupportedMethod(XMLStreamWriter msWriter, String methodName) throws XMLStreamException {
        msWriter.writeStartElement("DAV:", "supported-method");
        msWriter.writeAttribute("name", methodName);
        msWriter.writeEndElement();
    }

    /**
     * Lists the live properties this handler can produce for the item's type. History items skip
     * the general and content properties and gain version-set and root-version. Version items gain
     * the version-specific properties, and all other items gain getlastmodified and the lock
     * properties.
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

        if (!(item instanceof Folder) && !(item instanceof History))
        {
            writeSupportedLiveProperty(msWriter, "getcontentlength");
            writeSupportedLiveProperty(msWriter, "getcontenttype");
        }
        if (item instanceof DeltaVItem)
        {
            writeSupportedLiveProperty(msWriter, "comment");
            writeSupportedLiveProperty(msWriter, "creator-displayname");
        }

        if (item instanceof History) {
            writeSupportedLiveProperty(msWriter, "version-set");
            writeSupportedLiveProperty(msWriter, "root-version");
        } else if (item instanceof Version) {
            writeSupportedLiveProperty(msWriter, "predecessor-set");
            writeSupportedLiveProperty(msWriter, "successor-set");
            writeSupportedLiveProperty(msWriter, "version-name");
            writeSupportedLiveProperty(msWriter, "checkout-set");
            writeSupportedLiveProperty(msWriter, "version-history");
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
     * Each entry is nested as supported-live-property, then prop, then an empty element named
     * after the property. The two end calls close prop and then supported-live-property.
     */
    private void writeSupportedLiveProperty(XMLStreamWriter msWriter, String propertyName) throws XMLStreamException {
        msWriter.writeStartElement("DAV:", "supported-live-property");
        msWriter.writeStartElement("DAV:", "prop");
        msWriter.writeEmptyElement("DAV:", propertyName);
        msWriter.writeEndElement();
        msWriter.writeEndElement();
    }

    /**
     * The history comes from a versionable item when there is one, otherwise from the item itself
     * if it is a History. If the item is versionable but has no history, the result is false. Each
     * version in the history is written as an href, in the order the list returns them.
     */
    private boolean writeVersionSet(MultistatusResponseWriter mResp, HierarchyItem item) throws XMLStreamException, ServerException {
        VersionableItem verItem = (item instanceof VersionableItem) ? (VersionableItem) item : null;
        History history = (verItem != null) ? verItem.getVersionHistory() : (item instanceof History) ? (History) item : null;
        if (history == null)
        {
            return false;
        }
        XMLStreamWriter msWriter = mResp.startProperty("DAV:", "version-set");
        List<? extends Version> versions = IfHelper.getVersionSet(history);
        for (Version version : versions)
        {
            mResp.writeItemHref(msWriter, IfHelper.getPath(version));
        }
        mResp.endProperty();
        return true;
    }

    /**
     * Only a History item has this property. Its value is an href to the history's root version.
     */
    private boolean writeRootVersion(MultistatusResponseWriter mResp, HierarchyItem item) throws ServerException, XMLStreamException {
        History history = (item instanceof History) ? (History) item : null;
        if (history == null)
        {
            return false;
        }
        XMLStreamWriter msWriter = mResp.startProperty("DAV:", "root-version");
        mResp.writeItemHref(msWriter, IfHelper.getPath(IfHelper.getRootVersion(history)));
        mResp.endProperty();
        return true;
    }

    /**
     * A Version is resolved to its versionable item, and that item's history is used. When there
     * is no history, the property is still written and returns true, but it has no href inside.
     */
    private boolean writeVersionHistory(MultistatusResponseWriter mResp, HierarchyItem item) throws ServerException, XMLStreamException {
        VersionableItem verItem = (item instanceof VersionableItem) ? (VersionableItem) item : null;
        Version version = (item instanceof Version) ? (Version) item : null;

        if (verItem == null && version == null)
        {
            return false;
        }
        if (version != null) {
            verItem = IfHelper.getVersionableItem(version);
        }
        XMLStreamWriter msWriter = mResp.startProperty("DAV:", "version-history");
        if (verItem.getVersionHistory() != null) {
            mResp.writeItemHref(msWriter, IfHelper.getPath(verItem.getVersionHistory()));
        }
        mResp.endProperty();
        return true;
    }

    /**
     * A File gets an empty resourcetype element, a Folder adds collection, and a History adds
     * version-history. Items of any other type return false, so the name is then looked up as a
     * custom property.
     */
    private boolean writeResourceType(MultistatusResponseWriter mResp, HierarchyItem item) throws XMLStreamException {
        if (!(item instanceof File) && !(item instanceof Folder) && !(item instanceof History)) {
            return false;
        }
        XMLStreamWriter msWriter = mResp.startProperty("DAV:", "resourcetype");
        if (item instanceof Folder)
        {
            msWriter.writeEmptyElement("DAV:", "collection");
        }
        if (item instanceof History) {
            msWriter.writeEmptyElement("DAV:", "version-history");
        }
        mResp.endProperty();
        return true;
    }

    /**
     * Always written, with the name that IfHelper.getName derives from the item.
     */
    private boolean writeDisplayName(MultistatusResponseWriter mResp, HierarchyItem item) throws ServerException, XMLStreamException {
        mResp.writeProperty("displayname", "DAV:", IfHelper.getName(item));
        return true;
    }

    /**
     * Only items implementing Lock advertise locking. Two lock entries are written: exclusive
     * write and shared write.
     */
    private boolean writeSupportedLock(MultistatusResponseWriter mResp, HierarchyItem item) throws XMLStreamException {
        if (!(item instanceof Lock)) {
            return false;
        }
        XMLStreamWriter msWriter = mResp.startProperty("DAV:", "supportedlock");

        msWriter.writeStartElement("DAV:", "lockentry");
        msWriter.writeStartElement("DAV:", "lockscope");
        msWriter.writeEmptyElement("DAV:", "exclusive");
        msWriter.writeEndElement();
        msWriter.writeStartElement("DAV:", "locktype");
        msWriter.writeEmptyElement("DAV:", "write");
        msWriter.writeEndElement();
        msWriter.writeEndElement();

        msWriter.writeStartElement("DAV:", "lockentry");
        msWriter.writeStartElement("DAV:", "lockscope");
        msWriter.writeEmptyElement("DAV:", "shared");
        msWriter.writeEndElement();
        msWriter.writeStartElement("DAV:", "locktype");
        msWriter.writeEmptyElement("DAV:", "write");
        msWriter.writeEndElement();
        msWriter.writeEndElement();
        mResp.endProperty();
        return true;
    }

    /**
     * Each active lock is written through writeLockInfo. A null list, like an empty one, produces
     * an empty lockdiscovery element rather than a not-found entry.
     */
    private boolean writeLockDiscovery(MultistatusResponseWriter mResp, HierarchyItem item) throws XMLStreamException, DavException {
        if (!(item instanceof Lock)) {
            return false;
        }
        Lock itemLock = (Lock) item;
        XMLStreamWriter sw = mResp.startProperty("DAV:", "lockdiscovery");

        List<LockInfo> activeLocks = itemLock.getActiveLocks();
        if (activeLocks != null) {
            for (LockInfo li : activeLocks) {
                writeLockInfo(sw, li);
            }
        }
        mResp.endProperty();
        return true;
    }
}
