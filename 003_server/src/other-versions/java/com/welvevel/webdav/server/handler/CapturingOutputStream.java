package com.welvevel.webdav.server.handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletOutputStream;

/**
 * Http Servlet output stream wrapper
 */
final class CapturingOutputStream extends ServletOutputStream {
    /**
     * length counts the bytes held in buffer, not the bytes written to delegate.
     */
    ServletOutputStream delegate;
    ByteArrayOutputStream buffer;
    private boolean bufferOutput;
    long length = 0;
    private boolean logOutput = true;

    /**
     * CapturingOutputStream constructor.
     *
     * @param delegate     wrapped output stream.
     * @param logOutput    whether written bytes are captured for logging.
     * @param bufferOutPut whether written bytes are kept in the buffer instead of being written through.
     */
    public CapturingOutputStream(ServletOutputStream delegate, boolean logOutput, boolean bufferOutPut) {
        this.delegate = delegate;
        this.bufferOutput = bufferOutPut;
        this.logOutput = logOutput;
    }

    /**
     * Writes b.length bytes from the specified byte array to this output stream.
     * The general contract for write(b) is that it should have exactly the same
     * effect as the call write(b, 0, b.length).
     *
     * @param b the data.
     */
    @Override
    public final void write(byte b[]) throws IOException {
        // Routes through write(b, off, len) so whole-array writes follow the same buffering rules.
        this.write(b, 0, b.length);
    }

    /**
     * Writes len bytes from the specified byte array starting at offset off
     * to this output stream.
     *
     * @param b   the data.
     * @param off the start offset in the data.
     * @param len the number of bytes to write.
     */
    @Override
    public final void write(byte b[], int off, int len) throws IOException {
        // With neither buffering nor logging, bytes go straight to the delegate and buffer stays
        // null. If either flag is set, bytes are only appended to the buffer; this method never
        // forwards them to the delegate.
        if (!bufferOutput && !logOutput) {
            delegate.write(b, off, len);
            return;
        }
        // The buffer is created on the first captured write, and length restarts at 0 along with
        // it.
        if (buffer == null) {
            buffer = new ByteArrayOutputStream();
            length = 0;
        }
        // length grows by len each call; for example, writes of 10 and 6 bytes leave length at 16.
        length += len;
        buffer.write(b, off, len);
    }

    /**
     * Does nothing; bytes are either written directly to the wrapped stream
     * or kept in the buffer.
     */
    @Override
    public final void flush() throws IOException {

    }

    /**
     * Closes this output stream and releases any system resources
     * associated with the stream.
     */
    @Override
    public final void close() throws IOException {
        // Closes only the delegate; bytes still held in buffer are not written out by this call.
        delegate.close();
    }

    /**
     * Writes the specified byte to this output stream.
     * <p>
     * The general contract for write is that one byte is written to the output stream.
     *
     * @param b the byte.
     */
    @Override
    public final void write(int b) throws IOException {
        // Uses the same routing as the array write: bytes pass straight through only when both
        // flags are off.
        if (!bufferOutput && !logOutput) {
            delegate.write(b);
            return;
        }
        if (buffer == null) {
            buffer = new ByteArrayOutputStream();
            length = 0;
        }
        length++;
        buffer.write(b);
    }

    /**
     * Prints a String.
     *
     * @param s String object to be printed to the output stream.
     */
    @Override
    public final void print(String s) throws IOException {
        // Every print and println overload writes straight to the delegate, so that text is
        // neither buffered nor counted in length, whatever the flags say.
        delegate.print(s);
    }

    /**
     * Prints a boolean value.
     *
     * @param b boolean value to be printed to the output stream.
     */
    @Override
    public final void print(boolean b) throws IOException {
        delegate.print(b);
    }

    /**
     * Prints a character.
     *
     * @param c character to be printed to the output stream.
     */
    @Override
    public final void print(char c) throws IOException {
        delegate.print(c);
    }

    /**
     * Prints an integer.
     *
     * @param i integer to be printed to the output stream.
     */
    @Override
    public final void print(int i) throws IOException {
        delegate.print(i);
    }

    /**
     * Prints a long integer.
     *
     * @param l long integer to be printed to the output stream.
     */
    @Override
    public final void print(long l) throws IOException {
        delegate.print(l);
    }

    /**
     * Prints a float.
     *
     * @param f float to be printed to the output stream.
     */
    @Override
    public final void print(float f) throws IOException {
        delegate.print(f);
    }

    /**
     * Prints a double (precision floating point).
     *
     * @param d double to be printed to the output stream.
     */
    @Override
    public final void print(double d) throws IOException {
        delegate.print(d);
    }

    /**
     * Prints a Carriage Return, Line Feed sequence (\r\n) to the client.
     */
    @Override
    public final void println() throws IOException {
        delegate.println();
    }

    /**
     * Prints a String.
     *
     * @param s String object to be printed to the output stream.
     */
    @Override
    public final void println(String s) throws IOException {
        delegate.println(s);
    }

    /**
     * Prints a boolean value.
     *
     * @param b boolean value to be printed to the output stream.
     */
    @Override
    public final void println(boolean b) throws IOException {
        delegate.println(b);
    }

    /**
     * Prints a character.
     *
     * @param c character to be printed to the output stream.
     */
    @Override
    public final void println(char c) throws IOException {
        delegate.println(c);
    }

    /**
     * Prints an integer.
     *
     * @param i integer to be printed to the output stream.
     */
    @Override
    public final void println(int i) throws IOException {
        delegate.println(i);
    }

    /**
     * Prints a long integer.
     *
     * @param l long integer to be printed to the output stream.
     */
    @Override
    public final void println(long l) throws IOException {
        delegate.println(l);
    }

    /**
     * Prints a float.
     *
     * @param f float to be printed to the output stream.
     */
    @Override
    public final void println(float f) throws IOException {
        delegate.println(f);
    }

    /**
     * Prints a double (precision floating point).
     *
     * @param d double to be printed to the output stream.
     */
    @Override
    public final void println(double d) throws IOException {
        delegate.println(d);
    }

    /**
     * Return get result as a string.
     *
     * @return Result.
     */
    @Override
    public final String toString() {
        if (buffer != null) {
            // Decodes the captured bytes with the platform default charset, and returns "" before
            // the first captured write.
            return buffer.toString();
        } else {
            return "";
        }
    }
}
