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
 * Abstract handler for methods that modify file content.
 */
abstract class AbstractModifyMethodHandler extends AbstractMethodHandler {

    public AbstractModifyMethodHandler(Engine engine, Logger logger) {
        super(engine, logger);
    }

    /**
     * Checks the locks and writes the data using writeFile implementation
     * @param hierarchyItem hierarchy item to upload data to
     * @param handler handler
     * @throws DavException on error
     * @throws IOException on error
     */
    final void checkAndWriteFile(HierarchyItem hierarchyItem, ModifyHandler handler) throws DavException, IOException {
        // Lock tokens are checked only when the client sent some. In that case the item must
        // actually hold an active lock, or the request fails with PRECONDITION_FAILED.
        if (hierarchyItem instanceof Lock) {
            Lock lock = (Lock) hierarchyItem;
            if (davRequest.getClientLockTokens().size() > 0) {
                if (!IfHelper.hasActiveLocks(lock)) {
                    throw new ServerException(WebDavStatus.PRECONDITION_FAILED);
                }
            }
        }
        VersionableItem versionableItem = hierarchyItem instanceof VersionableItem ? (VersionableItem) hierarchyItem : null;
        // A null history means the item exists but is not under version control.
        History history = versionableItem == null ? null : versionableItem.getVersionHistory();
        // The target does not exist: it is created in its parent folder and the response is 201.
        if (hierarchyItem == null) {
            Folder folder = handler.getFolder();
            String lastPath = handler.getLastPath();
            checkFolderNonNull(folder);
            File file = IfHelper.createFile(folder, lastPath);
            addResourceIdIfIsBind(file);
            InputStream in = handler.getInputStream();
            long length = handler.getLength();
            String contentType = handler.getContentType();
            boolean write = writeFile(file, in, length, contentType, handler.getExpectEntityLength());
            // A new file goes under version control only after writeFile reports success, and only
            // when the engine enables it.
            if (write && file instanceof VersionableItem) {
                VersionableItem versionItem = (VersionableItem) file;
                if (engine.getAutoPutUnderVersionControl()) {
                    versionItem.putUnderVersionControl(true);
                }
            }
            setResponseStatus(WebDavStatus.CREATED);
        } else if (versionableItem != null && (engine.getAutoPutUnderVersionControl() || history != null)) {
            // The item is put under version control first, so the auto-version rules below apply
            // from this very write.
            if (history == null) {
                versionableItem.putUnderVersionControl(true);
            }
            InputStream in = handler.getInputStream();
            long length = handler.getLength();
            String contentType = handler.getContentType();
            File file = versionableItem instanceof File ? (File) versionableItem : null;
            Lock lock = versionableItem instanceof Lock ? (Lock) versionableItem : null;
            ResumableUpload resumableUpload = versionableItem instanceof ResumableUpload ? (ResumableUpload) versionableItem : null;
            // A versionable item that is not a file cannot take content, so it is rejected with
            // 412.
            if (file == null) {
                throw new PreconditionFailedException();
            }
            // The state is captured before any automatic checkout, so each branch can tell its own
            // checkout apart from one the client made.
            boolean currentCheckedOut = versionableItem.isCheckedOut();
            boolean checkedOut = false;
            boolean write;
            AutoVersion autoVersion = versionableItem.getAutoVersion();
            // CheckOutCheckIn checks the item in right here, so autoCheckIn is cleared. For
            // resumable uploads, the flag marks the checkout as automatic so a later completing
            // chunk or a cancel can finish or undo it.
            if (autoVersion == AutoVersion.CheckOutCheckIn) {
                if (!currentCheckedOut) {
                    versionableItem.checkOut();
                    versionableItem.setAutoCheckIn(false);
                    if (resumableUpload != null) {
                        resumableUpload.setCheckInOnFileComplete(true);
                    }
                }
                write = writeFile(file, in, length, contentType, handler.getExpectEntityLength());
                // Checks in whenever this request did the checkout, even if writeFile returned
                // false, unless the item takes resumable uploads: then the chunk that completes the
                // file checks it in. For an item already checked out, it checks in only when
                // writeFile succeeds and the upload flag is set.
                if ((!currentCheckedOut && (write || resumableUpload == null)) || (write && (resumableUpload != null && resumableUpload.getCheckInOnFileComplete()))) {
                    versionableItem.checkIn();
                }
            } else if (autoVersion == AutoVersion.CheckOutUnlockedCheckIn) {
                if (!currentCheckedOut) {
                    versionableItem.checkOut();
                    versionableItem.setAutoCheckIn(true);
                    if (resumableUpload != null) {
                        resumableUpload.setCheckInOnFileComplete(true);
                    }
                }
                write = writeFile(file, in, length, contentType, handler.getExpectEntityLength());
                if (((!currentCheckedOut && (write || resumableUpload == null)) || (write && (resumableUpload != null && resumableUpload.getCheckInOnFileComplete())))) {
                    // An item that does not implement Lock can never be locked, so it is checked in.
                    if (lock == null || !IfHelper.hasActiveLocks(lock)) {
                        versionableItem.checkIn();
                    }
                }
            } else if (autoVersion == AutoVersion.CheckOut) {
                if (!currentCheckedOut) {
                    versionableItem.checkOut();
                    checkedOut = true;
                }
                write = writeFile(file, in, length, contentType, handler.getExpectEntityLength());
                if (checkedOut) {
                    versionableItem.setAutoCheckIn(true);
                }
            } else if (autoVersion == AutoVersion.LockedCheckOut) {
                // In LockedCheckOut mode an automatic checkout happens only under an active lock.
                // Without one, the item must already be checked out, or the request fails with
                // 409.
                if (!currentCheckedOut) {
                    if (lock != null && IfHelper.hasActiveLocks(lock)) {
                        versionableItem.checkOut();
                        checkedOut = true;
                    }
                }
                if (!versionableItem.isCheckedOut()) {
                    throw new ConflictException();
                }
                write = writeFile(file, in, length, contentType, handler.getExpectEntityLength());
                if (write || resumableUpload != null) {
                    if (checkedOut) {
                        versionableItem.setAutoCheckIn(true);
                    }
                }
            } else {
                // Any other mode needs an explicit client checkout before writing, or the request
                // fails with 409.
                if (!currentCheckedOut) {
                    throw new ConflictException();
                }
                write = writeFile(file, in, length, contentType, handler.getExpectEntityLength());
            }
            setResponseStatus(WebDavStatus.OK);
        } else if (hierarchyItem instanceof File) {
            InputStream in = handler.getInputStream();
            long length = handler.getLength();
            String contentType = handler.getContentType();
            File file = (File) hierarchyItem;
            writeFile(file, in, length, contentType, handler.getExpectEntityLength());
            setResponseStatus(WebDavStatus.OK);
        } else {
            // The item exists but is not a file, such as a folder, so it cannot be written.
            throw new ServerException(WebDavStatus.NOT_ALLOWED);
        }
    }

