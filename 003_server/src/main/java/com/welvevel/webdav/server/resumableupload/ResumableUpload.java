package com.welvevel.webdav.server.resumableupload;

import com.welvevel.webdav.server.exceptions.LockedException;
import com.welvevel.webdav.server.exceptions.ServerException;

/**
 * This interface represents one file which current user uploads. Own implementation must inherit this interface and
 * provide all required methods.
 */
public interface ResumableUpload extends ResumableUploadBase {

    /**
     * Abort the upload and remove the file.
     * @throws com.welvevel.webdav.server.exceptions.LockedException Current item is locked.
     * @throws com.welvevel.webdav.server.exceptions.ServerException An unexpected error has occurred.
     */
    void cancelUpload() throws LockedException, ServerException;

    /**
     * Gets the time when the last chunk was saved.
     * @return time when the last chunk was saved.
     * @throws com.welvevel.webdav.server.exceptions.ServerException An unexpected error has occurred.
     */
    long getLastChunkSaved() throws ServerException;

    /**
     * Gets number of bytes uploaded so far.
     * @return number of bytes uploaded so far.
     * @throws com.welvevel.webdav.server.exceptions.ServerException An unexpected error has occurred.
     */
    long getBytesUploaded() throws ServerException;

    /**
     * Gets total length of the file being uploaded.
     * @return total length of the file being uploaded.
     * @throws com.welvevel.webdav.server.exceptions.ServerException An unexpected error has occurred.
     */
    long getTotalContentLength() throws ServerException;

    /**
     * Gets if file should be check in when upload has completed.
     * This method is intended to be invoked when file is locked and check in operation is being performed by original lock owner.
     * true if file should be checked in when upload has completed.
     * false if file did not checked in when upload has completed.
     * @throws com.welvevel.webdav.server.exceptions.ServerException An unexpected error has occurred.
     * @return if file should be check in when upload has completed
     */
    boolean getCheckInOnFileComplete() throws ServerException;

    /**
     * Sets if file should be check in when upload has completed.
     * This method is intended to be invoked when file is locked and check in operation is being performed by original lock owner.
     * true if file should be checked in when upload has completed.
     * false if file did not checked in when upload has completed.
     * @throws com.welvevel.webdav.server.exceptions.ServerException An unexpected error has occurred.
     * @param checkInOnFileComplete if file should be check in when upload has completed
     */
    void setCheckInOnFileComplete(boolean checkInOnFileComplete) throws ServerException;
}
