package com.welvevel.webdav.server;

import com.welvevel.webdav.server.resumableupload.ResumableUpload;

import java.io.IOException;
import java.io.InputStream;

/**
 * In-memory file taking part in resumable uploads: it keeps the whole length PUT announces and
 * removes itself when the upload is cancelled.
 */
public class ResumableMemoryFile extends MemoryFile implements ResumableUpload {
    public long totalContentLength = -1;
    private long lastChunkSaved;
    private boolean checkInOnFileComplete;

    public ResumableMemoryFile(String name) {
        super(name);
    }

    @Override
    public long write(InputStream contentStream, String contentType, long offset, long length, long expectedEntityLength) throws IOException {
        totalContentLength = length;
        lastChunkSaved = System.currentTimeMillis();
        return super.write(contentStream, contentType, offset, length, expectedEntityLength);
    }

    @Override
    public void cancelUpload() {
        delete();
    }

    @Override
    public long getLastChunkSaved() {
        return lastChunkSaved;
    }

    @Override
    public long getBytesUploaded() {
        return content.length;
    }

    @Override
    public long getTotalContentLength() {
        return totalContentLength;
    }

    @Override
    public boolean getCheckInOnFileComplete() {
        return checkInOnFileComplete;
    }

    @Override
    public void setCheckInOnFileComplete(boolean checkInOnFileComplete) {
        this.checkInOnFileComplete = checkInOnFileComplete;
    }

    /** Folder whose new files are resumable. */
    public static class UploadFolder extends MemoryFolder {
        public UploadFolder(String name) {
            super(name);
        }

        @Override
        public File createFile(String name) {
            return add(new ResumableMemoryFile(name));
        }
    }
}
