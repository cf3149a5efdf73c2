/*
 * Answers a WebDAV SEARCH on an item that implements Search, and returns matches as a multistatus
 * response. processRequest parses the XML body into the document field and gets the requested
 * properties or allprop. It then reads either a displayname pattern from d:like or a full-text
 * query from d:contains, along with optional paging from d:limit. Next it runs the search, and
 * resolveHierarchyItemList writes one response per result. That writer reads document again, so
 * processRequest must set it first.
 */
package com.welvevel.webdav.server.handler;

import com.welvevel.webdav.server.DavRequest;
import com.welvevel.webdav.server.DavResponse;
import com.welvevel.webdav.server.Engine;
import com.welvevel.webdav.server.HierarchyItem;
import com.welvevel.webdav.server.Logger;
import com.welvevel.webdav.server.Property;
import com.welvevel.webdav.server.exceptions.DavException;
import com.welvevel.webdav.server.exceptions.ServerException;
import com.welvevel.webdav.server.exceptions.WebDavStatus;
import com.welvevel.webdav.server.paging.PageResults;
import com.welvevel.webdav.server.search.Search;
import com.welvevel.webdav.server.search.SearchOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.xml.stream.XMLStreamException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * SEARCH Web DAV method implementation.
 */
final class SearchHandler extends GenericWriteHandler {

    SearchHandler(Engine engine, Logger logger) {
        super(engine, logger);
    }

    @Override
    public void processRequest(DavRequest davRequest, DavResponse davResponse,
            HierarchyItem item) throws DavException, IOException {
        super.processRequest(davRequest, davResponse, item);
        // Nothing is written for a missing item; an existing item that is not a Search gets 405.
        if (checkHierarchyItemExist(item)) {
            final Search search = item instanceof Search ? (Search) item : null;
            if (search == null) {
                throw new ServerException(WebDavStatus.METHOD_NOT_ALLOWED);
            } else {
                {
                    // Parse XML
                    document = documentFromRequest();

                    // Both stay null when there is no d:limit and are passed to search unchanged,
                    // which leaves paging to the Search implementation.
                    Long offset = null;
                    Long nresults = null;

                    // An empty body, or a query without d:select/d:prop, is rejected with 501.
                    if (document == null || resolveNode(document, "//d:select/d:prop") == null) {
                        throw new ServerException("<![CDATA[Can not parse properies to find.]]>", WebDavStatus.NOT_IMPLEMENTED);
                    }

                    // With allprop, propertyList stays empty and each result is written through
                    // writeAllProperties instead of the requested-property path.
                    boolean allProperties = resolveNode(document, "//d:select/d:prop/d:allprop") != null;
                    List<Property> propertyList = new ArrayList<Property>();
                    if (!allProperties) {
                        propertyList = deriveElementNodeProperty(resolveNode(document, "//d:select/d:prop"));
                    }

                    // The text of the d:contains element under d:where becomes the full-text
                    // query.
                    String search_content = getFirstTextChildValue(resolveNode(document, "//d:where//d:contains")); // Search content string
                    String search_displayname = null;


                    // In d:like, the literal text is the displayname pattern, and the first
                    // property listed must be displayname or the request gets 501.
                    if (resolveNode(document, "//d:where//d:like") != null) {
                        Node literalNode = resolveNode(document, "//d:where//d:like/d:literal");
                        Node propNode = resolveNode(document, "//d:where//d:like/d:prop");
                        search_displayname = getFirstTextChildValue(literalNode);

                        List<Property> propNodePropertyList = deriveElementNodeProperty(propNode);
                        if (propNodePropertyList.size() == 0 || !propNodePropertyList.get(0).getName().equals("displayname")) {
                            throw new ServerException("<![CDATA[Only search by <displayname> supported within <like> element.]]>", WebDavStatus.NOT_IMPLEMENTED);
                        }
                    }

                    if (resolveNode(document, "//d:limit") != null) {
                        String offsetStr = getFirstTextChildValue(resolveNode(document, "//d:limit//d:offset"));
                        String nresultsStr = getFirstTextChildValue(resolveNode(document, "//d:limit//d:nresults"));
                        // If d:limit has no offset or nresults, requireNonNull throws
                        // NullPointerException, and non-numeric text throws NumberFormatException;
                        // neither is a ServerException.
                        offset = Long.valueOf(Objects.requireNonNull(offsetStr));
                        nresults = Long.valueOf(Objects.requireNonNull(nresultsStr));
                    }

                    // At least one of d:like or d:contains must give a value; otherwise 501 is
                    // returned with a sample request.
                    if (search_displayname == null && search_content == null) {
                        throw new ServerException("<![CDATA[Your request xml contains errors or unsupported elements. " +
                                "Here is simple example of request: " +
                                "<d:searchrequest xmlns:d=\"DAV:\">" +
                                "  <d:basicsearch>" +
                                "    <d:select>" +
                                "      <d:prop><d:allprop/></d:prop>" +
                                "    </d:select>" +
                                "    <d:where>" +
                                "      <d:or>" +
                                "        <d:like>" +
                                "          <d:prop><d:displayname/></d:prop>" +
                                "          <d:literal>note*</d:literal>" +
                                "        </d:like>" +
                                "        <d:contains>note*</d:contains>" +
                                "      </d:or>" +
                                "    </d:where>" +
                                "  </d:basicsearch>" +
                                "</d:searchrequest>]]>", WebDavStatus.NOT_IMPLEMENTED);
                    }

                    // The two flags tell the search which fields to match, and both are true when
                    // like and contains both appear.
                    SearchOptions searchOptions = new SearchOptions(search_displayname != null, search_content != null);

                    List<? extends HierarchyItem> responseList;
                    Long total = null;

                    // The displayname literal wins as the query string: with like literal "note*"
                    // and contains "report", search gets "note*" with both flags set.
                    PageResults pageResults = search.search(search_displayname != null ? search_displayname : search_content, searchOptions,
                            propertyList, offset, nresults);

                    responseList = pageResults.getPage();
                    total = pageResults.getTotalItems();

                    try {
                        // XML writing errors are wrapped in ServerException so the method throws
                        // only DavException or IOException.
                        resolveHierarchyItemList(responseList, allProperties, total);
                    } catch (XMLStreamException exc) {
                        throw new ServerException(exc);
                    }

                }
            }
        }
    }

