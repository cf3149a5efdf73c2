package com.welvevel.webdav.server.handler;

import com.welvevel.webdav.server.DavRequest;
import com.welvevel.webdav.server.DavResponse;
import com.welvevel.webdav.server.Engine;
import com.welvevel.webdav.server.File;
import com.welvevel.webdav.server.Folder;
import com.welvevel.webdav.server.HierarchyItem;
import com.welvevel.webdav.server.LockInfo;
import com.welvevel.webdav.server.Logger;
import com.welvevel.webdav.server.MethodHandler;
import com.welvevel.webdav.server.Property;
import com.welvevel.webdav.server.deltav.AutoVersion;
import com.welvevel.webdav.server.deltav.DeltaVItem;
import com.welvevel.webdav.server.deltav.Version;
import com.welvevel.webdav.server.deltav.VersionableItem;
import com.welvevel.webdav.server.exceptions.ConflictException;
import com.welvevel.webdav.server.exceptions.DavException;
import com.welvevel.webdav.server.exceptions.LockedException;
import com.welvevel.webdav.server.exceptions.MultistatusException;
import com.welvevel.webdav.server.exceptions.PreconditionFailedException;
import com.welvevel.webdav.server.exceptions.ResponseCollector;
import com.welvevel.webdav.server.exceptions.ServerException;
import com.welvevel.webdav.server.exceptions.WebDavStatus;
import com.welvevel.webdav.server.quota.Quota;
import com.welvevel.webdav.server.synchronization.Bind;
import com.welvevel.webdav.server.util.Depth;
import com.welvevel.webdav.server.util.RequestUtil;
import com.welvevel.webdav.server.util.StringUtil;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Implements basic function that is required for WebDav.
 */
abstract class AbstractDavMethodHandler implements MethodHandler {
    final Engine engine;
    DavRequest request;
    /**
     * Holds response instance.
     */
    private DavResponse response;

    private final Logger logger;

    protected AbstractDavMethodHandler(Engine engine, Logger logger) {
        this.engine = engine;
        this.logger = logger;
    }

    /**
     * This method is the first method that will be called by WebDavServer on your method handler. Override it to store the request and response in local properties.
     *
     * @param request  Holds request.
     * @param response Holds servlet response.
     */
    @Override
    public void processRequest(DavRequest request, DavResponse response, HierarchyItem file) throws DavException, IOException {
        // Request and response are replaced on every call, so other methods only see the current
        // request once this has run.
        this.request = request;
        this.response = response;
    }

    /**
     * Gets a {@link com.welvevel.webdav.server.Logger} object.
     */
    public final Logger getLogger() {
        return logger;
    }

    /**
     * Gets a value of Depth header.
     */
    protected final String getDepthHeader() {
        return request.getHeader("Depth");
    }

    /**
     * Gets a value of 'Depth' header or the default value if the header is absent.
     *
     * @return Depth object parsed from request header.
     * @throws ServerException If depth header value is invalid.
     */
    protected final Depth resolveDepth(Depth defaultValue) throws ServerException {
        String value = request.getHeader("Depth");
        if (value == null) {
            return defaultValue;
        }
        // An unrecognized value is a client error, so it is rejected with Bad Request instead of
        // falling back to the default.
        Depth depth = Depth.get(value);
        if (depth != null) {
            return depth;
        }
        throw new ServerException("Invalid 'Depth' header value", WebDavStatus.BAD_REQUEST);
    }

    /**
     * Gets an instance of the {@link DavRequest}.
     */
    protected final DavRequest getRequest() {
        return request;
    }

    /**
     * Gets an instance of the {@link DavResponse}.
     */
    protected final DavResponse getResponse() {
        return response;
    }

    /**
     * Gets a request URI scheme, host and path.
     */
    protected final String getRequestPath() {
        return RequestUtil.getRequestPath(getRequest());
    }

    /**
     * Gets a request URI scheme, host, path and query string.
     */
    protected final String getRequestPathAndQuery() {
        return RequestUtil.getRequestPathAndQueryString(getRequest());
    }

    /**
     * Gets an absolute path of the 'Destination' header.
     *
     * @throws ServerException If destination url is invalid.
     */
    protected final String getDestinationPath() throws ServerException {
        try {
            URI uri = new URI(getRequest().getHeader("Destination"));
            // The raw path keeps its percent-encoding, so names are decoded once later, e.g. by
            // getDecodedName. The servlet context path is removed so the result matches engine
            // paths.
            return RequestUtil.stripContextPath(uri.getRawPath(), getRequest());
        } catch (URISyntaxException e) {
            throw new ServerException("Invalid destination Uri", e);
        }
    }

    /**
     * Checks that the WebDAV resource exists and sets 'Not Found' status otherwise.
     *
     * @param target An item to check.
     * @return If file exists.
     */
    protected final boolean ensureExists(HierarchyItem target) {
        if (target == null) {
            // Sets Not Found on the response as a side effect, so callers just return when this
            // yields false.
            setStatus(WebDavStatus.NOT_FOUND);
            return false;
        }
        return true;
    }

