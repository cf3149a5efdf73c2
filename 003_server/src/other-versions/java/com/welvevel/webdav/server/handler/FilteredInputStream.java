/*
 * Wraps a servlet input stream and, when logInput is true, copies every byte returned by read and
 * readLine into an in-memory buffer that toString exposes, so the body can be logged after it has
 * been consumed. skip, available, close and the mark methods pass straight through to the wrapped
 * stream.
 */
package com.welvevel.webdav.server.handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletInputStream;

public class FilteredInputStream extends ServletInputStream {
    ServletInputStream stream;
    /**
     * This is null when logging is off, and every read path checks it before copying.
     */
    private ByteArrayOutputStream memoryStream;

    public FilteredInputStream(ServletInputStream stream, boolean logInput) {
        this.stream = stream;
        if (logInput) {
            memoryStream = new ByteArrayOutputStream();
        }
    }

    @Override
    public int read() throws IOException {
        int r = stream.read();
        if (memoryStream != null && r != -1) {
            memoryStream.write(r);
        }
        return r;
    }

    @Override
    public int readLine(byte[] b, int off, int len) throws IOException {
        int r = stream.readLine(b, off, len);
        // At end of stream the count is -1, so only positive counts are copied, taking the bytes
        // from off onward.
        if (memoryStream != null && r > 0) {
            memoryStream.write(b, off, r);
        }
        return r;
    }

    @Override
    public int read(byte[] b) throws IOException {
        int l = stream.read(b);
        if (memoryStream != null && l > 0) {
            memoryStream.write(b, 0, l);
        }
        return l;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int l = stream.read(b, off, len);
        if (memoryStream != null && l > 0) {
            memoryStream.write(b, off, l);
        }
        return l;
    }

    @Override
    public long skip(long n) throws IOException {
        // Skipped bytes never enter the buffer, so the logged text lacks them.
        return stream.skip(n);
    }

    @Override
    public int available() throws IOException {
        return stream.available();
    }

    @Override
    public void close() throws IOException {
        stream.close();
    }

    @Override
    public synchronized void mark(int readlimit) {
        stream.mark(readlimit);
    }

    @Override
    public synchronized void reset() throws IOException {
        stream.reset();
    }

    @Override
    public boolean markSupported() {
        return stream.markSupported();
    }

    @Override
    public String toString() {
        // Decodes with the platform default charset, and returns an empty string when logging is
        // off.
        return memoryStream != null ? memoryStream.toString() : "";
    }
}
