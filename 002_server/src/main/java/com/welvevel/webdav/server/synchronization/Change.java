package com.welvevel.webdav.server.synchronization;

/**
 * What happened to an item since a sync token.
 */
public enum Change {
    /** Created or changed. */
    CHANGED,
    /** Deleted or moved away. */
    DELETED
}
