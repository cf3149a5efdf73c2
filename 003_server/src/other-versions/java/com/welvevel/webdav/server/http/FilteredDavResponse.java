package com.welvevel.webdav.server.http;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Map;

/**
 * An implementation of {@link DavResponse} that records the response body.
 *
 * @see    DavRequest
 */
public class FilteredDavResponse extends DavResponse {

    private Hashtable<String, String> headers = new Hashtable<String, String>();
    private String statusMessage = "OK";
    private int statusCode = 200;
    private DavResponse response;
    private FilteredDavOutputStream outputStream;
    private boolean calcContentLength;
    private boolean bufferOutput;

    /**
     * Constructor for a FilteredDavResponse which determines whether the body of the response should be recorded.
     *
     * @param   response
     *          {@link DavResponse} to proxy calls.
     * @param   calcContentLength
     *          {@code true} to calculate length of the body of response, otherwise {@code false}.
     * @param   bufferOutput
     *          {@code true} to buffer response stream, otherwise {@code false}.
     */
    public FilteredDavResponse(DavResponse response, boolean calcContentLength, boolean bufferOutput) {
        this.response = response;
        this.calcContentLength = calcContentLength;
        this.bufferOutput = bufferOutput;
    }

    /**
     * Test is {@link FilteredDavOutputStream} calcs length of response.
     *
     * @return  {@code true} if {@link FilteredDavOutputStream} calcs length of response, otherwise {@code false}.
     */
    public boolean isCalcContentLength() {
        return calcContentLength;
    }

    public FilteredDavOutputStream geFilteredDavOutputStream() throws IOException {
        if (outputStream == null) {
            outputStream = new FilteredDavOutputStream(response.getOutputStream(), bufferOutput, calcContentLength);
        }
        return outputStream;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setHeader(String name, String value) {
        headers.put(name, value);
        response.setHeader(name, value);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getOriginalResponse() {
        return response;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addHeader(String name, String value) {
        headers.put(name, value);
        response.addHeader(name, value);
    }

    /**
     * Sets whether {@link FilteredDavOutputStream} calcs length of response.
     *
     * @param   calcContentLength
     *          {@code true} if {@link FilteredDavOutputStream} calcs length of response, otherwise {@code false}.
     */
    public void setCalcContentLength(boolean calcContentLength) {
        this.calcContentLength = calcContentLength;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setStatus(int status, String message) {
        statusCode = status;
        statusMessage = message;
        response.setStatus(status, message);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setContentLength(long length) {
        setHeader("Content-Length", Long.toString(length));
        response.setContentLength(length);
    }

    /**
     * Sets the content length if the length is calculated, and writes the buffered body to the original response.
     *
     * @throws   IOException
     *             if an exception occurs.
     */
    public void finish() throws IOException {
        if (calcContentLength) {
            setContentLength(geFilteredDavOutputStream().getContentLength());
        }
        if (outputStream != null && outputStream.buffer != null) {
            outputStream.buffer.writeTo(outputStream.out);
            outputStream.contentLength = 0;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setContentType(String type) {
        headers.put("Content-Type", type);
        response.setContentType(type);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCharacterEncoding(String charset) {
        response.setCharacterEncoding(charset);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public OutputStream getOutputStream() throws IOException {
        return geFilteredDavOutputStream();
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append(String.format("HTTP/1.1 %1s %2s\n", statusCode, statusMessage));
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            result.append(String.format("%1s : %1s\n", entry.getKey(), entry.getValue()));
        }
        result.append("\n");
        if (outputStream != null) {
            result.append(outputStream.toString());
        }
        return result.toString();
    }
}
