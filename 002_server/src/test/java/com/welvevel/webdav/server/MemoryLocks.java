/*
 * Keeps the lock list of one lockable item and serves lock, refresh and unlock against it. lock
 * checks the new lock against every held lock before adding it with a random UUID token. refresh
 * and unlock look the lock up by token and throw PreconditionFailedException when it is not held.
 */
package com.welvevel.webdav.server;

import com.welvevel.webdav.server.exceptions.LockedException;
import com.welvevel.webdav.server.exceptions.PreconditionFailedException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Lock store of a lockable in-memory item: an exclusive lock conflicts with every other lock,
 * shared locks with exclusive ones only.
 */
public class MemoryLocks {
    public final List<LockInfo> locks = new ArrayList<LockInfo>();

    public LockResult lock(boolean shared, boolean deep, long timeout, String owner) throws LockedException {
        for (LockInfo l : locks) {
            // A new exclusive lock fails if any lock exists, while a new shared lock fails only
            // beside an exclusive one. Timeouts are not checked, so expired locks still count.
            if (!shared || !l.isShared()) {
                throw new LockedException();
            }
        }
        LockInfo info = new LockInfo();
        info.setToken(UUID.randomUUID().toString());
        info.setShared(shared);
        info.setDeep(deep);
        info.setTimeout(timeout);
        info.setOwner(owner);
        locks.add(info);
        // The token is a bare UUID with no URI prefix.
        return new LockResult(info.getToken(), timeout);
    }

    public RefreshLockResult refresh(String token, long timeout) throws PreconditionFailedException {
        LockInfo info = find(token);
        // Only the timeout changes; scope, depth and owner are returned as stored.
        info.setTimeout(timeout);
        return new RefreshLockResult(info.isShared(), info.isDeep(), timeout, info.getOwner());
    }

    public void unlock(String token) throws PreconditionFailedException {
        locks.remove(find(token));
    }

    private LockInfo find(String token) throws PreconditionFailedException {
        for (LockInfo l : locks) {
            if (l.getToken().equals(token)) {
                return l;
            }
        }
        throw new PreconditionFailedException();
    }
}
