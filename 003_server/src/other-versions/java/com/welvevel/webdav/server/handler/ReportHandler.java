/*
 * Answers REPORT requests in two forms. When the request has an upload-progress element, the reply
 * is a multistatus with the bytes uploaded, last save time and total length of each upload the
 * item reports. Otherwise it is a DAV:version-tree report: for every version in the item's
 * history, it lists the properties named in the request's DAV:prop element. DAV: properties that
 * the handler knows are written through dedicated write helpers. The rest are fetched from the
 * version through getProperties and split into an OK propstat and a NOT_FOUND propstat. When a
 * Version is itself the target, the history of its versionable item is used.
 */
package com.welvevel.webdav.server.handler;

import com.welvevel.webdav.server.Engine;
import com.welvevel.webdav.server.HierarchyItem;
import com.welvevel.webdav.server.Logger;
import com.welvevel.webdav.server.Property;
import com.welvevel.webdav.server.deltav.DeltaVItem;
import com.welvevel.webdav.server.deltav.History;
import com.welvevel.webdav.server.deltav.Version;
import com.welvevel.webdav.server.deltav.VersionableItem;
import com.welvevel.webdav.server.exceptions.DavException;
import com.welvevel.webdav.server.exceptions.MultistatusException;
import com.welvevel.webdav.server.exceptions.ServerException;
import com.welvevel.webdav.server.exceptions.WebDavStatus;
import com.welvevel.webdav.server.resumableupload.ResumableUpload;
import com.welvevel.webdav.server.resumableupload.UploadProgress;
import com.welvevel.webdav.server.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLStreamException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Handler for REPORT http method.
 * Allows reading version of selected file.
 */
