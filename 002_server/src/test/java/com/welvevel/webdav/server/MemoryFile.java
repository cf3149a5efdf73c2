/*
 * Holds a file's bytes in one array. write rebuilds that array by splicing the uploaded stream in
 * at an offset, and read copies a slice back out. Each write stamps modified with the current
 * time. Together with the length, that time forms the ETag, so writes normally change the ETag
 * seen by conditional requests. copy duplicates the content and content type for
 * MemoryItem.copyTo.
 */
package com.welvevel.webdav.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * In-memory file for tests. Its ETag is its content length and modification time.
 */
public class MemoryFile extends MemoryItem implements File {
    public byte[] content = new byte[0];
    public String contentType = "text/plain";
    /** Total length announced by the last write, -1 when not known. */
    public long totalFileSize = -1;

    public MemoryFile(String name) {
        super(name);
    }

    public MemoryFile(String name, String text) {
        super(name);
        content = text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    public String text() {
        return new String(content, java.nio.charset.StandardCharsets.UTF_8);
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public long getContentLength() {
        return content.length;
    }

    @Override
    public void read(OutputStream stream, long offset, long length) throws IOException {
        // offset and length are narrowed to int, and the slice is cut at the end of content: with
        // 10 bytes, offset 8 and length 5, it writes 2 bytes.
        stream.write(content, (int) offset, (int) Math.min(length, content.length - offset));
    }

    @Override
    public long write(InputStream contentStream, String contentType, long offset, long length) throws IOException {
        // Passes -1 as the total, so totalFileSize goes back to unknown.
        return write(contentStream, contentType, offset, length, -1);
    }

    @Override
    public long write(InputStream contentStream, String contentType, long offset, long length, long totalFileSize) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        // Drains the whole stream regardless of length and stops when read returns 0 or -1.
        while ((n = contentStream.read(buffer)) > 0) {
            data.write(buffer, 0, n);
        }
        byte[] bytes = data.toByteArray();
        // Only bytes before offset survive, so anything after offset plus the new data is dropped.
        // Content "abcdef", offset 2 and data "XY" give "abXY". A gap is zero-filled: content
        // "ab", offset 4 and data "Z" give a, b, 0, 0, Z.
        byte[] head = Arrays.copyOf(content, (int) Math.min(offset, content.length));
        content = Arrays.copyOf(head, (int) offset + bytes.length);
        System.arraycopy(bytes, 0, content, (int) offset, bytes.length);
        if (contentType != null) {
            this.contentType = contentType;
        }
        this.totalFileSize = totalFileSize;
        // Replaces the fixed default date, so getEtag differs even when the length is unchanged,
        // unless both writes fall in the same millisecond.
        modified = System.currentTimeMillis();
        return bytes.length;
    }

    @Override
    public boolean beforeWrite(String contentType, long totalFileSize) {
        return true;
    }

    @Override
    public String getEtag() {
        return content.length + "-" + modified;
    }

    @Override
    protected MemoryItem copy(boolean shallow) {
        // created and modified are not carried over, so the copy has the default dates; properties
        // are added by copyTo.
        MemoryFile copy = new MemoryFile(name);
        copy.content = content.clone();
        copy.contentType = contentType;
        return copy;
    }
}
