package com.welvevel.webdav.server.synchronization;

import com.welvevel.webdav.server.Property;
import com.welvevel.webdav.server.exceptions.ServerException;

import java.util.List;

/**
 * A folder that lists its changes since a sync token (REPORT sync-collection).
 */
public interface SynchronizationCollection {

    /**
     * @param properties properties the client asked for.
     * @param syncToken  token from an earlier report, empty for all items.
     * @param deep       {@code true} to list changes in the whole subtree, not only children.
     * @param limit      most changes to list, or {@code null} for all.
     * @return changes and the new sync token.
     * @throws ServerException on a server error.
     */
    Changes getChanges(List<Property> properties, String syncToken, boolean deep, Long limit) throws ServerException;
}
