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
 * Provides method for uploading files to server.
 */
abstract class AbstractPutHandler extends AbstractDavMethodHandler {

    /**
     * Constructs new instance of {@link AbstractPutHandler}.
     *
     * @param engine instance of WebDAV engine.
     * @param logger instance of logger.
     */
    public AbstractPutHandler(Engine engine, Logger logger) {
        super(engine, logger);
    }

    /**
     * Handles PUT requests.
     *
     * @param item {@link HierarchyItem} instance that has to be modified with PUT request.
     *             Can be null if item has to be created at targetUrl.
     * @param uploadRequest {@link UploadRequest} object that represents upload request.
     * @throws DavException If WebDAV exception occurs.
     * @throws IOException  If I/O exception occurs.
     */
    final void handlePut(HierarchyItem item, UploadRequest uploadRequest) throws DavException, IOException {
        // When the client sends lock tokens but the item holds no active lock, the request fails
        // with 412 before anything is created or written.
        if (item instanceof Lock) {
            Lock lock = (Lock) item;

            if (getRequest().getClientLockTokens().size() > 0 && !IfHelper.hasActiveLocks(lock)) {
                throw new ServerException(WebDavStatus.PRECONDITION_FAILED);
            }
        }

        // A null versionableItem means the item cannot be versioned at all. A null history means
        // it can be versioned but is not under version control yet.
        VersionableItem versionableItem = item instanceof VersionableItem ? (VersionableItem) item : null;
        History versionHistory = versionableItem == null ? null : versionableItem.getVersionHistory();

        // A null item means nothing exists at the target URL, so the file is created under the
        // parent named by the upload request.
        if (item == null) {
            // Create a new file at the targetUrl location
            Folder parentFolder = uploadRequest.getParentFolder();
            String newItemName = uploadRequest.getItemName();

            requireFolder(parentFolder);
            File newFile = IfHelper.createFile(parentFolder, newItemName);
            // The resource id header is written right after creation and before the content, so it
            // is sent even when the body arrives only in part.
            writeResourceIdHeader(newFile);

            InputStream stream = uploadRequest.getInputStream();
            long contentLength = uploadRequest.getContentLength();
            String contentType = uploadRequest.getContentType();
            // writeContent returns true only when the whole file has arrived. A partial first
            // chunk leaves the new file outside version control; the existing-item branch below
            // puts it under control on a later PUT.
            if (newFile != null && writeContent(newFile, stream, contentLength, contentType)
                    && newFile instanceof VersionableItem) {
                // auto put under version control
                VersionableItem newVersionableItem = (VersionableItem) newFile;
                if (getEngine().getAutoPutUnderVersionControl() && newVersionableItem != null) {
                    newVersionableItem.putUnderVersionControl(true);
                }
            }

            // 201 is set whether or not the whole body was received.
            setStatus(WebDavStatus.CREATED);
            return;
        }

        // It should be a file resource to perform PUT operations
        if (versionableItem != null && (getEngine().getAutoPutUnderVersionControl() || versionHistory != null)) {

            // With auto-versioning on, an unversioned item is put under version control first, so
            // the write always follows one of the auto-version modes below.
            if (versionHistory == null) {
                versionableItem.putUnderVersionControl(true);
            }

            File file = versionableItem instanceof File ? (File) versionableItem : null;
            Lock lock = versionableItem instanceof Lock ? (Lock) versionableItem : null;
            ResumableUpload resumableUpload = versionableItem instanceof ResumableUpload ? (ResumableUpload) versionableItem : null;

            // Only files accept content; a versionable item that is not a File fails with 412.
            if (file == null) {
                throw new PreconditionFailedException();
            }

            // The checked-out state is read before any automatic checkout. The later tests use it
            // to tell whether this request made the checkout.
            boolean checkedOut = versionableItem.isCheckedOut();
            AutoVersion autoVersion = versionableItem.getAutoVersion();

            if (autoVersion == AutoVersion.CheckOutCheckIn) {
                // auto-checkout-checkin item
                if (!checkedOut) {
                    versionableItem.checkOut();
                    // Check-in happens explicitly in this method, so auto check-in stays off. The
                    // resumable flag lets a later chunk, which sees the item already checked out,
                    // check it in once the file completes.
                    versionableItem.setAutoCheckIn(false);
                    if (resumableUpload != null) {
                        resumableUpload.setCheckInOnFileComplete(true);
                    }
                }

                boolean save = writeContent(file, uploadRequest.getInputStream(), uploadRequest.getContentLength(), uploadRequest.getContentType());

                // If this request checked the item out, it is checked in even when save is false,
                // unless the item takes resumable uploads: then the completing chunk checks it in.
                // Otherwise only a completed resumable upload with the flag set triggers check-in.
                if ((!checkedOut && (save || resumableUpload == null)) || (save && resumableUpload != null && resumableUpload
                        .getCheckInOnFileComplete())) {
                    versionableItem.checkIn();
                }

            } else if (autoVersion == AutoVersion.CheckOutUnlockedCheckIn) {
                // auto-checkout-unlocked-checkin item
                if (!checkedOut) {
                    versionableItem.checkOut();
                    // Unlike CheckOutCheckIn, this mode leaves auto check-in on.
                    versionableItem.setAutoCheckIn(true);
                    if (resumableUpload != null) {
                        resumableUpload.setCheckInOnFileComplete(true);
                    }
                }

                boolean save = writeContent(file, uploadRequest.getInputStream(), uploadRequest.getContentLength(), uploadRequest.getContentType());

                if ((!checkedOut && (save || resumableUpload == null)) ||
                        (save && resumableUpload != null && resumableUpload.getCheckInOnFileComplete())) {
                    // check in only if resource is new or file upload is complete, and it is not locked.
                    if (lock == null || !IfHelper.hasActiveLocks(lock)) {
                        // An item without active locks, or one that cannot be locked at all, is
                        // checked in.
                        versionableItem.checkIn();
                    }
                }

            } else if (autoVersion == AutoVersion.CheckOut) {
                // auto-checkout item
                boolean shouldCheckIn = false;

                if (!checkedOut) {
                    versionableItem.checkOut();
                    // This mode never checks in here. The flag set after the write marks the
                    // checkout as made by PUT, and CancelUploadHandler reads it.
                    shouldCheckIn = true;
                }

                writeContent(file, uploadRequest.getInputStream(), uploadRequest.getContentLength(), uploadRequest.getContentType());

                if (shouldCheckIn) {
                    // If writeContent throws, this flag is never set.
                    versionableItem.setAutoCheckIn(true);
                }
            } else if (autoVersion == AutoVersion.LockedCheckOut) {
                // auto-locked-checkout item
                boolean shouldCheckIn = false;

                // The item is checked out automatically only when it is locked. Otherwise it must
                // already be checked out, or the request fails with 409.
                if (!checkedOut && lock != null && IfHelper.hasActiveLocks(lock)) {
                    versionableItem.checkOut();
                    shouldCheckIn = true;
                }

                if (!versionableItem.isCheckedOut()) {
                    throw new ConflictException();
                }

                boolean save = writeContent(file, uploadRequest.getInputStream(), uploadRequest.getContentLength(), uploadRequest.getContentType());

                // The auto check-in flag is recorded after a complete upload, or after any chunk of
                // a resumable upload, whose later chunks find the item already checked out.
                if ((save || resumableUpload != null) && shouldCheckIn) {
                    versionableItem.setAutoCheckIn(true);
                }

            } else {
                // auto-version item
                if (!checkedOut) {
                    // Any other mode requires an explicit CHECKOUT before PUT; otherwise the
                    // request fails with 409.
                    throw new ConflictException();
                }

                writeContent(file, uploadRequest.getInputStream(), uploadRequest.getContentLength(), uploadRequest.getContentType());
            }

            setStatus(WebDavStatus.OK);

        } else if (item instanceof File) {
            // A file with no versioning involved is overwritten directly.
            writeContent((File) item, uploadRequest.getInputStream(), uploadRequest.getContentLength(), uploadRequest.getContentType());
            setStatus(WebDavStatus.OK);
        } else {
            // Folders and other non-file items cannot take a PUT body.
            throw new ServerException(WebDavStatus.NOT_ALLOWED);
        }

    }

