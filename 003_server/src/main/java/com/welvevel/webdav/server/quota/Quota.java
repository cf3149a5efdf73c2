package com.welvevel.webdav.server.quota;

/**
 * Disk quota for physical disk.
 */
public interface Quota {
    /**
     * Gets the total size of physical disk for the resource.
     *
     * @return total size of resource's disk or -1 if unknown
     */
    public long getAvailableBytes();

    /**
     * Gets the used size for the resource.
     *
     * @return total size or -1 if unknown
     */
    public long getUsedBytes();
}
