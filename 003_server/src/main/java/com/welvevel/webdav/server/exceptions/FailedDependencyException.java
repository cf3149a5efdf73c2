package com.welvevel.webdav.server.exceptions;

/**
 * Indicates that the method could not be performed on the resource because the requested action depended on another
 * action and that action failed.
 * <p>
 * For example, if a command in a PROPPATCH method fails, then, at minimum, the rest of the commands
 * will also fail with 424 Failed Dependency.
 * </p>
 *
 */
public class FailedDependencyException extends DavException {
	/**
	 * Status is always 424 Failed Dependency; only the message differs between the two
	 * constructors.
	 */
	public FailedDependencyException() {
		super(WebDavStatus.FAILED_DEPENDENCY);
	}

	public FailedDependencyException(String message) {
		super(message, WebDavStatus.FAILED_DEPENDENCY);
	}


}
