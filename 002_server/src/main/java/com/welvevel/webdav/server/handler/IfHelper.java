/*
 * Static wrappers around calls to the server's item, folder, lock and version interfaces. Each one
 * makes the call, passes the result back unchanged, and throws a ServerException with a fixed
 * message when the result is null. Callers therefore get a non-null value or an exception. Any
 * checked exceptions the underlying call declares pass through as they are. The one exception to
 * this pattern is hasActiveLocks, which never throws on a null result and returns a boolean
 * instead.
 */
package com.welvevel.webdav.server.handler;

import com.welvevel.webdav.server.File;
import com.welvevel.webdav.server.Folder;
import com.welvevel.webdav.server.HierarchyItem;
import com.welvevel.webdav.server.Lock;
import com.welvevel.webdav.server.LockResult;
import com.welvevel.webdav.server.Property;
import com.welvevel.webdav.server.RefreshLockResult;
import com.welvevel.webdav.server.deltav.History;
import com.welvevel.webdav.server.deltav.Version;
import com.welvevel.webdav.server.deltav.VersionableItem;
import com.welvevel.webdav.server.exceptions.LockedException;
import com.welvevel.webdav.server.exceptions.MultistatusException;
import com.welvevel.webdav.server.exceptions.PreconditionFailedException;
import com.welvevel.webdav.server.exceptions.ServerException;
import com.welvevel.webdav.server.paging.OrderProperty;
import com.welvevel.webdav.server.paging.PageResults;

import java.util.List;

public class IfHelper {
    public static String getPath(HierarchyItem item) throws ServerException {
        String path = item.getPath();

        if (path == null) {
            throw new ServerException("HierarchyItem.getPath() implementation returned null wich shall not happen");
        }

        return path;
    }


    /**
     * The paging and ordering arguments are forwarded untouched. Only the PageResults object
     * itself is checked for null, not what it contains.
     */
    public static PageResults getChildren(Folder folder, List<Property> properties, Long offset, Long nresults, List<OrderProperty> orderProperties) throws ServerException {
        PageResults pageResults = folder.getChildren(properties, offset, nresults, orderProperties);

        if (pageResults == null) {
            throw new ServerException("Folder.getChildren() implementation returned null, wich shall not happen.");
        }

        return pageResults;
    }

    /**
     * A LockedException from the folder reaches the caller unchanged. Only a successful call that
     * returns null becomes a ServerException.
     */
    public static File createFile(Folder folder, String name) throws ServerException, LockedException {
        File file = folder.createFile(name);

        if (file == null) {
            throw new ServerException("Folder.createFile implementation returned null, wich shall not happen.");
        }

        return file;
    }

    /**
     * An empty name is returned as it is. Only null is rejected, unlike getVersionName.
     */
    public static String getName(HierarchyItem item) throws ServerException {
        String name = item.getName();

        if (name == null) {
            throw new ServerException("HierarchyItem.getName() implementation returned null, wich shall not happen.");
        }

        return name;
    }

    /**
     * Unlike the other helpers, a null list counts as no locks and does not raise an error. For
     * example, null or an empty list gives false, and a list with one lock gives true.
     */
    public static boolean hasActiveLocks(Lock lock) throws ServerException {
        java.util.List<?> locks = lock.getActiveLocks();

        if (locks != null && locks.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Arguments go straight to the Lock implementation. MultistatusException and LockedException
     * propagate to the caller unchanged.
     */
    public static LockResult lock(Lock lock, boolean shared, boolean deep, long timeout, String owner) throws ServerException, MultistatusException, LockedException {
        LockResult res = lock.lock(shared, deep, timeout, owner);

        if (res == null) {
            throw new ServerException("Lock.lock() implementation returned null, wich shall not happen.");
        }

        return res;
    }

    /**
     * The token and timeout are forwarded as given. PreconditionFailedException, along with the
     * other declared exceptions, comes from the Lock implementation.
     */
    public static RefreshLockResult refreshLock(Lock lock, String token, long timeout) throws ServerException, MultistatusException, LockedException, PreconditionFailedException {
        RefreshLockResult res = lock.refreshLock(token, timeout);

        if (res == null) {
            throw new ServerException("Lock.refhreshLock() implementation returned null, wich shall not happen.");
        }

        return res;
    }


    public static Version getCurrenVersion(History history) throws ServerException {
        Version version = history.getCurrentVersion();

        if (version == null) {
            throw new ServerException("Version.getCurrentVersion() implementation returned null, wich shall not happen.");
        }

        return version;
    }

    /**
     * An empty version list is valid and is returned. Only a null list is treated as an error.
     */
    public static java.util.List<? extends Version> getVersionSet(History history) throws ServerException {
        java.util.List<? extends Version> versions = history.getVersionSet();

        if (versions == null) {
            throw new ServerException("History.getVersionSet() implementation returned null, wich shall not happen.");
        }

        return versions;
    }

    /**
     * The root version is checked the same way as the current version. Null means an error, and
     * any non-null Version is returned.
     */
    public static Version getRootVersion(History history) throws ServerException {
        Version version = history.getRootVersion();

        if (version == null) {
            throw new ServerException("History.getRootVersion() implementation returned null, wich shall not happen.");
        }

        return version;
    }

    /**
     * A null result means the version is not linked to any item, and that is reported as a server
     * error.
     */
    public static VersionableItem getVersionableItem(Version version) throws ServerException {
        VersionableItem item = version.getVersionableItem();

        if (item == null) {
            throw new ServerException("Version.getVersionableItem() implementation returned null, wich shall not happen.");
        }

        return item;
    }


    public static String getVersionName(Version version) throws ServerException {
        String name = version.getVersionName();

        // Both null and "" are rejected here. A version name of length zero therefore never
        // reaches the caller, while getName lets an empty string through.
        if (name == null || name.length() == 0) {
            throw new ServerException("Version.getName() implementation returned null or empty string, wich shall not happen.");
        }

        return name;
    }

}
