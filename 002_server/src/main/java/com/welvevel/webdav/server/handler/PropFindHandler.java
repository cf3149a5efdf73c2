/*
 * Answers PROPFIND with a multistatus response. The Depth header and the optional XML body decide
 * the mode: all properties, property names only, or the listed props. The body can also ask for a
 * page through limit/offset/nresults and for a sort order through orderby. A File always yields
 * one response. For a folder, Depth 0 yields the item alone, and Depth 1 yields the item followed
 * by one page of children from IfHelper.getChildren. A missing Depth or infinity walks the whole
 * tree but refuses paging and ordering. The parsed body is kept in a field so writeItem can
 * reselect the requested prop element for every item it writes.
 */
package com.welvevel.webdav.server.handler;

import com.welvevel.webdav.server.DavRequest;
import com.welvevel.webdav.server.DavResponse;
import com.welvevel.webdav.server.Engine;
import com.welvevel.webdav.server.File;
import com.welvevel.webdav.server.Folder;
import com.welvevel.webdav.server.HierarchyItem;
import com.welvevel.webdav.server.Logger;
import com.welvevel.webdav.server.Property;
import com.welvevel.webdav.server.exceptions.DavException;
import com.welvevel.webdav.server.exceptions.ServerException;
import com.welvevel.webdav.server.exceptions.WebDavStatus;
import com.welvevel.webdav.server.paging.OrderProperty;
import com.welvevel.webdav.server.paging.PageResults;
import com.welvevel.webdav.server.util.ChildIterable;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.stream.XMLStreamException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class PropFindHandler extends PropertyWriterBase {

    /**
     * Holds the body of the current request, read in processRequest and used by writeItem. It is
     * null when the request had no XML body, and in that case allProp is true, so writeItem never
     * selects from it.
     */
    private Document doc;

    public PropFindHandler(Engine engine, Logger logger) {
        super(engine, logger);
    }

    @Override
    public final void processRequest(DavRequest request, DavResponse response, HierarchyItem item) throws DavException, IOException {
        super.processRequest(request, response, item);

        if (!checkPreconditions(item, WebDavStatus.PRECONDITION_FAILED)) {
            return;
        }

        // "0" and "1" must match exactly, while "infinity" may use any letter case. A missing
        // header passes and is later treated as infinity.
        if (getDepthHeader() != null && !getDepthHeader().equals("0") && !getDepthHeader().equals("1") && !getDepthHeader().toLowerCase().equals("infinity")) {
            throw new ServerException(WebDavStatus.BAD_REQUEST);
        }
        if (!ensureExists(item)) {
            return;
        }

        try {
            boolean allProp;
            boolean propName = false;
            Long nresults = null;
            Long offset = null;
            java.util.List<Property> properties = new ArrayList<Property>();
            java.util.List<OrderProperty> orderBy = new ArrayList<OrderProperty>();
            doc = readXmlBody();
            if (doc == null) {
                allProp = true;
            } else {
                // With both allprop and propname present, allProp wins because writeItem checks it
                // first.
                allProp = selectNode(doc, "/d:propfind/d:allprop") != null;

                Node propname = selectNode(doc, "/d:propfind/d:propname");
                if (propname != null) {
                    propName = true;
                    properties = toProperties(propname);
                }
                // The names listed under prop are the ones the children are fetched with.
                Node prop = selectNode(doc, "/d:propfind/d:prop");
                if (prop != null) {
                    properties = toProperties(prop);
                }
                // Offset and nresults are parsed from their element text with Long.valueOf; a
                // missing one stays null, and paging applies only when both are present.
                Node limit = selectNode(doc, "/d:propfind/d:limit");
                if (limit != null) {
                    String offsetText = getNodeText(selectNode(doc, "//d:limit//d:offset"));
                    String nresultsText = getNodeText(selectNode(doc, "//d:limit//d:nresults"));
                    offset = offsetText != null ? Long.valueOf(offsetText) : null;
                    nresults = nresultsText != null ? Long.valueOf(nresultsText) : null;
                }

                Node orderby = selectNode(doc, "/d:propfind/d:orderby");
                if (orderby != null) {
                    parseOrderBy(orderBy, orderby);
                }
            }

            MultistatusResponseWriter writer = new MultistatusResponseWriter(getRequest(), getResponse(), getEngine().getResponseCharacterEncoding());
            // The writer is told whether the response is paged, which happens only when both
            // offset and nresults were given.
            writer.startMultiStatusResponse(offset != null && nresults != null);
            // A File gets a single response whatever the Depth header says.
            if (item instanceof File) {
                writeItem(writer, item, allProp, propName);
            } else {
                if (getDepthHeader() != null && getDepthHeader().equals("0")) {
                    writeItem(writer, item, allProp, propName);
                } else if (getDepthHeader() != null && getDepthHeader().equals("1")) {
                    if (item instanceof Folder) {
                        Folder folder = (Folder) item;
                        // The requested properties, paging values and sort order are passed to
                        // getChildren. When paging, a known total is written before the folder's
                        // own response and its page of children.
                        PageResults results = IfHelper.getChildren(folder, properties, offset, nresults, orderBy);
                        if (offset != null && nresults != null) {
                            if (results.getTotalItems() != null) {
                                writer.writePropertyWithPrefix("ithitp", "total", "https://www.vendor.example/pagingschema/", results.getTotalItems().toString());
                            }
                        }
                        writeItem(writer, item, allProp, propName);
                        for (HierarchyItem child : results.getPage()) {
                            writeItem(writer, child, allProp, propName);
                        }
                    }
                } else {
                    // Without a Depth header, or with infinity, the full subtree is written. A
                    // body asking for orderby or limit with such a depth is rejected with a
                    // ServerException.
                    if (offset == null && nresults == null) {
                        if (orderBy.size() == 0) {
                            writeItemTree(writer, item, allProp, propName, properties);
                        } else {
                            throw new ServerException("Depth.Infinity does not support D:orderby.");
                        }
                    } else {
                        throw new ServerException("Depth.Infinity does not support D:limit.");
                    }
                }
            }
            writer.endMultiStatusResponse();
        } catch (XMLStreamException e) {
            throw new ServerException(e);
        }
    }

    /**
     * Each child of the orderby element becomes one OrderProperty. Within it, the element child of
     * prop names the property, and if several are present the last one wins. Any other element
     * sets the direction, which is ascending only when its local name is "ascending"; with no such
     * element the default is ascending. For example, an order element holding prop/getlastmodified
     * in DAV: followed by descending gives (DAV: getlastmodified, descending). An order element
     * without a prop yields a null property.
     */
    private static void parseOrderBy(java.util.List<OrderProperty> orderBy, Node orderbyNode) {
        for (Node child : new ChildIterable(orderbyNode)) {
            boolean isAscending = true;
            Property prop = null;
            NodeList nodeList = child.getChildNodes();
            if (nodeList.getLength() > 0) {
                for (int i = 0; i < nodeList.getLength(); i++) {
                    Node node = nodeList.item(i);
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        if (node.getLocalName().equalsIgnoreCase("prop")) {
                            for (int x = 0; x < node.getChildNodes().getLength(); x++) {
                                Node propNode = node.getChildNodes().item(x);
                                if (propNode.getNodeType() == Node.ELEMENT_NODE) {
                                    String namespace = propNode.getNamespaceURI();
                                    String name = propNode.getLocalName();
                                    prop = Property.create(namespace, name, null);
                                }
                            }
                        } else {
                            isAscending = node.getLocalName().equalsIgnoreCase("ascending");
                        }
                    }
                }
            }
            orderBy.add(new OrderProperty(prop, isAscending));
        }
    }

    /**
     * The tree is written depth-first, each item before its descendants. Every folder's children
     * are fetched with the requested properties but without paging or ordering.
     */
    private void writeItemTree(MultistatusResponseWriter writer, HierarchyItem item, boolean allProp, boolean propName, java.util.List<Property> properties) throws XMLStreamException, DavException {
        writeItem(writer, item, allProp, propName);
        if (item instanceof Folder) {
            Folder folder = (Folder) item;
            for (HierarchyItem child : IfHelper.getChildren(folder, properties, null, null, null).getPage()) {
                writeItemTree(writer, child, allProp, propName, properties);
            }
        }
    }

    /**
     * allProp takes precedence over propName. Only when neither is set are the properties listed
     * under propfind/prop in the stored body written.
     */
    private void writeItem(MultistatusResponseWriter writer, HierarchyItem item, boolean allProp, boolean propName) throws XMLStreamException, DavException {
        writer.startResponse(IfHelper.getPath(item));
        if (allProp) {
            writeAllProperties(writer, item);
        } else if (propName) {
            writeEmptyProperties(writer, item);
        } else {
            writeRequestedProperties(writer, item, selectNode(doc, "/d:propfind/d:prop"));
        }
        writer.endResponse();
    }
}
