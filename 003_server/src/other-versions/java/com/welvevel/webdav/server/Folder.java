package com.welvevel.webdav.server;

import com.welvevel.webdav.server.exceptions.LockedException;
import com.welvevel.webdav.server.exceptions.ServerException;

import java.util.List;

/**
 * This class represents folder item in the hierarchy namespace. This is backend specific implementation of
 * {@code Folder} object.
 */
public interface Folder extends HierarchyItem {
    /**
     * Returns immediate child objects of the folder.
     *
     * @return Immediate child objects of the folder.
     * @throws com.welvevel.webdav.server.exceptions.ServerException Throws if failed to get children.
     */
    List<? extends HierarchyItem> getChildren() throws ServerException;

    /**
     * Creates new backend specific implementation of the {@code File} object. This item becomes part of
     * the hierarchy namespace. This method will be called is response to PUT HTTP method.
     *
     * @param name Name of the new {@code File} object.
     * @return Backend specific implementing the hierarchy {@code File} item.
     * @throws com.welvevel.webdav.server.exceptions.LockedException Throws if failed to create file due to folder is locked.
     * @throws com.welvevel.webdav.server.exceptions.ServerException Throws if failed to create file by some reason.
     */
    File createFile(String name) throws LockedException, ServerException;

    /**
     * Creates new instance of the {@code Folder} object. This item becomes part of the hierarchy namespace.
     * This method will be called in response to MKCOL HTTP method.
     *
     * @param name Name of the new {@code Folder} object.
     * @throws com.welvevel.webdav.server.exceptions.LockedException Throws if failed to create folder due to folder is locked.
     * @throws com.welvevel.webdav.server.exceptions.ServerException Throws if failed to create folder by some reason.
     */
    void createFolder(String name) throws LockedException, ServerException;
}
