package com.welvevel.webdav.server.resumableupload;

import java.io.IOException;
import java.io.InputStream;

/**
 * Body of the current entry of a multipart POST request, as {@link PostReader#getContentStream()}
 * gives it: reads up to the next boundary.
 */
public class ContentStream extends InputStream {

    private final PostReader reader;
    private final long length;

    /**
     * @param reader reader of the request.
     * @param length length of the entry, -1 when not known.
     */
    ContentStream(PostReader reader, long length) {
        this.reader = reader;
        this.length = length;
    }

    /**
     * Gets the length of the entry.
     * @return length of the entry, -1 when not known.
     */
    public long getLength() {
        return length;
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        return read(b, 0, 1) == 1 ? b[0] & 0xff : -1;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        int read = reader.readTillBoundary(b, off, len);
        return read > 0 ? read : -1;
    }
}
