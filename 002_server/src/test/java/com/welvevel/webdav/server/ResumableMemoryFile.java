/*
 * Adds resumable-upload reporting to MemoryFile. Each write records its length argument as the
 * total, bytes uploaded is the current content size, and the last-chunk time is the modified
 * stamp. A file reports only itself as upload progress, while UploadFolder creates such files and
 * reports every resumable child. Progress can therefore be asked of either the file or its folder,
 * and cancelling removes the file from its parent.
 */
package com.welvevel.webdav.server;

import com.welvevel.webdav.server.resumableupload.ResumableUpload;
import com.welvevel.webdav.server.resumableupload.UploadProgress;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * In-memory file taking part in resumable uploads: it keeps the whole length PUT announces,
 * reports its own progress and removes itself when the upload is cancelled.
 */
public class ResumableMemoryFile extends MemoryFile implements ResumableUpload, UploadProgress {
    public long totalContentLength = -1;
    private boolean checkInOnFileComplete;

    public ResumableMemoryFile(String name) {
        super(name);
    }

    @Override
    public long write(InputStream contentStream, String contentType, long offset, long length, long expectedEntityLength) throws IOException {
        // Records this call's length before delegating; expectedEntityLength goes to totalFileSize
        // instead.
        totalContentLength = length;
        return super.write(contentStream, contentType, offset, length, expectedEntityLength);
    }

    @Override
    public void cancelUpload() {
        delete();
    }

    @Override
    public long getLastChunkSaved() {
        // The stamp MemoryFile.write sets from the clock, or the fixed default before any write.
        return modified;
    }

    @Override
    public long getBytesUploaded() {
        // Writing 50 bytes at offset 100 leaves content 150 long, since write drops everything
        // past offset plus the data.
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

    @Override
    public List<? extends ResumableUpload> getUploadProgress() {
        return Collections.singletonList(this);
    }

    /** Folder whose new files are resumable; it reports the progress of their uploads. */
    public static class UploadFolder extends MemoryFolder implements UploadProgress {
        public UploadFolder(String name) {
            super(name);
        }

        @Override
        public File createFile(String name) {
            return add(new ResumableMemoryFile(name));
        }

        @Override
        public List<? extends ResumableUpload> getUploadProgress() {
            // Direct children only; uploads inside nested folders are not listed.
            List<ResumableMemoryFile> uploads = new ArrayList<ResumableMemoryFile>();
            for (MemoryItem child : children) {
                if (child instanceof ResumableMemoryFile) {
                    uploads.add((ResumableMemoryFile) child);
                }
            }
            return uploads;
        }
    }
}
