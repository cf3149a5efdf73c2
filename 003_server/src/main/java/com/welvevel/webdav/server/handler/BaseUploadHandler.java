package com.welvevel.webdav.server.handler;

import com.welvevel.webdav.server.Engine;
import com.welvevel.webdav.server.File;
import com.welvevel.webdav.server.Folder;
import com.welvevel.webdav.server.HierarchyItem;
import com.welvevel.webdav.server.Lock;
import com.welvevel.webdav.server.Logger;
import com.welvevel.webdav.server.deltav.AutoVersion;
import com.welvevel.webdav.server.deltav.History;
import com.welvevel.webdav.server.deltav.VersionableItem;
import com.welvevel.webdav.server.exceptions.ConflictException;
import com.welvevel.webdav.server.exceptions.DavException;
import com.welvevel.webdav.server.exceptions.LockedException;
import com.welvevel.webdav.server.exceptions.PreconditionFailedException;
import com.welvevel.webdav.server.exceptions.ServerException;
import com.welvevel.webdav.server.exceptions.WebDavStatus;
import com.welvevel.webdav.server.resumableupload.ResumableUpload;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class represents the basic behavior for methods handling upload.
 */
abstract class BaseUploadHandler extends BaseDavHandler {
    /**
     * Represents information for uploaded file
     */
    protected interface UploadItemInfo {
        /**
         * Gets parent folder
         *
         * @return parent folder
         * @throws DavException
         */
        Folder getParent() throws DavException;

        /**
         * Gets name of uploading file
         *
         * @return name of uploading file
         * @throws ServerException
         */
        String getName() throws ServerException;

        /**
         * Get uploading file {@link File}
         *
         * @return uploading file
         * @throws ServerException
         */
        File getItem() throws ServerException;

        /**
         * Gets input stream with uploading file content
         *
         * @return uploading file content
         */
        InputStream getStream();

        /**
         * Gets content length of uploading file
         *
         * @return uploading file content length
         */
        long getContentLength();

        /**
         * Gets content type of uploading file
         *
         * @return uploading file content type
         */
        String getContentType();
    }

    public BaseUploadHandler(Engine engine, Logger log) {
        super(engine, log);
    }

    /**
     * Checks conditions for uploading file to the locked file
     * @param item   uploading file
     * @throws ServerException
     */
    protected void checkLockCondition(HierarchyItem item) throws ServerException {
        // Only items that implement Lock are checked, so a null item (a new file) passes. If the
        // client sent lock tokens but the item holds no active lock, the upload fails as
        // precondition failed.
        if (item instanceof Lock) {
            Lock itemLock = (Lock) item;
            if (Engine.getClientLockTokens(getRequest()).size() > 0 && !IfHelper.hasActiveLocks(itemLock)) {
                throw new ServerException(WebDavStatus.PRECONDITION_FAILED);
            }
        }
    }


    /**
     * Process uploading file.
     *
     * @param item existing item to process, or null if a new file is created
     * @param itemInfo information about the uploaded file
     * @throws DavException
     * @throws IOException
     */
    protected void processFileUpload(HierarchyItem item, UploadItemInfo itemInfo)
            throws DavException, IOException {
        checkLockCondition(item);

        // A null history means the item supports versioning but is not under version control yet.
        VersionableItem verItem = item instanceof VersionableItem ? (VersionableItem) item : null;
        History history = verItem == null ? null : verItem.getVersionHistory();

        // A null item means the target does not exist yet, so a new file is created and the
        // response is Created rather than OK.
        if (item == null) {
            createNewFile(itemInfo);
            setStatus(WebDavStatus.CREATED);
        } else if (verItem != null && (getEngine().getAutoPutUnderVersionControl() || history != null)) {
            // The item is put under version control first so that autoVersionLogic has a history
            // to check out and check in against.
            if (history == null) {
                verItem.putUnderVersionControl(true);
            }
            autoVersionLogic(verItem, itemInfo.getStream(), itemInfo.getContentLength(), itemInfo.getContentType());
            setStatus(WebDavStatus.OK);
        } else if (item instanceof File) {
            updateFileData((File) item, itemInfo.getStream(), itemInfo.getContentLength(), itemInfo.getContentType());
            setStatus(WebDavStatus.OK);
        } else {
            // Any other existing item, such as a folder, cannot take uploaded content.
            throw new ServerException(WebDavStatus.NOT_ALLOWED);
        }
    }

    /**
     * Put file under version control if enabled in options
     *
     * @param verItem File to put under version control
     */
    protected void autoPutUnderVersionControl(VersionableItem verItem) throws ServerException, LockedException {
        // Does nothing when the engine option is off or the item is null.
        if (getEngine().getAutoPutUnderVersionControl() && verItem != null) {
            verItem.putUnderVersionControl(true);
        }
    }

