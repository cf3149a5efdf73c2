package com.welvevel.webdav.server.resumableupload;

import com.welvevel.webdav.server.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Class to retrieve data from a multipart POST request.
 */
public class PostReader {

    private final String boundary;

    private final byte[] boundaryBytes;

    private final byte[] lineFeed;

    private final byte[] readCachedData;

    private int readCachedDataLength;

    private final String encoding;

    private final long length;

    private long bytesRead;

    private boolean inputStreamEnded = false;

    /**
     * Largest number of bytes a single cache pass hands out to the caller.
     */
    private static final int CHUNK_SIZE = 8096;
    private ContentStream contentStream;
    private InputStream inputStream;
    private String fileName;
    private String contentType;
    private String name;

    /**
     * PostReader works using ContentStream class provided by getContentStream().
     * There should be only one stream associated with single instance of PostReader class.
     * @param inputStream InputStream for accessing POST data
     * @param boundary multipart boundary
     * @param encoding content encoding of the request or form
     * @param contentLength content length of the request or form
     * @throws UnsupportedEncodingException thrown when encoding is unsupported
     */
    public PostReader(final InputStream inputStream, final String boundary, final String encoding, final long contentLength) throws UnsupportedEncodingException {
        this.encoding = encoding;
        bytesRead = 0;
        this.inputStream = inputStream;
        this.boundary = boundary;
        // Parts are separated by CRLF, "--" and the boundary, so the CRLF before a delimiter
        // belongs to the delimiter and not to the previous body.
        boundaryBytes = ("\r\n--" + boundary).getBytes(encoding);
        lineFeed = "\r\n".getBytes(encoding);
        // Holds one chunk plus the longest separator used, so a boundary that starts near the end
        // of a chunk is still fully in the cache.
        readCachedData = new byte[CHUNK_SIZE + boundaryBytes.length];
        length = contentLength;

    }

    /**
     * Gets MIME type of the incoming data.
     * @return MIME type of the incoming stream in the content stream.
     */
    public String getContentType() {
        return contentType;
    }

    /**
     * Gets the name of the file.
     * @return The name of the file associated with the stream.
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * Gets a value indicating if the current entry is a file.
     * @return <code>True</code> if a file otherwise <code>False</code>
     */
    public boolean isFile() {
        return fileName != null;
    }

    /**
     * Gets a ContentStream object associated with the current entry.
     * @return Stream associated with the current entry.
     */
    public ContentStream getContentStream() {
        return contentStream;
    }

    /**
     * Gets the name of the stream (form field name)
     * @return The name of the stream.
     */
    public String getName() {
        return name;
    }


    /**
     * Gets the content length of the request or form.
     * @return Content length of the request or form.
     */
    public long getContentLength() {
        return length;
    }

    /**
     * Gets number of bytes that already been read from input stream.
     * @return Number of bytes that already been read from input stream.
     */
    public long getBytesRead() {
        return bytesRead;
    }