    /**
     * Writes file to server.
     *
     * @param file   {@link File} that has to be saved to file system.
     * @param stream Input stream that represents file content which needs to be saved.
     * @param contentLength Content length.
     * @param contentType Content type.
     * @return True if whole file has been uploaded to server, false otherwise
     * @throws ServerException    If server exception occurs.
     * @throws IOException        If I/O exception occurs.
     * @throws LockedException If requested resource is locked.
     */
    protected abstract boolean writeContent(File file, InputStream stream, long contentLength, String contentType)
            throws ServerException, IOException, LockedException;

    /**
     * {@link UploadRequest} defines methods for obtaining parameters from upload request.
     */
    interface UploadRequest {
        /**
         * Get parent folder for a new item. Do not use it for item that exists.
         *
         * @return {@link Folder} parent folder.
         * @throws DavException if exception occurs.
         */
        Folder getParentFolder() throws DavException;

        /**
         * Gets the name of the item in case of new item. Do not use it for item that exists.
         *
         * @return New item display name.
         * @throws ServerException if exception occurs.
         */
        String getItemName() throws ServerException;

        /**
         * Gets existing file if file exists. Do not use it for new item.
         *
         * @return existing file.
         * @throws ServerException if exception occurs.
         */
        File getExistingFile() throws ServerException;

        /**
         * Gets file input stream.
         *
         * @return file input stream.
         */
        InputStream getInputStream();

        /**
         * Gets content length.
         *
         * @return file content length.
         */
        long getContentLength();

        /**
         * Gets file content type.
         *
         * @return content type.
         */
        String getContentType();
    }
}
