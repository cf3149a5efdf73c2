package com.welvevel.webdav.server.synchronization;

/**
 * An item with a resource id that stays the same when it is moved or renamed. Its id and its
 * parent's id are shown in the resource-id and parent-resource-id properties.
 */
public interface Bind {

    /**
     * @return id of this item.
     */
    String getId();

    /**
     * @return id of the folder that holds this item.
     */
    String getParentId();
}