    /**
     * Writes the data to the file.
     * @param file the file
     * @param in the stream with data
     * @param length length of the stream
     * @param contentType content type of the stream
     * @param expectEntityLength expected entity length
     * @return true if file was written.
     * @throws ServerException on protocol error
     * @throws IOException on writing error
     * @throws LockedException on locked file
     */
    protected abstract boolean writeFile(File file, InputStream in, long length, String contentType, long expectEntityLength) throws ServerException, IOException, LockedException;

    /**
     * Files writer interface.
     */
    interface ModifyHandler {

        /**
         * Gets folder with the specified item
         *
         * @return folder
         * @throws DavException on error getting folder for child
         */
        Folder getFolder() throws DavException;

        /**
         * Gets item path.
         *
         * @return unicode path to item.
         * @throws ServerException on error getting unicode path to item.
         */
        String getLastPath() throws ServerException;

        /**
         * Gets the source item.
         *
         * @return source item.
         * @throws ServerException on error getting the source item.
         */
        File getFile() throws ServerException;

        /**
         * Gets input stream for working with request data as with input stream.
         *
         * @return input stream, that implements this interface.
         */
        InputStream getInputStream();

        /**
         * Returns the length, in bytes, of the request body and made available by the input stream, or -1 if the length is not known.
         *
         * @return a long representing the length in bytes of the request body or -1 if the length is not known
         */
        long getLength();

        /**
         * Returns the MIME type of the body of the request, or
         * null if the type is not known.
         *
         * @return a String containing the name of the MIME type of
         * the request, or null if the type is not known
         */
        String getContentType();

        /**
         * Returns expect entity length header or -1 if the header is not sent.
         * @return expect entity length of -1 if not sent.
         */
        long getExpectEntityLength();
    }


}
