package com.welvevel.webdav.server.handler;

import com.welvevel.webdav.server.File;
import com.welvevel.webdav.server.Folder;
import com.welvevel.webdav.server.HierarchyItem;
import com.welvevel.webdav.server.Lock;
import com.welvevel.webdav.server.LockInfo;
import com.welvevel.webdav.server.LockResult;
import com.welvevel.webdav.server.RefreshLockResult;
import com.welvevel.webdav.server.deltav.History;
import com.welvevel.webdav.server.deltav.Version;
import com.welvevel.webdav.server.deltav.VersionableItem;
import com.welvevel.webdav.server.exceptions.LockedException;
import com.welvevel.webdav.server.exceptions.MultistatusException;
import com.welvevel.webdav.server.exceptions.PreconditionFailedException;
import com.welvevel.webdav.server.exceptions.ServerException;

import java.util.List;

/**
 * Helper methods to avoid calling required only <code>If linq statement</code>.
 */
public class IfHelper {

    /**
     * Gets path String from HierarchyItem.
     *
     * @param item Hierarchy item.
     * @return HTTP path beyond the hostname.
     */
    public static String getPath(HierarchyItem item) throws ServerException {
        // These helpers turn a null result from a data-store implementation into a
        // ServerException. Callers can then use the value without their own null checks. The same
        // applies to each method below.
        String path = item.getPath();
        if (path == null) {
            throw new ServerException("HierarchyItem.getPath() implementation returned null wich shall not happen");
        }
        return path;
    }

    /**
     * Gets folder children.
     *
     * @param folder Folder to query.
     * @return List of children.
     * @throws ServerException
     */
    public static List<? extends HierarchyItem> getChildren(Folder folder) throws ServerException {
        // An empty list is valid and returned unchanged; only null is rejected.
        List<? extends HierarchyItem> children = folder.getChildren();
        if (children == null) {
            throw new ServerException("Folder.getChildren() implementation returned null, wich shall not happen.");
        }
        return children;
    }

    /**
     * Creates new file.
     *
     * @param folder Parent folder for file creation.
     * @param name   Name of file to create.
     * @return Created file.
     * @throws ServerException
     */
    public static File createFile(Folder folder, String name) throws ServerException, LockedException {
        // LockedException from the folder is passed through unchanged. Only a null result becomes
        // a ServerException.
        File newFile = folder.createFile(name);
        if (newFile == null) {
            throw new ServerException("Folder.createFile implementation returned null, wich shall not happen.");
        }
        return newFile;
    }

    /**
     * Returns a hierarchy item's name
     *
     * @param item Hierarchy item, which name is returned.
     * @return Filename without path.
     * @throws ServerException
     */
    public static String getName(HierarchyItem item) throws ServerException {
        String name = item.getName();
        if (name == null) {
            throw new ServerException("HierarchyItem.getName() implementation returned null, wich shall not happen.");
        }
        return name;
    }

    /**
     * Checks if there are active locks.
     *
     * @param itemLock Lock to check.
     * @return <code>true</code> if there any active lock ofr this item.
     * @throws ServerException
     */
    public static boolean hasActiveLocks(Lock itemLock) throws ServerException {
        // Unlike the other helpers, a null list is not an error here. It counts as no active
        // locks, the same as an empty list.
        List<LockInfo> locks = itemLock.getActiveLocks();
        return locks != null && locks.size() > 0;
    }

    /**
     * Puts a <code>Lock</code> on a resource.
     *
     * @param itemLock Lock to handle.
     * @param shared   TRUE = shared lock; FALSE = exclusive lock.
     * @param deep     TRUE = deep lock.
     * @param timeout  Time to live in seconds.
     * @param owner    Information about the lock owner.
     * @return Object with information about created lock.
     */
    public static LockResult lock(Lock itemLock, boolean shared, boolean deep, long timeout, String owner) throws ServerException, MultistatusException, LockedException {
        // The timeout passed in may be -1 when the request had no Timeout header. The returned
        // result carries the timeout the store actually granted.
        LockResult lr = itemLock.lock(shared, deep, timeout, owner);
        if (lr == null) {
            throw new ServerException("Lock.lock() implementation returned null, wich shall not happen.");
        }
        return lr;
    }

    /**
     * Refreshes existing <code>Lock</code>.
     *
     * @param itemLock Lock interface.
     * @param token    ID of lock to refresh.
     * @param timeout  Time to live in seconds.
     * @return Object with information about refreshed lock.
     * @throws ServerException
     * @throws MultistatusException
     * @throws LockedException
     * @throws PreconditionFailedException
     */
    public static RefreshLockResult refreshLock(Lock itemLock, String token, long timeout) throws ServerException, MultistatusException, LockedException, PreconditionFailedException {
        // The token is passed exactly as the client sent it. Lock, multistatus and precondition
        // exceptions from the store propagate unchanged.
        RefreshLockResult result = itemLock.refreshLock(token, timeout);
        if (result == null) {
            throw new ServerException("Lock.refhreshLock() implementation returned null, wich shall not happen.");
        }
        return result;
    }

    /**
     * Returns current version for the version history.
     *
     * @param versionHistory Version history
     * @return Current version
     * @throws ServerException
     */
    public static Version getCurrenVersion(History versionHistory) throws ServerException {
        // A history must always have a current version; null is treated as a store error.
        Version version = versionHistory.getCurrentVersion();
        if (version == null) {
            throw new ServerException("Version.getCurrentVersion() implementation returned null, wich shall not happen.");
        }
        return version;
    }

    /**
     * An empty set is accepted; only null is rejected.
     */
    public static List<? extends Version> getVersionSet(History history) throws ServerException {
        List<? extends Version> versions = history.getVersionSet();
        if (versions == null) {
            throw new ServerException("History.getVersionSet() implementation returned null, wich shall not happen.");
        }
        return versions;
    }

    /**
     * A history must always have a root version; null is treated as a store error.
     */
    public static Version getRootVersion(History history) throws ServerException {
        Version rootVersion = history.getRootVersion();
        if (rootVersion == null) {
            throw new ServerException("History.getRootVersion() implementation returned null, wich shall not happen.");
        }
        return rootVersion;
    }

    /**
     * Every version must point back to its versionable item; null is treated as a store error.
     */
    public static VersionableItem getVersionableItem(Version version) throws ServerException {
        VersionableItem versionableItem = version.getVersionableItem();
        if (versionableItem == null) {
            throw new ServerException("Version.getVersionableItem() implementation returned null, wich shall not happen.");
        }
        return versionableItem;
    }

    public static String getVersionName(Version version) throws ServerException {
        String name = version.getVersionName();
        // Unlike the other name getters, an empty version name is rejected as well as null.
        if (name == null || name.length() == 0) {
            throw new ServerException("Version.getName() implementation returned null or empty string, wich shall not happen.");
        }
        return name;
    }

}
