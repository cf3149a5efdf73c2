package com.welvevel.webdav.server;

import com.welvevel.webdav.server.exceptions.DavException;
import com.welvevel.webdav.server.exceptions.MultistatusException;
import com.welvevel.webdav.server.exceptions.Response;
import com.welvevel.webdav.server.exceptions.ServerException;
import com.welvevel.webdav.server.exceptions.WebDavStatus;
import com.welvevel.webdav.server.handler.FilteredRequest;
import com.welvevel.webdav.server.handler.FilteredResponse;
import com.welvevel.webdav.server.handler.HandlerFactory;
import com.welvevel.webdav.server.handler.MultistatusResponseWriter;
import com.welvevel.webdav.server.license.LicenseValidator;
import com.welvevel.webdav.server.util.ArgumentUtil;
import com.welvevel.webdav.server.util.RequestUtil;
import com.welvevel.webdav.server.util.ResponseUtil;
import com.welvevel.webdav.server.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Provides methods to get hierarchy items, configure settings and logger.
 */
public abstract class Engine {
    private final Hashtable<String, MethodHandler> methodHandlers = new Hashtable<String, MethodHandler>();

    public abstract HierarchyItem getHierarchyItem(String path) throws ServerException;

    /**
     * Returns {@see com.welvevel.webdav.server.Logger}.
     *
     * @return logger.
     */
    public abstract Logger getLogger();

    /**
     * Returns WebDAV server license.
     *
     * @return Server license.
     */
    public abstract String getLicense();


    public String getResponseCharacterEncoding() {
        return "UTF-8";
    }

    /**
     * Register WebDAV method handler.
     *
     * @param method  Name of the WebDAV method.
     * @param handler A handler for the WebDAV method. Must not be {@code null}.
     * @return The previously registered method handler. If there was no registered method handler for the WebDAV method,
     *         then a default handler will be returned.
     */
    public MethodHandler registerMethodHandler(String method, MethodHandler handler) {
        ArgumentUtil.checkArgumentNotNull(method, "method");
        ArgumentUtil.checkArgumentNotNull(handler, "handler");
        ArgumentUtil.checkArgument(method.length() > 0, "method should not be empty");

        method = method.toUpperCase();
        MethodHandler oldHandler = methodHandlers.get(method);
        methodHandlers.put(method, handler);
        return oldHandler != null ? oldHandler : HandlerFactory.createHandler(method, this, getLogger());
    }


    /**
     * Returns a list of lock tokens stored in If and Lock-Token headers of the request
     *
     * @param request Request to read the headers from.
     * @return List of lock tokens.
     */
    public static List<String> getClientLockTokens(HttpServletRequest request) {
        //If: (<opaquelocktoken:10ebaa86-b15b-11dd-b73b-ca208abb91a2>)
        //Lock-Token: <opaquelocktoken:aaaaaaaa-bbbb-cccc-dddd-eeeeeeeeeeee>
        ArgumentUtil.checkArgumentNotNull(request, "request");
        List<String> guidCol = new ArrayList<String>();
        String ifHeader = request.getHeader("If");
        String lockToken = request.getHeader("Lock-Token");
        if (ifHeader != null) {
            int i = 0;
            while (true) {
                i = ifHeader.indexOf('(', i);
                if (i == -1) {
                    break;
                }

                i = ifHeader.indexOf('<', i + 1);
                if (i == -1) {
                    break;
                }
                int j = ifHeader.indexOf('>', i + 1);
                String guid;
                try {
                    guid = RequestUtil.getGuidFromToken(ifHeader.substring(i, j + 1));
                } catch (Exception e) {
                    continue;
                }
                guidCol.add(guid);
                i = ifHeader.indexOf(')', j + 1) + 1;
                if (i == 0) {
                    break;
                }
            }
        }
        if (lockToken != null) {
            if (lockToken.startsWith("<") && lockToken.endsWith(">")) {
                lockToken = lockToken.substring(1, lockToken.length() - 1);
            }
            guidCol.add(lockToken.substring(lockToken.lastIndexOf(':') + 1));
        }

        return guidCol;
    }

    /**
     * Whether items are automatically put under version control. Default value is
     * {@code false} if not set.
     *
     * @return {@code true} if items are automatically put under version control and otherwise {@code false}.
     */
    public boolean getAutoPutUnderVersionControl() {
        return false;
    }

    /**
     * Whether Content-Length header should be send by server. Default value is {@code true} if not set.
     *
     * @return {@code true} if Content-Length header should be send otherwise {@code false}.
     */
    public boolean getCalculateContentLength() {
        return true;
    }

