/*
 * Captures what a handler writes to a DavResponse in public fields so a test can read it back
 * afterwards. setStatus and the content setters fill their fields, addHeader and setHeader store
 * name/value pairs in arrival order, and getOutputStream hands out the body buffer itself. Tests
 * then read the result through getHeader and getBodyText.
 */
package com.welvevel.webdav.server;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * In-memory response for tests: status, headers and body.
 */
public class MemoryDavResponse extends DavResponse {
    /**
     * Stays 200 unless setStatus is called.
     */
    public int status = 200;
    public String statusMessage;
    public String contentType;
    public String characterEncoding;
    /**
     * -1 until setContentLength is called.
     */
    public long contentLength = -1;
    public final List<String[]> headers = new ArrayList<String[]>();
    public final ByteArrayOutputStream body = new ByteArrayOutputStream();

    /** Last value of a header, ignoring case, or null. */
    public String getHeader(String name) {
        // Keeps scanning after a match so the last pair wins: addHeader("A","1") then
        // addHeader("a","2") gives "2".
        String value = null;
        for (String[] h : headers) {
            if (h[0].equalsIgnoreCase(name)) {
                value = h[1];
            }
        }
        return value;
    }

    /**
     * Always decodes as UTF-8, whatever characterEncoding holds.
     */
    public String getBodyText() {
        return new String(body.toByteArray(), StandardCharsets.UTF_8);
    }

    @Override
    public void addHeader(String header, String value) {
        headers.add(new String[]{header, value});
    }

    @Override
    public void setStatus(int statusCode, String message) {
        status = statusCode;
        statusMessage = message;
    }

    @Override
    public void setContentLength(long len) {
        contentLength = len;
    }

    @Override
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    @Override
    public void setCharacterEncoding(String enc) {
        characterEncoding = enc;
    }

    @Override
    public OutputStream getOutputStream() {
        return body;
    }

    @Override
    public void setHeader(String name, String value) {
        // Drops every case-insensitive match before appending, so only this value remains;
        // addHeader instead keeps earlier values.
        headers.removeIf(h -> h[0].equalsIgnoreCase(name));
        headers.add(new String[]{name, value});
    }

    @Override
    public Object getOriginalResponse() {
        return this;
    }
}