class ReportHandler extends BaseDavHandler {
    public ReportHandler(Engine engine, Logger logger) {
        super(engine, logger);
    }

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, HierarchyItem requestedItem) throws IOException, DavException {
        super.processRequest(request, response, requestedItem);
        requireExists(requestedItem);
        VersionableItem dvItem = requestedItem instanceof VersionableItem ? (VersionableItem) requestedItem : null;
        Document document = initializeRequestDocumentAndMngr();
        // The upload-progress check comes before the version checks, so it works for items that
        // have no version history.
        Node uploadProgressNode = selectNode(document, "i:upload-progress");
        if (uploadProgressNode != null) {
            handleUploadProgress(requestedItem);
            return;
        }
        // A versionable item with a history reports on that history; a Version reports on the
        // history of the item it belongs to. Anything else is a CONFLICT.
        if (dvItem != null && dvItem.getVersionHistory() != null) {
            generateReportResponse(document, dvItem.getVersionHistory());
        } else if (requestedItem instanceof Version) {
            generateReportResponse(document, ((Version) requestedItem).getVersionableItem()
                    .getVersionHistory());
        } else {
            throw new ServerException(WebDavStatus.CONFLICT);
        }
    }

    /**
     * Each upload yields one response with three welvevel properties. An item that does not provide
     * upload progress gets NOT_IMPLEMENTED.
     */
    private void handleUploadProgress(HierarchyItem requestedItem) throws ServerException, IOException {
        UploadProgress progress = requestedItem instanceof UploadProgress ? (UploadProgress) requestedItem : null;
        if (progress == null) {
            setStatus(WebDavStatus.NOT_IMPLEMENTED);
            return;
        }
        try {
            MultistatusResponseWriter writer = new MultistatusResponseWriter(getRequest(), getResponse(), getEngine().getResponseCharacterEncoding());
            writer.startMultiStatusResponse();
            for (ResumableUpload upload : progress.getUploadProgress()) {
                HierarchyItem uploadItem = upload instanceof HierarchyItem ? (HierarchyItem) upload : null;
                // An upload that is not also a HierarchyItem has no path to report. Processing
                // stops at that point with NOT_IMPLEMENTED, and responses already written for
                // earlier uploads remain.
                if (uploadItem == null) {
                    setStatus(WebDavStatus.NOT_IMPLEMENTED);
                    return;
                }
                writer.startResponse(uploadItem.getPath());
                writer.startPropStat(WebDavStatus.OK);
                writer.startProp();
                writer.writeProperty("bytes-uploaded", "welvevel", Long.toString(upload.getBytesUploaded()));
                // The last save time is formatted by formatModified. Both counts are written as
                // decimal text.
                writer.writeProperty("last-chunk-saved", "welvevel", formatModified(upload.getLastChunkSaved()));
                writer.writeProperty("total-content-length", "welvevel", Long.toString(upload.getTotalContentLength()));
                writer.endProp();
                writer.endPropStat();
                writer.endResponse();
            }
            writer.endMultiStatusResponse();
        } catch (XMLStreamException ex) {
            throw new ServerException(ex);
        }
    }

    private void generateReportResponse(Document document, History versionHistory) throws ServerException, IOException, MultistatusException {
        // Needs a parsed body whose root is DAV:version-tree and which has a DAV:prop child. Any
        // missing part gives NOT_IMPLEMENTED rather than BAD_REQUEST.
        if (document == null) {
            throw new ServerException(WebDavStatus.NOT_IMPLEMENTED);
        }
        Node versionHeadNode = selectNode(document, "/d:version-tree");
        if (versionHeadNode == null) {
            throw new ServerException(WebDavStatus.NOT_IMPLEMENTED);
        }
        Node versionPropNode = selectNode(document, "/d:version-tree/d:prop");
        if (versionPropNode == null) {
            throw new ServerException(WebDavStatus.NOT_IMPLEMENTED);
        }
        try {
            MultistatusResponseWriter writer = new MultistatusResponseWriter(getRequest(), getResponse(), getEngine().getResponseCharacterEncoding());
            writer.startMultiStatusResponse();

            // Writes one response per version, in the order getVersionSet returns them. The same
            // prop node drives each response.
            List<? extends Version> versions = versionHistory.getVersionSet();
            for (Version version : versions) {
                writeElementReport(writer, version, versionPropNode);
            }

            writer.endMultiStatusResponse();
        } catch (XMLStreamException e) {
            throw new ServerException(e);
        }
    }

    private void writeElementReport(MultistatusResponseWriter writer, DeltaVItem deltaVItem, Node versionPropNode) throws XMLStreamException, ServerException, MultistatusException {
        Version version = deltaVItem instanceof Version ? (Version) deltaVItem : null;
        writer.startResponse(IfHelper.getPath(version));
        // The OK propstat is opened before the loop because the write helpers write straight into
        // it. Properties found through getProperties are added to it after the loop.
        writer.startPropStat(WebDavStatus.OK);
        writer.startProp();
        List<Property> propList = new ArrayList<Property>();
        for (int i = 0; i < versionPropNode.getChildNodes().getLength(); i++) {
            Node n = versionPropNode.getChildNodes().item(i);
            // Only element children count, so whitespace text between the requested properties is
            // skipped.
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                if (StringUtil.stringEquals(n.getNamespaceURI(), "DAV:")) {
                    boolean written = false;
                    // DAV: names are compared in lower case, so getLastModified and
                    // getlastmodified are treated alike. The unchanged local name is kept for the
                    // fallback lookup.
                    String localName = n.getLocalName().toLowerCase();
                    if (localName.equals("creationdate")) {
                        written = writeCreated(writer, deltaVItem);
                    } else if (localName.equals("getlastmodified")) {
                        written = writeModified(writer, deltaVItem);
                    } else if (localName.equals("getcontentlength")) {
                        written = writeContentLength(writer, deltaVItem);
                    } else if (localName.equals("getcontenttype")) {
                        written = writeContentType(writer, deltaVItem);
                    } else if (localName.equals("creator-displayname")) {
                        written = writeCreatorDisplayname(writer, deltaVItem);
                    } else if (localName.equals("comment")) {
                        written = writeComment(writer, deltaVItem);
                    } else if (localName.equals("predecessor-set")) {
                        written = writePredecessorSet(writer, deltaVItem);
                    } else if (localName.equals("successor-set")) {
                        // successor-set, checkout-set and version-name always count as written, so
                        // they never reach the fallback lookup or the NOT_FOUND list.
                        written = true;
                        writeSuccessorSet(writer, version);
                    } else if (localName.equals("checkout-set")) {
                        written = true;
                        writeCheckoutSet(writer, version);
                    } else if (localName.equals("version-name")) {
                        written = true;
                        writeVersionName(writer, version);
                    }
                    // A DAV: property that its helper did not write falls back to the item's own
                    // lookup, as does every non-DAV: property. An example is getcontentlength when
                    // writeContentLength returns false.
                    if (!written) {
                        propList.add(notFoundProp(n.getNamespaceURI(), n.getLocalName()));
                    }
                } else {
                    propList.add(notFoundProp(n.getNamespaceURI(), n.getLocalName()));
                }
            }
        }
        List<Property> notFoundProps = new ArrayList<Property>();
        // A single getProperties call fetches all fallback properties at once.
        List<Property> props = deltaVItem.getProperties(propList.toArray(new Property[propList.size()]));
        //For each required property check whether it is
        //in the property list returned from item
        for (Property requiredProp : propList) {
            boolean found = false;
            for (Property p : props) {
                if (StringUtil.stringEquals(p.getName(), requiredProp.getName()) && StringUtil.stringEquals(p.getNamespace(), requiredProp.getNamespace())) {
                    found = true;
                    if (p.getValue() != null) {
                        writer.writeProperty(p.getName(), p.getNamespace(), p.getValue());
                    } else {
                        notFoundProps.add(p);
                    }
                    break;
                }
            }
            if (!found) {
                notFoundProps.add(requiredProp);
            }
        }
        // The OK propstat is closed before any NOT_FOUND propstat opens, so the two never nest. It
        // is written even when it holds no properties.
        writer.endProp();
        writer.endPropStat();

        //Write not found properties, if any
        if (notFoundProps.size() > 0) {
            // Each missing property appears as an empty element under a NOT_FOUND status.
            writer.startPropStat(WebDavStatus.NOT_FOUND);
            writer.startProp();
            for (Property p : notFoundProps) {
                writer.writeEmptyProperty(p.getName(), p.getNamespace());
            }
            writer.endProp();
            writer.endPropStat();
        }
        writer.endResponse();
    }

}
