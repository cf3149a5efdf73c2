/*
 * Passes reads through to a source stream and, when recording is on, copies each byte actually
 * returned into an in-memory buffer. Callers read the body normally, and toString later yields
 * what was read so far, decoded with the platform default charset. Skipped bytes are never
 * recorded, and bytes read again after reset are recorded twice.
 */
package com.welvevel.webdav.server.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An implementation of InputStream that optionally records the request body.
 */
final class RecordingInputStream extends InputStream {

    private InputStream source;
    /**
     * Null when recording is off, so the null check in each read method is the only recording
     * switch.
     */
    private ByteArrayOutputStream recorded;

    /**
     * Constructor for a RecordingInputStream which determines whether the body of the request should be recorded.
     *
     * @param   source
     *          {@link InputStream} to proxy calls.
     * @param   recordBody
     *          {@code true} to record body, otherwise {@code false}.
     */
    RecordingInputStream(InputStream source, boolean recordBody) {
        this.source = source;
        if (recordBody) {
            recorded = new ByteArrayOutputStream();
        }
    }

    @Override
    public final int read() throws IOException {
        int b = source.read();
        // -1 marks end of stream, not a byte; writing it would record a spurious 0xFF byte.
        if (recorded != null && b != -1) {
            recorded.write(b);
        }
        return b;
    }

    @Override
    public final int read(byte b[]) throws IOException {
        int count = source.read(b);
        // Only the first count bytes of b are valid; -1 at end of stream and 0 for an empty array
        // both record nothing.
        if (recorded != null && count > 0) {
            recorded.write(b, 0, count);
        }
        return count;
    }

    @Override
    public final int read(byte b[], int off, int len) throws IOException {
        int count = source.read(b, off, len);
        if (recorded != null && count > 0) {
            // The source fills b starting at off, so recording copies from off rather than from 0.
            recorded.write(b, off, count);
        }
        return count;
    }

    @Override
    public final long skip(long n) throws IOException {
        return source.skip(n);
    }

    @Override
    public final int available() throws IOException {
        return source.available();
    }

    @Override
    public final void close() throws IOException {
        source.close();
    }

    @Override
    public final synchronized void mark(int readlimit) {
        source.mark(readlimit);
    }

    @Override
    public final synchronized void reset() throws IOException {
        source.reset();
    }

    @Override
    public final boolean markSupported() {
        return source.markSupported();
    }

    @Override
    public final String toString() {
        if (recorded != null) {
            return recorded.toString();
        }
        return "";
    }
}
