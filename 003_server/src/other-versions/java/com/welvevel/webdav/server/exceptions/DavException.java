package com.welvevel.webdav.server.exceptions;

import com.welvevel.webdav.server.util.ArgumentUtil;

/**
 * Base class for all WebDAV exceptions.
 * <p>
 *     Represents an HTTP response status code and an entity body.
 * </p>
 *
 */
public abstract class DavException extends Exception {
	/**
	 * Namespace and element name stay null unless one of the constructors taking them, or a
	 * setter, assigns them.
	 */
	private String namespace;
	private String elName;
	private WebDavStatus status;

	protected DavException(WebDavStatus status) {
		super();
		ArgumentUtil.checkArgumentNotNull(status, "status");
		this.status = status;
	}

	protected DavException(String message, WebDavStatus status) {
		super(message);
		ArgumentUtil.checkArgumentNotNull(status, "status");
		this.status = status;
	}

	protected DavException(String message, Throwable cause, WebDavStatus status) {
		super(message, cause);
		this.status = status;
		ArgumentUtil.checkArgumentNotNull(status, "status");
	}

	/**
	 * All three of namespace, element name and status must be non-null; use the shorter
	 * constructors when no precondition element applies.
	 */
	protected DavException(String message, WebDavStatus status, String elNamespace, String elName) {
		super(message);
		ArgumentUtil.checkArgumentNotNull(elNamespace, "ns");
		ArgumentUtil.checkArgumentNotNull(elName, "elName");
		ArgumentUtil.checkArgumentNotNull(status, "status");
		this.namespace = elNamespace;
		this.elName = elName;
		this.status = status;
	}

	protected DavException(String message, Throwable cause, WebDavStatus status, String elNamespace,
						   String elName) {
		super(message, cause);
		ArgumentUtil.checkArgumentNotNull(elNamespace, "ns");
		ArgumentUtil.checkArgumentNotNull(elName, "elName");
		ArgumentUtil.checkArgumentNotNull(status, "status");
		this.namespace = elNamespace;
		this.elName = elName;
		this.status = status;
	}



	public DavException(Throwable cause, WebDavStatus status) {
		super(cause);
		ArgumentUtil.checkArgumentNotNull(status, "status");
		this.status = status;
	}

	/**
	 * Gets a {@link WebDavStatus} object representing the status of this
	 * exception.
	 *
	 * @return A {@link WebDavStatus} object representing the status of this
	 *         exception.
	 */
	public WebDavStatus getStatus() {
		// Every constructor checks status for null, so this holds whatever status the instance was
		// built with.
		return status;
	}

	/**
	 * The name of the element that the precondition relates to.
	 *
	 * @return name of the element that the precondition relates to.
	 */
	public String getLocalName() {
		return elName;
	}

	/**
	 * The namespace that the element is in.
	 *
	 * @return namespace that the element is in.
	 */
	public String getNamespace() {
		return namespace;
	}

	/**
	 * Set the namespace that the element is in.
	 *
	 * @param namespace namespace that the element is in.
	 */
	public void setNamespace(String namespace) {
		// Unlike the constructors, the setters do not check their argument, so null clears a value
		// set earlier.
		this.namespace = namespace;
	}

	/**
	 * Set name of the element that the precondition relates to.
	 *
	 * @param localName name of the element that the precondition relates to.
	 */
	public void setLocalName(String localName) {
		this.elName = localName;
	}


}
