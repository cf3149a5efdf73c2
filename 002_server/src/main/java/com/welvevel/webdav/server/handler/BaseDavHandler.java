/*
 * Shared base for WebDAV method handlers. processRequest stores the request and response that
 * every instance helper reads, so it must run before those helpers are called. The helpers resolve
 * request paths and the Destination header against the Engine, read a request body into a
 * namespace-aware DOM and query it with XPath, and write live properties through a
 * MultistatusResponseWriter. These properties cover dates, length, etag, lock info, DeltaV version
 * links and quota, and each writer returns whether it emitted its property. Property-update
 * support flags read-only DAV: properties, applies DeltaV live properties and throws a multistatus
 * failure. processIfHeaders checks the conditional request headers in a fixed order and sets the
 * failure status itself.
 */
package com.welvevel.webdav.server.handler;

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
import com.welvevel.webdav.server.exceptions.ServerException;
import com.welvevel.webdav.server.exceptions.WebDavStatus;
import com.welvevel.webdav.server.DavRequest;
import com.welvevel.webdav.server.DavResponse;
import com.welvevel.webdav.server.quota.Quota;
import com.welvevel.webdav.server.util.RequestUtil;
import com.welvevel.webdav.server.util.StringUtil;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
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
 * Base described the functionality that is common for all handlers.
 */
abstract class BaseDavHandler implements MethodHandler {

    /**
     * Set only by processRequest and null until then, so getDepth, getRequestPath, getDestination,
     * isOverwrite, processIfHeaders and the body parser all depend on that call having run first.
     */
    private DavRequest request;
    /**
     * Also assigned in processRequest; setStatus, exists and addHeader write to it, so they fail
     * before that call.
     */
    private DavResponse response;
    /**
     * Used by getParent to resolve a parent path to a hierarchy item.
     */
    private final Engine engine;
    /**
     * Receives the errors this class logs instead of throwing: parser feature setup failures and
     * unparseable conditional dates.
     */
    private final Logger logger;

    /**
     * Returns WebDAV namespace URI.
     */
    protected static final String nsDav = "DAV:";

    /**
     *
     * @param engine the <code>Engine</code> object managing the request
     * @param logger a configured <code>Logger</code>
     */
    protected BaseDavHandler(Engine engine, Logger logger) {
        this.engine = engine;
        this.logger = logger;
    }

    /**
     * Method called to handle the request. Should be overriden by concrete handler.
     *
     *
     * @param request the <code>DavRequest</code> object whcih invoked this handler
     * @param response the <code>DavResponse</code> object for this handler to fill in
     * @param item - hierarchy item representing the request path.
     * @throws DavException
     * @throws IOException
     */
    public void processRequest(DavRequest request, DavResponse response, HierarchyItem item)
            throws DavException, IOException {
        // Only stores the two objects for the helpers below; it must run before any helper that
        // reads the request or writes the response.
        this.request = request;
        this.response = response;
    }

    /**
     * Returns logger
     *
     * @return the logger
     */
    public Logger getLogger() {
        return logger;
    }

    /**
     * Raw Depth header value; null when the header is absent, and no default is applied here.
     */
    protected String getDepth() {
        return request.getHeader("Depth");
    }

    /**
     * Returns <code>DavRequest</code> object
     * @return request
     */
    protected DavRequest getRequest(){
        return request;
    }
    /**
     * Returns <code>DavResponse</code> object
     * @return response
     */
    protected DavResponse getResponse() {
        return response;
    }

    protected String getRequestPath() {
        return RequestUtil.getRequestPath(request);
    }

    protected String getRequestPathAndQueryString() {
        return RequestUtil.getRequestPathAndQueryString(request);
    }

    protected String getDestination() throws ServerException {
        try {
            // Only the raw, still percent-encoded path of the Destination URI is kept, so scheme,
            // host and query are dropped before RequestUtil removes the context path; a malformed
            // URI becomes a ServerException.
            URI uri = new URI(request.getHeader("Destination"));
            return RequestUtil.stripContextPath(uri.getRawPath(),request);
        } catch (URISyntaxException e) {
            throw new ServerException("Invalid destination Uri", e);
        }
    }

    protected boolean exists(HierarchyItem item) {
        // Besides the check, a null item sets NOT_FOUND on the response, so a caller that gets
        // false only needs to return.
        if (item == null) {
            setStatus(WebDavStatus.NOT_FOUND);
            return false;
        }
        return true;
    }

    protected static void requireParentExists(Folder parent) throws ConflictException {
        // A missing parent folder is reported as a ConflictException, not as not-found.
        if (parent == null) {
            throw new ConflictException();
        }
    }

    /**
     * Set the status for the response.
     * @param status - status code to return.
     */
    protected void setStatus(WebDavStatus status) {
        // Sends both the numeric code and its description taken from WebDavStatus.
        response.setStatus(status.getCode(), status.getDescription());
    }

