package com.welvevel.webdav.server.deltav;

/**
 * Defines an algorithm that is used by the server to automatically version-control the resource  and to check the
 * resource in and out.
 *
 */
public enum AutoVersion {
    /**
     * No auto-versioning should be performed.
     */
    NoAutoVersioning,
    /**
     * Check-in/check-out auto-versioning should be performed, such that
     * any resource will automatically be checked out prior to being modified,
     * and then automatically checked in after the modification is complete.
     * <p>
     * Note, if the resource was already checked-out, the server does nothing.
     * </p>
     */
    CheckOutCheckIn,
    /**
     * Checked-in/checked-out auto-versioning should be performed, such that any unlocked resource will
     * automatically be checked out prior to being modified, and then automatically checked in after the
     * modification is complete.
     * In the case of a lock-null resource, the resource is created as an unversioned resource, and is versioned
     * (during checkin) only if locking of that resource parameter is removed.
     * <p>
     * Note, if the resource was already checked-out, the server does nothing.
     * </p>
     */
    CheckOutUnlockedCheckIn,
    /**
     * Checked-out auto-versioning should be performed, such that any resource will automatically be checked out
     * prior to being modified.
     * <p>
     * Note, if the resource was already checked-out, the server does nothing.
     * </p>
     */
    CheckOut,
    /**
     * Checked-out auto-versioning should be performed, such that a any resource that is locked will
     * automatically be checked out prior to being modified. A lock-null resource will not be automatically checked
     * out.
     */
    LockedCheckOut
}
