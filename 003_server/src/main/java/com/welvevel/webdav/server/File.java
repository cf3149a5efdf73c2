package com.welvevel.webdav.server;

import com.welvevel.webdav.server.exceptions.LockedException;
import com.welvevel.webdav.server.exceptions.ServerException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class represents file in the hierarchy namespace. This is backend specific implementation of {@code File}
 * object.
 */
public interface File extends HierarchyItem {
    /**
     * Returns resource content MIME type.
     *
     * @return Resource content MIME type.
     * @throws com.welvevel.webdav.server.exceptions.ServerException Throws if failed to get content type.
     */
    String getContentType() throws ServerException;

    /**
     * Returns length of the resource content in bytes. This optional property must be provided in order to
     * generate correct "Content-Length" headers.
     *
     * @return Length of the resource content in bytes.
     * @throws com.welvevel.webdav.server.exceptions.ServerException Throws if failed to get content length.
     */
    long getContentLength() throws ServerException;

    /**
     * Read the requested number of bytes starting from specified offset.
     *
     * @param stream          {@code OutputStream} to send content to client.
     * @param offset    Offset in bytes.
     * @param length    Length in bytes.
     * @throws java.io.IOException Thrown if I/O error occurs.
     * @throws com.welvevel.webdav.server.exceptions.ServerException Throws if failed to read file content by some reason.
     */
    void read(OutputStream stream, long offset, long length) throws ServerException, IOException;

    /**
     * Write the content of the specified stream to the file at the specified offset.
     * @param contentStream Input stream with the content to write to the file.
     * @param contentType   Content type.
     * @param offset        Position in file where the data to be written.
     * @param length        Length of the block of data to be written.
     * @throws LockedException Throws if failed to write due to file is locked.
     * @throws com.welvevel.webdav.server.exceptions.ServerException Throws if failed to write file by some reason.
     * @throws IOException      If an I/O error occurs.
     */
    long write(InputStream contentStream, String contentType, long offset, long length) throws LockedException,
            ServerException, IOException;

    /**
     * Write the content of the specified stream to the file at the specified offset (the form PUT
     * calls; with a Content-Range the stream is one part of the file).
     * @param contentStream Input stream with the content to write to the file.
     * @param contentType   Content type.
     * @param offset        Position in file where the data to be written.
     * @param length        Length of the whole file, -1 when not known.
     * @param expectedEntityLength Length of this request's body as the client announced it
     *                      (Content-Length, or X-Expected-Entity-Length), 0 when not announced.
     * @return Number of bytes written.
     * @throws LockedException Throws if failed to write due to file is locked.
     * @throws com.welvevel.webdav.server.exceptions.ServerException Throws if failed to write file by some reason.
     * @throws IOException      If an I/O error occurs.
     */
    long write(InputStream contentStream, String contentType, long offset, long length, long expectedEntityLength)
            throws LockedException, ServerException, IOException;

    /**
     * Called before the content of a PUT is written.
     * @param contentType   Content type.
     * @param expectedEntityLength Length of this request's body as the client announced it, 0 when
     *                      not announced.
     * @return {@code true} to write the content, {@code false} to leave the file as it is.
     * @throws LockedException Throws if failed to write due to file is locked.
     * @throws com.welvevel.webdav.server.exceptions.ServerException Throws if failed by some reason.
     */
    boolean beforeWrite(String contentType, long expectedEntityLength) throws LockedException, ServerException;

    /**
     * Returns the entity tag of the current content, without quotes.
     * @return Entity tag, or {@code null} when the file has none.
     * @throws com.welvevel.webdav.server.exceptions.ServerException Throws if failed to get the entity tag.
     */
    String getEtag() throws ServerException;
}