    /**
     * Creates a property with no value.
     * @param namesp - the name space
     * @param name - the property name
     * @return property value
     */
    protected static Property notFoundProp(String namesp, String name) {
        return new Property(namesp,name,null);
    }

    /**
     * Add the header to the response.
     * @param headerName - the header name
     * @param headerValue - the header value
     */
    protected void addHeader(String headerName, String headerValue) {
        response.addHeader(headerName, headerValue);
    }

    /**
     * Getting the parent folder.
     * @param path - the path to find
     * @return - the target folder
     * @throws DavException
     */
    protected Folder getParent(String path) throws DavException {
        // After StringUtil.trimEnd removes the trailing "/", a folder path yields its own parent:
        // "/a/b/" becomes "/a/b", lastIndexOf gives 2 and the parent path is "/a/" with its slash
        // kept. A path with no slash gives an empty parent path.
        path = StringUtil.trimEnd(path, "/");
        int splitIndex = path.lastIndexOf('/');
        String parentPath = path.substring(0, splitIndex + 1);
        HierarchyItem item = engine.getHierarchyItem(parentPath);
        // Anything that is not a Folder, including a missing item, comes back as null, which a
        // caller can pass to requireParentExists.
        return item instanceof Folder ? (Folder)item : null;

    }

    /**
     * Gets the decoded last segment of the specified path.
     * @param path - the path to extract the name
     * @return - the name of the item
     * @throws ServerException
     */
    protected String getName(String path) throws ServerException {
        path = StringUtil.trimEnd(path, "/");
        int splitIndex = path.lastIndexOf('/');
        try {
            // Literal '+' is escaped to %2B before decoding because URLDecoder turns '+' into a
            // space, so "a+b%20c" decodes to "a+b c". Java always supports UTF-8, so the catch is
            // not expected to run.
            return URLDecoder.decode(path.substring(splitIndex + 1).replaceAll("\\+","%2B"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new ServerException(e);
        }
    }

    /**
     * Writes last modified of the item.
     * @param mResp - the <code>MultistatusResponseWriter</code>
     * @param item - the file or folder, the property of which is being writing
     * @return result
     * @throws XMLStreamException
     * @throws ServerException
     */
    public boolean writeModified(MultistatusResponseWriter mResp, HierarchyItem item) throws XMLStreamException, ServerException {
        long modified = item.getModified();
        // Long.MIN_VALUE means no modification time is known; the property is skipped and false
        // tells the caller it was not written.
        if (modified != Long.MIN_VALUE) {
            String strModified = formatModified(modified);
            mResp.writeProperty("getlastmodified", nsDav, strModified);
            return true;
        }
        return false;
    }

    protected String formatModified(long modified) {
        // HTTP date form, e.g. 0 gives "Thu, 01 Jan 1970 00:00:00 GMT". The English locale fixes
        // day and month names, and a new formatter per call means no formatter instance is shared
        // between threads.
        final String DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss zzz";
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(new Date(modified));
    }


    /**
     * Writes content length of the item.
     * @param mResp - the <code>MultistatusResponseWriter</code>
     * @param item - the file or folder, the property of which is being writing
     * @return the result
     * @throws ServerException
     * @throws XMLStreamException
     */
    public boolean writeContentLength(MultistatusResponseWriter mResp, HierarchyItem item) throws XMLStreamException, ServerException {
        // Only files have a content length; folders return false and write nothing.
        if (item instanceof File) {
            File res = (File) item;
            mResp.writeProperty("getcontentlength", nsDav, Long.toString(res.getContentLength()));
            return true;
        }
        return false;
    }

    /**
     * Writes etag of the item.
     * @param mResp - the <code>MultistatusResponseWriter</code>
     * @param item - the file or folder, the property of which is being writing
     * @return the result
     * @throws ServerException
     * @throws XMLStreamException
     */
    public boolean writeEtag(MultistatusResponseWriter mResp, HierarchyItem item) throws XMLStreamException, ServerException {
        if (item instanceof File) {
            File res = (File) item;
            // True is returned for any File even when getEtag is null and nothing is written; a
            // present value is wrapped in double quotes, so abc is sent as "abc".
            if(res.getEtag()!=null) {
                mResp.writeProperty("getetag", nsDav, String.format("\"%s\"", res.getEtag()));
            }
            return true;
        }
        return false;
    }

    /**
     * Reads the request body and parses it into an XML document.
     *
     * @return the parsed document, or {@code null} if the request body is empty
     * @throws ServerException When a problem occurred during xml initialization.
     * @throws IOException
     */
    protected Document initializeRequestDocumentAndMngr() throws IOException, ServerException {
        // Rejecting DOCTYPE declarations makes any body containing one fail to parse and end as
        // BAD_REQUEST; if the parser does not support the feature, the error is only logged and
        // parsing continues without it.
        DocumentBuilderFactory objDocFactory = DocumentBuilderFactory.newInstance();
        try {
            String FEATURE = "http://apache.org/xml/features/disallow-doctype-decl";
            objDocFactory.setFeature(FEATURE, true);
        }
        catch (Exception ex) {
            getLogger().logError("Cannot configure XXE defense", ex);
        }
        // Namespace awareness is required because selectNode and selectNodes match elements by
        // namespace through DavNamespaceContext.
        objDocFactory.setNamespaceAware(true);

        try {
            DocumentBuilder objDocBuilder = objDocFactory.newDocumentBuilder();
            StringBuilder sb = new StringBuilder();
            String encoding = getRequest().getCharacterEncoding();
            // The body is decoded with the request's declared charset, or UTF-8 when none is
            // given, and buffered whole so an empty body can be detected before parsing.
            InputStreamReader sr = new InputStreamReader(getRequest().getInputStream(), encoding == null ? "UTF-8" : encoding);
            try {
                char[] chars = new char[1000];
                int read;
                // read returns -1 at end of stream, which ends the loop; each pass appends up to
                // 1000 chars.
                while ((read = sr.read(chars, 0, chars.length)) > 0) {
                    sb.append(chars, 0, read);
                }
            } finally {
                sr.close();
            }
            String data  = sb.toString();
            // An empty body is not an error, and callers must handle the null that means there is
            // no XML to read.
            if(data.length() == 0){
                return null;
            }
            return objDocBuilder.parse(new InputSource(new StringReader(data)));

        } catch (SAXException e) {
            // Malformed XML maps to BAD_REQUEST, while a parser configuration failure stays a
            // plain ServerException.
            throw new ServerException(e, WebDavStatus.BAD_REQUEST);
        } catch (ParserConfigurationException e) {
            throw new ServerException(e);
        }

    }

    protected Node selectNode(Document doc, String expression) throws ServerException {
        try {
            // A new XPath is built and compiled on every call; the result is the first matching
            // node in document order, or null when nothing matches.
            XPathFactory factory = XPathFactory.newInstance();
            XPath xPath = factory.newXPath();
            xPath.setNamespaceContext(new DavNamespaceContext());
            XPathExpression xPathExpr = xPath.compile(expression);
            return ((Node)xPathExpr.evaluate(doc, XPathConstants.NODE));
        } catch (XPathExpressionException e) {
            throw new ServerException(e);
        }
    }

    protected NodeList selectNodes(Document doc, String expression) throws ServerException {
        try {
            // Same setup as selectNode but returns every match as a NodeList; an invalid
            // expression becomes a ServerException.
            XPathFactory factory = XPathFactory.newInstance();
            XPath xPath = factory.newXPath();
            xPath.setNamespaceContext(new DavNamespaceContext());
            XPathExpression xPathExpr = xPath.compile(expression);
            return ((NodeList)xPathExpr.evaluate(doc, XPathConstants.NODESET));
        } catch (XPathExpressionException e) {
            throw new ServerException(e);
        }
    }

    /**
     * Writes lock infromation.
     * @param w the <code>XMLStreamWriter</code>
     * @param lockInfo - the lock info
     * @throws XMLStreamException
     */
    protected static void writeLockInfo(XMLStreamWriter w, LockInfo lockInfo) throws XMLStreamException {
        // Emits one activelock element; each start call must be paired with an end call, and the
        // brace blocks only mirror the XML nesting.
        w.writeStartElement(BaseDavHandler.nsDav, "activelock");
        {
            w.writeStartElement(BaseDavHandler.nsDav, "lockscope");
            // The scope is shared or exclusive from the LockInfo, while the lock type is always
            // write.
            w.writeEmptyElement(nsDav, lockInfo.isShared() ? "shared" : "exclusive");
            w.writeEndElement();

            w.writeStartElement(BaseDavHandler.nsDav, "locktype");
            {
                w.writeEmptyElement(nsDav, "write");
            }
            w.writeEndElement();
            // Depth is "infinity" for a deep lock and "0" otherwise; "1" is never written.
            XmlUtil.writeElementString(w, "depth", nsDav, lockInfo.isDeep() ? "infinity" : "0");
            XmlUtil.writeElementString(w, "owner", nsDav , lockInfo.getOwner());
            w.writeStartElement(nsDav, "timeout");
            {
                // A timeout of -1 means no expiry and is written as Infinite; any other value is
                // seconds, so 3600 becomes Second-3600.
                if (lockInfo.getTimeout() == -1) {
                    w.writeCharacters("Infinite");
                } else {
                    w.writeCharacters("Second-" + lockInfo.getTimeout());
                }
            }
            w.writeEndElement();
            w.writeStartElement(nsDav, "locktoken");
            {
                // The token gets the opaquelocktoken: scheme prefix, so token abc is sent as
                // opaquelocktoken:abc.
                XmlUtil.writeElementString(w, "href", nsDav, "opaquelocktoken:" + lockInfo.getToken());
            }
            w.writeEndElement();
        }
        w.writeEndElement();
    }

    /**
     * Input logging, output logging and content-length calculation are all enabled here;
     * subclasses may override each one.
     */
    @Override
    public boolean getLogInput() {
        return true;
    }

    @Override
    public boolean getLogOutput() {
        return true;
    }

    @Override
    public boolean getCalculateContentLength() {
        return true;
    }

    /**
     * Returns the <code>Engine</code> object managing this handler
     *
     * @return the engine
     */
    public Engine getEngine() {
        return engine;
    }

    /**
     * Returns {@code true} if and only if the <strong>Overwrite</strong> header is set to "T"
     */
    protected boolean isOverwrite() {
        // Only the exact value "T" counts, so a missing header, "F" or lowercase "t" all give
        // false.
        return "T".equals(getRequest().getHeader("Overwrite"));
    }

    /**
     * @throws PreconditionFailedException if overwrite is not set.
     */
    protected void requireOverwrite() throws DavException {
        if (!isOverwrite()) {
            throw new PreconditionFailedException("Overwrite required");
        }
    }

    // Names of read-only properties.
    private static final String[] readonlyProps = {
        "creationdate", "displayname", "getcontentlength", "getcontenttype",
        "getlastmodified", "resourcetype", "supportedlock", "lockdiscovery",
        "checkout-set", "predecessor-set", "successor-set", "version-name",
    	"getetag"
    };

    /**
     * Returns array of Booleans that represents the fact of read-only property in property list
     * @param props Properties
     * @return Array of Booleans
     */
    protected static boolean[] findReadOnlyProps(List<Property> props) {
        boolean found = false;
        // The result is index-aligned with props: entry i is true when props.get(i) is in the DAV:
        // namespace and its name is in readonlyProps. When nothing matches, null is returned
        // instead of an all-false array, so [DAV:getetag, X:foo] gives [true, false] while
        // [DAV:comment] gives null.
        boolean[] propsro = new boolean[props.size()];
        for (int i = 0; i < props.size(); i++) {
            if (nsDav.equals(props.get(i).getNamespace())) {
                for (String readonlyProp : readonlyProps) {
                    if (props.get(i).getName().equals(readonlyProp)) {
                        propsro[i] = true;
                        found = true;
                        break;
                    } else {
                        propsro[i] = false;
                    }
                }
            }
        }
        return found ? propsro : null;
    }

    /**
     * Creates multi-status response array.
     * @param itemUri multi-status item uri
     * @param setProps set properties
     * @param delProps delted properties
     * @param setro read-only set properties array
     * @param delro read-only delete properties array
     * @throws MultistatusException
     */
    protected static void createFailedResponse(String itemUri, List<Property> setProps, List<Property> delProps, boolean[] setro, boolean[] delro) throws MultistatusException {
        // Every property in both lists gets a response: read-only ones CONFLICT, the rest
        // FAILED_DEPENDENCY. A null flag array marks none read-only, and a non-null one must be at
        // least as long as its list, as findReadOnlyProps returns for the same list.
        MultistatusException multistatus = new MultistatusException();
        for (int i = 0; i < setProps.size(); i++) {
            if (setro != null && setro[i]) {
                multistatus.addResponse(itemUri, setProps.get(i), WebDavStatus.CONFLICT);
            } else {
                multistatus.addResponse(itemUri, setProps.get(i), WebDavStatus.FAILED_DEPENDENCY);
            }
        }

        for (int i = 0; i < delProps.size(); i++) {
            if (delro != null && delro[i]) {
                multistatus.addResponse(itemUri, delProps.get(i), WebDavStatus.CONFLICT);
            } else {
                multistatus.addResponse(itemUri, delProps.get(i), WebDavStatus.FAILED_DEPENDENCY);
            }
        }
        // Always thrown, so this method never returns normally and a call to it ends the caller's
        // update.
        throw multistatus;
    }

    /**
     * Updates live properties if they exist.
     * @param item the item whose live properties are updated
     * @param props properties to update; updated live properties are removed from this list
     * @return a list of updated live properties.
     * @throws ServerException
     * @throws MultistatusException
     * @throws LockedException
     */
    protected static List<Property> updateLiveProperties(HierarchyItem item, List<Property> props) throws ServerException, MultistatusException, LockedException {
        List<Property> propsUpdated = new ArrayList<Property>();
        DeltaVItem deltaVItem = item instanceof DeltaVItem ? (DeltaVItem) item : null;

        // Items that are not a DeltaVItem have no live properties here, so an empty list is
        // returned and props is left untouched.
        if (deltaVItem == null) {
            return propsUpdated;
        }
        for (Property p : props) {
            // Only DAV: comment, creator-displayname and auto-version are handled; every other
            // property stays in props for the caller.
            if (p.getNamespace().equals(BaseDavHandler.nsDav)) {
                if (p.getName().equals("comment")) {
                    deltaVItem.setComment(p.getValue());
                    propsUpdated.add(p);
                } else if (p.getName().equals("creator-displayname")) {
                    deltaVItem.setCreatorDisplayName(p.getValue());
                    propsUpdated.add(p);
                } else if (p.getName().equals("auto-version")) {

                    // auto-version on a DeltaVItem that is not a VersionableItem is still counted
                    // as updated although nothing is set.
                    VersionableItem verItem = deltaVItem instanceof VersionableItem ? (VersionableItem) deltaVItem : null;
                    if (verItem != null) {
                        // checkout-checkin, checkout-unlocked-checkin, checkout and
                        // locked-checkout map to AutoVersion values, and an empty value turns
                        // auto-versioning off. Any other value throws NOT_IMPLEMENTED in mid-loop,
                        // after earlier properties have been applied to the item and before any
                        // are removed from props.
                        if (p.getValue().equals("checkout-checkin")) {
                            verItem.setAutoVersion(AutoVersion.CheckOutCheckIn);
                        } else if (p.getValue().equals("checkout-unlocked-checkin")) {
                            verItem.setAutoVersion(AutoVersion.CheckOutUnlockedCheckIn);
                        } else if (p.getValue().equals("checkout")) {
                            verItem.setAutoVersion(AutoVersion.CheckOut);
                        } else if (p.getValue().equals("locked-checkout")) {
                            verItem.setAutoVersion(AutoVersion.LockedCheckOut);
                        } else if (p.getValue().equals("")) {
                            verItem.setAutoVersion(AutoVersion.NoAutoVersioning);
                        } else {
                            throw new ServerException(WebDavStatus.NOT_IMPLEMENTED);
                        }
                    }
                    propsUpdated.add(p);

                }
            }
        }
        // Removal is done after the loop because removing from props while the for-each walks it
        // could throw ConcurrentModificationException.
        for (Property p : propsUpdated) {
            props.remove(p);
        }
        return propsUpdated;
    }
    
    /**
     * Writes file created date.
     * @param mResp - the <code>MultistatusResponseWriter</code>
     * @param item - the file to write
     * @return - result
     * @throws ServerException
     * @throws XMLStreamException
     */
    protected boolean writeCreated(MultistatusResponseWriter mResp, HierarchyItem item) throws ServerException, XMLStreamException {
        long created = item.getCreated();
        // Same Long.MIN_VALUE sentinel as writeModified: an unknown creation date writes nothing
        // and returns false.
        if (created == Long.MIN_VALUE) {
            return false;
        }
        // ISO 8601 form in GMT with a literal Z, so 0 gives 1970-01-01T00:00:00Z, unlike the HTTP
        // date format used for getlastmodified.
        final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        mResp.writeProperty("creationdate",nsDav , sdf.format(new Date(created)));
        return true;
    }

    /**
     *  Writes file content type.
     * @param resp - the <code>MultistatusResponseWriter</code>
     * @param item - the file to write
     * @return - result
     * @throws XMLStreamException
     */
    protected boolean writeContentType(MultistatusResponseWriter resp, HierarchyItem item) throws XMLStreamException, ServerException {
        if (item instanceof File) {
            String contentType = ((File) item).getContentType();
            // A File with no content type still gets the property, written as an empty string, and
            // the method returns true.
            resp.writeProperty("getcontenttype", nsDav, contentType==null?"":contentType);
            return true;
        }
        return false;
    }

    /**
     * Writes creator-displayname property.
     * @param mResp the <code>MultistatusResponseWriter</code>
     * @param item the hierarchy item
     * @return result
     * @throws ServerException
     * @throws XMLStreamException
     */
    protected boolean writeCreatorDisplayname(MultistatusResponseWriter mResp, HierarchyItem item) throws ServerException, XMLStreamException {
        // Returns false both for items that are not DeltaV items and when no creator name is set.
        DeltaVItem deltaVItem = item instanceof DeltaVItem ? (DeltaVItem) item : null;
        if (deltaVItem == null) {
            return false;
        }
        String creatorDisplayName = deltaVItem.getCreatorDisplayName();
        if (creatorDisplayName != null) {
            mResp.writeProperty("creator-displayname", nsDav, creatorDisplayName);
            return true;
        }

        return false;
    }

    /**
     * Writes comment property.
     * @param mResp - the <code>MultistatusResponseWriter</code>
     * @param item  hierarchy item
     * @return result
     * @throws XMLStreamException
     * @throws ServerException
     */
    protected boolean writeComment(MultistatusResponseWriter mResp, HierarchyItem item) throws XMLStreamException, ServerException {

        // Unlike writeCreatorDisplayname, the property is written for every DeltaVItem without
        // checking getComment for null.
        DeltaVItem deltaVItem = item instanceof DeltaVItem ? (DeltaVItem) item : null;
        if (deltaVItem == null) {
            return false;
        }
        mResp.writeProperty("comment", nsDav, deltaVItem.getComment());
        return true;
    }

    private void writePredecessorSet(MultistatusResponseWriter mResp, Version item) throws ServerException, XMLStreamException {
        // The loop starts from the version's predecessor, so the version itself is excluded. For
        // v3 -> v2 -> v1 it writes v2 then v1, nearest first, and a first version yields an empty
        // predecessor-set element.
        Version predecessor = item;
        XMLStreamWriter msWriter = mResp.startProperty(nsDav, "predecessor-set");
        do {
            predecessor = predecessor.getPredecessor();
            if (predecessor != null) {
                mResp.writeItemHref(msWriter, IfHelper.getPath(predecessor));
            }
        } while (predecessor != null);
        mResp.endProperty();
    }

    /**
     * Writes predecessor-set property.
     * @param mResp the <code>MultistatusResponseWriter</code>
     * @param item hierarchy item
     * @return result
     * @throws ServerException
     * @throws XMLStreamException
     */
    protected boolean writePredecessorSet(MultistatusResponseWriter mResp, HierarchyItem item) throws ServerException, XMLStreamException {
        Version version = item instanceof Version ? (Version) item : null;
        if (version != null) {
            writePredecessorSet(mResp, version);
            return true;
        }

        // A checked-out versionable item starts at its current version and includes it, followed
        // by that version's ancestors; a checked-in or non-versionable item writes nothing and
        // returns false.
        VersionableItem verItem = item instanceof VersionableItem ? (VersionableItem) item : null;
        if (verItem != null && verItem.isCheckedOut()) {
            XMLStreamWriter msWriter = mResp.startProperty(nsDav, "predecessor-set");
            for (Version predecessor = IfHelper.getCurrenVersion(verItem.getVersionHistory());
                 predecessor != null;
                 predecessor = predecessor.getPredecessor()) {
                mResp.writeItemHref(msWriter, IfHelper.getPath(predecessor));
            }
            mResp.endProperty();
            return true;
        }
        return false;
    }

    protected boolean writeSuccessorSet(MultistatusResponseWriter mResp, HierarchyItem item) throws ServerException, XMLStreamException {
        // Only Version items have a successor-set; every other item returns false without writing.
        Version version = item instanceof Version ? (Version) item : null;
        if (version != null) {
            writeSuccessorSet(mResp, version);
            return true;
        }

        return false;

    }

    /**
     * Writes successor-set property.
     * @param mResp  the <code>MultistatusResponseWriter</code>
     * @param item  hierarchy item
     * @throws ServerException
     * @throws XMLStreamException
     */
    protected void writeSuccessorSet(MultistatusResponseWriter mResp, Version item) throws ServerException, XMLStreamException {
        // Walks getSuccessor starting from the item's successor, excluding the item itself, so the
        // latest version yields an empty successor-set element.
        XMLStreamWriter msWriter = mResp.startProperty(nsDav, "successor-set");
        Version succ = item;
        do {
            succ = succ.getSuccessor();
            if (succ != null) {
                mResp.writeItemHref(msWriter, IfHelper.getPath(succ));
            }
        } while (succ != null);
        mResp.endProperty();
    }

    /**
     * Writes checked-out property.
     * @param mResp the <code>MultistatusResponseWriter</code>
     * @param item the hierarchy item
     * @return - result
     * @throws ServerException
     * @throws XMLStreamException
     */
    protected boolean writeCheckedOut(MultistatusResponseWriter mResp, HierarchyItem item) throws ServerException, XMLStreamException {
        VersionableItem verItem = item instanceof VersionableItem ? (VersionableItem) item : null;
        // Written only for a versionable item that has a version history and is checked out,
        // pointing at its current version; every other case returns false.
        if (verItem != null && verItem.getVersionHistory() != null) {
            if (verItem.isCheckedOut()) {
                XMLStreamWriter msWriter = mResp.startProperty(nsDav, "checked-out");
                mResp.writeItemHref(msWriter, IfHelper.getPath(IfHelper.getCurrenVersion(verItem.getVersionHistory())));
                mResp.endProperty();
                return true;
            } else {
                return false;
            }

        } else {
            return false;
        }
    }

    /**
     * Writes checkout-set property.
     * @param mResp - the <code>MultistatusResponseWriter</code>
     * @param item  hierarchy item
     * @return  result
     * @throws ServerException
     * @throws XMLStreamException
     */
    protected boolean writeCheckoutSet(MultistatusResponseWriter mResp, HierarchyItem item) throws ServerException, XMLStreamException {
        Version version = item instanceof Version ? (Version) item : null;
        if (version != null) {
            writeCheckoutSet(mResp, version);
            return true;
        }
        return false;
    }

    protected void writeCheckoutSet(MultistatusResponseWriter mResp, Version version) throws ServerException, XMLStreamException {
        // The checkout-set element is always written, possibly empty. It holds the versionable
        // item's href only when that item is checked out and this version has no successor, that
        // is, when it is the latest version.
        XMLStreamWriter msWriter = mResp.startProperty(nsDav, "checkout-set");
        if (version != null) {
            VersionableItem verItem = IfHelper.getVersionableItem(version);
            if (verItem.isCheckedOut() && version.getSuccessor() == null) {
                mResp.writeItemHref(msWriter, IfHelper.getPath(verItem));
            }
        }
        mResp.endProperty();
    }

    protected boolean writeVersionName(MultistatusResponseWriter mResp, HierarchyItem item) throws ServerException, XMLStreamException {
        Version version = item instanceof Version ? (Version) item : null;
        if (version != null) {
            writeVersionName(mResp, version);
            return true;
        }
        return false;
    }

    protected void writeVersionName(MultistatusResponseWriter mResp, Version version) throws XMLStreamException, ServerException {
        mResp.writeProperty("version-name", nsDav, IfHelper.getVersionName(version));
    }

    boolean writeQuotaAvailableBytes(MultistatusResponseWriter mResp, HierarchyItem item) throws ServerException, XMLStreamException {
        Quota quota = (item instanceof Quota) ? (Quota) item : null;
        if (quota != null) {
            long availableBytes = 0;
            // Any exception from getAvailableBytes is swallowed and the property is still written,
            // so a failing quota reports 0 available bytes and the method returns true.
            try {
                availableBytes = quota.getAvailableBytes();
            } catch (Exception e) {
            }
            writeQuotaAvailableBytes(mResp, availableBytes);
            return true;
        } else {
            return false;
        }
    }

    private void writeQuotaAvailableBytes(MultistatusResponseWriter mResp, long bytes) throws XMLStreamException, ServerException {
        mResp.writeProperty("quota-available-bytes", nsDav, String.valueOf(bytes));
    }

    boolean writeQuotaUsedBytes(MultistatusResponseWriter mResp, HierarchyItem item) throws ServerException, XMLStreamException {
        Quota quota = (item instanceof Quota) ? (Quota) item : null;
        if (quota != null) {
            long usedBytes = 0;
            try {
                // As with available bytes, a failure is swallowed and 0 used bytes is written.
                usedBytes = quota.getUsedBytes();
            } catch (Exception e) {
            }
            writeQuotaUsedBytes(mResp, usedBytes);
            return true;
        } else {
            return false;
        }
    }

    private void writeQuotaUsedBytes(MultistatusResponseWriter mResp, long bytes) throws XMLStreamException, ServerException {
        mResp.writeProperty("quota-used-bytes", nsDav, String.valueOf(bytes));
    }

    private boolean ifNoneMatches(HierarchyItem item, String ifNotMatch) throws ServerException {
        // Returns true when the request may proceed. Non-file items always pass, and "*" fails
        // when the file has a non-empty etag. Otherwise each comma-separated entry is trimmed,
        // stripped of quotes and compared, so "abc", "def" fails for etag def.
        ifNotMatch = ifNotMatch.trim();
        File file = item instanceof File ? (File) item : null;
        if (file == null) {
            return true;
        }
        if ("*".equals(ifNotMatch) && (!StringUtil.isNullOrEmpty(file.getEtag()))) {
            return false;
        }
        for (String s : ifNotMatch.split(",")) {
            String etag = StringUtil.trimStart(StringUtil.trimEnd(s.trim(), "\""), "\"");
            if (etag.equals(file.getEtag())) {
                return false;
            }
        }
        return true;
    }

    private boolean ifHeader(HierarchyItem item, String ifValue) throws ServerException {
        // Only the last bracketed etag in the If header is checked, and a header without both
        // brackets always passes.
        ifValue = ifValue.trim();

        // Check for if-header.
        if ((ifValue.contains("[") && ifValue.contains("]"))) {
        // Check if etag from current resource matches etag from if-header.
            File file = item instanceof File ? (File) item : null;
            // A bracketed etag can only be satisfied by a File, so folders and a null item fail.
            if (file == null) {
                return false;
            }
            // Takes the text between the last [ and the last ] and strips the surrounding quotes,
            // so (<opaquelocktoken:x> ["e1"]) yields e1, which must equal the file's etag exactly.
            String etagWithQuotes = ifValue.substring(ifValue.lastIndexOf("[")+1, ifValue.lastIndexOf("]"));
            etagWithQuotes = StringUtil.trimEnd(StringUtil.trimStart(etagWithQuotes, "\""), "\"");
            if (!etagWithQuotes.equals(file.getEtag())) {
                return false;
            }
        }
        return true;
    }

    protected boolean ifMatches(HierarchyItem item, String ifMatch) throws ServerException {
        ifMatch = ifMatch.trim();
        // Non-files, including a null item, never match, so If-Match on them fails; "*" matches
        // only a file with a non-empty etag.
        File file = item instanceof File ? (File) item : null;
        if (file == null) {
            return false;
        }
        if ("*".equals(ifMatch)) {
            return !StringUtil.isNullOrEmpty(file.getEtag());
        }
        // Same list parsing as ifNoneMatches, but a single matching entry is enough to pass.
        for (String s : ifMatch.split(",")) {
            String etag = StringUtil.trimStart(StringUtil.trimEnd(s.trim(), "\""), "\"");
            if (etag.equals(file.getEtag())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Process 'if' headers.
     * @param item checked item
     * @param ifNoneMatchStatus Http status for "if-none-match".
     * @return {@code true} if the request may proceed, {@code false} if a status has been set instead
     * @throws ServerException
     */
    protected boolean processIfHeaders(HierarchyItem item, WebDavStatus ifNoneMatchStatus) throws ServerException {
        // Checks run in this order: If, If-Match, If-Unmodified-Since, then If-None-Match or, only
        // when that is empty, If-Modified-Since. Each failure sets the status on the response and
        // returns false, so a caller only has to stop.
        final String ifHdr = request.getHeader("If");
        final String ifMatch = request.getHeader("If-Match");
        final String ifNoneMatch = request.getHeader("If-None-Match");
        final String ifModifiedSince = request.getHeader("If-Modified-Since");
        final String ifUnmodifiedSince = request.getHeader("If-Unmodified-Since");

        if (!StringUtil.isNullOrEmpty(ifHdr)) {
            if (!ifHeader(item, ifHdr)) {
                setStatus(WebDavStatus.PRECONDITION_FAILED);
                return false;
            }
        }

        if (!StringUtil.isNullOrEmpty(ifMatch)) {
            if (!ifMatches(item, ifMatch)) {
                setStatus(WebDavStatus.PRECONDITION_FAILED);
                return false;
            }
        }

        // When If-Unmodified-Since is present the method returns in this block whatever the
        // outcome, so If-None-Match and If-Modified-Since are not checked in that case.
        if (!StringUtil.isNullOrEmpty(ifUnmodifiedSince)) {
            // A missing item passes both date checks.
            if (item == null) {
                return true;
            }
            try {
                Date ifUnmodified = getHttpDate(ifUnmodifiedSince);
                long resModified = getResModified(item);
                // Example: resource modified at 12:00:00.700 with a header of 12:00:00 GMT;
                // getResModified drops the 700 ms, the times are equal and the request proceeds.
                if (resModified <= ifUnmodified.getTime()) {
                    return true;
                } else {
                    setStatus(WebDavStatus.PRECONDITION_FAILED);
                    return false;
                }
            }
            catch (ParseException ex) {
                // An unparseable date is logged and ignored, so the request proceeds.
                getLogger().logError("Cannot parse since modified date.", ex);
                return true;
            }
        }

        if (!StringUtil.isNullOrEmpty(ifNoneMatch)) {
            if (!ifNoneMatches(item, ifNoneMatch)) {
                // The status comes from the caller; every other failure in this method uses a
                // fixed PRECONDITION_FAILED or NOT_MODIFIED.
                setStatus(ifNoneMatchStatus);
                return false;
            }
        } else if (!StringUtil.isNullOrEmpty(ifModifiedSince)) {
            if (item == null) {
                return true;
            }
            try {
                Date ifModified = getHttpDate(ifModifiedSince);
                long resModified = getResModified(item);
                // Only a modification strictly after the header time proceeds; an equal time at
                // second resolution yields NOT_MODIFIED.
                if (resModified > ifModified.getTime()) {
                    return true;
                } else {
                    setStatus(WebDavStatus.NOT_MODIFIED);
                    return false;
                }
            }
            catch (ParseException ex) {
                getLogger().logError("Cannot parse since modified date.", ex);
                return true;
            }
        }
        return true;
    }

    private Date getHttpDate(String dateString) throws ParseException {
        final String DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss zzz";
        // The zone is read from the zzz field of the string, such as GMT, and the English locale
        // lets day and month names parse; each call builds its own formatter.
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
        return sdf.parse(dateString);
    }

    private long getResModified(HierarchyItem item) throws ServerException {
        // HTTP dates carry whole seconds, so milliseconds are cleared before the comparison:
        // 1000500 becomes 1000000.
        Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(item.getModified());
        calendar.clear(Calendar.MILLISECOND);
        return calendar.getTimeInMillis();
    }
}
