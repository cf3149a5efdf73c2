/*
 * Builds a request in memory for tests and runs it through the server's handlers without a servlet
 * container. Builder calls set the headers, body and context path. process or answer then resolves
 * the item for the path, picks the handler for the method and fills a MemoryDavResponse. The
 * server address, port, scheme and encoding are fixed values.
 */
package com.welvevel.webdav.server;

import com.welvevel.webdav.server.exceptions.DavException;
import com.welvevel.webdav.server.handler.HandlerFactory;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * In-memory request for tests: method, path, headers and body.
 */
public class MemoryDavRequest extends DavRequest {
    private final String method;
    private final String uri;
    /**
     * Insertion order is kept, so getHeaderNames lists headers in the order they were added. Names
     * are stored as given, so two names that differ only in case are separate entries.
     */
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    /**
     * The body is empty by default, so getContentLength is 0 when body is never called.
     */
    private byte[] body = new byte[0];
    private String contextPath = "";

    public MemoryDavRequest(String method, String uri) {
        this.method = method;
        this.uri = uri;
    }

    public MemoryDavRequest header(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public MemoryDavRequest body(String text) {
        return body(text.getBytes(StandardCharsets.UTF_8));
    }

    public MemoryDavRequest body(byte[] bytes) {
        body = bytes;
        return this;
    }

    public MemoryDavRequest contextPath(String path) {
        contextPath = path;
        return this;
    }

    /**
     * Runs this request as Engine.service does behind the licence check: the method's handler from
     * HandlerFactory, on the item at the request's path. Exceptions pass on.
     */
    public MemoryDavResponse process(Engine engine) throws Exception {
        MemoryDavResponse response = new MemoryDavResponse();
        // Strips the context path and puts the query back: uri /a.txt?x=1 with context /dav gives
        // request URI /dav/a.txt, query x=1 and path /a.txt?x=1.
        String path = getRequestURI().substring(contextPath.length()) + (getQueryString() == null ? "" : "?" + getQueryString());
        HandlerFactory.createHandler(method, engine, engine.getLogger()).processRequest(this, response, engine.getHierarchyItem(path));
        return response;
    }

    /**
     * Like {@link #process}, but a DavException gives a response with its status, as Engine answers it.
     */
    public MemoryDavResponse answer(Engine engine) throws Exception {
        try {
            return process(engine);
        } catch (DavException e) {
            MemoryDavResponse response = new MemoryDavResponse();
            // Only the status is set; anything the handler wrote to the response inside process is
            // lost with that response.
            response.status = e.getStatus().getCode();
            return response;
        }
    }

    @Override
    public String getHeader(String name) {
        for (Map.Entry<String, String> e : headers.entrySet()) {
            // The lookup ignores case and returns the first matching entry in insertion order.
            if (e.getKey().equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        return null;
    }

    @Override
    public String getMethod() {
        return method;
    }

    @Override
    public String getRequestURI() {
        int q = uri.indexOf('?');
        // The query is cut off and the context path put in front, as the servlet API's
        // getRequestURI reports it.
        return contextPath + (q < 0 ? uri : uri.substring(0, q));
    }

    @Override
    public String getQueryString() {
        int q = uri.indexOf('?');
        return q < 0 ? null : uri.substring(q + 1);
    }

    @Override
    public String getContextPath() {
        return contextPath;
    }

    @Override
    public String getServerPath() {
        return "http://localhost:8080" + contextPath;
    }

    @Override
    public int getServerPort() {
        return 8080;
    }

    @Override
    public String getScheme() {
        return "http";
    }

    @Override
    public String getServerName() {
        return "localhost";
    }

    @Override
    public String getCharacterEncoding() {
        return "UTF-8";
    }

    @Override
    public InputStream getInputStream() {
        // A new stream on each call, so the body can be read again from the start.
        return new ByteArrayInputStream(body);
    }

    @Override
    public long getContentLength() {
        return body.length;
    }

    @Override
    public String getContentType() {
        // Read from the Content-Type header, so it is null unless that header was set.
        return getHeader("Content-Type");
    }

    @Override
    public Enumeration<String> getHeaderNames() {
        return Collections.enumeration(headers.keySet());
    }

    @Override
    public Object getOriginalRequest() {
        return this;
    }
}
