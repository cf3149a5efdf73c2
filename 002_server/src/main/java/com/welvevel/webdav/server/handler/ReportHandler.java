/*
 * Answers REPORT requests by inspecting the XML body. An upload-progress body lists resumable
 * uploads with their progress, a sync-collection body lists changes since a sync token, and other
 * bodies on versioned items or versions go to writeVersionTree. Each branch writes its own
 * multistatus through MultistatusResponseWriter and turns XML stream errors into a
 * ServerException. Items lacking the interface a report needs get NOT_IMPLEMENTED, and a body
 * matching no branch on an unversioned item gets CONFLICT. writeVersionTree answers with one
 * response per version, writing DAV live properties through the inherited writers and fetching the
 * other requested properties from the item in one query.
 */
package com.welvevel.webdav.server.handler;

import com.welvevel.webdav.server.DavRequest;
import com.welvevel.webdav.server.DavResponse;
import com.welvevel.webdav.server.Engine;
import com.welvevel.webdav.server.HierarchyItem;
import com.welvevel.webdav.server.Logger;
import com.welvevel.webdav.server.Property;
import com.welvevel.webdav.server.deltav.DeltaVItem;
import com.welvevel.webdav.server.deltav.History;
import com.welvevel.webdav.server.deltav.Version;
import com.welvevel.webdav.server.deltav.VersionableItem;
import com.welvevel.webdav.server.exceptions.DavException;
import com.welvevel.webdav.server.exceptions.ItemResponse;
import com.welvevel.webdav.server.exceptions.MultistatusException;
import com.welvevel.webdav.server.exceptions.ServerException;
import com.welvevel.webdav.server.exceptions.WebDavStatus;
import com.welvevel.webdav.server.resumableupload.ResumableUpload;
import com.welvevel.webdav.server.resumableupload.UploadProgress;
import com.welvevel.webdav.server.synchronization.Change;
import com.welvevel.webdav.server.synchronization.ChangedItem;
import com.welvevel.webdav.server.synchronization.Changes;
import com.welvevel.webdav.server.synchronization.SynchronizationCollection;
import com.welvevel.webdav.server.util.Depth;
import com.welvevel.webdav.server.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.stream.XMLStreamException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Handles REPORT request.
 */
final class ReportHandler extends PropertyWriterBase {

    /**
     * Constructor.
     *
     * @param engine Engine object
     * @param logger Logger
     */
    public ReportHandler(Engine engine, Logger logger) {
        super(engine, logger);
    }

