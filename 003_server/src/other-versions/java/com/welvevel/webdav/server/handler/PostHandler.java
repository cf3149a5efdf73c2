package com.welvevel.webdav.server.handler;

import com.welvevel.webdav.server.Engine;
import com.welvevel.webdav.server.File;
import com.welvevel.webdav.server.Folder;
import com.welvevel.webdav.server.HierarchyItem;
import com.welvevel.webdav.server.Logger;
import com.welvevel.webdav.server.exceptions.DavException;
import com.welvevel.webdav.server.exceptions.ItemResponse;
import com.welvevel.webdav.server.exceptions.LockedException;
import com.welvevel.webdav.server.exceptions.ServerException;
import com.welvevel.webdav.server.exceptions.WebDavStatus;
import com.welvevel.webdav.server.http.DavRequest;
import com.welvevel.webdav.server.http.DavResponse;
import com.welvevel.webdav.server.resumableupload.PostReader;
import com.welvevel.webdav.server.util.RequestUtil;
import com.welvevel.webdav.server.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.stream.XMLStreamException;

/**
 * Request handler.
 */
final class PostHandler extends PutHandlerBase {

    /**
     * Instantiate a new PostHandler object.
     *
     * @param engine       WebDAV Engine
     * @param logger The logger.
     */
    public PostHandler(Engine engine, Logger logger) {
        super(engine, logger);
    }

    /**
     * Request input of POST is not logged.
     *
     * @return True if input should be logged.
     */
    @Override
    public final boolean getLogInput() {
        // Returning false keeps the multipart body, which can hold whole uploaded files, out of
        // the log.
        return false;
    }

    @Override
    public final void processRequest(DavRequest request, DavResponse response, HierarchyItem item) throws DavException, IOException {
        super.processRequest(request, response, item);
        if (!checkPreconditions(item, WebDavStatus.PRECONDITION_FAILED)) {
            return;
        }
        String contentType = request.getContentType();
        // Only multipart/form-data bodies, matched case-insensitively by prefix, are processed.
        // Any other POST gets a bare 200 with no changes.
        if (!StringUtil.isNullOrEmpty(contentType) && contentType.toLowerCase().startsWith("multipart/form-data")) {
            response.setContentType("text/html");
            String contentEncoding = this.request.getHeader("Content-Encoding");
            String boundary = null;
            int pos;
            // The boundary is the rest of the header after "boundary=", taken as is. For example,
            // "multipart/form-data; boundary=xyz" gives "xyz".
            if ((pos = contentType.indexOf("boundary=")) > 0) {
                boundary = contentType.substring(pos + 9);
            }
            if (StringUtil.isNullOrEmpty(contentEncoding)) {
                // UTF8 is the default when the request has no Content-Encoding.
                contentEncoding = "UTF8";
            }
            PostReader postReader = new PostReader(this.request.getInputStream(), boundary, contentEncoding, this.request.getContentLength());
            while (postReader.moveNext()) {
                if (!postReader.isFile()) {
                    continue;
                }
                String itemName;
                Folder folder;
                if (item instanceof Folder) {
                    folder = (Folder) item;
                    // Any client path in the part's file name is dropped on both / and \. For
                    // example, "C:\docs\a.txt" becomes "a.txt" and "dir/b.txt" becomes "b.txt". A
                    // name made only of slashes splits into zero parts and is skipped.
                    String[] parts = postReader.getFileName().split("[/]");
                    if (parts.length == 0) {
                        continue;
                    }
                    parts = parts[parts.length - 1].split("\\\\");
                    itemName = parts[parts.length - 1];
                } else {
                    // When the target is not a folder, every file part is written to the request
                    // path itself. With several parts, each one targets the same item.
                    folder = getParentFolder(RequestUtil.getRequestPath(this.request));
                    itemName = getItemName(RequestUtil.getRequestPath(this.request));
                }
                // Parts whose file name or target name comes out empty are skipped.
                if (StringUtil.isNullOrEmpty(itemName)) {
                    continue;
                }
                PutRequest file = new UploadedPart(folder, itemName, engine, postReader.getContentStream(), postReader.getContentStream().getLength(), postReader.getContentType());
                // A null existing file means the part creates a new item.
                handlePut(file.getExistingFile(), file);
            }
            // The multistatus body reports only the request URL with 200, however many parts were
            // saved.
            MultistatusResponseWriter writer = new MultistatusResponseWriter(this.request, this.response, engine.getResponseCharacterEncoding());
            try {
                writer.startMultiStatusResponse();
                writer.addStatusResponse(new ItemResponse(RequestUtil.getRequestPathAndQueryString(this.request), WebDavStatus.OK, null, null));
                writer.endMultiStatusResponse();
            } catch (XMLStreamException e) {
                throw new ServerException(e);
            }
        }
        setResponseStatus(WebDavStatus.OK);
    }

    /**
     * Write content to the file.
     *
     * @param file     File to write.
     * @param stream   Content to write.
     * @param length   The length.
     * @param mimeType Type of the MIME.
     * @return True if content was written.
     * @throws ServerException Error code if there was exception.
     * @throws IOException     IO error.
     * @throws LockedException The specified resource is locked and client didn't supplied lock token.
     */
    @Override
    protected final boolean writeContent(File file, InputStream stream, long length, String mimeType) throws ServerException, IOException, LockedException {
        // The whole stream is written from offset 0 with the file's own content type, and the
        // method always returns true.
        file.write(stream, file.getContentType(), 0, length);
        return true;
    }

    /**
     * Handles POST request part uploads.
     */
    final class UploadedPart implements PutRequest {

        private final Folder folder;
        private final String name;
        private final Engine engine;
        private final InputStream contentStream;
        private final String contentType;
        private long length;

        /**
         * Instantiate a new UploadedPart object.
         *
         * @param folder        Folder to upload file to.
         * @param name          File name.
         * @param engine        WebDAV Engine
         * @param contentStream File content stream.
         * @param length        File length.
         * @param contentType   File MIME type.
         */
        public UploadedPart(Folder folder, String name, Engine engine, InputStream contentStream, long length, String contentType) {
            this.folder = folder;
            this.name = name;
            this.length = length;
            this.engine = engine;
            this.contentStream = contentStream;
            this.contentType = contentType;
        }

        /**
         * Gets the folder to which file should be uploaded to.
         *
         * @return Folder to which file should be uploaded to.
         */
        @Override
        public final Folder getFolder() {
            return folder;
        }

        /**
         * Gets the name of the file that should be uploaded.
         *
         * @return The name of the file that should be uploaded.
         */
        @Override
        public final String getName() {
            return name;
        }

        /**
         * Gets the existing file.
         *
         * @return The  file.
         * @throws ServerException Error code if there was exception.
         */
        @Override
        public final File getExistingFile() throws ServerException {
            String folderPath = folder.getPath();
            // The folder path and name are joined with exactly one slash, so "/docs" and "/docs/"
            // both give "/docs/a.txt". A folder at that path counts as no existing file.
            HierarchyItem existingFile = engine.getHierarchyItem(folderPath + (folderPath.endsWith("/") ? "" : "/") + name);
            if (existingFile instanceof File) {
                return (File) existingFile;
            }
            return null;
        }

        /**
         * Gets the content stream.
         *
         * @return The content stream.
         */
        @Override
        public final InputStream getContentStream() {
            return contentStream;
        }

        /**
         * Gets the length.
         *
         * @return The length.
         */
        @Override
        public final long getLength() {
            return length;
        }

        /**
         * Gets the type of the content.
         *
         * @return The type of the content.
         */
        @Override
        public final String getContentType() {
            return contentType;
        }
    }
}
