package com.welvevel.webdav.server.resumableupload;

/**
 * An item that takes part in resumable uploads: a file being uploaded ({@link ResumableUpload}) or
 * a folder that reports upload progress ({@link UploadProgress}).
 */
public interface ResumableUploadBase {
}