    public final void processRequest(DavRequest request, DavResponse response, HierarchyItem item) throws IOException, DavException {
        super.processRequest(request, response, item);

        if (!checkPreconditions(item, WebDavStatus.PRECONDITION_FAILED)) {
            return;
        }

        // A missing item ends processing before the body is read.
        if (!ensureExists(item)) {
            return;
        }

        VersionableItem versionableItem = item instanceof VersionableItem ? (VersionableItem) item : null;

        // Each branch below checks document for null, either directly or inside writeVersionTree.
        Document document = readXmlBody();
        UploadProgress uploadProgress;

        if (document != null && selectNode(document, "i:upload-progress") != null) {
            // Upload progress is only reported for items implementing UploadProgress; others get
            // NOT_IMPLEMENTED.
            uploadProgress = item instanceof UploadProgress ? (UploadProgress) item : null;
            if (uploadProgress == null) {
                setStatus(WebDavStatus.NOT_IMPLEMENTED);
                return;
            }
            try {
                MultistatusResponseWriter writer = new MultistatusResponseWriter(getRequest(), getResponse(), getEngine().getResponseCharacterEncoding());
                writer.startMultiStatusResponse();
                for (ResumableUpload upload : uploadProgress.getUploadProgress()) {
                    // Each upload must also be a HierarchyItem to supply a path; if one is not,
                    // the status is set to NOT_IMPLEMENTED and writing stops.
                    HierarchyItem hierarchyItem = upload instanceof HierarchyItem ? (HierarchyItem) upload : null;
                    if (hierarchyItem == null) {
                        setStatus(WebDavStatus.NOT_IMPLEMENTED);
                        return;
                    }
                    writer.startResponse(hierarchyItem.getPath());
                    writer.startPropStat();
                    writer.startProp();
                    // Progress values are written in the "welvevel" namespace, with the last-chunk
                    // time as an HTTP date.
                    writer.writeProperty("bytes-uploaded", "welvevel", Long.toString(upload.getBytesUploaded()));
                    writer.writeProperty("last-chunk-saved", "welvevel", formatHttpDate(upload.getLastChunkSaved()));
                    writer.writeProperty("total-content-length", "welvevel", Long.toString(upload.getTotalContentLength()));
                    writer.endProp();
                    // All three progress values share one propstat with OK.
                    writer.writeItemStatus(WebDavStatus.OK);
                    writer.endPropStat();
                    writer.endResponse();
                }
                writer.endMultiStatusResponse();
            } catch (XMLStreamException e) {
                throw new ServerException(e);
            }
        } else if (document != null && selectNode(document, "/d:sync-collection") != null) {
            // Only SynchronizationCollection items can list changes; others get NOT_IMPLEMENTED.
            SynchronizationCollection synchronizationCollection = item instanceof SynchronizationCollection ? (SynchronizationCollection) item : null;
            if (synchronizationCollection == null) {
                setStatus(WebDavStatus.NOT_IMPLEMENTED);
                return;
            }
            // Depth.ONE is passed as the default to resolveDepth; only a resolved depth of ONE is
            // answered, and any other depth gets BAD_REQUEST.
            Depth depth = resolveDepth(Depth.ONE);
            try {
                MultistatusResponseWriter writer = new MultistatusResponseWriter(getRequest(), getResponse(), getEngine().getResponseCharacterEncoding());
                writer.startMultiStatusResponse();
                if (depth == Depth.ONE) {
                    Node propertyNode = selectNode(document, "/d:sync-collection/d:prop");
                    // requestedProperties comes from the d:prop element and is reused below for
                    // removed items.
                    List<Property> requestedProperties = toProperties(propertyNode);
                    // The sync token sent by the client and the requested sync level are read as
                    // element text.
                    String syncToken = selectNode(document, "/d:sync-collection/d:sync-token").getTextContent();
                    String requestSyncLevel = selectNode(document, "/d:sync-collection/d:sync-level").getTextContent();
                    Node nodeSyncLimit = selectNode(document, "/d:sync-collection/d:limit");
                    Long limitFromRequest = null;
                    // d:limit is optional; when it is absent, null goes to getChanges as the
                    // limit.
                    if (nodeSyncLimit != null){
                        limitFromRequest = Long.parseLong(nodeSyncLimit.getTextContent());
                    }
                    // A sync-level equal to the value of Depth.INFINITE, ignoring case, passes
                    // true to getChanges; any other value passes false.
                    Changes changes = synchronizationCollection.getChanges(requestedProperties, syncToken, Depth.INFINITE.value().equalsIgnoreCase(requestSyncLevel), limitFromRequest);
                    for (ChangedItem changedItem : changes) {
                        // Changed items get the properties requested in d:prop. Every other change
                        // type is written as a NOT_FOUND response carrying only resource-id and
                        // resourcetype from the requested list.
                        if (changedItem.getChangeType() == Change.CHANGED) {
                            writer.startResponse(IfHelper.getPath(changedItem));
                            writeRequestedProperties(writer, changedItem, propertyNode);
                        } else {
                            ItemResponse itemResponse = new ItemResponse(changedItem.getPath(), WebDavStatus.NOT_FOUND, null, null);
                            writer.startResponse(itemResponse.getItemPath());
                            List<Property> removedProperties;
                            // With no requested properties, the removed item's response lists
                            // none.
                            if (requestedProperties != null) {
                                removedProperties = new ArrayList<Property>();
                                for (Property property : requestedProperties) {
                                    if ("resource-id".equals(property.getName()) || "resourcetype".equals(property.getName())) {
                                        removedProperties.add(property);
                                    }
                                }

                            } else {
                                removedProperties = Collections.emptyList();
                            }
                            writePropertyList(writer, changedItem, removedProperties);
                            // The NOT_FOUND status is written as a DAV:status element in this
                            // response.
                            writer.writeProperty("status", "DAV:", itemResponse.getStatus().getHttpString());
                            if (!StringUtil.isNullOrEmpty(itemResponse.getResponseDescription())) {
                                writer.writeProperty("responsedescription", "DAV:", itemResponse.getResponseDescription());
                            }
                        }
                        writer.endResponse();
                    }
                    // When the changes report more results, the collection itself gets an
                    // INSUFFICIENT_STORAGE response with a DAV:error holding
                    // number-of-matches-within-limits.
                    if (changes.getMoreResults()) {
                        writer.startResponse(IfHelper.getPath(item));
                        writer.writeItemStatus(WebDavStatus.INSUFFICIENT_STORAGE);
                        writer.startProperty("DAV:", "error");
                        writer.writeEmptyProperty("number-of-matches-within-limits", "DAV:");
                        writer.endProperty();
                        writer.endResponse();
                    }
                    // The sync token follows all item responses inside the multistatus.
                    writer.writeSyncToken(changes);
                } else {
                    throw new ServerException("This report is only defined when the Depth header has value \"0\"", WebDavStatus.BAD_REQUEST);
                }
                writer.endMultiStatusResponse();
            } catch (XMLStreamException e) {
                throw new ServerException(e);
            }
        } else if (versionableItem != null && versionableItem.getVersionHistory() != null) {
            writeVersionTree(document, versionableItem.getVersionHistory());
        } else if (item instanceof Version) {
            writeVersionTree(document, ((Version) item).getVersionableItem().getVersionHistory());
        } else {
            throw new ServerException(WebDavStatus.CONFLICT);
        }
    }

