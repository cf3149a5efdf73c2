package com.welvevel.webdav.server.exceptions;

/**
 * Indicates that the resource which is being modified is locked by another user.
 *
 */
public class LockedException extends DavException {
	/**
	 * Always carries status 423 Locked.
	 */
	public LockedException() {
		super(WebDavStatus.LOCKED);
	}

	public LockedException(String message) {
		super(message, WebDavStatus.LOCKED);
	}
}
