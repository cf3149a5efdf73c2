package com.welvevel.webdav.server;

import com.welvevel.webdav.server.exceptions.ConflictException;
import com.welvevel.webdav.server.exceptions.LockedException;
import com.welvevel.webdav.server.exceptions.MultistatusException;
import com.welvevel.webdav.server.exceptions.ServerException;

import java.util.List;

/**
 * This class represents hierarchy item in the hierarchy namespace. Hierarchy namespace is presented as a set of
 * hierarchy items. Every item has unique path in the hierarchy namespace. This is backend specific
 * implementation of the {@code HierarchyItem} object.
 */
public interface HierarchyItem {
    /**
     * Returns name of the hierarchy item.
     *
     * @return Name of the hierarchy item.
     * @throws com.welvevel.webdav.server.exceptions.ServerException Throws if failed to get item name.
     */
    String getName() throws ServerException;

    /**
     * Returns date and time when item was created.
     *
     * @return Date and time when item was created.
     * @throws com.welvevel.webdav.server.exceptions.ServerException Throws if failed to get created date.
     */
    long getCreated() throws ServerException;

    /**
     * Returns date and time when the instance was modified last.
     *
     * @return Date and time when the item was modified last.
     * @throws com.welvevel.webdav.server.exceptions.ServerException Throws if failed to get modified date.
     */
    long getModified() throws ServerException;

    /**
     * Returns path to the item in hierarchy namespace,
     *
     * @return Path to the item.
     * @throws com.welvevel.webdav.server.exceptions.ServerException Throws if failed to get path to the item.
     */
    String getPath() throws ServerException;

    /**
     * Returns properties and their values.
     *
     * @param names Properties to get. If this parameter is {@code null} then all properties are returned.
     * @return Properties and their values.
     * @throws com.welvevel.webdav.server.exceptions.ServerException Throws if failed to get properties of the item.
     */
    List<Property> getProperties(Property[] names) throws ServerException;

    /**
     * Returns all property names supported by the item.
     *
     * @return All property names supported by the item.
     * @throws com.welvevel.webdav.server.exceptions.ServerException Throws if failed to get properties names of the item.
     */
    List<Property> getPropertyNames() throws ServerException;

    /**
     * Set or remove Properties and/or their values. All or none operation.
     *
     * @param setProperties Array of string key/value pair. Key represents xml element name and value
     *                      represents xml element text.
     * @param names Properties to remove.
     * @throws com.welvevel.webdav.server.exceptions.LockedException Throws if failed to update properties due to item is locked.
     * @throws com.welvevel.webdav.server.exceptions.MultistatusException Throws if failed to update properties because of server internal error.
     */
    void updateProperties(Property[] setProperties, Property[] names)
            throws LockedException, MultistatusException, ServerException;

    /**
     * Creates copy of the {@code HierarchyItem} in the destination folder.
     *
     * @param destFolder    Destination {@code Folder} object.
     * @param name Name of the resource in destination folder.
     * @param shallow {@code true} if child items should not be copied as it required by WebDAV RFC specification and
     *               otherwise {@code false}.
     * @throws com.welvevel.webdav.server.exceptions.LockedException Throws if failed to copy item to the destination folder.
     * @throws com.welvevel.webdav.server.exceptions.MultistatusException Throws if failed to copy item to the destination folder.
     * @throws com.welvevel.webdav.server.exceptions.ConflictException Throws if failed to copy item to the destination folder.
     */
    void copyTo(Folder destFolder, String name, boolean shallow) throws LockedException, ConflictException,
            MultistatusException, ServerException;

    /**
     * Moves {@code HierarchyItem} from current folder to the destination folder.
     *
     * @param destFolder    Destination {@code Folder} object.
     * @param name Name of the resource in destination folder.
     * @throws com.welvevel.webdav.server.exceptions.LockedException Throws if failed to move item to the destination folder.
     * @throws com.welvevel.webdav.server.exceptions.ConflictException Throws if failed to move item to the destination folder.
     * @throws com.welvevel.webdav.server.exceptions.MultistatusException Throws if failed to move item to the destination folder.
     */
    void moveTo(Folder destFolder, String name) throws LockedException, ConflictException, MultistatusException,
            ServerException;

    /**
     * Deletes file or folder with all content.
     *
     * @throws com.welvevel.webdav.server.exceptions.LockedException Throws if failed to delete item because of the item is locked.
     * @throws com.welvevel.webdav.server.exceptions.MultistatusException Throws if some descendant item is locked.
     * @throws com.welvevel.webdav.server.exceptions.ServerException Throws if failed to delete item.
     */
    void delete() throws LockedException, MultistatusException, ServerException;
}
