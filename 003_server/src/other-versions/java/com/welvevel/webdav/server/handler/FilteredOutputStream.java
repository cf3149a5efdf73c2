/*
 * Wraps a servlet output stream and, when either logging or content-length calculation is on,
 * holds every byte passed to write in memory and counts it instead of sending it. The caller reads
 * getContentLength and then calls finishWriting to send the buffered bytes to the wrapped stream.
 * toString returns the buffered bytes for logging. With both flags off, write goes straight
 * through. The print and println overloads go straight to the wrapped stream, so their output is
 * neither counted nor buffered.
 */
package com.welvevel.webdav.server.handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletOutputStream;

public class FilteredOutputStream extends ServletOutputStream {
    private ServletOutputStream originalStream;
    private boolean calcContentLength;
    /**
     * Counts the bytes buffered since the buffer was created, and finishWriting resets it to 0.
     */
    private long outputContentLength = 0;
    private boolean logOutput = true;
    private ByteArrayOutputStream memoryStream;

    public FilteredOutputStream(ServletOutputStream originalStream, boolean logOutput, boolean calcContentLength) {
        this.originalStream = originalStream;
        this.calcContentLength = calcContentLength;
        this.logOutput = logOutput;
    }

    @Override
    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (!calcContentLength && !logOutput) {
            originalStream.write(b, off, len);
            return;
        }

        // The buffer is created on the first buffered write, and the count restarts with it.
        if (memoryStream == null) {
            memoryStream = new ByteArrayOutputStream();
            outputContentLength = 0;
        }

        // Example: a 3-byte write followed by write(int) gives a count of 4, with nothing yet on
        // the wrapped stream.
        outputContentLength += len;
        memoryStream.write(b, off, len);

    }

    /**
     * Read getContentLength before calling this, because it resets the count to 0. The buffer
     * itself is kept, so toString still returns the content afterwards. Nothing is written if no
     * bytes were buffered.
     */
    void finishWriting() throws IOException {
        if (memoryStream != null) {
            memoryStream.writeTo(originalStream);
            outputContentLength = 0;
        }
    }

    @Override
    public void flush() throws IOException {
        // flush does not push buffered bytes out; only finishWriting does that.
        originalStream.flush();
    }

    @Override
    public void close() throws IOException {
        originalStream.close();
    }

    @Override
    public void write(int b) throws IOException {
        if (!calcContentLength && !logOutput) {
            originalStream.write(b);
            return;
        }

        if (memoryStream == null) {
            memoryStream = new ByteArrayOutputStream();
            outputContentLength = 0;
        }

        outputContentLength++;
        memoryStream.write(b);
    }

    @Override
    public void print(String s) throws IOException {
        originalStream.print(s);
    }

    @Override
    public void print(boolean b) throws IOException {
        originalStream.print(b);
    }

    @Override
    public void print(char c) throws IOException {
        originalStream.print(c);
    }

    @Override
    public void print(int i) throws IOException {
        originalStream.print(i);
    }

    @Override
    public void print(long l) throws IOException {
        originalStream.print(l);
    }

    @Override
    public void print(float f) throws IOException {
        originalStream.print(f);
    }

    @Override
    public void print(double d) throws IOException {
        originalStream.print(d);
    }

    @Override
    public void println() throws IOException {
        originalStream.println();
    }

    @Override
    public void println(String s) throws IOException {
        originalStream.println(s);
    }

    @Override
    public void println(boolean b) throws IOException {
        originalStream.println(b);
    }

    @Override
    public void println(char c) throws IOException {
        originalStream.println(c);
    }

    @Override
    public void println(int i) throws IOException {
        originalStream.println(i);
    }

    @Override
    public void println(long l) throws IOException {
        originalStream.println(l);
    }

    @Override
    public void println(float f) throws IOException {
        originalStream.println(f);
    }

    @Override
    public void println(double d) throws IOException {
        originalStream.println(d);
    }

    public long getContentLength() {
        return outputContentLength;
    }

    @Override
    public String toString() {
        return memoryStream != null ? memoryStream.toString() : "";
    }
}
