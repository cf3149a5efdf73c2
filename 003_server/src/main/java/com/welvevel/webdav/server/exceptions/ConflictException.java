package com.welvevel.webdav.server.exceptions;

/**
 * Indicates that a resource modification could not be preformed because the state of the target
 * resource is in conflict with the request.
 * <p>
 * This exception must have the body with description explaining the reason of the conflict. It is generally recognized
 * that the response for this exception should contain enough information for the user to recognize the source of the
 * conflict. This might be, for example, name of the resource which cannot be created, renamed, copied or deleted or
 * name of the resource that must be checked in prior to creating or deleting a member resource or version history that
 * must be deleted prior to creating a version history.
 *
 */
public class ConflictException extends DavException {
	/**
	 * Always carries status 409 Conflict; the overloads differ only in the message and the
	 * optional precondition element.
	 */
	public ConflictException() {
		super(WebDavStatus.CONFLICT);
	}

	public ConflictException(String message) {
		super(message, WebDavStatus.CONFLICT);
	}

	/**
	 * Namespace and element name must both be non-null here, since the base constructor checks
	 * them along with the status.
	 */
	public ConflictException(String message, String elNamespace, String elName) {
		super(message, WebDavStatus.CONFLICT, elNamespace, elName);
	}
}
