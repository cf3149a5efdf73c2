/*
 * Serves as the common base for WebDAV method handlers. It holds the engine and logger and keeps
 * the current request and response once processRequest has run. It also offers helpers that the
 * concrete handlers share: resolving paths to parent folders and decoded names, parsing the
 * request body into a DOM and querying it with XPath, and writing standard DAV, DeltaV, quota and
 * bind properties into multistatus responses. checkHeaderValid evaluates the HTTP conditional
 * headers against an item; when a condition fails, it sets the response status and returns false
 * so the caller can stop. Every instance helper that reads davRequest or davResponse depends on
 * processRequest having stored them for the current request.
 */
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
import com.welvevel.webdav.server.exceptions.MultistatusResponse;
import com.welvevel.webdav.server.exceptions.PreconditionFailedException;
import com.welvevel.webdav.server.exceptions.ServerException;
import com.welvevel.webdav.server.exceptions.WebDavStatus;
import com.welvevel.webdav.server.quota.Quota;
import com.welvevel.webdav.server.synchronization.Bind;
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
import java.util.Optional;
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
 * The base class for method handlers.
 */
abstract class AbstractMethodHandler implements MethodHandler {
    /**
     * Current server context.
     */
    final Engine engine;

    /**
     * Logger class.
     */
    final Logger logger;
    /**
     * Current HTTP request.
     */
    DavRequest davRequest;
    /**
     * Current HTTP response.
     */
    DavResponse davResponse;

    /**
     * Sets inherited class properties.
     *
     * @param engine Current server context.
     * @param logger Logger class.
     */
    protected AbstractMethodHandler(Engine engine, Logger logger) {
        // The engine is used later by resolveFolderFromPath to look items up by path. The logger
        // receives the XML parser setup error and any conditional date that cannot be parsed.
        this.engine = engine;
        this.logger = logger;
    }
    /**
     * These names are matched by checkIfPropertiesInWebDavHeaders, and only for properties whose
     * namespace is exactly "DAV:". The list covers both the core WebDAV properties and the DeltaV
     * ones.
     */
    private static final String[] webDavPropertyNames = new String[]{
            "creationdate", "displayname", "getcontentlength", "getcontenttype", "getlastmodified", "resourcetype", "supportedlock", "lockdiscovery",

            // DeltaV
            "checkout-set", "predecessor-set", "successor-set", "version-name", "getetag"

    };
    /**
     * Default implementation of the <see cref="MethodHandler.ProcessRequest"/> method stores current
     * <see cref="DavRequest"/> and <see cref="DavResponse"/> in the <see cref="DavRequest"/> and <see cref="DavResponse"/>
     * properties.
     *
     * @param davRequest      DAV request.
     * @param davResponse     DAV response.
     * @throws DavException a class with protocol-specific error.
     * @throws IOException a network error occurs during a read from the input stream.
     */
    @Override
    public void processRequest(DavRequest davRequest, DavResponse davResponse, HierarchyItem hierarchyItem) throws DavException, IOException {
        // These two fields are the only place the current request and response are set. Overriding
        // handlers need this to run before calling helpers such as getDepth, setResponseStatus or
        // checkHeaderValid, which dereference them. The hierarchyItem argument is not kept here.
        this.davRequest = davRequest;
        this.davResponse = davResponse;
    }

    /**
     * Returns Depth header value.
     *
     * @return Depth header value.
     */
    protected final String getDepth() {
        // Returns the raw header text, or whatever getHeader gives when the header is absent.
        // Turning "0", "1" or "infinity" into a depth is left to the caller.
        return davRequest.getHeader("Depth");
    }

    /**
     * Returns the destination header.
     *
     * @return The destination header.
     * @throws ServerException An internal server error.
     */
    protected final String getDestination() throws ServerException {
        try {
            return RequestUtil.stripContextPath(new URI(davRequest.getHeader("Destination")).getRawPath(), davRequest);
        } catch (URISyntaxException ex) {
            // A malformed Destination value is reported as a ServerException that wraps the URI
            // syntax error.
            throw new ServerException("Invalid destination Uri", ex);
        }
    }

    /**
     * Checks if hierarchy item exists.
     *
     * @param hierarchyItem Hierarchy item.
     * @return <code>true</code>, if hierarchy item exists, otherwise sets 404 NOT FOUND.
     */
    protected final boolean checkHierarchyItemExist(HierarchyItem hierarchyItem) {
        // A null item means the lookup found nothing at the request path. The 404 status is set on
        // the response here, and false tells the caller to stop processing.
        if (hierarchyItem == null) {
            setResponseStatus(WebDavStatus.NOT_FOUND);
            return false;
        }
        return true;
    }

    /**
     * Checks folder existence.
     *
     * @param folder Folder to check.
     * @throws ConflictException A folder must be created.
     */
    protected static void checkFolderNonNull(Folder folder) throws ConflictException {
        if (folder == null) {
            // Used when the parent collection of a target is missing, typically with the null
            // result of resolveFolderFromPath.
            throw new ConflictException();
        }
    }

