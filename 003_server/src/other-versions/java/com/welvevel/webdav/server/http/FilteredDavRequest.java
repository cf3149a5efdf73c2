/*
 * Wraps another DavRequest and forwards every accessor to it unchanged, adding only body recording
 * and a text dump. The body stream is wrapped once, on the first getInputStream call, in a
 * RecordingInputStream that captures bytes as the caller reads them. toString renders a request
 * line, one line per header, a blank line, then whatever body has been read so far. The body
 * appears only if getInputStream was called before toString and recording was enabled; unread
 * bytes never appear.
 */
package com.welvevel.webdav.server.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

/**
 * An implementation of {@link DavRequest} that records the request body.
 *
 * @see    DavResponse
 */
public class FilteredDavRequest extends DavRequest {
    private DavRequest request;
    /**
     * Null until getInputStream is first called; toString relies on this to decide whether any
     * body exists.
     */
    private RecordingInputStream inputStream;
    /**
     * Read only when the stream wrapper is created, so it has no effect after the first
     * getInputStream call.
     */
    private boolean recordBody;

    /**
     * Constructor for a FilteredDavRequest which determines whether the DavRequest body should be recorded.
     *
     * @param   request
     *          {@link DavRequest} to proxy calls.
     * @param   recordBody
     *          {@code true} to record body of request, otherwise {@code false}.
     */
    public FilteredDavRequest(DavRequest request, boolean recordBody) {
        this.request = request;
        this.recordBody = recordBody;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getHeader(String name) {
        return request.getHeader(name);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethod() {
        return request.getMethod();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getContextPath() {
        return request.getContextPath();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getQueryString() {
        return request.getQueryString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getRequestURI() {
        return request.getRequestURI();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getServerPath() {
        return request.getServerPath();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getCharacterEncoding() {
        return request.getCharacterEncoding();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getContentLength() {
        return request.getContentLength();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getContentType() {
        return request.getContentType();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InputStream getInputStream() throws IOException {
        // Reusing one wrapper keeps all reads going through a single recorder and asks the wrapped
        // request for its stream only once.
        if (inputStream == null) {
            inputStream = new RecordingInputStream(request.getInputStream(), recordBody);
        }
        return inputStream;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getScheme() {
        return request.getScheme();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getServerName() {
        return request.getServerName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getServerPort() {
        return request.getServerPort();
    }

    @Override
    public String toString() {
        StringBuilder requestToString = new StringBuilder();
        // %1s sets a minimum width of 1, so values print unpadded; for GET and /a the line is "GET
        // /a  HTTP/1.1" with two spaces.
        requestToString.append(String.format("%1s %2s  HTTP/1.1\n", getMethod(), getRequestURI()));
        Enumeration headerNames = getHeaderNames();
        // A null enumeration is treated as having no headers.
        while (headerNames != null && headerNames.hasMoreElements()) {
            String headerName = (String) headerNames.nextElement();
            // Each header name yields one line holding the single value getHeader returns for it.
            requestToString.append(String.format("%1s : %1s\n", headerName, getHeader(headerName)));
        }
        requestToString.append("\n");
        if (inputStream != null) {
            // With recording off, the wrapper's toString returns an empty string, so only the
            // blank separator line ends the dump.
            requestToString.append(inputStream.toString());
        }
        return requestToString.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Enumeration getHeaderNames() {
        return request.getHeaderNames();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getOriginalRequest() {
        // Returns the wrapped DavRequest itself, not that request's own getOriginalRequest, so
        // stacked wrappers must be unwrapped one level at a time.
        return request;
    }

}
