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
 * Base class for PUT handlers.
 */
abstract class PutHandlerBase extends AbstractMethodHandler {

    /**
     * Subclasses decide in writeContent how the body is stored. handlePut applies lock
     * preconditions and DeltaV auto-versioning around that write.
     */
    public PutHandlerBase(Engine engine, Logger logger) {
        super(engine, logger);
    }

    /**
     * Handles PUT request
     * @param item Item to update, or null if a new file is to be created.
     * @param putRequest Put request data.
     */
    final void handlePut(HierarchyItem item, PutRequest putRequest) throws DavException, IOException {
        // If the client sends lock tokens for an item that holds no active lock, the request fails
        // with 412 before anything is written.
        if (item instanceof Lock) {
            Lock lockedItem = (Lock) item;
            // Lock tokens were supplied but the item has no active locks.
            if (davRequest.getClientLockTokens().size() > 0 && !IfHelper.hasActiveLocks(lockedItem)) {
                throw new ServerException(WebDavStatus.PRECONDITION_FAILED);
            }
        }
        VersionableItem vi = item instanceof VersionableItem ? (VersionableItem) item : null;
        History vh = vi == null ? null : vi.getVersionHistory();
        // Check, if item is going to be created.
        if (item == null) {
            Folder parent = putRequest.getFolder();
            String name = putRequest.getName();
            // The parent must exist before a file can be created in it.
            checkFolderNonNull(parent);
            // item does not exist. Create File resource.
            File newFile = IfHelper.createFile(parent, name);
            InputStream putstream = putRequest.getStream();
            long itemLength = putRequest.getLength();
            String itemContentType = putRequest.getContentType();
            // Write resource stream to the file resource
            boolean contentWritten = newFile != null && writeContent(newFile, putstream, itemLength, itemContentType);
            // The new file goes under version control only when its content was written, it is
            // versionable, and the engine's auto-put setting is on.
            if (contentWritten && newFile instanceof VersionableItem && engine.getAutoPutUnderVersionControl()) {
                ((VersionableItem) newFile).putUnderVersionControl(true);
            }
            // Set response status to 201 Created
            setResponseStatus(WebDavStatus.CREATED);
            return;
        }
        /*
        Versionable item: put it under version control if required and write
        content according to its auto-version mode.
         */
        if (vi != null && (engine.getAutoPutUnderVersionControl() || vh != null)) {
            if(vh == null) {
                // AutoPutUnderVersionControl property set to true. Put file under version control.
                vi.putUnderVersionControl(true);
            }
            InputStream putstream = putRequest.getStream();
            long itemLength = putRequest.getLength();
            String itemContentType = putRequest.getContentType();
            File fi = vi instanceof File ? (File) vi : null;
            Lock lockedItem = vi instanceof Lock ? (Lock) vi : null;
            ResumableUpload resumableUpload = vi instanceof ResumableUpload ? (ResumableUpload) vi : null;
            if (fi == null) {
                // Item is not a file.
                throw new PreconditionFailedException();
            } else {
                // Remember whether the item was already checked out before this request.
                boolean checkedOutDidNotChange = vi.isCheckedOut();
                AutoVersion autoVersion = vi.getAutoVersion();
                // The checkout, write and checkin all happen within this request. An item this
                // request checked out is checked in whether or not the write completed. An item
                // already checked out is checked in only after a completed write of a resumable
                // upload flagged for check-in on completion.
                if (autoVersion == AutoVersion.CheckOutCheckIn) {
                    // Checkout file
                    if (!checkedOutDidNotChange) {
                        vi.checkOut();
                        // Set auto-check-in to false.
                        vi.setAutoCheckIn(false);
                        if (resumableUpload != null) {
                            resumableUpload.setCheckInOnFileComplete(true);
                        }

                    }
                    boolean isFileWritten = writeContent(fi, putstream, itemLength, itemContentType);
                    /*
                            Check in if this request checked the item out, or if the content was written
                            and the resumable upload requests check-in on file completion.
                           */
                    if (!checkedOutDidNotChange ||
                       (isFileWritten &&
                       resumableUpload != null &&
                       resumableUpload.getCheckInOnFileComplete())) {
                        vi.checkIn();
                    }
                } else if (autoVersion == AutoVersion.CheckOutUnlockedCheckIn) {
                    // Checkout file
                    if (!checkedOutDidNotChange) {
                        vi.checkOut();
                        // Unlike CheckOutCheckIn, auto check-in is set to true here.
                        vi.setAutoCheckIn(true);
                        if (resumableUpload != null) {
                            resumableUpload.setCheckInOnFileComplete(true);
                        }
                    }
                    boolean isFileWritten = writeContent(fi, putstream, itemLength, itemContentType);
                    /*
                   Same as above, but check in only if the item has no active locks.
                  */
                    if ((!checkedOutDidNotChange || (isFileWritten && resumableUpload != null && resumableUpload.getCheckInOnFileComplete()))
                            && lockedItem != null && !IfHelper.hasActiveLocks(lockedItem)) {
                        // Same check-in rule as CheckOutCheckIn, but only for lockable items with
                        // no active lock. A locked item stays checked out.
                        vi.checkIn();
                    }
                } else if (autoVersion == AutoVersion.CheckOut) {
                    // This mode never checks in. The write result is ignored, and auto check-in is
                    // set only when this request did the checkout.
                    boolean isCheckedOut = false;
                    // Checkout file
                    if (!checkedOutDidNotChange) {
                        vi.checkOut();
                        isCheckedOut = true;
                    }
                    writeContent(fi, putstream, itemLength, itemContentType);
                    /*
                           Mark the item for automatic check-in if this request checked it out.
                    */
                    if (isCheckedOut) {
                        vi.setAutoCheckIn(true);
                    }
                } else if (autoVersion == AutoVersion.LockedCheckOut) {
                    // An item not yet checked out is checked out only if it is locked. An
                    // unlocked, checked-in item gets 409 Conflict and nothing is written.
                    boolean isCheckedOut = false;
                    // Check out only if not checked out yet
                    if (!checkedOutDidNotChange) {
                        // Check if this resource is locked
                        if (lockedItem != null && IfHelper.hasActiveLocks(lockedItem)) {
                            vi.checkOut();
                            isCheckedOut = true;
                        }
                    }
                    if (!vi.isCheckedOut()) {
                        throw new ConflictException();
                    } else {
                        boolean isFileWritten = writeContent(fi, putstream, itemLength, itemContentType);

                        /*
                           Mark the item for automatic check-in if the write succeeded and this request checked it out.
                       */
                        if (isFileWritten && isCheckedOut) {
                            vi.setAutoCheckIn(true);
                        }
                    }
                } else if (checkedOutDidNotChange) {
                    // In every other mode, including no auto-versioning, content is accepted only
                    // for an item that is already checked out.
                    writeContent(fi, putstream, itemLength, itemContentType);
                } else {
                    // No auto-versioning: the item must be checked out.
                    throw new ConflictException();
                }
            }
            // Every path through this branch that did not throw ends with 200, whatever
            // writeContent returned.
            setResponseStatus(WebDavStatus.OK);
            return;
        }

        // Without versioning only files accept content; folders and other items get NOT_ALLOWED.
        // The writeContent result does not change the 200 status.
        if (!(item instanceof File)) {
            // Make sure we can write to the target item.
            throw new ServerException(WebDavStatus.NOT_ALLOWED);
        } else {
            writeContent((File)item, putRequest.getStream(), putRequest.getLength(), putRequest.getContentType());
            setResponseStatus(WebDavStatus.OK);
        }
    }

    /**
     * Writes content to the file.
     * @param fi           File.
     * @param stream       Content stream.
     * @param fileSize     File size.
     * @param contentType  Content type.
     * @return True, if content was written, false otherwise.
     */
    protected abstract boolean writeContent(File fi, InputStream stream, long fileSize, String contentType) throws ServerException, IOException, LockedException;

    /**
     * Encapsulates data from PUT request.
     */
    interface PutRequest {
        /**
         * Returns parent folder for item to be created.
         * @return Parent folder.
         */
        Folder getFolder() throws DavException;

        /**
         * Returns name of the item to be created.
         * @return File name.
         */
        String getName() throws ServerException;

        /**
         * Returns the item to be updated.
         * @return Item to be updated.
         */
        File getFile()throws ServerException;

        /**
         * Returns stream with PUT request body.
         * @return stream with PUT request body.
         */
        InputStream getStream();

        /**
         * Returns content length.
         * @return Content length.
         */
        long getLength();

        /**
         * Returns content type, if available.
         * @return Content type, if available or null.
         */
        String getContentType();
    }
}