    /**
     * Set specified status message for html response.
     *
     * @param webDavStatus Status code.
     */
    protected final void setResponseStatus(WebDavStatus webDavStatus) {
        // The numeric code and the reason phrase both come from the WebDavStatus value.
        davResponse.setStatus(webDavStatus.getCode(), webDavStatus.getDescription());
    }

    /**
     * Adds a response header with the given name and value.
     *
     * @param name  the name of the header.
     * @param value the header value.
     */
    protected final void addResponseHeader(String name, String value) {
        davResponse.addHeader(name, value);
    }


    /**
     * Finds parent collection for the specified path.
     *
     * @param path Path to obtain parent collection for.
     * @return Parent collection for specified path.
     * @throws DavException a class with protocol-specific error.
     */
    protected final Folder resolveFolderFromPath(String path) throws DavException {
        //Get path to parent folder;
        path = StringUtil.trimEnd(path, "/");
        // Trailing slashes are removed first, so "/docs/sub/" and "/docs/sub" both give the parent
        // "/docs/". For "/docs/report.txt" the last slash is at index 5, and substring(0, 6) keeps
        // that slash.
        int index = path.lastIndexOf("/");
        path = path.substring(0, index + 1);
        HierarchyItem hierarchyItem = engine.getHierarchyItem(path);
        // Both a missing parent and a parent that is not a Folder produce null.
        return (hierarchyItem instanceof Folder) ? (Folder) hierarchyItem : null;
    }

