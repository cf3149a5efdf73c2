package com.welvevel.webdav.server.exceptions;

import com.welvevel.webdav.server.util.ArgumentUtil;

/**
 * Describes an HTTP status code and reason, as defined in [RFC2068].
 *
 */
public class WebDavStatus {
	/**
	 * Initializes a new instance of WebDavStatus.
	 *
	 * @param statusCode        Numerical code for this status.
	 * @param statusDescription Short description for this status.
	 */

	public WebDavStatus(int statusCode, String statusDescription) {
		// Only the description is checked; the code is stored as given, with no range check.
		ArgumentUtil.checkArgumentNotNull(statusDescription, "description");
		this.code = statusCode;
		this.description = statusDescription;
	}


	private final int code;

	/**
	 * Numerical code for this status.
	 *
	 * @return Numerical code for this status.
	 */
	public int getCode() {
		return code;
	}

	private final String description;

	/**
	 * Short description for this status.
	 *
	 * @return Short description for this status.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Code and description for this status in http format
	 */
	public String getHttpString() {
		// %1s and %2s are widths of 1 and 2 with no positional index, so the arguments bind in
		// order. For 423 Locked this gives "HTTP/1.1 423 Locked".
		return String.format("HTTP/1.1 %1s %2s", getCode(), getDescription());
	}

	/**
	 * equals is not overridden, so statuses compare by identity; reuse these constants rather than
	 * creating new instances with the same code.
	 */
	public static final WebDavStatus OK = new WebDavStatus(200, "OK");

	public static final WebDavStatus ACCESS_DENIED = new WebDavStatus(401, "Access Denied");

	public static final WebDavStatus CONFLICT = new WebDavStatus(409, "Conflict");

	public static final WebDavStatus CREATED = new WebDavStatus(201, "Created");

	public static final WebDavStatus FAILED_DEPENDENCY = new WebDavStatus(424, "Failed Dependency");

	public static final WebDavStatus LOCKED = new WebDavStatus(423, "Locked");

	public static final WebDavStatus NO_CONTENT = new WebDavStatus(204, "No Content");

	public static final WebDavStatus NOT_ALLOWED = new WebDavStatus(405, "Method Not Allowed");

	public static final WebDavStatus PRECONDITION_FAILED = new WebDavStatus(412, "Precondition Failed");

	public static final WebDavStatus INTERNAL_ERROR = new WebDavStatus(500, "Internal server error");

	public static final WebDavStatus BAD_REQUEST = new WebDavStatus(400, "Bad Request");

	public static final WebDavStatus MULTISTATUS = new WebDavStatus(207, "Multistatus");

	public static final WebDavStatus NOT_FOUND = new WebDavStatus(404, "Not Found");

	/**
	 * Same code and text as NOT_ALLOWED but a distinct object, so a 405 recorded with one is never
	 * merged with a 405 recorded with the other.
	 */
	public static final WebDavStatus METHOD_NOT_ALLOWED = new WebDavStatus(405, "Method Not Allowed");

	public static final WebDavStatus NOT_MODIFIED = new WebDavStatus(304, "Not Modified");

	public static final WebDavStatus PARTIAL_CONTENT = new WebDavStatus(206, "Partial Content");

    public static final WebDavStatus FORBIDDEN = new WebDavStatus(403, "Forbidden");

	public static final WebDavStatus NOT_IMPLEMENTED = new WebDavStatus(501, "Not Implemented");

	public static final WebDavStatus INSUFFICIENT_STORAGE = new WebDavStatus(507, "Insufficient Storage");

	public static final WebDavStatus UNSUPPORTED_MEDIA_TYPE = new WebDavStatus(415, "Unsupported media type");

}
