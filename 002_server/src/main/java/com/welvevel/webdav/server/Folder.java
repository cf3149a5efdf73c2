package com.welvevel.webdav.server;

import com.welvevel.webdav.server.exceptions.LockedException;
import com.welvevel.webdav.server.exceptions.ServerException;
import com.welvevel.webdav.server.paging.OrderProperty;
import com.welvevel.webdav.server.paging.PageResults;

import java.util.List;

/**
 * Represents WebDAV folder.
 *
 */
public interface Folder extends HierarchyItem {
    /**
     * Retrieves collection of {@code HierarchyItem}-s and corresponding page information.
     *
     * @param propertiesToReturn Properties to select.
     * @param offset             Zero-based offset to the beginning of the page.
     * @param limit              Maximum number of items per page.
     * @param orderProperties    Order parameters.
     * @return Shallow collection of {@code HierarchyItem}-s and corresponding page information.
     * @throws ServerException
     */
    PageResults getChildren(List<Property> propertiesToReturn, Long offset, Long limit, List<OrderProperty> orderProperties) throws ServerException;

    /**
     * Creates child file inside this folder.
     *
     * @param name File name.
     * @return Reference to newly created file.
     * @throws com.welvevel.webdav.server.exceptions.LockedException
     *
     * @throws com.welvevel.webdav.server.exceptions.ServerException
     */
    File createFile(String name) throws LockedException, ServerException;

    /**
     * Creates child folder inside this folder.
     *
     * @param name Folder name.
     * @return Reference to newly created folder.
     * @throws com.welvevel.webdav.server.exceptions.LockedException
     *
     * @throws com.welvevel.webdav.server.exceptions.ServerException
     */
    Folder createFolder(String name) throws LockedException, ServerException;

}
