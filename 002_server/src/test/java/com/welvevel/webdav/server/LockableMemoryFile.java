/*
 * Makes the in-memory file lockable by passing every Lock call to its own MemoryLocks instance, so
 * locks on this file are kept apart from those of any other item.
 */
package com.welvevel.webdav.server;

import com.welvevel.webdav.server.exceptions.LockedException;
import com.welvevel.webdav.server.exceptions.PreconditionFailedException;

import java.util.List;

/**
 * In-memory file that keeps its locks in {@link MemoryLocks}.
 */
public class LockableMemoryFile extends MemoryFile implements Lock {
    /**
     * Public so that tests can inspect or seed this file's locks directly.
     */
    public final MemoryLocks locks = new MemoryLocks();

    public LockableMemoryFile(String name) {
        super(name);
    }

    @Override
    public List<LockInfo> getActiveLocks() {
        // Returns the list held by MemoryLocks itself, so changes to it show up here at once.
        return locks.locks;
    }

    @Override
    public LockResult lock(boolean shared, boolean recursive, long lockTimeout, String ownerXml) throws LockedException {
        return locks.lock(shared, recursive, lockTimeout, ownerXml);
    }

    @Override
    public RefreshLockResult refreshLock(String lockToken, long timeout) throws PreconditionFailedException {
        return locks.refresh(lockToken, timeout);
    }

    @Override
    public void unlock(String lockToken) throws PreconditionFailedException {
        locks.unlock(lockToken);
    }
}
