package com.welvevel.webdav.server.handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletInputStream;

/**
 * Http Servlet input stream wrapper
 */
final class LoggingInputStream extends ServletInputStream {
    private ServletInputStream delegate;
    private ByteArrayOutputStream buffer;

    /**
     * LoggingInputStream constructor.
     *
     * @param delegate Delegate.
     * @param capture  Capture.
     */
    public LoggingInputStream(ServletInputStream delegate, boolean capture) {
        // When capture is false the buffer stays null and every read passes straight through
        // without copying.
        this.delegate = delegate;
        if (capture) {
            buffer = new ByteArrayOutputStream();
        }
    }

    // ServletInputStream overrides

    /**
     * Returns the next byte of data from the input stream.
     *
     * @return the next byte of data, or -1 if the end of the stream is reached
     * @throws IOException if an I/O error occurs
     */
    @Override
    public final int read() throws IOException {
        int ch = delegate.read();
        if (buffer != null && ch != -1) {
            buffer.write(ch);
        }
        return ch;
    }

    /**
     * Reads a line from the input stream.
     *
     * @param b the array of bytes in which to store the line read.
     * @param off Stating offset
     * @param len length
     * @return The number of bytes in the array, up to and including NL. 1 if the first byte read is NL, -1 if the end of the stream is reached.
     * @throws IOException if an I/O error occurs
     */
    @Override
    public final int readLine(byte[] b, int off, int len) throws IOException {
        int result = delegate.readLine(b, off, len);
        if (buffer != null) {
            // Only bytes actually read are copied; a result of -1 at end of stream, or 0, adds
            // nothing.
            if (result > 0) {
                buffer.write(b, off, result);
            }
        }
        return result;
    }

    @Override
    public final int read(byte b[]) throws IOException {
        // Each read overload copies its own bytes, so a delegate that routes one overload through
        // another is still captured once per call.
        int result = delegate.read(b);
        if (buffer != null) {
            if (result > 0) {
                buffer.write(b, 0, result);
            }
        }
        return result;
    }

    @Override
    public final int read(byte b[], int off, int len) throws IOException {
        int result = delegate.read(b, off, len);
        if (buffer != null) {
            if (result > 0) {
                buffer.write(b, off, result);
            }
        }
        return result;
    }

    /**
     * Skips over and discards a specified number of bytes from this input stream.
     *
     * @param n the number of bytes to be skipped.
     * @return the actual number of bytes skipped
     * @throws IOException if an I/O error occurs
     */
    @Override
    public final long skip(long n) throws IOException {
        // Skipped bytes are never read into an array, so they are missing from the captured text.
        return delegate.skip(n);
    }

    /**
     * Returns an estimate of the number of bytes that can be read from this input stream
     * without blocking by the next invocation of a method for this input stream.
     *
     * @return an estimate of the number of bytes that can be read without blocking
     * @throws IOException if an I/O error occurs
     */
    @Override
    public final int available() throws IOException {
        return delegate.available();
    }

    /**
     * Closes this input stream and releases any system resources associated with the stream.
     *
     * @throws IOException if an I/O error occurs
     */
    @Override
    public final void close() throws IOException {
        delegate.close();
    }

    /**
     * Marks the current position in this input stream.
     *
     * @param readLimit the maximum limit of bytes that can be read before the mark position becomes invalid.
     */
    @Override
    public final synchronized void mark(int readLimit) {
        delegate.mark(readLimit);
    }

    /**
     * Repositions this stream to the position at the time the mark method was last called on this input stream.
     *
     * @throws IOException if an I/O error occurs
     */
    @Override
    public final synchronized void reset() throws IOException {
        // Reset rewinds only the delegate; bytes read again after it are captured a second time.
        delegate.reset();
    }

    /**
     * Tests if this input stream supports the mark and reset methods.
     *
     * @return true if this stream type supports the mark and reset method; false otherwise.
     */
    @Override
    public final boolean markSupported() {
        return delegate.markSupported();
    }

    /**
     * Return get result as a string.
     *
     * @return Result.
     */
    @Override
    public final String toString() {
        if (buffer != null) {
            // Decodes the captured bytes with the platform default charset, and returns "" when
            // capture is off.
            return buffer.toString();
        } else {
            return "";
        }
    }
}
