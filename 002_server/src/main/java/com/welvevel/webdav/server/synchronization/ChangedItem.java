package com.welvevel.webdav.server.synchronization;

import com.welvevel.webdav.server.HierarchyItem;

/**
 * An item that changed since a sync token, as {@link SynchronizationCollection#getChanges} lists it.
 */
public interface ChangedItem extends HierarchyItem {

    /**
     * @return what happened to the item.
     */
    Change getChangeType();
}
