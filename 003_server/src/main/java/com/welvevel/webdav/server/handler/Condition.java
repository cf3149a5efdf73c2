package com.welvevel.webdav.server.handler;

/**
 * Class to enumerate various precondition/postcondition codes.
 */
public class Condition {
    /**
	 * Versioning-related conditions.
	 */
	public static final String MUST_BE_CHECKED_OUT = "must-be-checked-out";
	/**
	 * Sent by CHECKOUT when the item is already checked out.
	 */
	public static final String MUST_BE_CHECKED_IN = "must-be-checked-in";
}