    /**
     * Checks that the path to the resource exists and represents a folder or throws an exception otherwise.
     *
     * @param targetFolder An item to check.
     */
    protected static void requireFolder(Folder targetFolder) throws ConflictException {
        // A missing parent folder is reported as Conflict, not Not Found.
        if (targetFolder == null) {
            throw new ConflictException();
        }
    }

    /**
     * Sets status/
     *
     * @param status Status.
     */
    protected final void setStatus(WebDavStatus status) {
        response.setStatus(status.getCode(), status.getDescription());
    }

    /**
     * Adds response header.
     *
     * @param name  Header name.
     * @param value Header value.
     */
    protected final void addHeader(String name, String value) {
        response.addHeader(name, value);
    }

    /**
     * Gets the folder instance that is a parent to the file specified by the path.
     *
     * @param path Path to a file.
     * @return Parent folder or null if it is not a folder.
     * @throws DavException If parent cannot be found.
     */
    protected final Folder getParentFolder(String path) throws DavException {
        // Trailing slashes are dropped and the index points just past the last slash, so the
        // parent keeps its trailing slash. For example, "/a/b/" gives "/a/". A path with no slash
        // yields an empty parent path.
        int index = StringUtil.trimEnd(path, "/").lastIndexOf('/') + 1;
        String parentPath = StringUtil.trimEnd(path, "/").substring(0, index);
        HierarchyItem item = getEngine().getHierarchyItem(parentPath);
        // Returns null both when the parent is not found and when it exists but is not a folder.
        if (item instanceof Folder) {
            return (Folder) item;
        }
        return null;
    }

