package com.welvevel.webdav.server.http;

import com.welvevel.webdav.server.DavRequest;
import com.welvevel.webdav.server.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Set;

/**
 * <p/>
 * Wraps a request, masks header values in its log output, logs request content and provides access to the HTTP request body input stream.
 * <p/>
 *
 */
public class FilteredDavRequest extends DavRequest {
    private final DavRequest request;
    private RecordingInputStream inputStream;
    private final boolean logInput;
    private final Set<String> maskedHeaders;

    /**
     * Initializes new instance of the FilteredDavRequest.
     *
     * @param request       The base HTTP request to filter logging.
     * @param logInput      Flag which indicates that the request body should be logged
     *                      through inputStream.
     * @param maskedHeaders Header names which values should be masked
     */
    public FilteredDavRequest(DavRequest request, boolean logInput, Set<String> maskedHeaders) {
        this.request = request;
        this.logInput = logInput;
        this.maskedHeaders = maskedHeaders == null ? Collections.<String>emptySet() : maskedHeaders;
    }


    @Override
    public String getHeader(String name) {
        return request.getHeader(name);
    }

    @Override
    public String getMethod() {
        return request.getMethod();
    }

    @Override
    public String getContextPath() {
        return request.getContextPath();
    }

    @Override
    public String getQueryString() {
        return request.getQueryString();
    }

    @Override
    public String getRequestURI() {
        return request.getRequestURI();
    }

    @Override
    public String getServerPath() {
        return request.getServerPath();
    }

    @Override
    public String getCharacterEncoding() {
        return request.getCharacterEncoding();
    }

    @Override
    public long getContentLength() {
        return request.getContentLength();
    }

    @Override
    public String getContentType() {
        return request.getContentType();
    }


    /**
     * Input stream that logs the data read from the request body
     *
     * @return Input stream for the logging
     * @throws java.io.IOException
     */
    @Override
    public InputStream getInputStream() throws IOException {
        if (inputStream == null) {
            inputStream = new RecordingInputStream(request.getInputStream(), logInput);
        }
        return inputStream;
    }

    @Override
    public String getScheme() {

        return request.getScheme();
    }

    @Override
    public String getServerName() {
        return request.getServerName();
    }

    @Override
    public int getServerPort() {
        return request.getServerPort();
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(String.format("[%1s] %2s  HTTP/1.1%n", getMethod(), getRequestURI()));

        Enumeration<String> headerNames = getHeaderNames();
        while (headerNames != null && headerNames.hasMoreElements()) {
            String headerName = headerNames.nextElement();
            String value = getHeader(headerName);
            if (maskedHeaders.contains(headerName)) {
                value = StringUtil.mask(value);
            }
            stringBuilder.append(String.format("%1s : %1s%n", headerName, value));
        }

        stringBuilder.append("\n");
        if (inputStream != null) {
            stringBuilder.append(inputStream);
            stringBuilder.append("\n");

        }

        return stringBuilder.toString();
    }

    @Override
    public Enumeration<String> getHeaderNames() {
        return request.getHeaderNames();
    }

    @Override
    public Object getOriginalRequest() {
        return request;
    }
}
