/*
 * Adds the Quota interface to a MemoryFolder, with both numbers given at construction and kept in
 * public fields. They are never recomputed from the children, so a test sets them to whatever the
 * quota report should show.
 */
package com.welvevel.webdav.server;

import com.welvevel.webdav.server.quota.Quota;

/**
 * In-memory folder with a quota for tests.
 */
public class QuotaMemoryFolder extends MemoryFolder implements Quota {
    public long availableBytes;
    public long usedBytes;

    public QuotaMemoryFolder(String name, long availableBytes, long usedBytes) {
        super(name);
        this.availableBytes = availableBytes;
        this.usedBytes = usedBytes;
    }

    @Override
    public long getAvailableBytes() {
        return availableBytes;
    }

    @Override
    public long getUsedBytes() {
        return usedBytes;
    }
}
