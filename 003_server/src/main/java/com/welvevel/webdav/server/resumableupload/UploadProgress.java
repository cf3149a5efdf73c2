package com.welvevel.webdav.server.resumableupload;

import com.welvevel.webdav.server.exceptions.ServerException;

import java.util.List;

/**
 * Set of files pending upload. Own implementation must inherit this interface and provide all required methods.
 */
public interface UploadProgress extends ResumableUploadBase {

    /**
     * Gets the set of resumable uploads
     * @return set of resumable uploads.
     * @throws com.welvevel.webdav.server.exceptions.ServerException An unexpected error has occurred.
     */
    List<? extends ResumableUpload> getUploadProgress() throws ServerException;

}
