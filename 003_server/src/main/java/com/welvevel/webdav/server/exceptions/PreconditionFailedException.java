package com.welvevel.webdav.server.exceptions;

/**
 * Indicates that the server does not meet one of the preconditions specified in the request headers.
 * <p>
 * This status code has to be sent if one of the conditions in the If header or the If-* headers (If-Match, If-None-Match,
 * etc.) is not satisfied. If one of the DAV headers contains a {@code Token}, this token doesn't identify an
 * existing lock and the precondition is invalid.
 * </p>
 *
 */
public class PreconditionFailedException extends DavException {
	/**
	 * Always reports 412 Precondition Failed; these constructors record no precondition element,
	 * so namespace and local name stay null.
	 */
	public PreconditionFailedException() {
		super(WebDavStatus.PRECONDITION_FAILED);
	}

	public PreconditionFailedException(String message) {
		super(message, WebDavStatus.PRECONDITION_FAILED);
	}


}