    /**
     * Loads the next entry body to ContentStream and returns a flag indicating if the entry has a Content-Disposition header.
     * @return true if the entry has a Content-Disposition header, false otherwise or when there are no more entries.
     * @throws IOException when stream IO error occurs.
     */
    public boolean moveNext() throws IOException {
        // Reset so that a part without a filename attribute reports isFile() as false, and one
        // without a Content-Type header reports no type.
        fileName = null;
        contentType = null;
        final byte[] internalBuffer = new byte[20000];
        // Drain the unread rest of the previous part, then discard everything up to and including
        // the next boundaryBytes, leaving the rest of that boundary line cached.
        if (getContentStream() != null) {
            while (getContentStream().read(internalBuffer, 0, internalBuffer.length) > 0) {

            }
            readTillSeparator(internalBuffer, 0, internalBuffer.length, boundaryBytes, true);
        } else  {
            // The first delimiter may open the body with no CRLF in front of it, so only the
            // boundary text is matched. The leading "--" and any preamble are discarded along with
            // it. An empty boundary fails here, because indexOf reads checkFor[0].
            readTillSeparator(internalBuffer, 0, internalBuffer.length, boundary.getBytes(encoding), true);
        }

        // The rest of the boundary line is checked here. "--" marks the closing delimiter, and
        // anything else, normally empty, means a part follows. A null at stream end falls through
        // and yields false, since no header can be found.
        final String suffix = readLine(internalBuffer, true);
        if (StringUtil.stringEquals(suffix, "--")) {
            return false;
        }

        // Header lines are read without consuming their CRLF. An empty or null line ends the
        // header block.
        String header = readLine(internalBuffer, false);
        boolean found = false;
        while (!StringUtil.isNullOrEmpty(header)) {
            if (header.toLowerCase().startsWith("content-disposition:")) {
                found = true;
                final String[] attributes = header.split(";");
                for (final String att : attributes) {
                    final String attTrim = att.trim();
                    // "filename=" does not start with "name=", so the two checks never match the
                    // same attribute. Every quote character is removed, not only the surrounding
                    // ones.
                    if (attTrim.toLowerCase().startsWith("filename=")) {
                        fileName = attTrim.substring("filename=".length()).trim().replace("\"", "");
                    }
                    if (attTrim.toLowerCase().startsWith("name=")) {
                        name = attTrim.substring("name=".length()).trim().replace("\"", "");
                    }
                }
            }
            if (header.toLowerCase().startsWith("content-type:")) {
                contentType = header.substring("content-type:".length()).trim();
            }
            // Consumes the CRLF left by the previous read, so the next read starts at the
            // following header or at the blank line that ends the block.
            readLine(internalBuffer, true);
            header = readLine(internalBuffer, false);
        }

        // Consume the line feed ending the headers unless the body is empty and the boundary follows immediately
        if (indexOf(readCachedData, boundaryBytes, 0, boundaryBytes.length) != 0) {
            readLine(internalBuffer, true);
        }

        // This takes the bytes left in the request and subtracts the closing "\r\n--" + boundary +
        // "--" and its CRLF, so it is exact only for the last part. Example: length 1000, 200
        // bytes read, boundary "abc": 1000 - 200 - (7 + 2) - 2 = 789. A negative result, such as
        // one from an unknown length of -1, is passed on as -1.
        final long contentLength = getContentLength() - getBytesRead()
                - (boundaryBytes.length + "--".length()) - lineFeed.length;
        contentStream = new ContentStream(this, contentLength < 0 ? -1L : contentLength);
        return found;
    }

    /**
     * Reads data from internal buffer until specified separator.
     * @param buffer byte buffer to read data into.
     * @param start Position in buffer at which to begin storing the data.
     * @param count The number of bytes to write.
     * @param separator byte array of bytes to terminate the read (matching bytes are not read)
     * @param consumeSeparator flag indicating if separator bytes should be marked as read after search or left in internal buffer
     * @throws IOException when stream IO error occurs.
     * @return number of bytes actually read, 0 if separator appears immediately
     */
    private int readTillSeparator(final byte[] buffer, final int start, final int count, final byte[] separator, final boolean consumeSeparator) throws IOException {
        int totalRead = 0;
        // Each pass copies at most CHUNK_SIZE bytes so that count + separator.length fits the
        // cache. A count of 20000 runs as 8096, 8096 and 3808.
        for (int i = 0; i < count; i += CHUNK_SIZE) {
            final int toRead = Math.min(CHUNK_SIZE, count - i);
            final int read = readTillSeparatorInChunks(buffer, start + i, toRead, separator, consumeSeparator);
            totalRead += read;
            // A short chunk means the separator was reached or the stream ended, so a further
            // chunk would read past it.
            if (read < toRead) {
                break;
            }
        }
        return totalRead;
    }