    /**
     * Parses path and returns last path element name.
     *
     * @param path Path to process.
     * @return Last path element name.
     * @throws ServerException An internal server error.
     */
    protected static String decodeLastPath(String path) throws ServerException {
        path = StringUtil.trimEnd(path, "/");
        int index = path.lastIndexOf("/");
        try {
            // URLDecoder follows form encoding, where '+' means a space, so each literal '+' is
            // first rewritten as "%2B" to decode back to '+'. For example, "/a/b+c%20d/" becomes
            // "b+c d".
            return URLDecoder.decode(path.substring(index + 1).replaceAll("\\+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            // UTF-8 is a charset every Java platform must support, so this branch only wraps the
            // checked exception.
            throw new ServerException(ex);
        }
    }

    /**
     * Writes the {@code <getlastmodified>} standard property into the response.
     *
     * @param writer   Writer to output XML.
     * @param hierarchyItem Hierarchy item instance.
     * @return <code>true</code> if property was written, <code>false</code> otherwise.
     * @throws XMLStreamException a class with XML specific error.
     * @throws ServerException    An internal server error.
     */
    public final boolean writeLastModifiedProperty(MultistatusResponseWriter writer, HierarchyItem hierarchyItem) throws XMLStreamException, ServerException {
        long modified;
        // Long.MIN_VALUE is the item's marker for an unknown modification time. In that case
        // nothing is written and false is returned.
        if ((modified = hierarchyItem.getModified()) != Long.MIN_VALUE) {
            String timeStr = timeFormat(modified);
            writer.writeProperty("getlastmodified", "DAV:", timeStr);
            return true;
        }
        return false;
    }

    protected static String timeFormat(long modified) {
        // Produces the HTTP date form with English day and month names in GMT; for example, 0
        // becomes "Thu, 01 Jan 1970 00:00:00 GMT". A new formatter is built on each call, so no
        // SimpleDateFormat, which is not thread-safe, is shared between calls.
        String dateTimeFormatter = "EEE, dd MMM yyyy HH:mm:ss zzz";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateTimeFormatter, Locale.ENGLISH);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return simpleDateFormat.format(new Date(modified));
    }
    /**
     * Writes the {@code <getcontentlength>} standard property into the response.
     *
     * @param writer   Writer to output XML.
     * @param hierarchyItem Hierarchy item instance.
     * @return <code>true</code> if property was written, <code>false</code> otherwise.
     * @throws XMLStreamException a class with XML specific error.
     * @throws ServerException    An internal server error.
     */
    public static boolean writeContentLengthProperty(MultistatusResponseWriter writer, HierarchyItem hierarchyItem) throws XMLStreamException, ServerException {
        File file;
        // Only File items have a content length. For folders and other items nothing is written,
        // and false tells the caller the property was not produced.
        if (hierarchyItem instanceof File) {
            file = (File) hierarchyItem;
            writer.writeProperty("getcontentlength", "DAV:", Long.toString(file.getContentLength()));
            return true;
        }
        return false;
    }


    public static boolean writeFileTagProperty(MultistatusResponseWriter writer, HierarchyItem hierarchyItem) throws XMLStreamException, ServerException {
        File file;
        if (hierarchyItem instanceof File) {
            file = (File) hierarchyItem;
            // The stored etag is written wrapped in double quotes. isFileETagExist and
            // checkHeaderValid strip such quotes from header values before comparing them with
            // getEtag.
            if (file.getEtag() != null)
                writer.writeProperty("getetag", "DAV:", String.format("\"%s\"", file.getEtag()));
            return true;
        }
        return false;
    }

    /**
     * Creates XML document from the request
     * @return XML document from the request
     * @throws IOException a network error occurs during a read from the input stream
     * @throws ServerException a class with protocol-specific error
     */
    protected final Document documentFromRequest() throws IOException, ServerException {
        // Setting the Xerces disallow-doctype-decl feature makes the parser reject any document
        // that contains a DOCTYPE declaration. If the parser implementation does not support the
        // feature, the failure is only logged and parsing continues without it.
        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        try {
            String name = "http://apache.org/xml/features/disallow-doctype-decl";
            builderFactory.setFeature(name, true);
        } catch (Exception ex) {
            logger.logError("Cannot configure XXE defense", ex);
        }
        // Namespace awareness is needed so that XPath queries using the prefixes from
        // DiskNamespaceContext can match elements in the DAV: namespace.
        builderFactory.setNamespaceAware(true);
        try {
            DocumentBuilder builder = builderFactory.newDocumentBuilder();

            StringBuilder sb = new StringBuilder();
            String encoding = davRequest.getCharacterEncoding();
            // The body is decoded with the request's declared charset, or UTF-8 when none is
            // declared. It is buffered as a string so that an empty body can be detected before
            // parsing.
            InputStreamReader inputStreamReader = new InputStreamReader(davRequest.getInputStream(), encoding == null ? "UTF-8" : encoding);
            try {
                char[] chars = new char[1000];
                int count;
                // The body is read in chunks of up to 1000 chars. read returns -1 at end of
                // stream, which ends the loop.
                while ((count = inputStreamReader.read(chars, 0, chars.length)) > 0) {
                    sb.append(chars, 0, count);
                }
            } finally {
                // Closing the reader in finally also closes the request input stream, even if a
                // read fails.
                inputStreamReader.close();
            }
            String bodyStr = sb.toString();
            // An empty body returns null rather than a parse error, so callers must handle a null
            // document.
            if (bodyStr.length() == 0)
                return null;
            return builder.parse(new InputSource(new StringReader(bodyStr)));
        } catch (SAXException saxEx) {
            // Malformed XML is reported as BAD_REQUEST. A parser configuration failure is wrapped
            // without an explicit status.
            throw new ServerException(saxEx, WebDavStatus.BAD_REQUEST);
        } catch (ParserConfigurationException parserConfigurationEx) {
            throw new ServerException(parserConfigurationEx);
        }
    }

    /**
     * Querries XML document by the XPath query and returns single node
     * @param document XML document to search node in
     * @param xpathText xpath query
     * @return xml node object
     * @throws ServerException a class with protocol-specific error
     */
    protected static Node resolveNode(Document document, String xpathText) throws ServerException {
        try {
            // A new XPath is created on each call and given the DiskNamespaceContext prefixes, so
            // xpathText must use those prefixes. NODE evaluation returns the first match in
            // document order, or null when nothing matches.
            XPath xpath = XPathFactory.newInstance().newXPath();
            xpath.setNamespaceContext(new DiskNamespaceContext());
            XPathExpression expression = xpath.compile(xpathText);
            return (Node) expression.evaluate(document, XPathConstants.NODE);
        } catch (XPathExpressionException pathExpressionEx) {
            // A syntax error in xpathText surfaces as a ServerException.
            throw new ServerException(pathExpressionEx);
        }
    }
    /**
     * Querries XML document by the XPath query and returns list of nodes in the NodeList object
     * @param document XML document to search nodes in
     * @param xpathText xpath query
     * @return NodeList that contains nodes which satisfy the xpath query
     * @throws ServerException a class with protocol-specific error
     */
    protected static NodeList resolveNodeList(Document document, String xpathText) throws ServerException {
        try {
            XPath xpath = XPathFactory.newInstance().newXPath();
            xpath.setNamespaceContext(new DiskNamespaceContext());
            XPathExpression expression = xpath.compile(xpathText);
            // NODESET evaluation returns every match in document order. When nothing matches, the
            // list is empty rather than null.
            return (NodeList) expression.evaluate(document, XPathConstants.NODESET);
        } catch (XPathExpressionException pathExpressionEx) {
            throw new ServerException(pathExpressionEx);
        }
    }

    /**
     * Writes the activelock element of a lock.
     * @param writer Writer to output XML.
     * @param lockInfo Lock information.
     * @throws XMLStreamException a class with XML specific error.
     */
    protected static void writeActiveLock(XMLStreamWriter writer, LockInfo lockInfo) throws XMLStreamException {
        // Writes one lockdiscovery entry with scope, type (always write), depth, owner, timeout
        // and token. For example, a shared deep lock with timeout 3600 gives lockscope shared,
        // depth "infinity" and timeout "Second-3600".
        writer.writeStartElement("DAV:", "activelock");
        writer.writeStartElement("DAV:", "lockscope");
        writer.writeEmptyElement("DAV:", lockInfo.isShared() ? "shared" : "exclusive");
        writer.writeEndElement();
        writer.writeStartElement("DAV:", "locktype");
        writer.writeEmptyElement("DAV:", "write");
        writer.writeEndElement();
        MultistatusResponse.writeElementString(writer, "depth", "DAV:", lockInfo.isDeep() ? "infinity" : "0");
        MultistatusResponse.writeElementString(writer, "owner", "DAV:", lockInfo.getOwner());
        writer.writeStartElement("DAV:", "timeout");
        // A timeout of -1 marks a lock with no expiry and is written as "Infinite".
        if (lockInfo.getTimeout() == -1) {
            writer.writeCharacters("Infinite");
        } else {
            writer.writeCharacters("Second-" + lockInfo.getTimeout());
        }
        writer.writeEndElement();
        writer.writeStartElement("DAV:", "locktoken");
        // The stored token is bare, so the opaquelocktoken URI scheme is prefixed here.
        MultistatusResponse.writeElementString(writer, "href", "DAV:", "opaquelocktoken:" + lockInfo.getToken());
        writer.writeEndElement();
        writer.writeEndElement();
    }

    /**
     * Specifies whether to log request body in log file.
     *
     * @return <code>true</code>.
     */
    @Override
    public boolean getLogInput() {
        // These three defaults are all true; a subclass overrides them to turn off body logging or
        // Content-Length calculation.
        return true;
    }

    /**
     * Specifies whether to log response body in log file.
     *
     * @return <code>true</code>.
     */
    @Override
    public boolean getLogOutput() {
        return true;
    }

    /**
     * Specifies whether to calculate Content-Length for response.
     *
     * @return <code>true</code> if Content-Length should be calculated for response.
     */
    @Override
    public boolean getCalculateContentLength() {
        return true;
    }


    protected final void checkOverwriteRequired() throws DavException {
         // Only the exact header value "T" passes. A missing Overwrite header or the value "F"
         // throws PreconditionFailedException.
         if (!"T".equals(davRequest.getHeader("Overwrite"))) {
            throw new PreconditionFailedException("Overwrite required");
        }
    }
    // Marks which of the given properties are standard DAV: properties; returns null if none are.
    protected static boolean[] checkIfPropertiesInWebDavHeaders(List<Property> properties) {
        // isMatch records whether at least one property matched. For [DAV:displayname, x:custom,
        // DAV:foo] the result is [true, false, false], and for [x:custom] alone it is null.
        boolean isMatch = false;

        boolean[] isStandard = new boolean[properties.size()];
        for (int i = 0; i < properties.size(); i++) {
            if ("DAV:".equals(properties.get(i).getNamespace())) {
                for (String propertyName : webDavPropertyNames) {
                    // A name that differs sets the slot to false, and a match sets it to true and
                    // breaks out. So a slot ends true only when some name in webDavPropertyNames
                    // equals the property name.
                    if (properties.get(i).getName().equals(propertyName)) {

                        isStandard[i] = true;
                        isMatch = true;
                        break;
                    } else {
                        isStandard[i] = false;
                    }
                }
            }
        }
        if (isMatch) {
            return isStandard;
        } else {
            return null;
        }

    }

    // Standard properties get 409 CONFLICT, all others 424 FAILED DEPENDENCY.
    protected static void distinguishMultiStatusEx(String href, List<Property> properties, boolean[] isStandard) throws MultistatusException {
        // Every property is added to one exception, which is thrown after the loop, so this method
        // never returns normally.
        MultistatusException multiStatusException = new MultistatusException();
        for (int i = 0; i < properties.size(); i++) {
            // A null isStandard marks every property as 424 Failed Dependency.
            if (isStandard != null && isStandard[i]) {
                multiStatusException.addResponse(href, properties.get(i), WebDavStatus.CONFLICT);
            } else {
                multiStatusException.addResponse(href, properties.get(i), WebDavStatus.FAILED_DEPENDENCY);
            }
        }
        throw multiStatusException;
    }

    /**
     * For DeltaV items, the DAV: properties comment, creator-displayname and auto-version are
     * applied directly to the item and removed from propertyList. The removed properties are
     * returned so the caller can report them as handled. For other items the result is empty and
     * propertyList is left unchanged.
     */
    protected static List<Property> resolveNewProperties(HierarchyItem hierarchyItem, List<Property> propertyList) throws ServerException, MultistatusException, LockedException {
        // Intercept auto-version and comment properties
        List<Property> properties = new ArrayList<>();
        DeltaVItem deltaVItem;
        if ((deltaVItem = hierarchyItem instanceof DeltaVItem ? (DeltaVItem) hierarchyItem : null) != null) {
            for (Property property : propertyList) {
                // Properties outside the DAV: namespace are skipped and stay in propertyList for
                // the caller to process.
                if (!property.getNamespace().equals("DAV:"))
                    continue;
                if (property.getName().equals("comment")) {
                    deltaVItem.setComment(property.getXmlValueRaw());
                    properties.add(property);
                } else if (property.getName().equals("creator-displayname")) {
                    deltaVItem.setCreatorDisplayName(property.getXmlValueRaw());
                    properties.add(property);
                } else if (property.getName().equals("auto-version")) {

                    VersionableItem versionableItem;
                    if ((versionableItem = deltaVItem instanceof VersionableItem ? (VersionableItem) deltaVItem : null) != null) {
                        // The raw XML value selects the auto-versioning mode. An empty value
                        // switches auto-versioning off, and any other unknown value raises
                        // NOT_IMPLEMENTED.
                        switch (property.getXmlValueRaw()) {
                            case "checkout-checkin":
                                versionableItem.setAutoVersion(AutoVersion.CheckOutCheckIn);
                                break;
                            case "checkout-unlocked-checkin":
                                versionableItem.setAutoVersion(AutoVersion.CheckOutUnlockedCheckIn);
                                break;
                            case "checkout":
                                versionableItem.setAutoVersion(AutoVersion.CheckOut);
                                break;
                            case "locked-checkout":
                                versionableItem.setAutoVersion(AutoVersion.LockedCheckOut);
                                break;
                            default:
                                if (!property.getXmlValueRaw().equals(""))
                                    throw new ServerException(WebDavStatus.NOT_IMPLEMENTED);
                                versionableItem.setAutoVersion(AutoVersion.NoAutoVersioning);
                                break;
                        }
                    }
                    // auto-version is counted as handled even when the item is not a
                    // VersionableItem, so it is then removed from the list without any effect on
                    // the item.
                    properties.add(property);
                }
            }
            // Removal happens after the loop because changing propertyList during the for-each
            // would throw ConcurrentModificationException. List.remove(Object) removes the first
            // element equal to each handled property.
            for (Property newProperty : properties) {
                propertyList.remove(newProperty);
            }
        }
        return properties;
}

    protected static boolean writeCreatedProperty(MultistatusResponseWriter writer, HierarchyItem hierarchyItem) throws ServerException, XMLStreamException {
        long createTimestamp;
        SimpleDateFormat simpleDateFormat;
        // Long.MIN_VALUE marks an unknown creation time, so nothing is written.
        if ((createTimestamp = hierarchyItem.getCreated()) == Long.MIN_VALUE) {
            return false;
        }
        // creationdate uses the ISO 8601 UTC form instead of the HTTP date form used for
        // getlastmodified; for example, 0 becomes "1970-01-01T00:00:00Z".
        String timeFormatter = "yyyy-MM-dd'T'HH:mm:ss'Z'";
        (simpleDateFormat = new SimpleDateFormat(timeFormatter)).setTimeZone(TimeZone.getTimeZone("GMT"));
        writer.writeProperty("creationdate", "DAV:", simpleDateFormat.format(new Date(createTimestamp)));
        return true;
    }

    protected static boolean writeFileContentType(MultistatusResponseWriter writer, HierarchyItem hierarchyItem) throws XMLStreamException, ServerException {
        File file;
        String contentType;
        if (hierarchyItem instanceof File) {
            file = (File) hierarchyItem;
            contentType = file.getContentType();
            // A null content type is written as an empty value, so for a File the property is
            // still reported.
            writer.writeProperty("getcontenttype", "DAV:", contentType == null ? "" : contentType);
            return true;
        }
        return false;

    }
    protected static boolean writeCreatorDisplayName(MultistatusResponseWriter writer, HierarchyItem hierarchyItem) throws ServerException, XMLStreamException {
        String displayName;
        DeltaVItem deltaVItem;
        if ((deltaVItem = hierarchyItem instanceof DeltaVItem ? (DeltaVItem) hierarchyItem : null) == null) {
            return false;
        }
        // A DeltaV item without a creator display name writes nothing and returns false.
        if ((displayName = deltaVItem.getCreatorDisplayName()) != null) {
            writer.writeProperty("creator-displayname", "DAV:", displayName);
            return true;
        }
        return false;

    }
    protected static boolean writeComment(MultistatusResponseWriter writer, HierarchyItem hierarchyItem) throws XMLStreamException, ServerException {
        DeltaVItem deltaVItem;
        if ((deltaVItem = hierarchyItem instanceof DeltaVItem ? (DeltaVItem) hierarchyItem : null) == null) {
            return false;
        }
        // The comment is written for every DeltaV item, whatever getComment returns.
        writer.writeProperty("comment", "DAV:", deltaVItem.getComment());
        return true;
    }

    protected final boolean writePredecessorSetProperty(MultistatusResponseWriter writer, HierarchyItem hierarchyItem) throws ServerException, XMLStreamException {
        XMLStreamWriter xmlStreamWriter;
        Version version ;
        VersionableItem versionableItem;
        // For a Version, the walk starts at its own predecessor, so the version itself is not
        // listed. For example, v3 lists v2 then v1, and v1 writes an empty set but still returns
        // true.
        if ((version = hierarchyItem instanceof Version ? (Version) hierarchyItem : null) != null) {
            xmlStreamWriter = writer.startProperty("DAV:", "predecessor-set");
            do {
                if ((version = version.getPredecessor()) != null) {
                    writer.writeItemHref(xmlStreamWriter, IfHelper.getPath(version));
                }
            } while (version != null);
            writer.endProperty();
            return true;

        } else if ((versionableItem = hierarchyItem instanceof VersionableItem ? (VersionableItem) hierarchyItem : null) != null) {
            // For a checked-out versionable item, the walk starts at the current version of its
            // history and includes it. For example, a current version v3 lists v3, v2, v1. A
            // checked-in item writes nothing and returns false.
            if (versionableItem.isCheckedOut()) {
                xmlStreamWriter = writer.startProperty("DAV:", "predecessor-set");
                for (version = IfHelper.getCurrenVersion(versionableItem.getVersionHistory()); version != null; version = version.getPredecessor()) {
                    writer.writeItemHref(xmlStreamWriter, IfHelper.getPath(version));
                }
                writer.endProperty();
                return true;
            }
        }
        return false;
    }

    protected final boolean writeSuccessorProperty(MultistatusResponseWriter writer, HierarchyItem hierarchyItem) throws ServerException, XMLStreamException {
        Version version;
        if ((version = hierarchyItem instanceof Version ? (Version) hierarchyItem : null) != null) {
            doWriteSuccessorProperty(writer, version);
            return true;
        }

        return false;
    }
    /**
     * This walks forward through successors starting after the given version. For example, v1
     * followed by v2 and v3 lists v2 then v3. Its false result is not used by
     * writeSuccessorProperty, which returns true.
     */
    protected static boolean doWriteSuccessorProperty(MultistatusResponseWriter writer,Version version) throws ServerException, XMLStreamException {
        XMLStreamWriter xmlStreamWriter = writer.startProperty("DAV:", "successor-set");
        do {
            if ((version = version.getSuccessor()) != null) {
                writer.writeItemHref(xmlStreamWriter, IfHelper.getPath(version));
            }
        } while (version != null);
        writer.endProperty();
        return false;
    }

    protected final boolean writeCheckoutSetProperty(MultistatusResponseWriter writer, HierarchyItem hierarchyItem) throws ServerException, XMLStreamException {
        Version version;
        if ((version = hierarchyItem instanceof Version ? (Version) hierarchyItem : null) != null) {
            doWriteCheckoutSetProperty(writer, version);
            return true;
        }
        return false;
    }
    /**
     * The versionable item is listed only when it is checked out and this version has no
     * successor, that is, when this is the newest version. Otherwise, or when version is null, an
     * empty checkout-set is written.
     */
    protected static boolean doWriteCheckoutSetProperty(MultistatusResponseWriter writer, Version version) throws ServerException, XMLStreamException {
        XMLStreamWriter xmlStreamWriter = writer.startProperty("DAV:", "checkout-set");
        VersionableItem versionableItem;
        if (version != null) {
            versionableItem = IfHelper.getVersionableItem(version);
            if (versionableItem.isCheckedOut() && version.getSuccessor() == null) {
                writer.writeItemHref(xmlStreamWriter, IfHelper.getPath(versionableItem));
            }
        }

        writer.endProperty();
        return false;
    }

    protected final boolean writeVersionNameProperty(MultistatusResponseWriter writer, HierarchyItem hierarchyItem) throws ServerException, XMLStreamException {
        Version version;
        if ((version = hierarchyItem instanceof Version ? (Version) hierarchyItem : null) != null) {
            doWriteVersionNameProperty(writer, version);
            return true;
        }
        return false;
    }
    protected static void doWriteVersionNameProperty(MultistatusResponseWriter writer,Version version) throws XMLStreamException, ServerException {
        // The name text comes from IfHelper.getVersionName rather than from the Version directly.
        writer.writeProperty("version-name", "DAV:", IfHelper.getVersionName(version));
    }

    final boolean writeQuotaAvailableBytesProperty(MultistatusResponseWriter writer, HierarchyItem item) throws ServerException, XMLStreamException {
        Quota quota;
        if ((quota = item instanceof Quota ? (Quota) item : null) != null) {
            // Any exception from the quota source is swallowed, and the property is then written
            // as "0" instead of being omitted.
            long availableBytes = 0;
            try {
                availableBytes = quota.getAvailableBytes();
            } catch (Exception e) {
                // ignored
            }

            writer.writeProperty("quota-available-bytes", "DAV:", String.valueOf(availableBytes));
            return true;
        }
        return false;
    }
    final boolean writeQuotaUsedBytesProperty(MultistatusResponseWriter writer, HierarchyItem item) throws ServerException, XMLStreamException {
        Quota quota;
        if ((quota = item instanceof Quota ? (Quota) item : null) != null) {
            // As with available bytes, a failing getUsedBytes leaves 0, and "0" is still written.
            long usedBytes = 0;
            try {
                usedBytes = quota.getUsedBytes();
            } catch (Exception e) {
                // ignored
            }

            writer.writeProperty("quota-used-bytes", "DAV:", String.valueOf(usedBytes));
            return true;
        }
        return false;
    }

    final boolean writeResourceIdProperty(MultistatusResponseWriter writer, HierarchyItem item) throws ServerException, XMLStreamException {
        Bind bind;
        // resource-id and parent-resource-id are written only for Bind items. Both go through
        // doWriteResourceIdProperty with the id exactly as Bind returns it.
        if ((bind = item instanceof Bind ? (Bind) item : null) != null) {
            String id = bind.getId();
            doWriteResourceIdProperty(writer, "resource-id", id);
            return true;
        }
        return false;
    }

    final boolean writeParentResourceIdProperty(MultistatusResponseWriter writer, HierarchyItem item) throws ServerException, XMLStreamException {
        Bind bind;
        if ((bind = item instanceof Bind ? (Bind) item : null) != null) {
            String parentId = bind.getParentId();
        doWriteResourceIdProperty(writer, "parent-resource-id", parentId);
        return true;
        }
        return false;
    }
    private static void doWriteResourceIdProperty(MultistatusResponseWriter writer, String property, String id) throws XMLStreamException, ServerException {
        writer.writeProperty(property, "DAV:", id);
    }





    protected static boolean isFileETagExist(HierarchyItem hierarchyItem, String etagHeader) throws ServerException {
        // The header is trimmed first. "*" matches any file with a non-empty etag. Otherwise each
        // comma-separated entry is trimmed and stripped of its surrounding quotes; for example,
        // `"abc", "def"` matches a file whose etag is def.
        etagHeader = etagHeader.trim();
        File file;
        // An item that is not a File, such as a folder, has no etag and matches nothing, as a
        // missing item.
        if ((file = hierarchyItem instanceof File ? (File) hierarchyItem : null) == null) {
            return false;
        } else if ("*".equals(etagHeader)) {
            return !StringUtil.isNullOrEmpty(file.getEtag());
        } else {
            for (String s : etagHeader.split(",")) {
                String etag = StringUtil.trimStart(StringUtil.trimEnd(s.trim(), "\""), "\"");
                if (etag.equals(file.getEtag())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Conditions are checked in this order: If, If-Match, If-Unmodified-Since, then If-None-Match
     * or, only when that is absent, If-Modified-Since. webDavStatus is the status set when
     * If-None-Match fails; all other failures set PRECONDITION_FAILED or NOT_MODIFIED themselves.
     */
    protected final boolean checkHeaderValid(HierarchyItem hierarchyItem, WebDavStatus webDavStatus) throws ServerException {
        String ifValue = davRequest.getHeader("If");
        String ifMatchValue = davRequest.getHeader("If-Match");
        String ifNoneMatchValue = davRequest.getHeader("If-None-Match");
        String ifModifiedSinceValue = davRequest.getHeader("If-Modified-Since");
        String ifUnmodifiedSinceValue = davRequest.getHeader("If-Unmodified-Since");
        String ifValueTrim;
        boolean isMatch;
        File file;
        Date sinceValueDate;
        if (!StringUtil.isNullOrEmpty(ifValue)) {
            // Only a bracketed entity tag in the If header is checked, taken from the last "[" ...
            // "]" pair. For example, `(<opaquelocktoken:x> ["abc"])` compares abc with the file's
            // etag. An If header without brackets passes here, and lock tokens are not examined.
            if ((ifValueTrim = ifValue.trim()).contains("[") && ifValueTrim.contains("]")) {
                if ((file = hierarchyItem instanceof File ? (File) hierarchyItem : null) == null) {
                    isMatch = false;
                } else {
                    String bracketedEtag = ifValueTrim.substring(ifValueTrim.lastIndexOf("[") + 1, ifValueTrim.lastIndexOf("]"));
                    if (!StringUtil.trimEnd(StringUtil.trimStart(bracketedEtag, "\""), "\"").equals(file.getEtag())) {
                        isMatch = false;
                    } else {
                        isMatch = true;
                    }
                }
            } else {
                isMatch = true;
            }
            if (!isMatch) {
                System.out.println("checkHeaderValid not Match");
                setResponseStatus(WebDavStatus.PRECONDITION_FAILED);
                return false;
            }
        }
        // isFileETagExist treats an item that is not a File, such as a folder, as having no etag.
        if (!StringUtil.isNullOrEmpty(ifMatchValue) && !isFileETagExist(hierarchyItem, ifMatchValue)) {
            System.out.println("checkHeaderValid !StringUtil.isNullOrEmpty(ifMatchValue) && !isFileETagExist(hierarchyItem, ifMatchValue");
            setResponseStatus(WebDavStatus.PRECONDITION_FAILED);
            return false;
        }

        // A satisfied or unparsable If-Unmodified-Since returns true at once, so If-None-Match and
        // If-Modified-Since are then not evaluated. A null item passes this check.
        if (!StringUtil.isNullOrEmpty(ifUnmodifiedSinceValue)) {
            if (hierarchyItem == null) {
                return true;
            }
            try {
                sinceValueDate = dateTimeParse(ifUnmodifiedSinceValue);
                // The modified time is truncated to whole seconds because HTTP dates carry no
                // milliseconds. For example, a modified time of 10:00:00.750 against a header of
                // 10:00:00 compares as equal and passes.
                if (getModifiedTimestamp(hierarchyItem) <= sinceValueDate.getTime()) {
                    return true;
                } else {
                    System.out.println("checkHeaderValid getModifiedTimestamp(hierarchyItem) > sinceValueDate.getTime()");
                    setResponseStatus(WebDavStatus.PRECONDITION_FAILED);
                    return false;
                }
            } catch (ParseException ex) {
                // A date that cannot be parsed is logged and ignored, so the request proceeds.
                logger.logError("Cannot parse since modified date.", ex);
                return true;
            }
        }

        if (!StringUtil.isNullOrEmpty(ifNoneMatchValue)) {
            ifValueTrim = ifNoneMatchValue.trim();
            if ((file = hierarchyItem instanceof File ? (File) hierarchyItem : null) != null) {
                // With "*", the check fails when the file has any etag. With a list, it fails when
                // any entry equals the file's etag. Items that are not files always pass.
                if ("*".equals(ifValueTrim)) {
                    isMatch = StringUtil.isNullOrEmpty(file.getEtag());
                } else {
                    isMatch = true;
                    for (String s : ifValueTrim.split(",")) {
                        String etag = StringUtil.trimStart(StringUtil.trimEnd(s.trim(), "\""), "\"");
                        if (etag.equals(file.getEtag())) {
                            isMatch = false;
                            break;
                        }
                    }
                }
            } else {
                isMatch = true;
            }
            if (!isMatch) {
                setResponseStatus(webDavStatus);
                return false;
            }
        } else if (!StringUtil.isNullOrEmpty(ifModifiedSinceValue)) {
            if (hierarchyItem == null) {
                return true;
            }
            try {
                sinceValueDate = dateTimeParse(ifModifiedSinceValue);
                // The check passes only when the item changed strictly after the given date.
                // Otherwise it sets 304 NOT_MODIFIED, using the same one-second truncation as
                // above.
                if (getModifiedTimestamp(hierarchyItem) > sinceValueDate.getTime()) {
                    return true;
                } else {
                    setResponseStatus(WebDavStatus.NOT_MODIFIED);
                    return false;
                }
            } catch (ParseException ex) {
                logger.logError("Cannot parse since modified date.", ex);
                return true;
            }
        }
        return true;
    }

    private static Date dateTimeParse(String dateTimeStr) throws ParseException {
        // The same HTTP date pattern as timeFormat is used, with English names. The zone comes
        // from the parsed "zzz" text, such as GMT.
        String dateTimeFormatter = "EEE, dd MMM yyyy HH:mm:ss zzz";
        return new SimpleDateFormat(dateTimeFormatter, Locale.ENGLISH).parse(dateTimeStr);
    }

    private static long getModifiedTimestamp(HierarchyItem hierarchyItem) throws ServerException {
        // Clearing the millisecond field truncates the timestamp to whole seconds; for example,
        // 5250 ms becomes 5000 ms. The UTC zone does not change the epoch value.
        GregorianCalendar gregorianCalendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        gregorianCalendar.setTimeInMillis(hierarchyItem.getModified());
        gregorianCalendar.clear(Calendar.MILLISECOND);
        return gregorianCalendar.getTimeInMillis();
    }
    protected static String transformNodeToString(Node node) throws ServerException {
        try {
            // The node's children, not the node itself, are serialized one after another into a
            // single StringWriter, without an XML declaration. For example,
            // `<prop><a>1</a>x</prop>` yields "<a>1</a>x".
            StreamResult streamResult = new StreamResult(new StringWriter());
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            DOMSource domSource;
            for (int i = 0; i < node.getChildNodes().getLength(); i++) {
                domSource = new DOMSource(node.getChildNodes().item(i));
                transformer.transform(domSource, streamResult);
            }
            return streamResult.getWriter().toString();

        } catch (TransformerException transformerEx) {
            throw new ServerException(transformerEx);
        }
    }



    protected final void addResourceIdIfIsBind(HierarchyItem hierarchyItem) {
        if (hierarchyItem instanceof Bind) {
            // Only Bind items get a resource-id response header; for any other item no header is
            // added.
            addResponseHeader("resource-id", ((Bind) hierarchyItem).getId());
        }
    }
    protected String getContentLength() {
        // Clients whose User-Agent contains both "webdavfs" and "darwin" have the length read from
        // X-Expected-Entity-Length; all others use Content-Length. Whichever header is consulted,
        // "0" is returned when it is absent.
        String userAgent = davRequest.getHeader("user-agent");
        String contentLength = "0";

        // Without a User-Agent header the result is Content-Length, or "0" when that is absent.
        if (StringUtil.isNullOrEmpty(userAgent)) {
            return Optional.ofNullable(davRequest.getHeader("content-length")).orElse(contentLength);
        }
        if (userAgent.toLowerCase().contains("webdavfs") && userAgent.toLowerCase().contains("darwin")) {

            contentLength = Optional.ofNullable(davRequest.getHeader("x-expected-entity-length")).orElse(contentLength);
        } else {
            contentLength = Optional.ofNullable(davRequest.getHeader("content-length")).orElse(contentLength);
        }
        return contentLength;
    }
}
