package com.welvevel.webdav.server;

import com.welvevel.webdav.server.exceptions.LockedException;
import com.welvevel.webdav.server.exceptions.MultistatusException;
import com.welvevel.webdav.server.exceptions.PreconditionFailedException;
import com.welvevel.webdav.server.exceptions.ServerException;

import java.util.List;

/**
 * Base interface intended to Implement Locking and UnLocking.
 */
public interface Lock {

    /**
     * Returns information about all active locks on the item.
     *
     * @return Collection of information about all active locks on the item.
     * @throws com.welvevel.webdav.server.exceptions.ServerException Throws if internal server error occurred.
     */
    List<LockInfo> getActiveLocks() throws ServerException;

    /**
     * Apply lock on the WebDAV item.
     *
     * @param shared          If this parameter is set to {@code true} then the type of lock is Shared.
     *                        If it is set to {@code false} then the type of lock is Exclusive.
     * @param recursive       Whether recursive or not.
     * @param lockTimeout     Requested lock timeout.
     * @param ownerXml        Owner of the lock from Xml.
     * @return Lock information.
     * @throws LockedException Throws if the item is locked.
     * @throws com.welvevel.webdav.server.exceptions.MultistatusException Throws if some descendant item is locked.
     * @throws com.welvevel.webdav.server.exceptions.ServerException Throws if internal server error occurred.
     */
    LockResult lock(boolean shared, boolean recursive, long lockTimeout, String ownerXml)
            throws LockedException, MultistatusException, ServerException;

    /**
     * Refresh the lock.
     *
     * @param lockToken       Guid of the lock.
     * @param timeout         Requested timeout.
     * @return Information about lock.
     * @throws com.welvevel.webdav.server.exceptions.PreconditionFailedException Throws if there is no active lock with definded Guid.
     * @throws com.welvevel.webdav.server.exceptions.ServerException Throws if internal server error occurred.
     */
    RefreshLockResult refreshLock(String lockToken, long timeout) throws PreconditionFailedException, ServerException;

    /**
     * Unlock the item.
     *
     * @param lockToken Guid of the lock.
     * @throws com.welvevel.webdav.server.exceptions.PreconditionFailedException Throws if there is no active lock with definded Guid.
     * @throws com.welvevel.webdav.server.exceptions.ServerException Throws if internal server error occurred.
     */
    void unlock(String lockToken) throws PreconditionFailedException, ServerException;
}