    /**
     * Reads chunk of data from internal buffer until specified separator.
     * @param buffer byte buffer to read data into.
     * @param start Position in buffer at which to begin storing the data.
     * @param count The number of bytes to write.
     * @param separator byte array of bytes to terminate the read (matching bytes are not read)
     * @param consumeSeparator flag indicating if separator bytes should be marked as read after search or left in internal buffer
     * @throws IOException when stream IO error occurs.
     * @return number of bytes actually read, 0 if separator appears immediately
     */
    private int readTillSeparatorInChunks(final byte[] buffer, final int start, final int count, final byte[] separator, final boolean consumeSeparator) throws IOException {
        assert (count + separator.length <= readCachedData.length);
        // Top the cache up to count + separator.length so that a separator starting inside this
        // chunk is fully visible before any byte ahead of it is handed out. A single read may
        // return fewer bytes, so reading goes on until the cache is full or the stream has ended.
        while (!inputStreamEnded && readCachedDataLength < count + separator.length) {
            int read = inputStream.read(readCachedData, readCachedDataLength, count + separator.length - readCachedDataLength);
            if (read <= 0) {
                inputStreamEnded = true;
            }
            // An end-of-stream result of -1 adds nothing to the cache.
            readCachedDataLength += read >= 0 ? read : 0;
        }

        final int index = indexOf(readCachedData, separator, 0, readCachedDataLength);
        // Hand out the bytes up to the separator, or the whole cache when none was found, capped
        // at count.
        final int toReturn = index >= 0 ? Math.min(count, index) : Math.min(count, readCachedDataLength);
        System.arraycopy(readCachedData, 0, buffer, start, toReturn);
        final int add = consumeSeparator && index >= 0 ? separator.length : 0;
        // Shift the unreturned bytes to the front. Without consumeSeparator the separator stays,
        // so the next search finds it at position 0 and returns 0.
        System.arraycopy(readCachedData, toReturn + add, readCachedData, 0, readCachedDataLength - toReturn - add);
        readCachedDataLength -= toReturn + add;
        // Counts bytes leaving the cache, including consumed separators, not bytes merely fetched
        // from the stream.
        bytesRead += toReturn + add;
        return toReturn;
    }

    /**
     * Reads data from input stream until boundary separator.
     * @param buffer byte buffer to read data into.
     * @param offset The byte offset in array where to start.
     * @param count The number of bytes to write.
     * @return number of bytes read, 0 if there is no data available
     * @throws IOException when stream IO error occurs.
     */
    int readTillBoundary(final byte[] buffer, final int offset, final int count) throws IOException {
        return readTillSeparator(buffer, offset, count, boundaryBytes, false);
    }

    /**
     * Reads single line from input stream (used in finding start/end of a part)
     * @param buffer byte buffer to read data into.
     * @param consumeSeparator flag indicating if the line feed should be marked as read or left in internal buffer
     * @return line retrieved, or null if the input stream has ended
     * @throws IOException when stream IO error occurs.
     */
    private String readLine(final byte[] buffer, final boolean consumeSeparator) throws IOException {
        final ByteArrayOutputStream lineBytes = new ByteArrayOutputStream();

        try {
            int read;
            // A read that fills the whole buffer means the line may go on, so keep appending until
            // a shorter read arrives.
            while ((read = readTillSeparator(buffer, 0, buffer.length, lineFeed, consumeSeparator)) == buffer.length) {
                lineBytes.write(buffer, 0, read);
            }
            // null once the stream has ended and the cache is fully drained.
            if (inputStreamEnded && readCachedDataLength == 0) {
                return null;
            }
            lineBytes.write(buffer, 0, read);

            return new String(lineBytes.toByteArray(), 0, lineBytes.size(), encoding);
        } finally {
            lineBytes.close();
        }
    }

    /**
     * Looks for an entry into a larger array.
     * @param array byte buffer to search in.
     * @param checkFor entry to search
     * @param start index to start the search
     * @param count number of elements
     * @return the index of an entry into the larger array or -1 if was not able to find
     */
    private int indexOf(final byte[] array, final byte[] checkFor, final int start, final int count) {
        // checkFor must not be empty, since its first byte is read before any length check. A
        // match must lie wholly inside start .. start + count.
        int startPos = indexOf(array, checkFor[0], start, count);
        while (startPos >= 0 && startPos + checkFor.length <= start + count) {
            int i = 0;
            for (; i < checkFor.length && array[startPos + i] == checkFor[i]; i++) { }
            if (i == checkFor.length) {
                return startPos;
            }
            startPos = indexOf(array, checkFor[0], startPos + 1, count - startPos - 1);
        }
        return -1;
    }

    /**
     * Looks for a byte in an array.
     * @param array byte buffer to search in.
     * @param checkFor byte to search
     * @param start index to start the search
     * @param count number of elements
     * @return the index of the byte in the array or -1 if was not able to find
     */
    private int indexOf(final byte[] array, final byte checkFor, final int start, final int count) {
        for (int i = start; i < start + count; i++) {
            if (array[i] == checkFor) {
                return i;
            }
        }
        return -1;
    }
}