    /**
     * Writes the multistatus body: an optional total, then one response element per item, holding
     * either all properties or the requested ones.
     */
    private void resolveHierarchyItemList(
            List<? extends HierarchyItem> hierarchyItems,
            boolean allProperties,
            Long total) throws IOException, XMLStreamException, DavException {
        MultistatusResponseWriter multiStatusResponseWriter =
                new MultistatusResponseWriter(davRequest, davResponse, engine.getResponseCharacterEncoding());
        // Whether a total is present is passed to startMultiStatusResponse before any item is
        // written.
        multiStatusResponseWriter.startMultiStatusResponse(total != null);
        if (hierarchyItems != null) {
            // The total goes first, as a property with the ithitp prefix in the paging namespace.
            if (total != null)
                multiStatusResponseWriter.writePropertyWithPrefix("ithitp", "total", "https://www.welvevel.com/pagingschema/", total.toString());

            for (HierarchyItem hierarchyItem : hierarchyItems) {
                multiStatusResponseWriter.startResponse(IfHelper.getPath(hierarchyItem));
                if (allProperties) {
                    writeAllProperties(multiStatusResponseWriter, hierarchyItem);
                } else {
                    // The requested properties are looked up again in the stored document for each
                    // item.
                    Node propNode = resolveNode(document, "//d:select/d:prop");
                    resolveHierarchyPropertyAndWrite(multiStatusResponseWriter, hierarchyItem, propNode);
                }
                multiStatusResponseWriter.endResponse();
            }
        }
        multiStatusResponseWriter.endMultiStatusResponse();
    }

    /**
     * Parsed request body, set in processRequest and read by resolveHierarchyItemList.
     */
    private Document document;
}
