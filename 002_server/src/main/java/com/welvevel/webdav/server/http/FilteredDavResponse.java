package com.welvevel.webdav.server.http;

import com.welvevel.webdav.server.DavResponse;
import com.welvevel.webdav.server.exceptions.WebDavStatus;
import com.welvevel.webdav.server.util.StringUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

/**
 * Response wrapper that records the status and headers and writes the body
 * through a {@link FilteredDavOutputStream}.
 */
public class FilteredDavResponse extends DavResponse {
    private final DavResponse delegate;
    private FilteredDavOutputStream outputStream;
    private boolean calcContentLength;
    private final boolean logOutput;
    private final Set<String> maskedHeaders;
    /**
     * Header record used only by toString. It keeps one value per name, so a repeated addHeader
     * shows only the last value here, while the delegate receives every call.
     */
    private final Hashtable<String, String> headers = new Hashtable<String, String>();

    /**
     * Until setStatus is called, toString reports 200 OK.
     */
    private String statusText = "OK";
    private int statusCode = WebDavStatus.OK.getCode();

    public FilteredDavResponse(DavResponse response, boolean calcContentLength, boolean logOutput, Set<String> maskedHeaders) {
        delegate = response;
        this.calcContentLength = calcContentLength;
        this.logOutput = logOutput;
        // A null mask set is replaced by an empty set, so toString can call contains without a
        // null check.
        this.maskedHeaders = maskedHeaders != null ? maskedHeaders : Collections.<String>emptySet();
    }

    public boolean isCalcContentLength() {
        return calcContentLength;
    }

    /**
     * The filtered stream is created on first use and reused afterwards, so every write and the
     * final length count go through one instance.
     */
    public FilteredDavOutputStream geFilteredDavOutputStream() throws IOException {
        if (outputStream == null) {
            outputStream = new FilteredDavOutputStream(delegate.getOutputStream(), logOutput, calcContentLength);
        }
        return outputStream;
    }

    @Override
    public void setHeader(String name, String value) {
        headers.put(name, value);
        delegate.setHeader(name, value);
    }

    @Override
    public Object getOriginalResponse() {
        return delegate;
    }

    @Override
    public void addHeader(String name, String value) {
        headers.put(name, value);
        delegate.addHeader(name, value);
    }

    public void setCalcContentLength(boolean calcContentLength) {
        this.calcContentLength = calcContentLength;
    }

    @Override
    public void setStatus(int statusCode, String statusText) {
        this.statusCode = statusCode;
        this.statusText = statusText;
        delegate.setStatus(statusCode, statusText);
    }

    @Override
    public void setContentLength(long contentLength) {
        // setHeader already forwards to the delegate, so the delegate gets both the header and
        // setContentLength.
        setHeader("Content-Length", Long.toString(contentLength));
        delegate.setContentLength(contentLength);
    }

    /**
     * With calcContentLength, Content-Length is set from the counted length before the buffered
     * body is copied to the original stream. The header must be set before body bytes reach the
     * delegate. If no stream was requested yet, one is created here, and its count is used. A body
     * held in the buffer for the log alone is copied too.
     */
    public void finish() throws IOException {
        if(calcContentLength){
            setContentLength(geFilteredDavOutputStream().getContentLength());
        }
        // write the buffered body to the underlying stream
        FilteredDavOutputStream stream = this.outputStream;
        // Nothing is copied when no buffer exists. After copying, contentLength is reset to 0.
        if (stream != null && stream.buffer != null) {
            stream.buffer.writeTo(stream.out);
            stream.contentLength = 0L;
        }
    }

    @Override
    public void setContentType(String contentType) {
        this.headers.put("Content-Type", contentType);
        delegate.setContentType(contentType);
    }

    @Override
    public void setCharacterEncoding(String charEnc) {
        // The encoding is not added to the header record, so toString never shows it.
        delegate.setCharacterEncoding(charEnc);
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return geFilteredDavOutputStream();
    }

    @Override
    public String toString() {
        final StringBuilder s = new StringBuilder();
        s.append(String.format("HTTP/1.1 %1s %2s%n", statusCode, statusText));
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            String value = entry.getValue();
            // Masking affects only this text. The delegate received the real value.
            if(maskedHeaders.contains(entry.getKey())){
                value = StringUtil.mask(value);
            }
            s.append(String.format("%1s : %1s%n", entry.getKey(), value));
        }
        s.append("\n");
        if (outputStream != null) {
            s.append(outputStream);
        }
        return s.toString();
    }

}