    /**
     * Process client requests.
     *
     * @param servletRequest  Request to process.
     * @param servletResponse A reponse to send back to client.
     * @throws com.welvevel.webdav.server.exceptions.DavException
     *
     * @throws java.io.IOException
     */
    public void service(HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws DavException,
            IOException {
        ArgumentUtil.checkArgumentNotNull(servletRequest, "servletRequest");
        ArgumentUtil.checkArgumentNotNull(servletResponse,  "servletResponst");
        try {
            String license = getLicense();
            LicenseValidator.checkLicense(license);
            String header = "IT Hit WebDAV Server";
            if (license.indexOf("Evaluation") != -1) {
                header += " (Evaluation License)";
            }

            servletResponse.addHeader("Engine", header);
            processRequest(servletRequest, servletResponse);

        } catch (IOException e) {
            servletRequest.getSession().getServletContext().log(e.getMessage(), e);
            throw e;
        }
    }

    private void processRequest(HttpServletRequest servletRequest, HttpServletResponse servletResponse)
            throws IOException, DavException {
        String method = servletRequest.getMethod().toUpperCase();
        // Find corresponding method handler.
        MethodHandler handler = methodHandlers.get(method);
        if (handler == null) {
            handler = HandlerFactory.createHandler(method, this, getLogger());
        }
        FilteredRequest filteredRequest = new FilteredRequest(servletRequest, getLogger().isDebugEnabled()
                && handler != null && handler.getLogInput());
        FilteredResponse filteredResponse = new FilteredResponse(servletResponse, getCalculateContentLength(),
                getLogger().isDebugEnabled() && handler != null && handler.getLogOutput());

        addCrossDomainHeaders(servletRequest, filteredResponse);
        try {
            if (handler == null) {
                throw new ServerException(WebDavStatus.METHOD_NOT_ALLOWED);
            }
            if (!handler.getCalculateContentLength()) {
                filteredResponse.setCalcContentLength(false);
            }
            HierarchyItem item = this.getHierarchyItem(RequestUtil.getRequestPathAndQueryString(servletRequest));
            handler.processRequest(filteredRequest, filteredResponse, item);
        } catch (MultistatusException e) {
            filteredResponse.setStatus(e.getStatus().getCode(), e.getStatus().getDescription());
            writeMultistatus(filteredRequest, filteredResponse, e);
            throw e;
        } catch (DavException ex) {
            filteredResponse.setStatus(ex.getStatus().getCode(), ex.getStatus().getDescription());
            if (!writeErrors(servletResponse, ex)) {
                // No error body was written, so the content length is zero.
                if (getCalculateContentLength()) {
                    servletResponse.setContentLength(0);
                }
            }
            if (ex instanceof ServerException) {
                if (ex.getCause() != null) {
                    if (ex.getStatus() == WebDavStatus.INTERNAL_ERROR)
                        getLogger().logError(ex.getMessage(), ex);
                }
            }
            throw ex;
        } finally {
            filteredResponse.finish();
            if (getLogger().isDebugEnabled()) {
                StringBuilder sb = new StringBuilder();
                sb.append("\n");
                sb.append(filteredRequest.toString());
                sb.append("\n\n");
                sb.append(filteredResponse.toString());
                getLogger().logDebug(sb.toString());
            }
        }
    }

    private void addCrossDomainHeaders(HttpServletRequest request, HttpServletResponse response) {
        String origin = request.getHeader("Origin");
        String host = request.getHeader("Host");
        // Credentials are allowed, so the Origin is echoed only when it names this server's own host; any other gets "*", with which browsers send no credentials.
        response.addHeader("Access-Control-Allow-Origin", StringUtil.isNullOrEmpty(origin) || host == null || !StringUtil.trimEnd(origin, "/").toLowerCase().endsWith("://" + host.toLowerCase()) ? "*" : StringUtil.trimEnd(origin, "/"));
        response.addHeader("Access-Control-Allow-Credentials", "true");
        response.addHeader("Access-Control-Allow-Methods", "PROPFIND, PROPPATCH, COPY, MOVE, DELETE, MKCOL, LOCK, UNLOCK, PUT, GETLIB, VERSION-CONTROL, CHECKIN, CHECKOUT, UNCHECKOUT, REPORT, UPDATE, CANCELUPLOAD, HEAD, OPTIONS, GET, POST");
        response.addHeader("Access-Control-Allow-Headers", "Overwrite, Destination, Content-Type, Depth, User-Agent, X-File-Size, X-Requested-With, If-Modified-Since, X-File-Name, Cache-Control");
        response.addHeader("Access-Control-Max-Age", Integer.toString(Integer.MAX_VALUE));
    }

    private void writeMultistatus(HttpServletRequest servletRequest, HttpServletResponse servletResponse,
                                  MultistatusException e) throws ServerException, IOException {
        // Write a status response for every response held by the exception.
        MultistatusResponseWriter mResp = new MultistatusResponseWriter(servletRequest, servletResponse,getResponseCharacterEncoding());
        try {
            mResp.startMultiStatusResponse();
            for (Response r : e.getResponses()) {
                mResp.addStatusResponse(r);
            }
            mResp.endMultiStatusResponse();
        } catch (XMLStreamException e1) {
            throw new ServerException(e1);
        }
    }


    private boolean writeErrors(HttpServletResponse response, DavException exception) throws IOException {
        String nsDav;
        try {
            //If server exception don't have exception info,then don't create error response
            if (StringUtil.isNullOrEmpty(exception.getLocalName()) && StringUtil.isNullOrEmpty(exception.getMessage())) {
                return false;
            }

            XMLStreamWriter msWriter = ResponseUtil.createXmlResponse(response, getResponseCharacterEncoding());
            msWriter.writeStartDocument();
            nsDav = "DAV:";
            msWriter.writeStartElement("d", "error", nsDav);
            msWriter.writeNamespace("d", nsDav);
            if (!StringUtil.isNullOrEmpty(exception.getLocalName())) {
                if (nsDav.equals(exception.getNamespace())) {
                    msWriter.writeEmptyElement("d", exception.getLocalName(), nsDav);
                } else {
                    msWriter.writeNamespace("m", exception.getNamespace());
                    msWriter.writeEmptyElement("m", exception.getLocalName(), exception.getNamespace());
                }
            }
            if (!StringUtil.isNullOrEmpty(exception.getMessage())) {
                msWriter.writeStartElement("d", "responsedescription", nsDav);
                msWriter.writeCharacters(exception.getMessage());
                msWriter.writeEndElement();
            }
            msWriter.writeEndElement();
            msWriter.writeEndDocument();
            msWriter.flush();
            return true;
        } catch (XMLStreamException ex) {
            getLogger().logError("", ex);
            return false;
        }
    }
}