    /**
     * Writes a version-tree report for every version in the history. Only a body whose root is
     * d:version-tree with a d:prop child is handled, and other shapes get NOT_IMPLEMENTED. For
     * each version, one propstat holds the written properties under OK and, when needed, a second
     * propstat lists the missing ones under NOT_FOUND.
     */
    private void writeVersionTree(Document document, History history) throws ServerException, IOException, MultistatusException {
        if (document == null) {
            // empty document processing is not implemented
            throw new ServerException(WebDavStatus.NOT_IMPLEMENTED);
        }

        Node versionTree = selectNode(document, "/d:version-tree");
        if (versionTree == null) {
            // only the version-tree report is implemented
            throw new ServerException(WebDavStatus.NOT_IMPLEMENTED);
        }

        Node props = selectNode(document, "/d:version-tree/d:prop");
        if (props == null) {
            // version-tree without prop element is not implemented
            throw new ServerException(WebDavStatus.NOT_IMPLEMENTED);
        }

        try {
            MultistatusResponseWriter writer = new MultistatusResponseWriter(getRequest(), getResponse(), getEngine().getResponseCharacterEncoding());
            writer.startMultiStatusResponse();
            // The version set may hold any DeltaVItem; version is the same item cast to Version,
            // or null, and is passed to the writers that take a Version.
            for (DeltaVItem item : history.getVersionSet()) {
                Version version = item instanceof Version ? (Version) item : null;
                writer.startResponse(IfHelper.getPath(version));
                writer.startPropStat();
                writer.startProp();

                // collect all properties in props collection
                List<Property> props_collected = new ArrayList<Property>();
                // Every element child of d:prop is either written at once by a live-property
                // writer or collected for the single item query below.
                for (int i = 0; i < props.getChildNodes().getLength(); i++) {
                    Node child = props.getChildNodes().item(i);
                    // Text, comment and other non-element nodes are skipped.
                    if (child.getNodeType() != Node.ELEMENT_NODE) {
                        continue;
                    }
                    if (StringUtil.stringEquals(child.getNamespaceURI(), "DAV:")) {
                        boolean writtenProperty = false;
                        String name;

                        // The local name is lower-cased, so DAV property names match regardless of
                        // case.
                        if ((name = child.getLocalName().toLowerCase()).equals("creationdate")) {
                            writtenProperty = writeCreationDate(writer, item);
                        } else if (name.equals("getlastmodified")) {
                            writtenProperty = writeLastModified(writer, item);
                        } else if (name.equals("getcontentlength")) {
                            writtenProperty = writeContentLength(writer, item);
                        } else if (name.equals("getcontenttype")) {
                            writtenProperty = writeContentType(writer, item);
                        } else if (name.equals("creator-displayname")) {
                            writtenProperty = writeCreatorDisplayName(writer, item);
                        } else if (name.equals("comment")) {
                            writtenProperty = writeComment(writer, item);
                        } else if (name.equals("predecessor-set")) {
                            writtenProperty = writePredecessorSet(writer, item);
                        } else if (name.equals("successor-set")) {
                            // These three writers return nothing, so their properties always count
                            // as written.
                            writeSuccessorSetOf(writer, version);
                            writtenProperty = true;
                        } else if (name.equals("checkout-set")) {
                            writeCheckoutSetOf(writer, version);
                            writtenProperty = true;
                        } else if (name.equals("version-name")) {
                            writeVersionNameOf(writer, version);
                            writtenProperty = true;
                        }

                        // A DAV property whose writer returned false, or whose name is not listed
                        // above, falls back to the item's own properties.
                        if (!writtenProperty) {
                            props_collected.add(Property.create(child.getNamespaceURI(), child.getLocalName(), null));
                        }
                    } else {
                        // Properties outside the DAV namespace always go to the item query.
                        props_collected.add(Property.create(child.getNamespaceURI(), child.getLocalName(), null));
                    }
                }

                // execute a single query for all notfound properties and determine if they are avaliable or not
                List<Property> props_notfound = new ArrayList<Property>();
                List<Property> props_found = item.getProperties(props_collected.toArray(new Property[props_collected.size()]));
                // A null result means the version has none of them, so all are reported as 404.
                if (props_found == null) {
                    props_found = Collections.emptyList();
                }

                // loop through found property and determine returned document
                for (Property propc : props_collected) {
                    boolean found = false;
                    for (Property propf : props_found) {
                        if (StringUtil.stringEquals(propf.getName(), propc.getName()) && StringUtil.stringEquals(propf.getNamespace(), propc.getNamespace())) {
                            found = true;
                            if (propf.getXmlValueRaw() != null) {
                                writer.writeXmlRawProperty(propf.getName(), propf.getNamespace(), propf.getXmlValueRaw());
                            } else {
                                props_notfound.add(propf);
                            }
                            break;
                        }
                    }
                    if (!found) {
                        props_notfound.add(propc);
                    }
                }

                // The OK propstat is closed even when nothing was written into it.
                writer.endProp();
                writer.writeItemStatus(WebDavStatus.OK);
                writer.endPropStat();
                // Example: asking for getcontentlength and x:color on a version without x:color,
                // where writeContentLength succeeds, puts getcontentlength in the OK propstat and
                // an empty x:color in a NOT_FOUND propstat.
                if (props_notfound.size() > 0) {
                    writer.startPropStat();
                    writer.startProp();
                    for (Property prop : props_notfound) {
                        writer.writeProperty(prop.getName(), prop.getNamespace(), "");
                    }
                    writer.endProp();
                    writer.writeItemStatus(WebDavStatus.NOT_FOUND);
                    writer.endPropStat();
                }
                writer.endResponse();
            }
            writer.endMultiStatusResponse();
        } catch (XMLStreamException e) {
            throw new ServerException(e);
        }
    }
}
