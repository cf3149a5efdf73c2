package com.welvevel.webdav.server.exceptions;

import com.welvevel.webdav.server.util.ArgumentUtil;

/**
 * WebDav exception.
 */
public abstract class DavException extends Exception {
    /**
     * status is non-null in every constructed instance. namespace and localName stay null unless
     * set by the namespace constructors or the setters. extendedError defaults to 0.
     */
    private WebDavStatus status;
    private String namespace;
    private String localName;
    private int extendedError;


    /**
     * Rejects a null status, as every constructor does, so getStatus() never returns null.
     */
    protected DavException(WebDavStatus status) {
        super();
        ArgumentUtil.checkArgumentNotNull(status, "status");
        this.status = status;
    }

    /**
     * Creates new DavException with specified status and extended error.
     *
     * @param status    HTTP 1.1 status code.
     * @param extendedError extended error.
     */
    protected DavException(WebDavStatus status, int extendedError) {
        // Chains to the plain constructor first, which validates status, then records the extended
        // error.
        this(status);
        this.extendedError = extendedError;
    }

    protected DavException(String message, WebDavStatus status) {
        super(message);
        ArgumentUtil.checkArgumentNotNull(status, "status");
        this.status = status;
    }

    /**
     * Creates new DavException with specified description, status and extended error.
     *
     * @param message Additional information about status.
     * @param status    HTTP 1.1 status code.
     * @param extendedError extended error.
     */
    protected DavException(String message, WebDavStatus status, int extendedError) {
        this(message, status);
        this.extendedError = extendedError;
    }

    protected DavException(String message, Throwable cause, WebDavStatus status) {
        super(message, cause);
        // Assigned before the check, but a null status throws here, so no instance keeps a null
        // status.
        this.status = status;
        ArgumentUtil.checkArgumentNotNull(status, "status");
    }

    /**
     * Creates new DavException with specified description, root cause, status and extended error.
     *
     * @param message  Additional information about status.
     * @param cause      Root cause.
     * @param status     HTTP 1.1 status code.
     * @param extendedError extended error.
     */
    protected DavException(String message, Throwable cause, WebDavStatus status, int extendedError) {
        this(message, cause, status);
        this.extendedError = extendedError;
    }

    /**
     * Both namespace and localName must be non-null here, unlike with the setters.
     */
    protected DavException(String message, WebDavStatus status, String namespace, String localName) {
        super(message);
        ArgumentUtil.checkArgumentNotNull(namespace, "ns");
        ArgumentUtil.checkArgumentNotNull(localName, "elName");
        ArgumentUtil.checkArgumentNotNull(status, "status");
        this.namespace = namespace;
        this.localName = localName;
        this.status = status;
    }

    /**
     * Creates new DavException with specified description, status, namespace, local name and extended error.
     *
     * @param message Additional information about status.
     * @param status    HTTP 1.1 status code.
     * @param namespace Custom error namespace.
     * @param localName Custom error local name.
     * @param extendedError extended error.
     */
    protected DavException(String message, WebDavStatus status, String namespace, String localName, int extendedError) {
        this(message, status, namespace, localName);
        this.extendedError = extendedError;
    }

    protected DavException(String message, Throwable cause, WebDavStatus status, String namespace, String localName) {
        super(message, cause);
        ArgumentUtil.checkArgumentNotNull(namespace, "ns");
        ArgumentUtil.checkArgumentNotNull(localName, "elName");
        ArgumentUtil.checkArgumentNotNull(status, "status");
        this.namespace = namespace;
        this.localName = localName;
        this.status = status;
    }

    /**
     * Creates new DavException with specified description, root cause, status, namespace, local name and extended error.
     *
     * @param message  Additional information about status.
     * @param cause      Root cause.
     * @param status     HTTP 1.1 status code.
     * @param namespace  Custom error namespace.
     * @param localName  Custom error local name.
     * @param extendedError extended error.
     */
    protected DavException(String message, Throwable cause, WebDavStatus status, String namespace, String localName, int extendedError) {
        this(message, cause, status, namespace, localName);
        this.extendedError = extendedError;
    }

    /**
     * Though public, only subclasses can call it, because the class is abstract.
     */
    public DavException(Throwable cause, WebDavStatus status) {
        super(cause);
        ArgumentUtil.checkArgumentNotNull(status, "status");
        this.status = status;
    }

    /**
     * Creates new DavException with specified root cause, status and extended error.
     *
     * @param cause      Root cause.
     * @param status     HTTP 1.1 status code.
     * @param extendedError extended error.
     */
    protected DavException(Throwable cause, WebDavStatus status, int extendedError) {
        this(cause, status);
        this.extendedError = extendedError;
    }

    public WebDavStatus getStatus() {
        return this.status;
    }

    public String getLocalName() {
        return this.localName;
    }

    public String getNamespace() {
        return this.namespace;
    }

    /**
     * No null check, so a namespace set at construction can be cleared here.
     */
    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    /**
     * No null check, so a local name set at construction can be cleared here.
     */
    public void setLocalName(String localName) {
        this.localName = localName;
    }

    /**
     * @return extended error.
     */
    public int getExtendedError(){
        // Returns 0 when no extended-error constructor was used.
        return extendedError;
    };
}