    /**
     * Gets the decoded last part of a path.
     *
     * @param path Original path.
     * @return Decoded last part of the path.
     * @throws ServerException If error occurs.
     */
    protected static String getDecodedName(String path) throws ServerException {
        int index = StringUtil.trimEnd(path, "/").lastIndexOf('/');
        // URLDecoder turns '+' into a space, but in a path '+' is literal. Escaping it first keeps
        // it, e.g. "/docs/a+b%20c.txt/" decodes to "a+b c.txt".
        String name = StringUtil.trimEnd(path, "/").substring(index + 1).replaceAll("\\+", "%2B");
        try {
            name = URLDecoder.decode(name, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new ServerException(e);
        }
        return name;
    }

    /**
     * Writes getlastmodified property in xml response.
     *
     * @param writer XML response writer.
     * @param item   File.
     * @throws XMLStreamException Stream exception.
     */
    public final boolean writeLastModified(MultistatusResponseWriter writer, HierarchyItem item) throws XMLStreamException, ServerException {
        long date = item.getModified();
        // Long.MIN_VALUE marks an unknown modification date. The property is then omitted and
        // false returned.
        if (date != Long.MIN_VALUE) {
            writer.writeProperty("getlastmodified", "DAV:", formatHttpDate(date));
            return true;
        }
        return false;
    }

    /**
     * Formats date to rfc1123.
     *
     * @param date Date to format.
     * @return Formatted date.
     */
    protected static String formatHttpDate(long date) {
        // A fresh formatter per call because SimpleDateFormat is not thread-safe. The English
        // locale and GMT zone give the fixed HTTP form, e.g. 0 becomes "Thu, 01 Jan 1970 00:00:00
        // GMT".
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(new Date(date));
    }

    /**
     * Writes getcontentlength property in xml response.
     *
     * @param writer XML response writer.
     * @param item   File.
     * @throws XMLStreamException Stream exception.
     */
    public static boolean writeContentLength(MultistatusResponseWriter writer, HierarchyItem item) throws XMLStreamException, ServerException {
        if (item instanceof File) {
            writer.writeProperty("getcontentlength", "DAV:", Long.toString(((File) item).getContentLength()));
            return true;
        }
        return false;
    }

    /**
     * Writes getetag property in xml response.
     *
     * @param writer XML response writer.
     * @param item   File.
     * @throws XMLStreamException Stream exception.
     */
    public static boolean writeEtag(MultistatusResponseWriter writer, HierarchyItem item) throws XMLStreamException, ServerException {
        if (item instanceof File) {
            File file = (File) item;
            // The etag is wrapped in quotes, e.g. abc becomes "abc". The method returns true for
            // every File, including one whose etag is null and so is not written.
            if (file.getEtag() != null) {
                writer.writeProperty("getetag", "DAV:", String.format("\"%s\"", file.getEtag()));
            }
            return true;
        }
        return false;
    }

    /**
     * Parses the request body as the xml string and returns the xml document object.
     *
     * @throws IOException     If an error occurs while reading request stream.
     * @throws ServerException If an error occurs while parsing stream.
     */
    protected final Document readXmlBody() throws IOException, ServerException {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        try {
            // Rejecting any DOCTYPE keeps the parser from resolving external entities in request
            // bodies. The feature name is parser specific, so a parser that does not know it
            // throws here, and parsing continues without it after logging.
            documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (Exception e) {
            getLogger().logError("Cannot configure XXE defense", e);
        }
        // The XPath lookups resolve prefixes through DavNamespaceContext, which only works on a
        // namespace-aware document.
        documentBuilderFactory.setNamespaceAware(true);
        try {
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            String characterEncoding = getRequest().getCharacterEncoding();
            // Falls back to UTF-8 when the request declares no charset.
            InputStreamReader streamReader = new InputStreamReader(getRequest().getInputStream(), characterEncoding == null ? "UTF-8" : characterEncoding);
            StringBuilder sb = new StringBuilder();
            try {
                char[] buf = new char[1000];
                int numRead;
                // The loop stops at -1 at end of stream. Zero is not returned while the buffer is
                // non-empty.
                while ((numRead = streamReader.read(buf, 0, buf.length)) > 0) {
                    sb.append(buf, 0, numRead);
                }
            } finally {
                streamReader.close();
            }
            String stringXml = sb.toString();
            // Only a zero-length body yields null, and callers must handle that. Any other body,
            // even whitespace, goes to the parser and must be well-formed.
            if (stringXml.length() == 0) {
                return null;
            }
            return documentBuilder.parse(new InputSource(new StringReader(stringXml)));
        } catch (SAXException e) {
            throw new ServerException(e, WebDavStatus.BAD_REQUEST);
        } catch (ParserConfigurationException e) {
            throw new ServerException(e);
        }
    }

    /**
     * Gets an xml node that matches the expression.
     *
     * @param document      XML document.
     * @param xPathTemplate Template for xPath expression.
     * @return XML node corresponding to the template.
     * @throws ServerException XPath exception.
     */
    protected static Node selectNode(Document document, String xPathTemplate) throws ServerException {
        try {
            // A new factory and XPath per call, since XPath objects are not thread-safe. A
            // non-matching expression returns null.
            XPathFactory xPathfactory = XPathFactory.newInstance();
            XPath xpath = xPathfactory.newXPath();
            xpath.setNamespaceContext(new DavNamespaceContext());
            XPathExpression expr = xpath.compile(xPathTemplate);
            return (Node) expr.evaluate(document, XPathConstants.NODE);
        } catch (XPathExpressionException e) {
            throw new ServerException(e);
        }
    }

    /**
     * Gets a collection of xml nodes that match the expression.
     *
     * @param document      XML document.
     * @param xPathTemplate Template for xPath expression.
     * @return Collection of XML nodes corresponding to the template.
     * @throws ServerException XPath exception.
     */
    protected static NodeList selectNodes(Document document, String xPathTemplate) throws ServerException {
        try {
            XPathFactory xPathfactory = XPathFactory.newInstance();
            XPath xpath = xPathfactory.newXPath();
            xpath.setNamespaceContext(new DavNamespaceContext());
            XPathExpression expr = xpath.compile(xPathTemplate);
            // An expression with no match returns an empty list, not null.
            return (NodeList) expr.evaluate(document, XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            throw new ServerException(e);
        }
    }

    /**
     * Writes 'activelock' xml element in xml response.
     *
     * @param writer XML response writer.
     * @param lock   Lock information.
     * @throws XMLStreamException Stream exception.
     */
    protected static void writeActiveLock(XMLStreamWriter writer, LockInfo lock) throws XMLStreamException {
        // Elements are written in a fixed order and each start element is closed before the next
        // sibling. Moving a writeEndElement changes the nesting.
        writer.writeStartElement("DAV:", "activelock");
        writer.writeStartElement("DAV:", "lockscope");
        writer.writeEmptyElement("DAV:", lock.isShared() ? "shared" : "exclusive");
        writer.writeEndElement();
        writer.writeStartElement("DAV:", "locktype");
        writer.writeEmptyElement("DAV:", "write");
        writer.writeEndElement();
        // Depth is only "infinity" or "0". Timeout -1 is written as "Infinite", any other value as
        // "Second-n", e.g. 3600 becomes "Second-3600".
        ResponseCollector.writeElement(writer, "depth", "DAV:", lock.isDeep() ? "infinity" : "0");
        ResponseCollector.writeElement(writer, "owner", "DAV:", lock.getOwner());
        writer.writeStartElement("DAV:", "timeout");
        if (lock.getTimeout() == -1) {
            writer.writeCharacters("Infinite");
        } else {
            writer.writeCharacters("Second-" + lock.getTimeout());
        }
        writer.writeEndElement();
        writer.writeStartElement("DAV:", "locktoken");
        // The stored token is written with the opaquelocktoken: scheme prefix.
        ResponseCollector.writeElement(writer, "href", "DAV:", "opaquelocktoken:" + lock.getToken());
        writer.writeEndElement();
        writer.writeEndElement();
    }

    /**
     * We always want to record the xml payload in the log. We return true.
     */
    @Override
    public boolean getLogInput() {
        return true;
    }

    /**
     * We always want to record the output in the log. We return true.
     */
    @Override
    public boolean getLogOutput() {
        return true;
    }

    /**
     * Determines whether or not to calculate the content length.
     */
    @Override
    public boolean getCalculateContentLength() {
        return true;
    }

    /**
     * Gets an engine reference.
     *
     * @return Engine.
     */
    public final Engine getEngine() {
        return engine;
    }

    /**
     * Checks that 'Overwrite' header is set to 'T'.
     *
     * @throws PreconditionFailedException If overwrite header does not exist or is not equal to 'T'.
     */
    protected final void requireOverwriteHeader() throws DavException {
        // Only an exact "T" passes. A missing header, "F" or a lowercase "t" all fail with
        // Precondition Failed.
        if (!("T".equals(request.getHeader("Overwrite")))) {
            throw new PreconditionFailedException("Overwrite required");
        }
    }

    /**
     * Tags all dav properties with "true" in list of properties.
     *
     * @param properties List of properties.
     * @return If no dav properties were found returns null.
     */
    protected static boolean[] markDavProperties(List<Property> properties) {
        boolean isDav = false;
        boolean[] result = new boolean[properties.size()];
        // A slot is true only for a property in the DAV: namespace whose name is in
        // davPropertyNames. Other namespaces stay false by default.
        for (int i = 0; i < properties.size(); i++) {
            if ("DAV:".equals(properties.get(i).getNamespace())) {
                for (String davPropertyName : AbstractDavMethodHandler.davPropertyNames) {
                    if (properties.get(i).getName().equals(davPropertyName)) {
                        result[i] = true;
                        isDav = true;
                        break;
                    } else {
                        result[i] = false;
                    }
                }
            }
        }
        // Returns null instead of an all-false array when no DAV property is present.
        // addFailedResponses treats null as "none are DAV".
        if (isDav) {
            return result;
        }
        return null;
    }

    /**
     * Adds responses to properties from the same batch.
     *
     * @param item        Item.
     * @param properties  Collection of properties.
     * @param isDavProps Collection of marked properties.
     * @throws MultistatusException Error occurs.
     */
    protected static void addFailedResponses(String item, List<Property> properties, boolean[] isDavProps) throws MultistatusException {
        // Always throws. Known DAV properties get Conflict and all others Failed Dependency, so
        // the whole batch is reported as failed. isDavProps must be null or as long as properties.
        MultistatusException ms = new MultistatusException();
        for (int j = 0; j < properties.size(); j++) {
            if (isDavProps != null && isDavProps[j]) {
                ms.addResponse(item, properties.get(j), WebDavStatus.CONFLICT);
            } else {
                ms.addResponse(item, properties.get(j), WebDavStatus.FAILED_DEPENDENCY);
            }
        }
        throw ms;
    }

    /**
     * Applies writable properties.
     *
     * @param item Item.
     * @param propertyList List of properties.
     * @return Collection of applied properties.
     * @throws ServerException Error occurs.
     * @throws MultistatusException Error occurs.
     * @throws LockedException Error occurs.
     */
    protected static List<Property> applyWritableProperties(HierarchyItem item, List<Property> propertyList)
            throws ServerException, MultistatusException, LockedException {
        List<Property> appliedProperties = new ArrayList<Property>();
        DeltaVItem deltaVItem = item instanceof DeltaVItem ? (DeltaVItem) item : null;
        // Non-DeltaV items get an empty result and their property list is left unchanged.
        if (deltaVItem == null) {
            return appliedProperties;
        }
        // Setters run in list order. A ServerException for an unknown auto-version value leaves
        // earlier properties already set and propertyList not yet pruned.
        for (Property property : propertyList) {
            if (property.getNamespace().equals("DAV:")) {
                if (property.getName().equals("comment")) {
                    deltaVItem.setComment(property.getXmlValueRaw());
                    appliedProperties.add(property);
                } else if (property.getName().equals("creator-displayname")) {
                    deltaVItem.setCreatorDisplayName(property.getXmlValueRaw());
                    appliedProperties.add(property);
                } else if (property.getName().equals("auto-version")) {
                    VersionableItem versionable = deltaVItem instanceof VersionableItem ? (VersionableItem) deltaVItem : null;
                    if (versionable != null) {
                        if (property.getXmlValueRaw().equals("checkout-checkin")) {
                            versionable.setAutoVersion(AutoVersion.CheckOutCheckIn);
                        } else if (property.getXmlValueRaw().equals("checkout-unlocked-checkin")) {
                            versionable.setAutoVersion(AutoVersion.CheckOutUnlockedCheckIn);
                        } else if (property.getXmlValueRaw().equals("checkout")) {
                            versionable.setAutoVersion(AutoVersion.CheckOut);
                        } else if (property.getXmlValueRaw().equals("locked-checkout")) {
                            versionable.setAutoVersion(AutoVersion.LockedCheckOut);
                        } else if (property.getXmlValueRaw().equals("")) {
                            versionable.setAutoVersion(AutoVersion.NoAutoVersioning);
                        } else {
                            throw new ServerException(WebDavStatus.NOT_IMPLEMENTED);
                        }
                    }
                    // auto-version counts as applied even when the item is not a VersionableItem,
                    // so it is removed from the list without effect.
                    appliedProperties.add(property);
                }
            }
        }
        // Mutates the caller's list: applied properties are removed, so only the remaining ones go
        // on to other handling. Removal relies on Property equality and takes the first equal
        // element.
        for (Property appliedProperty : appliedProperties) {
            propertyList.remove(appliedProperty);
        }
        return appliedProperties;
    }

    /**
     * Writes the creation date to a response.
     */
    protected static boolean writeCreationDate(
            MultistatusResponseWriter writer, HierarchyItem item)
            throws ServerException, XMLStreamException {
        long date = item.getCreated();
        if (date == Long.MIN_VALUE) {
            return false;
        }

        // The 'Z' is a literal, so it is only correct because the zone is set to GMT on the next
        // line, e.g. 0 becomes "1970-01-01T00:00:00Z".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        String creationDt = sdf.format(new Date(date));
        writer.writeProperty("creationdate", "DAV:", creationDt);

        return true;
    }

    /**
     * Writes the getcontenttype property to a response.
     */
    protected static boolean writeContentType(
            MultistatusResponseWriter writer, HierarchyItem item)
            throws XMLStreamException, ServerException {
        if (!(item instanceof File)) {
            return false;
        }

        String contentType = ((File) item).getContentType();
        // A null content type is written as an empty element rather than omitted.
        if (contentType == null) {
            contentType = "";
        }
        writer.writeProperty("getcontenttype", "DAV:", contentType);

        return true;
    }

    /**
     * Writes the creator-displayname property to a response.
     */
    protected static boolean writeCreatorDisplayName(
            MultistatusResponseWriter writer, HierarchyItem item)
            throws ServerException, XMLStreamException {
        DeltaVItem target = item instanceof DeltaVItem ? (DeltaVItem) item : null;
        if (target == null) {
            return false;
        }

        String displayName = target.getCreatorDisplayName();
        if (displayName != null) {
            writer.writeProperty("creator-displayname", "DAV:", displayName);
            return true;
        }
        return false;
    }

    /**
     * Writes the comment property to a response.
     */
    protected static boolean writeComment(
            MultistatusResponseWriter writer, HierarchyItem item)
            throws XMLStreamException, ServerException {
        DeltaVItem target = item instanceof DeltaVItem ? (DeltaVItem) item : null;
        if (target == null) {
            return false;
        }

        // Written for every DeltaVItem, unlike creator-displayname, which is omitted when null.
        writer.writeProperty("comment", "DAV:", target.getComment());

        return true;
    }

    /**
     * If the resource is a Version, the DAV:predecessor-set contains the URL
     * of each predecessor version.
     * <p/>
     * For a checked-out VersionableItem, the predecessor-set contains the URL
     * of the current version and of each of its predecessors.
     *
     * @param writer XML writer.
     * @param item   File or a folder.
     * @return True if the property was written, otherwise false.
     * @throws ServerException    If error occurs.
     * @throws XMLStreamException Stream error.
     */
    protected final boolean writePredecessorSet(
            MultistatusResponseWriter writer, HierarchyItem item)
            throws ServerException, XMLStreamException {
        Version version = item instanceof Version ? (Version) item : null;
        if (version != null) {
            Version current = version;
            Version previous = null;
            // For a Version the set starts at its predecessor and excludes the version itself,
            // e.g. for v1 <- v2 <- v3, item v3 lists v2 and v1. An empty element is written when
            // there is no predecessor. The chain must end in a null predecessor.
            XMLStreamWriter childWriter = writer.startProperty("DAV:", "predecessor-set");
            do {
                previous = current.getPredecessor();
                if (previous != null) {
                    writer.writeItemHref(childWriter, IfHelper.getPath(previous));
                }
                current = previous;
            }
            while (current != null);
            writer.endProperty();
            return true;
        } else {
            VersionableItem target = item instanceof VersionableItem ? (VersionableItem) item : null;
            if (target != null && target.isCheckedOut()) {
                // For a checked-out item the set starts at the current version and includes it,
                // e.g. v3, v2, v1.
                XMLStreamWriter childWriter = writer.startProperty("DAV:", "predecessor-set");
                version = IfHelper.getCurrenVersion(target.getVersionHistory());
                while (version != null) {
                    writer.writeItemHref(childWriter, IfHelper.getPath(version));
                    version = version.getPredecessor();
                }
                writer.endProperty();
                return true;
            }
        }
        return false;
    }

    /**
     * If the resource is a Version, the DAV:successor-set contains the URL
     * of each successor version in the version history.
     *
     * @param writer XML writer.
     * @param item   File or a folder.
     * @return True if the property was written, otherwise false.
     * @throws ServerException    If error occurs.
     * @throws XMLStreamException Stream error.
     */
    protected final boolean writeSuccessorSet(
            MultistatusResponseWriter writer, HierarchyItem item)
            throws ServerException, XMLStreamException {
        Version version = item instanceof Version ? (Version) item : null;
        if (version != null) {
            writeSuccessorSetOf(writer, version);
            return true;
        }
        return false;
    }

    /**
     * Writes successor-set for specified version.
     *
     * @param writer  XML writer.
     * @param version Version.
     * @throws ServerException    If error occurs.
     * @throws XMLStreamException Stream error.
     */
    protected static void writeSuccessorSetOf(MultistatusResponseWriter writer, Version version)
            throws ServerException, XMLStreamException {
        Version current = version;
        Version successor = null;
        // The version itself is excluded. The set follows successors until null, e.g. v1 lists v2
        // and v3, and an empty element is written for the latest version.
        XMLStreamWriter childWriter = writer.startProperty("DAV:", "successor-set");
        do {
            successor = current.getSuccessor();
            if (successor != null) {
                writer.writeItemHref(childWriter, IfHelper.getPath(successor));
            }
            current = successor;
        }
        while (current != null);
        writer.endProperty();
    }

    /**
     * If the item is a checked-out VersionableItem, the DAV:checked-out property
     * identifies its current version.
     *
     * @param writer XML writer.
     * @param item   File or a folder.
     * @return True if the property was written, otherwise false.
     * @throws ServerException    If error occurs.
     * @throws XMLStreamException Stream exception.
     */
    protected static boolean writeCheckedOut(MultistatusResponseWriter writer, HierarchyItem item)
            throws ServerException, XMLStreamException {
        VersionableItem target = item instanceof VersionableItem ? (VersionableItem) item : null;
        // Items without a version history never report checked-out.
        if (target == null || target.getVersionHistory() == null) {
            return false;
        }
        if (target.isCheckedOut()) {
            XMLStreamWriter childWriter = writer.startProperty("DAV:", "checked-out");
            writer.writeItemHref(childWriter, IfHelper.getPath(
                    IfHelper.getCurrenVersion(target.getVersionHistory())));
            writer.endProperty();
            return true;
        } else {
            return false;
        }
    }

    /**
     * If the item is a Version, DAV:checkout-set identifies
     * the checked-out versionable item of that version.
     *
     * @param writer XML writer.
     * @param item   File or a folder.
     * @return True if the property was written, otherwise false.
     * @throws ServerException    If error occurs.
     * @throws XMLStreamException Stream exception.
     */
    protected final boolean writeCheckoutSet(MultistatusResponseWriter writer, HierarchyItem item)
            throws ServerException, XMLStreamException {
        Version version = item instanceof Version ? (Version) item : null;
        if (version != null) {
            writeCheckoutSetOf(writer, version);
            return true;
        }
        return false;
    }

    /**
     * Writes checkout-set of specified version.
     *
     * @param writer  XML writer.
     * @param version Version.
     * @throws ServerException    If error occurs.
     * @throws XMLStreamException Stream exception.
     */
    protected static void writeCheckoutSetOf(MultistatusResponseWriter writer, Version version)
            throws ServerException, XMLStreamException {
        XMLStreamWriter stream = writer.startProperty("DAV:", "checkout-set");
        VersionableItem item;
        // Writes an href only when the version is the latest in its chain and its versionable item
        // is checked out. Otherwise the element is written empty. The null check short-circuits
        // before getVersionableItem is called.
        if (version != null && (item = IfHelper.getVersionableItem(version)).isCheckedOut()
                && version.getSuccessor() == null) {
            writer.writeItemHref(stream, IfHelper.getPath(item));

        }
        writer.endProperty();
    }

    /**
     * If the resource is a Version, the value of the DAV:version-name is
     * the version name within the version history.
     *
     * @param writer XML writer.
     * @param item   File or a folder.
     * @return True if the property was written, otherwise false.
     * @throws ServerException    If error occurs.
     * @throws XMLStreamException Stream exception.
     */
    protected final boolean writeVersionName(MultistatusResponseWriter writer, HierarchyItem item)
            throws ServerException, XMLStreamException {
        Version version = item instanceof Version ? (Version) item : null;
        if (version != null) {
            writeVersionNameOf(writer, version);
            return true;
        }
        return false;
    }

    /**
     * Writes version-name of specified version.
     *
     * @param writer  XML writer.
     * @param version Version.
     * @throws ServerException    If error occurs.
     * @throws XMLStreamException Stream exception.
     */
    protected static void writeVersionNameOf(MultistatusResponseWriter writer, Version version)
            throws XMLStreamException, ServerException {
        writer.writeProperty("version-name", "DAV:", IfHelper.getVersionName(version));
    }

    /**
     * Writes quota-available-bytes property in xml response.
     *
     * @param writer XML response writer.
     * @param item   File.
     * @return True if successful.
     * @throws ServerException    If error occurs.
     * @throws XMLStreamException Stream exception.
     */
    final boolean writeQuotaAvailable(MultistatusResponseWriter writer, HierarchyItem item) throws ServerException, XMLStreamException {
        Quota quota = item instanceof Quota ? (Quota) item : null;
        if (quota != null) {
            // Quota lookup failures are swallowed and reported as 0 rather than failing the whole
            // response. The same applies to quota-used-bytes below.
            long available = 0;
            try {
                available = quota.getAvailableBytes();
            } catch (Exception e) {
                // Ignored
            }
            writer.writeProperty("quota-available-bytes", "DAV:", String.valueOf(available));
            return true;
        }
        return false;
    }

    /**
     * Writes quota-used-bytes property in xml response.
     *
     * @param writer XML response writer.
     * @param item   File.
     * @return True if successful.
     * @throws ServerException    If error occurs.
     * @throws XMLStreamException Stream exception.
     */
    final boolean writeQuotaUsed(MultistatusResponseWriter writer, HierarchyItem item) throws ServerException, XMLStreamException {
        Quota quota = item instanceof Quota ? (Quota) item : null;
        if (quota != null) {
            long used = 0;
            try {
                used = quota.getUsedBytes();
            } catch (Exception e) {
                // Ignored
            }
            writer.writeProperty("quota-used-bytes", "DAV:", String.valueOf(used));
            return true;
        }
        return false;
    }

    /**
     * Writes resource-id property in xml response.
     *
     * @param writer XML response writer.
     * @param item   File.
     * @return True if successful.
     * @throws ServerException    If error occurs.
     * @throws XMLStreamException Stream exception.
     */
    final boolean writeResourceId(MultistatusResponseWriter writer, HierarchyItem item) throws ServerException, XMLStreamException {
        Bind bind = item instanceof Bind ? (Bind) item : null;
        if (bind != null) {
            writeStringProperty(writer, "resource-id", bind.getId());
            return true;
        }
        return false;
    }

    /**
     * Writes parent-resource-id property in xml response.
     *
     * @param writer XML response writer.
     * @param item   File.
     * @return True if successful.
     * @throws ServerException    If error occurs.
     * @throws XMLStreamException Stream exception.
     */
    final boolean writeParentResourceId(MultistatusResponseWriter writer, HierarchyItem item) throws ServerException, XMLStreamException {
        Bind bind = item instanceof Bind ? (Bind) item : null;
        if (bind != null) {
            writeStringProperty(writer, "parent-resource-id", bind.getParentId());
            return true;
        }
        return false;
    }

    private static void writeStringProperty(MultistatusResponseWriter writer, String name, String value)
            throws XMLStreamException, ServerException {
        writer.writeProperty(name, "DAV:", value);
    }

    /**
     * Compares etag from header with specified item.
     *
     * @param item   Item.
     * @param header etag in header.
     * @return True if matched.
     * @throws ServerException If error occurs.
     */
    protected static boolean etagMatches(HierarchyItem item, String header) throws ServerException {
        String value = header.trim();
        File file = item instanceof File ? (File) item : null;
        if (file == null) {
            return false;
        }
        // The header must be non-null. A wildcard matches only a file whose etag is neither null
        // nor empty.
        if ("*".equals(value)) {
            // If wildcard, then any file with an etag matches.
            return !StringUtil.isNullOrEmpty(file.getEtag());
        }
        // The header is a comma list. Each entry is trimmed and its surrounding quotes removed, so
        // `"a", "b"` is compared as a and b against the file's etag.
        for (String headerTag : value.split(",")) {
            headerTag = headerTag.trim();
            headerTag = StringUtil.trimStart(StringUtil.trimEnd(headerTag, "\""), "\"");
            if (headerTag.equals(file.getEtag())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks preconditions and prepare response in case of precondition does not match.
     *
     * @param item           Item.
     * @param webDavStatus Webdav status to be set in case of If-None-Match precondition fails.
     * @return True if preconditions match.
     * @throws ServerException If error occurs.
     */
    protected final boolean checkPreconditions(HierarchyItem item, WebDavStatus webDavStatus)
            throws ServerException {
        String ifHeader = getRequest().getHeader("If");
        String ifMatchHeaderValue = getRequest().getHeader("If-Match");
        String ifNoneMatchHeaderValue = getRequest().getHeader("If-None-Match");
        String ifModifiedSinceStr = getRequest().getHeader("If-Modified-Since");
        String ifUnmodifiedSinceStr = getRequest().getHeader("If-Unmodified-Since");

        if (!StringUtil.isNullOrEmpty(ifHeader)) {
            ifHeader = ifHeader.trim();
            boolean ifPassed = true;
            // An etag in square brackets must match the file's etag.
            if (ifHeader.contains("[") && ifHeader.contains("]")) {
                File file = item instanceof File ? (File) item : null;
                if (file == null) {
                    ifPassed = false;
                } else {
                    // We have etag
                    ifHeader = ifHeader.substring(ifHeader.lastIndexOf("[") + 1,
                            ifHeader.lastIndexOf("]"));
                    ifHeader = StringUtil.trimStart(StringUtil.trimEnd(ifHeader, "\""), "\"");
                    if (!ifHeader.equals(file.getEtag())) {
                        ifPassed = false;
                    }
                }
            }
            if (!ifPassed) {
                setStatus(WebDavStatus.PRECONDITION_FAILED);
                return false;
            }
        }
        if (!StringUtil.isNullOrEmpty(ifMatchHeaderValue)
                && !etagMatches(item, ifMatchHeaderValue)) {
            setStatus(WebDavStatus.PRECONDITION_FAILED);
            return false;
        }
        boolean noneMatchPassed = false;
        if (!StringUtil.isNullOrEmpty(ifUnmodifiedSinceStr)) {
            if (item == null) {
                return true;
            }
            try {
                // If-Unmodified-Since returns on every path. When present, If-None-Match and
                // If-Modified-Since are never evaluated, and an unparseable date is logged and
                // treated as passing.
                Date date = parseHttpDate(ifUnmodifiedSinceStr);
                long modifiedSeconds = getModifiedSeconds(item);
                // Header dates have whole-second precision, so the modification time is truncated
                // before comparing. A file changed later within the same second as the header date
                // still passes.
                if (modifiedSeconds <= date.getTime()) {
                    return true;
                }
                setStatus(WebDavStatus.PRECONDITION_FAILED);
                return false;
            } catch (ParseException pe) {
                getLogger().logError("Cannot parse since modified date.", pe);
                return true;
            }
        }

        // e.g. clients sending "If-None-Match: *" HTTP Header in their PUT
        if (!StringUtil.isNullOrEmpty(ifNoneMatchHeaderValue)) {
            ifNoneMatchHeaderValue = ifNoneMatchHeaderValue.trim();
            File file = item instanceof File ? (File) item : null;
            if (file != null) {
                noneMatchPassed = false;
                if ("*".equals(ifNoneMatchHeaderValue)) {
                    noneMatchPassed = StringUtil.isNullOrEmpty(file.getEtag());
                } else {
                    noneMatchPassed = true;
                    for (String headerTag : ifNoneMatchHeaderValue.split(",")) {
                        headerTag = headerTag.trim();
                        headerTag = StringUtil.trimStart(StringUtil.trimEnd(headerTag, "\""), "\"");
                        if (headerTag.equals(file.getEtag())) {
                            noneMatchPassed = false;
                            break;
                        }
                    }

                }
            } else {
                noneMatchPassed = true;
            }
            if (!noneMatchPassed) {
                setStatus(webDavStatus);
                return false;
            }
        } else if (!StringUtil.isNullOrEmpty(ifModifiedSinceStr)) {
            if (item == null) {
                return true;
            }
            try {
                Date ifModifiedSince = parseHttpDate(ifModifiedSinceStr);
                long modifiedSeconds = getModifiedSeconds(item);
                if (modifiedSeconds > ifModifiedSince.getTime()) {
                    return true;
                }
                setStatus(WebDavStatus.NOT_MODIFIED);
                return false;
            } catch (ParseException pe) {
                getLogger().logError("Cannot parse since modified date.", pe);
                return true;
            }
        }
        return true;
    }

    /**
     * Parses the specified date string according to the following pattern - "EEE, dd MMM yyyy HH:mm:ss zzz".
     *
     * @param dateString Date string.
     * @return Parsed date.
     * @throws ParseException If parsing error occurs.
     */
    private static Date parseHttpDate(String dateString) throws ParseException {
        // Only the RFC 1123 form with English names is accepted, e.g. "Sun, 06 Nov 1994 08:49:37
        // GMT". Any other form throws ParseException, which checkPreconditions treats as a passing
        // precondition.
        SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
        return formatter.parse(dateString);
    }

    /**
     * Gets the item's modification time in milliseconds truncated to whole seconds.
     */
    private static long getModifiedSeconds(HierarchyItem item) throws ServerException {
        // Returns milliseconds with the millisecond field cleared, not a count of seconds, e.g.
        // 1700000000789 becomes 1700000000000. The result is comparable with Date.getTime() of a
        // parsed header.
        Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(item.getModified());
        //noinspection MagicConstant
        calendar.clear(Calendar.MILLISECOND);

        return calendar.getTimeInMillis();
    }

    /**
     * Serializes children nodes to string.
     *
     * @param context Top level node.
     * @return Serialized string.
     * @throws ServerException If transformation error occurs.
     */
    protected static String serializeChildren(Node context) throws ServerException {
        try {
            StreamResult result = new StreamResult(new StringWriter());
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            // Each child is serialized in order into the same writer, and the XML declaration is
            // omitted so the output is a plain fragment, including text nodes.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            for (int i = 0; i < context.getChildNodes().getLength(); i++) {
                transformer.transform(new DOMSource(context.getChildNodes().item(i)), result);
            }
            return result.getWriter().toString();
        } catch (TransformerException e) {
            throw new ServerException(e);
        }
    }

    /**
     * Adds resource-id response header if the item supports binding.
     */
    protected final void writeResourceIdHeader(HierarchyItem item) {
        // The resource-id header is only added for items that support binding.
        if (item instanceof Bind) {
            addHeader("resource-id", ((Bind) item).getId());
        }
    }

    /* Defines dav properties names. */
    private static final String[] davPropertyNames =
            {
                    "creationdate",
                    "displayname",
                    "getcontentlength",
                    "getcontenttype",
                    "getlastmodified",
                    "resourcetype",
                    "supportedlock",
                    "lockdiscovery",
                    "checkout-set",
                    "predecessor-set",
                    "successor-set",
                    "version-name",
                    "getetag"
            };
}