    /**
     * Auto version logic.
     *
     * @param verItem
     * @param inputStream
     * @param contentLength
     * @param contentType
     * @throws DavException
     * @throws IOException
     */
    protected void autoVersionLogic(VersionableItem verItem, InputStream inputStream, long contentLength, String contentType) throws DavException, IOException {
        // Each cast is null when the item lacks that interface. Only File is required; Lock and
        // ResumableUpload only change how check-in is handled.
        File file  = verItem instanceof File ? (File) verItem : null;
        Lock lockItem = verItem instanceof Lock ? (Lock) verItem : null;
        ResumableUpload resItem = verItem instanceof ResumableUpload ? (ResumableUpload) verItem : null;

        if (file == null) {
            throw new PreconditionFailedException();
        }
        // Captured before any checkout so later steps can tell whether this request did the
        // checkout.
        boolean isCheckedOut = verItem.isCheckedOut();
        boolean autoCheckIn = false;
        AutoVersion autoVersion = verItem.getAutoVersion();
        // If this request checked the item out, it checks it in again after writing. If the item
        // was already checked out, it is checked in only when a resumable upload was flagged for
        // check-in on completion and its last part has arrived.
        if (autoVersion == AutoVersion.CheckOutCheckIn) {
            if (!isCheckedOut) {
                verItem.checkOut();
                verItem.setAutoCheckIn(false);
                if (resItem != null) {
                    resItem.setCheckInOnFileComplete(true);
                }
            }
            boolean fileComplete = updateFileData(file, inputStream, contentLength, contentType);
            if (!isCheckedOut || (fileComplete && resItem != null && resItem.getCheckInOnFileComplete())) {
                verItem.checkIn();
            }
        } else if (autoVersion == AutoVersion.CheckOutUnlockedCheckIn) {
            if (!isCheckedOut) {
                verItem.checkOut();
                verItem.setAutoCheckIn(true);
                if (resItem != null) {
                    resItem.setCheckInOnFileComplete(true);
                }
            }
            boolean fileComplete = updateFileData(file, inputStream, contentLength, contentType);
            if (!isCheckedOut || fileComplete && resItem != null && resItem.getCheckInOnFileComplete()) {
                if (lockItem != null && !IfHelper.hasActiveLocks(lockItem)) {
                    verItem.checkIn();
                }
            }
        } else if (autoVersion == AutoVersion.CheckOut) {
            if (!isCheckedOut) {
                verItem.checkOut();
                autoCheckIn = true;
            }
            updateFileData(file, inputStream, contentLength, contentType);
            if (autoCheckIn) {
                verItem.setAutoCheckIn(true);
            }
        } else if (autoVersion == AutoVersion.LockedCheckOut) {
            if (!isCheckedOut && lockItem != null && IfHelper.hasActiveLocks(lockItem)) {
                verItem.checkOut();
                autoCheckIn = true;
            }
            if (!verItem.isCheckedOut()) {
                throw new ConflictException();
            }
            boolean fileComplete = updateFileData(file, inputStream, contentLength, contentType);
            // The automatic flag is set only once content is complete.
            if (fileComplete && autoCheckIn) {
                verItem.setAutoCheckIn(autoCheckIn);
            }
        } else {
            // In any other mode, the item must have been checked out explicitly beforehand.
            if (!isCheckedOut) {
                throw new ConflictException();
            }
            updateFileData(file, inputStream, contentLength, contentType);
        }
    }

    /**
     * Creates new file with provided content.
     *
     * @param itemInfo information about the uploaded file
     * @throws DavException
     * @throws IOException
     */
    private void createNewFile(UploadItemInfo itemInfo) throws DavException, IOException {
        Folder parent = itemInfo.getParent();
        String name = itemInfo.getName();
        // Runs before the file is created so a missing parent fails without side effects.
        requireParentExists(parent);

        File newFile = IfHelper.createFile(parent, name);

        updateContentAndPutUnderVersionControl(newFile, itemInfo.getStream(), itemInfo.getContentLength(), itemInfo.getContentType());
    }

    /**
     * Updates content of the specified file.
     *
     * @param file       File to update
     * @param inputStream   New file content.
     * @param contentLength New file content length
     * @param contentType  New file content type
     * @return true if the file content is complete
     * @throws ServerException
     * @throws IOException
     * @throws LockedException
     */
    protected abstract boolean updateFileData(File file, InputStream inputStream, long contentLength, String contentType) throws ServerException, IOException, LockedException;

    /**
     * Update File contents and put file under version control if needed.
     *
     * @param file
     * @param inputStream
     * @param contentLength
     * @param contentType
     * @throws ServerException
     * @throws IOException
     * @throws LockedException
     */
    private void updateContentAndPutUnderVersionControl(File file, InputStream inputStream, long contentLength, String contentType)
            throws ServerException, IOException, LockedException {
        // A null file writes nothing and raises no error.
        if (file != null) {
            boolean fileComplete = updateFileData(file, inputStream, contentLength, contentType);
            // Version control starts only once the content is complete, so a partial resumable
            // upload is not versioned.
            if (fileComplete && file instanceof VersionableItem) {
                autoPutUnderVersionControl((VersionableItem) file);
            }
        }
    }
}
