package com.welvevel.webdav.server;

/**
 * Result of {@link Lock#refreshLock(String, long)}: the refreshed lock as it now stands.
 */
public final class RefreshLockResult {
    private final boolean shared;
    private final boolean deep;
    private final long timeout;
    private final String owner;

    /**
     * @param shared  {@code true} for a shared lock, {@code false} for an exclusive one.
     * @param deep    {@code true} when the lock covers the descendants too.
     * @param timeout timeout granted in seconds, -1 for an infinite lock.
     * @param owner   owner of the lock.
     */
    public RefreshLockResult(boolean shared, boolean deep, long timeout, String owner) {
        this.shared = shared;
        this.deep = deep;
        this.timeout = timeout;
        this.owner = owner;
    }

    public boolean isShared() {
        return shared;
    }

    public boolean isDeep() {
        return deep;
    }

    public long getTimeout() {
        return timeout;
    }

    public String getOwner() {
        return owner;
    }
}
