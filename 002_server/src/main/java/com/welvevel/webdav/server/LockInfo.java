package com.welvevel.webdav.server;

/**
 * Information about a lock on an item, as {@link Lock#getActiveLocks()} returns it and as the
 * lockdiscovery property shows it.
 */
public final class LockInfo {
    private String token;
    private boolean shared;
    private boolean deep;
    private long timeout;
    private String owner;

    /**
     * Lock token without the opaquelocktoken: prefix.
     *
     * @return lock token.
     */
    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * @return {@code true} for a shared lock, {@code false} for an exclusive one.
     */
    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    /**
     * @return {@code true} when the lock covers the descendants too (Depth: infinity).
     */
    public boolean isDeep() {
        return deep;
    }

    public void setDeep(boolean deep) {
        this.deep = deep;
    }

    /**
     * @return timeout in seconds, -1 for an infinite lock.
     */
    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    /**
     * @return owner of the lock as the client sent it.
     */
    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }
}
