/*
 * Writes a PUT body into a file, optionally at an offset given by a Content-Range header.
 * processRequest checks preconditions, parses the header into the range fields, then hands a
 * RequestContent view of the request to the inherited put handling. The overridden writeContent
 * uses those fields to place the bytes and to tell whether the upload is complete. An ETag header
 * is added afterwards when the item is a File that has one.
 */
package com.welvevel.webdav.server.handler;

import com.welvevel.webdav.server.DavRequest;
import com.welvevel.webdav.server.DavResponse;
import com.welvevel.webdav.server.Engine;
import com.welvevel.webdav.server.File;
import com.welvevel.webdav.server.Folder;
import com.welvevel.webdav.server.HierarchyItem;
import com.welvevel.webdav.server.Logger;
import com.welvevel.webdav.server.exceptions.DavException;
import com.welvevel.webdav.server.exceptions.LockedException;
import com.welvevel.webdav.server.exceptions.ServerException;
import com.welvevel.webdav.server.exceptions.WebDavStatus;
import com.welvevel.webdav.server.util.RequestUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handles PUT request.
 */
final class PartialPutHandler extends AbstractPutHandler {

    private static final Pattern contentRangePattern = Pattern.compile("\\s*bytes\\s*(\\d+)-(\\d+)/((?:\\d+)|(?:\\*))");
    private long rangeStart;
    private long rangeEnd;
    private long rangeTotal;
    /**
     * Set only when a Content-Range header was parsed; writeContent and
     * RequestContent.getContentLength branch on it.
     */
    private boolean hasContentRange;

    /**
     * Constructor.
     *
     * @param engine Engine object
     * @param logger Logger
     */
    public PartialPutHandler(Engine engine, Logger logger) {
        super(engine, logger);
    }

    public final void processRequest(DavRequest request, DavResponse response, HierarchyItem item) throws DavException, IOException {
        super.processRequest(request, response, item);

        if (!checkPreconditions(item, WebDavStatus.PRECONDITION_FAILED)) {
            return;
        }

        String contentRangeHeader = getRequest().getHeader("Content-Range");
        Matcher m;
        if (contentRangeHeader != null) {
            m = contentRangePattern.matcher(contentRangeHeader);
            // matches() needs the whole header to fit the pattern, so a value like
            // "bytes=0-99/100" is rejected with BAD_REQUEST.
            if (!m.matches()) {
                throw new ServerException(WebDavStatus.BAD_REQUEST);
            }
            rangeStart = Long.decode(m.group(1));
            rangeEnd = Long.decode(m.group(2));
            // An unknown total ("*") is stored as -1.
            rangeTotal = m.group(3).equals("*") ? -1 : Long.decode(m.group(3));
            hasContentRange = true;
        }

        handlePut(item, new RequestContent(this));

        File file;
        if (item instanceof File && (file = (File) item).getEtag() != null) {
            addHeader("ETag", "\"" + file.getEtag() + "\"");
        }
    }

    @Override
    public final boolean getLogInput() {
        return false;
    }

    @Override
    protected final boolean writeContent(File file, InputStream inputStream, long totalLength, String contentType) throws ServerException, IOException, LockedException {
        if (hasContentRange) {
            long bytesWritten = file.write(inputStream, contentType, rangeStart, rangeTotal);
            // The range is complete when the last written byte is rangeEnd: start 100 with 50
            // bytes written gives 100 + 50 - 1 = 149, which matches a header of "bytes
            // 100-149/...".
            return rangeStart + bytesWritten - 1 == rangeEnd;
        } else {
            long totalSize = getRequest().getContentLength();
            long bytes = file.write(inputStream, getRequest().getContentType(), rangeStart, totalSize);
            // Without a range, the write counts as complete when all Content-Length bytes arrived,
            // or when that length is negative (unknown).
            return totalSize == bytes || totalSize < 0;
        }
    }

    /**
     * Supplies the upload data of the current request.
     */
    final class RequestContent implements UploadRequest {

        private final PartialPutHandler handler;
        /**
         * Enclosing handler; processRequest passes this same handler as the constructor argument,
         * so handler and owner refer to one object there.
         */
        private PartialPutHandler owner = PartialPutHandler.this;
        private final InputStream stream;

        public RequestContent(PartialPutHandler handler) throws IOException {
            this.handler = handler;
            // The stream is taken once, and every call to getInputStream returns that same
            // stream.
            stream = owner.request.getInputStream();
        }

        public final Folder getParentFolder() throws DavException {
            return handler.getParentFolder(RequestUtil.getRequestPathAndQueryString(handler.request));
        }

        public final String getItemName() throws ServerException {
            return handler.getDecodedName(RequestUtil.getRequestPath(handler.request));
        }

        public final File getExistingFile() throws ServerException {
            return (File) owner.engine.getHierarchyItem(RequestUtil.getRequestPathAndQueryString(handler.request));
        }

        public final InputStream getInputStream() {
            return stream;
        }

        public final long getContentLength() {
            // With a Content-Range, the full file length from the header is reported instead of
            // this request's body length, which is -1 for "*".
            if (owner.hasContentRange)
                return handler.rangeTotal;
            return owner.request.getContentLength();
        }

        public final String getContentType() {
            return handler.request.getContentType();
        }
    }
}
