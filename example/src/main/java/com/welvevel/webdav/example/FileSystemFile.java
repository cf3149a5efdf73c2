/*
 * Gives the server one regular file on disk: its content type, length, ranged reads, writes at an
 * offset and an ETag. Each read or write opens its own FileChannel and moves data in 8192-byte
 * chunks. The path and modification time come from FileSystemItem.
 */
package com.welvevel.webdav.example;

import com.welvevel.webdav.server.File;
import com.welvevel.webdav.server.MimeType;
import com.welvevel.webdav.server.exceptions.ServerException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * File on disk. Its content type comes from its extension, its ETag from its length and modification time.
 */
public class FileSystemFile extends FileSystemItem implements File {

    FileSystemFile(Path root, Path file) {
        super(root, file);
    }

    @Override
    public String getContentType() {
        String name = getName();
        int dot = name.lastIndexOf('.');
        // Only the text after the last dot counts, lower-cased. "Notes.TXT" looks up "txt", and
        // "a.tar.gz" looks up "gz". A name with no dot, or an unknown extension, falls back to
        // application/octet-stream.
        String type = dot < 0 ? null : MimeType.getInstance().getMimeType(name.substring(dot + 1).toLowerCase());
        return type == null ? "application/octet-stream" : type;
    }

    @Override
    public long getContentLength() throws ServerException {
        try {
            return Files.size(file);
        } catch (IOException e) {
            throw new ServerException(e);
        }
    }

    @Override
    public void read(OutputStream stream, long offset, long length) throws IOException {
        try (FileChannel channel = FileChannel.open(file, StandardOpenOption.READ)) {
            ByteBuffer buffer = ByteBuffer.allocate(8192);
            long position = offset;
            // Clamping to the channel size makes a range past the end stop at the last byte.
            // Offset 6 and length 5 on the 11-byte "hello there" give end 11, so bytes 6 to 10,
            // "there", are sent.
            long end = Math.min(offset + length, channel.size());
            while (position < end) {
                // The limit keeps the last chunk from reading past end. The cast cannot overflow
                // because the value is at most the 8192 capacity.
                buffer.clear().limit((int) Math.min(buffer.capacity(), end - position));
                int n = channel.read(buffer, position);
                // A read of -1 means the file ended early, for example after shrinking since size
                // was taken.
                if (n < 0) {
                    break;
                }
                stream.write(buffer.array(), 0, n);
                position += n;
            }
        }
    }

    @Override
    public long write(InputStream contentStream, String contentType, long offset, long length) throws IOException {
        return write(contentStream, contentType, offset, length, -1);
    }

    /**
     * Writes the stream at the offset; what stood after the offset is dropped.
     */
    @Override
    public long write(InputStream contentStream, String contentType, long offset, long length, long totalFileSize) throws IOException {
        try (FileChannel channel = FileChannel.open(file, StandardOpenOption.WRITE)) {
            // After truncating, the file ends at the offset and the new bytes follow from there;
            // truncate does nothing when the offset is at or past the current size. Chunks 0-2
            // then 3-5 build "abcdef": the second call truncates at 3, which changes nothing, then
            // adds "def".
            channel.truncate(offset);
            byte[] buffer = new byte[8192];
            long written = 0;
            int n;
            while ((n = contentStream.read(buffer)) > 0) {
                // Positional writes at offset plus written leave the channel's own position
                // unused. The return value counts the bytes actually written.
                written += channel.write(ByteBuffer.wrap(buffer, 0, n), offset + written);
            }
            return written;
        }
    }

    @Override
    public boolean beforeWrite(String contentType, long totalFileSize) {
        return true;
    }

    @Override
    public String getEtag() throws ServerException {
        // The ETag is length and modification millis, so it changes when either changes. An
        // 11-byte file modified at M gives "11-M".
        return getContentLength() + "-" + getModified();
    }
}
