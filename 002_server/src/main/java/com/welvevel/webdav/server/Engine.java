package com.welvevel.webdav.server;

import com.welvevel.webdav.server.exceptions.DavException;
import com.welvevel.webdav.server.exceptions.MultistatusException;
import com.welvevel.webdav.server.exceptions.Response;
import com.welvevel.webdav.server.exceptions.ServerException;
import com.welvevel.webdav.server.exceptions.WebDavStatus;
import com.welvevel.webdav.server.handler.HandlerFactory;
import com.welvevel.webdav.server.handler.MultistatusResponseWriter;
import com.welvevel.webdav.server.http.FilteredDavRequest;
import com.welvevel.webdav.server.http.FilteredDavResponse;
import com.welvevel.webdav.server.license.LicenseValidator;
import com.welvevel.webdav.server.util.ArgumentUtil;
import com.welvevel.webdav.server.util.RequestUtil;
import com.welvevel.webdav.server.util.ResponseUtil;
import com.welvevel.webdav.server.util.StringUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Execution engine. Call {@link #service(DavRequest, DavResponse)} method to process Dav request.
 */
public abstract class Engine {
    private final Hashtable<String, MethodHandler> handlers = new Hashtable<String, MethodHandler>();
    private static final Set<String> maskRequestHeaders = Collections.singleton("Authorization");
    private static final Set<String> maskResponseHeaders = Collections.singleton("WWW-Authenticate");
    private static String version;

    public abstract HierarchyItem getHierarchyItem(String path) throws ServerException;

    /**
     * Returns the {@link Logger} for this Engine. Null results are not acceptable.
     *
     * @return logger to use
     */
    public abstract Logger getLogger();

    /**
     * Returns a license for this Engine. If it is an evaluation license, it will have a word "Evaluation" in it
     */
    public abstract String getLicense();

    /**
     * Returns character encoding that will be used for response. Default value is UTF-8
     * <p>
     * Override this method to use different from default character encoding
     *
     * @return character encoding
     */
    public String getResponseCharacterEncoding() {
        return "UTF-8";
    }

    /**
     * Registers a handler for the method. Returns the previously registered handler,
     * or the default handler for the method if none was registered.
     */
    public MethodHandler registerMethodHandler(String method, MethodHandler methodHandler) {
        ArgumentUtil.checkArgumentNotNull(method, "method");
        ArgumentUtil.checkArgumentNotNull(methodHandler, "handler");
        ArgumentUtil.checkArgument(method.length() > 0, "method should not be empty");

        method = method.toUpperCase();
        MethodHandler oldHandler = handlers.get(method);
        handlers.put(method, methodHandler);

        if (oldHandler != null)
            return oldHandler;

        return HandlerFactory.createHandler(method, this, getLogger());
    }

    /**
     * Returns client lock tokens for the request.
     *
     * @param request DavRequest
     */
    public static List<String> getClientLockTokens(DavRequest request) {
        return request.getClientLockTokens();
    }

    /**
     * PUT method automatically files resource under version control.
     * If the resource is not and the parent collection is in version then the PUT method automatically
     * places the resource under version control.
     * <p>
     * Override this method in descendants to return{@code true}.
     */
    public boolean getAutoPutUnderVersionControl() {
        return false;
    }

    /**
     * Flag whether the response content length is calculated
     *
     * @return flag
     */
    public boolean getCalculateContentLength() {
        return true;
    }

    /**
     * List of Request-Header which values should be masked in the log
     *
     * @return list of header names
     */
    public Set<String> getMaskRequestHeaders() {
        return maskRequestHeaders;
    }

    /**
     * List of Response-Header which values should be masked in the log
     *
     * @return list of header names
     */
    public Set<String> getMaskResponseHeaders() {
        return maskResponseHeaders;
    }

    /**
     * Process request
     *
     * @param davRequest  DavRequest
     * @param davResponse DavResponse
     * @throws DavException Dav Exception
     * @throws IOException  IO Exception
     */
    public void service(final DavRequest davRequest, final DavResponse davResponse) throws DavException, IOException {
        ArgumentUtil.checkArgumentNotNull(davRequest, "davRequest");
        ArgumentUtil.checkArgumentNotNull(davResponse, "davResponse");
        DavContext.bindRequest(davRequest);
        DavContext.bindResponse(davResponse);
        try {
            String license = getLicense();
            LicenseValidator.checkLicense(license);
            String engine = new StringBuilder("IT Hit WebDAV Server v").append(getVersion()).toString();
            if (license.contains("Evaluation"))
                engine += " (Evaluation License)";

            String method = davRequest.getMethod().toUpperCase();
            MethodHandler methodHandler = handlers.get(method);
            if (methodHandler == null)
                methodHandler = HandlerFactory.createHandler(method, this, getLogger());

            FilteredDavRequest filteredDavRequest =
                    new FilteredDavRequest(
                            davRequest,
                            getLogger().isDebugEnabled() && methodHandler != null && methodHandler.getLogInput(),
                            getMaskRequestHeaders());

            FilteredDavResponse filteredDavResponse =
                    new FilteredDavResponse(
                            davResponse,
                            getCalculateContentLength(),
                            getLogger().isDebugEnabled() && methodHandler != null && methodHandler.getLogOutput(),
                            getMaskResponseHeaders());

            String origin = davRequest.getHeader("Origin");
            String host = davRequest.getHeader("Host");
            // Credentials are allowed, so the Origin is echoed only when it names this server's own host; any other gets "*", with which browsers send no credentials.
            filteredDavResponse.addHeader("Access-Control-Allow-Origin", StringUtil.isNullOrEmpty(origin) || host == null || !StringUtil.trimEnd(origin, "/").toLowerCase().endsWith("://" + host.toLowerCase()) ? "*" : StringUtil.trimEnd(origin, "/"));
            filteredDavResponse.addHeader("Access-Control-Allow-Credentials", "true");
            filteredDavResponse.addHeader("Access-Control-Allow-Methods", "PROPFIND, PROPPATCH, COPY, MOVE, DELETE, MKCOL, LOCK, UNLOCK, PUT, GETLIB, VERSION-CONTROL, CHECKIN, CHECKOUT, UNCHECKOUT, REPORT, UPDATE, CANCELUPLOAD, HEAD, OPTIONS, GET, POST");
            filteredDavResponse.addHeader("Access-Control-Allow-Headers", "Overwrite, Destination, Content-Type, Depth, User-Agent, Translate, Range, Content-Range, Timeout, X-File-Size, X-Requested-With, If-Modified-Since, X-File-Name, Cache-Control, Location, Lock-Token, If");
            filteredDavResponse.addHeader("Access-Control-Expose-Headers", "DAV, content-length, Allow");
            filteredDavResponse.addHeader("Access-Control-Max-Age", Integer.toString(Integer.MAX_VALUE));

            if (getLogger().isDebugEnabled() || engine.contains("(Evaluation License)")) {
                filteredDavResponse.addHeader("X-Engine", engine);
            }
            try {
                String relativePath;
                if (methodHandler == null) {
                    throw new ServerException(WebDavStatus.METHOD_NOT_ALLOWED);
                }
                if (!methodHandler.getCalculateContentLength()) filteredDavResponse.setCalcContentLength(false);
                relativePath = RequestUtil.getRequestPathAndQueryString(davRequest);
                methodHandler.processRequest(filteredDavRequest, filteredDavResponse, getHierarchyItem(relativePath));

            } catch (MultistatusException e) {
                filteredDavResponse.setStatus(e.getStatus().getCode(), e.getStatus().getDescription());
                writeMultistatusResponse(filteredDavRequest, filteredDavResponse, e);
            } catch (DavException e) {
                filteredDavResponse.setStatus(e.getStatus().getCode(), e.getStatus().getDescription());

                if (!writeErrorResponse(davResponse, e) && getCalculateContentLength())
                    davResponse.setContentLength(0L);

                if (!(e instanceof ServerException) || e.getCause() == null || e.getStatus() != WebDavStatus.INTERNAL_ERROR)
                    return;
                String requestMethod = davRequest.getMethod();
                boolean writeErrorToBodyAllowed = !requestMethod.equalsIgnoreCase("HEAD") && !requestMethod.equalsIgnoreCase("OPTIONS");
                if (writeErrorToBodyAllowed) {
                    byte[] data = e.getMessage().getBytes(getResponseCharacterEncoding());
                    filteredDavResponse.geFilteredDavOutputStream().write(data, 0, data.length);
                }
                getLogger().logError(e.getMessage(), e);
                throw e;
            } finally {
                filteredDavResponse.finish();
                if (getLogger().isDebugEnabled()) {
                    StringBuilder messageBuilder = new StringBuilder();
                    messageBuilder.append("\n\n");
                    messageBuilder.append(filteredDavRequest);
                    messageBuilder.append("\n\n");
                    messageBuilder.append(filteredDavResponse);
                    getLogger().logDebug(messageBuilder.toString());
                }
            }
        } catch (IOException e) {
            getLogger().logError(e.getMessage(), e);
            throw e;
        } finally {
            DavContext.reset();
        }
    }

    /**
     * Returns the engine version
     *
     * @return engine version
     */
    public static String getVersion() {
        if (version == null || version.equals(""))
            version = "7.6.11100-" + "Beta";
        return version;
    }

    private void writeMultistatusResponse(DavRequest filteredDavRequest, DavResponse filteredDavResponse, MultistatusException e) throws ServerException, IOException {
        MultistatusResponseWriter writer = new MultistatusResponseWriter(filteredDavRequest, filteredDavResponse, getResponseCharacterEncoding());
        try {
            writer.startMultiStatusResponse();

            for (Response response : e.getResponses()) {
                writer.addStatusResponse(response);
            }

            writer.endMultiStatusResponse();
        } catch (XMLStreamException e1) {
            throw new ServerException(e1);
        }
    }

    private boolean writeErrorResponse(DavResponse davResponse, DavException e) throws IOException {
        try {
            davResponse.addHeader("X-MSDAVEXT_ERROR",
                    e.getExtendedError() + "; " + (e.getMessage() == null ? "" : URLEncoder.encode(e.getMessage(), "UTF-8")));
        } catch (UnsupportedEncodingException e1) {
            getLogger().logError("UTF-8 not found", e1);
        }
        try {
            if (StringUtil.isNullOrEmpty(e.getLocalName()) && StringUtil.isNullOrEmpty(e.getMessage())) {
                return false;
            }

            XMLStreamWriter writer = ResponseUtil.createXmlResponse(davResponse, getResponseCharacterEncoding());
            String prefix = "d";
            String namespace = "DAV:";

            writer.writeStartDocument();
            writer.writeStartElement(prefix, "error", namespace);
            writer.writeNamespace(prefix, namespace);

            if (!StringUtil.isNullOrEmpty(e.getLocalName())) {
                if (namespace.equals(e.getNamespace())) {
                    writer.writeEmptyElement(prefix, e.getLocalName(), namespace);
                } else {
                    prefix = "m";
                    writer.writeNamespace(prefix, e.getNamespace());
                    writer.writeEmptyElement(prefix, e.getLocalName(), e.getNamespace());
                }
            }

            if (!StringUtil.isNullOrEmpty(e.getMessage())) {
                writer.writeStartElement("d", "responsedescription", "DAV:");
                writer.writeCharacters(e.getMessage());
                writer.writeEndElement();
            }

            writer.writeEndElement();
            writer.writeEndDocument();
            writer.flush();

        } catch (XMLStreamException e1) {
            getLogger().logError("", e1);
            return false;
        }
        return true;
    }
}
