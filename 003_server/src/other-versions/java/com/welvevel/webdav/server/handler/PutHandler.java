package com.welvevel.webdav.server.handler;

import com.welvevel.webdav.server.Engine;
import com.welvevel.webdav.server.File;
import com.welvevel.webdav.server.Folder;
import com.welvevel.webdav.server.HierarchyItem;
import com.welvevel.webdav.server.Logger;
import com.welvevel.webdav.server.exceptions.DavException;
import com.welvevel.webdav.server.exceptions.LockedException;
import com.welvevel.webdav.server.exceptions.ServerException;
import com.welvevel.webdav.server.exceptions.WebDavStatus;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handler for PUT http method.
 */
class PutHandler extends BaseUploadHandler {

    private static final Pattern contentRangeRegex = Pattern.compile("\\s*bytes\\s*(\\d+)-(\\d+)/((?:\\d+)|(?:\\*))");
    /**
     * These fields stay 0 when there is no Content-Range, so a plain PUT writes from offset 0.
     */
    private long start;
    private long end;
    private long length;

    private boolean hasContentRange;

    /**
     * Creates new instance of this class
     *
     * @param engine Current Engine
     * @param log  Current Logger
     */
    public PutHandler(Engine engine, Logger log) {
        super(engine, log);
    }

    /**
     * Processes HTTP request.
     *
     * @param request  Current servlet request
     * @param response Current servlet response
     * @throws ServerException     If some error occurs during processing
     * @throws DavException        If some error occurs during processing
     * @throws IOException         If some error occurs during processing
     * @throws java.io.IOException If error occured
     */
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, HierarchyItem requestedItem) throws DavException, IOException {
        super.processRequest(request, response, requestedItem);
        parseContentRange();
        BaseUploadHandler.UploadItemInfo itemInfo = new ItemInfo(this);
        processFileUpload(requestedItem, itemInfo);
    }

    /**
     * Whether to log body of this request.
     *
     * @return Always returns false to shorten logging information
     */
    @Override
    public boolean getLogInput() {
        return false;
    }

    /**
     * Gets range of requested byte sequence.
     *
     * @throws ServerException If error occured.
     */
    private void parseContentRange() throws ServerException {
        String contentRange = getRequest().getHeader("Content-Range");
        if (contentRange != null) {
            Matcher match = contentRangeRegex.matcher(contentRange);
            if (!match.matches()) {
                throw new ServerException(WebDavStatus.BAD_REQUEST);
            }
            // Numbers are decimal, and one beyond long range is a bad request.
            try {
                this.start = Long.parseLong(match.group(1));
                this.end = Long.parseLong(match.group(2));
                // "*" means the total length is unknown, which is stored as -1.
                this.length = match.group(3).equals("*") ? -1 : Long.parseLong(match.group(3));
            } catch (NumberFormatException e) {
                throw new ServerException(WebDavStatus.BAD_REQUEST);
            }
            this.hasContentRange = true;
        }
    }

    @Override
    protected boolean updateFileData(File file, InputStream inputStream, long contentLength, String contentType) throws ServerException, IOException, LockedException {
        // Returns true when the upload is complete. For example, start 100, 100 bytes written and
        // end 199 gives 100+100-1 = 199, so it is complete.
        if (hasContentRange) {
            long written = file.write(inputStream, contentType, start, length);
            return start + written - 1 == end;
        } else {
            // Without a range, the file is complete when all Content-Length bytes were written. It
            // is also complete when the length is unknown (-1).
            int cLength = getRequest().getContentLength();
            return cLength == file.write(inputStream, getRequest().getContentType(), start, cLength) || cLength < 0;
        }
    }

    /**
     * The request stream is taken once, at construction.
     */
    private class ItemInfo implements UploadItemInfo {
        private final PutHandler handler;
        private final InputStream stream;

        public ItemInfo(PutHandler handler) throws IOException {
            this.handler = handler;
            stream = getRequest().getInputStream();
        }

        @Override
        public Folder getParent() throws DavException {
            return handler.getParent(handler.getRequestPath());
        }

        @Override
        public String getName() throws ServerException {
            return handler.getName(handler.getRequestPath());
        }

        @Override
        public File getItem() throws ServerException {
            return (File) getEngine().getHierarchyItem(handler.getRequestPathAndQueryString());
        }

        @Override
        public InputStream getStream() {
            return stream;
        }

        @Override
        public long getContentLength() {
            // With a range, this is the total size from the header (-1 for "*"), not the size of
            // this chunk.
            return hasContentRange ? handler.length : getRequest().getContentLength();
        }

        @Override
        public String getContentType() {
            return handler.getRequest().getContentType();
        }
    }
}
