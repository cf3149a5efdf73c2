package com.welvevel.webdav.server.exceptions;

/**
 * Indicates that an internal server error occurred while trying to process the WebDAV operation.
 * <p>
 * The response should contain detail information about the error to be useful for the Client to recognize the
 * nature of the error.
 *
 */
public class ServerException extends DavException {
	/**
	 * Constructors that take no status default to 500 Internal server error.
	 */
	public ServerException() {
		super(WebDavStatus.INTERNAL_ERROR);
	}

	/**
	 * Any status can be supplied, so a ServerException is not limited to 500 responses.
	 */
	public ServerException(WebDavStatus statusCode) {
		super(statusCode);
	}

	public ServerException(String message) {
		super(message, WebDavStatus.INTERNAL_ERROR);
	}

	public ServerException(String message, WebDavStatus statusCode) {
		super(message, statusCode);
	}

	public ServerException(String message, Throwable cause) {
		super(message, cause, WebDavStatus.INTERNAL_ERROR);
	}

	public ServerException(String message, Throwable cause, WebDavStatus statusCode) {
		super(message, cause, statusCode);
	}

	public ServerException(Throwable cause, WebDavStatus statusCode) {
		super(cause, statusCode);
	}

	public ServerException(Throwable cause) {
		super(cause, WebDavStatus.INTERNAL_ERROR);
	}

	/**
	 * Namespace and element name must be non-null in this and the following overloads; they name
	 * the precondition element reported with the error.
	 */
	public ServerException(String message, String elNamespace, String elName) {
		super(message, WebDavStatus.INTERNAL_ERROR, elNamespace, elName);
	}

	public ServerException(String message, WebDavStatus statusCode, String elNamespace, String elName) {
		super(message, statusCode, elNamespace, elName);
	}

	public ServerException(String message, Throwable cause, String namespace, String elName) {
		super(message, cause, WebDavStatus.INTERNAL_ERROR, namespace, elName);
	}

	public ServerException(String message, Throwable cause, WebDavStatus statusCode, String namespace, String elName) {
		super(message, cause, statusCode, namespace, elName);
	}


}
