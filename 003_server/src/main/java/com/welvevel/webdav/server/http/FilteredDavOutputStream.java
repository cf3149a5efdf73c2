package com.welvevel.webdav.server.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An implementation of OutputStream that  optionally  calculates the length of the body
 * of the response and is responsible for this value.
 */
public class FilteredDavOutputStream extends OutputStream {

    final OutputStream out;
    private final boolean bufferOutput;
    ByteArrayOutputStream buffer;
    long contentLength;
    private boolean calcContentLength = true;

    FilteredDavOutputStream(OutputStream out, boolean bufferOutput, boolean calcContentLength) {
        contentLength = 0;
        this.out = out;
        this.calcContentLength = calcContentLength;
        this.bufferOutput = bufferOutput;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write(byte b[]) throws IOException {
        write(b, 0, b.length);
    }

    @Override
    public void write(byte b[], int off, int len) throws IOException {
        if (!calcContentLength && !bufferOutput) {
            out.write(b, off, len);
            return;
        }
        if (buffer == null) {
            buffer = new ByteArrayOutputStream();
            contentLength = 0;
        }

        contentLength += len;
        buffer.write(b, off, len);
    }

    @Override
    public void write(int b) throws IOException {
        if (!calcContentLength && !bufferOutput) {
            out.write(b);
            return;
        }
        if (buffer == null) {
            buffer = new ByteArrayOutputStream();
            contentLength = 0;
        }
        contentLength += 1;
        buffer.write(b);
    }

    /**
     * Returns content length of the body of the response.
     *
     * @return  content length of the body of the response.
     */
    public long getContentLength() {
        return contentLength;
    }

    @Override
    public String toString() {
        if (buffer != null) {
            return buffer.toString();
        }
        return "";
    }
}
