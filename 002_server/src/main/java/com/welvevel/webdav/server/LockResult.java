package com.welvevel.webdav.server;

/**
 * Result of {@link Lock#lock(boolean, boolean, long, String)}: the new lock's token and the
 * timeout that was granted.
 */
public final class LockResult {
    private final String token;
    private final long timeout;

    /**
     * @param token   token of the new lock, without the opaquelocktoken: prefix.
     * @param timeout timeout granted in seconds, -1 for an infinite lock.
     */
    public LockResult(String token, long timeout) {
        this.token = token;
        this.timeout = timeout;
    }

    public String getToken() {
        return token;
    }

    public long getTimeout() {
        return timeout;
    }
}
