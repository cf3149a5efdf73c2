package com.welvevel.webdav.server.handler;

/**
 * Depth header values.
 */
final class Depth {

	/**
	 * CopyHandler compares this against the Depth header after lower-casing it.
	 */
	public static final String INFINITY = "infinity";
}
