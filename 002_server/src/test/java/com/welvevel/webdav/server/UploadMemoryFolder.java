package com.welvevel.webdav.server;

import com.welvevel.webdav.server.resumableupload.ResumableUpload;
import com.welvevel.webdav.server.resumableupload.UploadProgress;

import java.util.ArrayList;
import java.util.List;

/**
 * In-memory folder that reports the progress of the uploads of its files for tests.
 */
public class UploadMemoryFolder extends MemoryFolder implements UploadProgress {

    public UploadMemoryFolder(String name) {
        super(name);
    }

    @Override
    public List<? extends ResumableUpload> getUploadProgress() {
        List<UploadMemoryFile> uploads = new ArrayList<UploadMemoryFile>();
        for (MemoryItem child : children) {
            if (child instanceof UploadMemoryFile) {
                uploads.add((UploadMemoryFile) child);
            }
        }
        return uploads;
    }

    /**
     * File being uploaded: the bytes it has of the total announced.
     */
    public static class UploadMemoryFile extends MemoryFile implements ResumableUpload, UploadProgress {

        public UploadMemoryFile(String name, String text, long totalFileSize) {
            super(name, text);
            this.totalFileSize = totalFileSize;
        }

        @Override
        public List<? extends ResumableUpload> getUploadProgress() {
            List<UploadMemoryFile> uploads = new ArrayList<UploadMemoryFile>();
            uploads.add(this);
            return uploads;
        }

        @Override
        public void cancelUpload() {
            content = new byte[0];
        }

        @Override
        public long getLastChunkSaved() {
            return modified;
        }

        @Override
        public long getBytesUploaded() {
            return content.length;
        }

        @Override
        public long getTotalContentLength() {
            return totalFileSize;
        }

        @Override
        public boolean getCheckInOnFileComplete() {
            return false;
        }

        @Override
        public void setCheckInOnFileComplete(boolean checkInOnFileComplete) {
        }
    }
}
