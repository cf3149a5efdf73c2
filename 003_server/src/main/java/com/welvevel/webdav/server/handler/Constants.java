package com.welvevel.webdav.server.handler;

/**
 * Contains names used frequently.
 */
class Constants {
	/**
	 * Opaque lock token scheme.
	 */
	public static final String LOCK_TOKEN = "opaquelocktoken:";

	/**
	 * WebDAV namespace.
	 */
	public static final String DAV = "DAV:";
}
