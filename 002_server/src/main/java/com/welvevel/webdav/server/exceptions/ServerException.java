package com.welvevel.webdav.server.exceptions;

/**
 * An exception which is used to report errors of specified status code.
 *
 */
public class ServerException extends DavException {

    /**
     * Every constructor here that takes no status uses INTERNAL_ERROR. This one carries no
     * message, cause or extended error.
     */
    public ServerException() {

        super(WebDavStatus.INTERNAL_ERROR);
    }

    /**
     * Creates new ServerException with HTTP 1.1 status code set to {@code WebDavStatus.INTERNAL_ERROR} and specified extended error.
     *
     * @param extendedError extended error.
     */
    public ServerException(int extendedError) {
        // The extended error is kept alongside INTERNAL_ERROR. Without it, getExtendedError()
        // returns 0.
        super(WebDavStatus.INTERNAL_ERROR, extendedError);
    }

    /**
     * Creates new ServerException with specified status and extended error.
     *
     * @param status HTTP 1.1 status code.
     * @param extendedError extended error.
     */
    public ServerException(WebDavStatus status, int extendedError) {
        super(status, extendedError);
    }

    /**
     * status must be non-null, because DavException checks it and throws on null.
     */
    public ServerException(WebDavStatus status) {

        super(status);
    }

    /**
     * Creates new ServerException with description and HTTP 1.1 status code set to {@code WebDavStatus.INTERNAL_ERROR}
     *
     * @param message Additional information about status.
     */
    public ServerException(String message) {
        // This is the String overload. Passing a WebDavStatus as the second argument selects the
        // two-argument constructor instead.
        super(message, WebDavStatus.INTERNAL_ERROR);
    }

    /**
     * Creates new ServerException with description, specified status and extended error.
     *
     * @param message Additional information about status.
     * @param status    HTTP 1.1 status code.
     * @param extendedError extended error.
     */
    public ServerException(String message, WebDavStatus status, int extendedError) {
        super(message, status, extendedError);
    }

    /**
     * Creates new ServerException with description and specified status.
     *
     * @param message Additional information about status.
     * @param status    HTTP 1.1 status code.
     */
    public ServerException(String message, WebDavStatus status) {
        super(message, status);
    }

    /**
     * Creates new ServerException with description, HTTP 1.1 status code set to {@code WebDavStatus.INTERNAL_ERROR} and specified extended error.
     *
     * @param message Additional information about status.
     * @param extendedError extended error.
     */
    public ServerException(String message,  int extendedError) {
        // The int selects this overload rather than (String, WebDavStatus). The status stays
        // INTERNAL_ERROR.
        super(message, WebDavStatus.INTERNAL_ERROR, extendedError);
    }

    /**
     * Creates new ServerException with description, root cause and HTTP 1.1 status code set to {@code WebDavStatus.INTERNAL_ERROR}.
     *
     * @param message Additional information about status.
     * @param cause     Root cause.
     */
    public ServerException(String message, Throwable cause) {
        // The status is INTERNAL_ERROR whatever the cause is. Pass a status explicitly to report a
        // different one.
        super(message, cause, WebDavStatus.INTERNAL_ERROR);
    }

    /**
     * Creates new ServerException with description, root cause and HTTP 1.1 status code set to {@code WebDavStatus.INTERNAL_ERROR} with specified extended error.
     *
     * @param message Additional information about status.
     * @param cause     Root cause.
     * @param extendedError extended error.
     */
    public ServerException(String message, Throwable cause, int extendedError) {
        super(message, cause, WebDavStatus.INTERNAL_ERROR, extendedError);
    }

    /**
     * Creates new ServerException with description, root cause and specified status.
     *
     * @param message  Additional information about status.
     * @param cause      Root cause.
     * @param status     HTTP 1.1 status code.
     */
    public ServerException(String message, Throwable cause, WebDavStatus status) {
        // Here status is checked after assignment, but a null status still throws before the
        // object is usable.
        super(message, cause, status);
    }

    /**
     * Creates new ServerException with description, root cause and specified status with specified extended error.
     *
     * @param message  Additional information about status.
     * @param cause      Root cause.
     * @param status     HTTP 1.1 status code.
     * @param extendedError extended error.
     */
    public ServerException(String message, Throwable cause, WebDavStatus status, int extendedError) {
        super(message, cause, status, extendedError);
    }

    /**
     * Creates new ServerException with root cause and specified status.
     *
     * @param cause Root cause.
     * @param status  HTTP 1.1 status code.
     */
    public ServerException(Throwable cause, WebDavStatus status) {
        // With no message given, Throwable takes cause.toString() as the message when the cause is
        // non-null.
        super(cause, status);
    }

    /**
     * Creates new ServerException with root cause and specified status with specified extended error.
     *
     * @param cause Root cause.
     * @param status  HTTP 1.1 status code.
     * @param extendedError extended error.
     */
    public ServerException(Throwable cause, WebDavStatus status, int extendedError) {
        super(cause, status, extendedError);
    }

    /**
     * Creates new ServerException with root cause and HTTP 1.1 status code set to {@code WebDavStatus.INTERNAL_ERROR}.
     *
     * @param cause Root cause.
     */
    public ServerException(Throwable cause) {
        // The message comes from the cause, as in the (Throwable, WebDavStatus) form, and the
        // status is INTERNAL_ERROR.
        super(cause, WebDavStatus.INTERNAL_ERROR);
    }

    /**
     * Creates new ServerException with root cause and HTTP 1.1 status code set to {@code WebDavStatus.INTERNAL_ERROR} and specified extended error.
     *
     * @param cause Root cause.
     * @param extendedError extended error.
     */
    public ServerException(Throwable cause, int extendedError) {
        super(cause, WebDavStatus.INTERNAL_ERROR, extendedError);
    }

    /**
     * Creates new ServerException with description, HTTP 1.1 status code set to {@code WebDavStatus.INTERNAL_ERROR}, namespace and local name.
     *
     * @param message Additional information about status.
     * @param namespace Custom error namespace.
     * @param localName Custom error local name.
     */
    public ServerException(String message, String namespace, String localName) {
        // namespace and localName must both be non-null, otherwise DavException throws. They can
        // later be replaced through the setters.
        super(message, WebDavStatus.INTERNAL_ERROR, namespace, localName);
    }

    /**
     * Creates new ServerException with description, HTTP 1.1 status code set to {@code WebDavStatus.INTERNAL_ERROR}, namespace and local name with specified extended error.
     *
     * @param message Additional information about status.
     * @param namespace Custom error namespace.
     * @param localName Custom error local name.
     * @param extendedError extended error.
     */
    public ServerException(String message, String namespace, String localName, int extendedError) {
        // Same null rules as the form without the extended error. The extended error is applied
        // after validation.
        super(message, WebDavStatus.INTERNAL_ERROR, namespace, localName, extendedError);
    }

    /**
     * Creates new ServerException with description, status, namespace and local name.
     *
     * @param message Additional information about status.
     * @param status    HTTP 1.1 status code.
     * @param namespace Custom error namespace.
     * @param localName Custom error local name.
     */
    public ServerException(String message, WebDavStatus status, String namespace, String localName) {
        // Same as the INTERNAL_ERROR variant, but status must also be non-null.
        super(message, status, namespace, localName);
    }

    /**
     * Creates new ServerException with description, status, namespace and local name with specified extended error.
     *
     * @param message Additional information about status.
     * @param status    HTTP 1.1 status code.
     * @param namespace Custom error namespace.
     * @param localName Custom error local name.
     * @param extendedError extended error.
     */
    public ServerException(String message, WebDavStatus status, String namespace, String localName, int extendedError) {
        super(message, status, namespace, localName, extendedError);
    }

    /**
     * Creates new ServerException with description, root cause, namespace and local name.
     *
     * @param message  Additional information about status.
     * @param cause      Root cause.
     * @param namespace  Custom error namespace.
     * @param localName  Custom error local name.
     */
    public ServerException(String message, Throwable cause, String namespace,
                           String localName) {
        // The cause does not change the status, which stays INTERNAL_ERROR. namespace and
        // localName must be non-null.
        super(message, cause, WebDavStatus.INTERNAL_ERROR, namespace, localName);
    }

    /**
     * Creates new ServerException with description, root cause, namespace and local name with specified extended error.
     *
     * @param message  Additional information about status.
     * @param cause      Root cause.
     * @param namespace  Custom error namespace.
     * @param localName  Custom error local name.
     * @param extendedError extended error.
     */
    public ServerException(String message, Throwable cause, String namespace,
                           String localName, int extendedError) {
        super(message, cause, WebDavStatus.INTERNAL_ERROR, namespace, localName, extendedError);
    }


    /**
     * Creates new ServerException with description, root cause, status, namespace and local name.
     *
     * @param message  Additional information about status.
     * @param cause      Root cause.
     * @param status     HTTP 1.1 status code.
     * @param namespace  Custom error namespace.
     * @param localName  Custom error local name.
     */
    public ServerException(String message, Throwable cause, WebDavStatus status, String namespace,
                           String localName) {
        // All of status, namespace and localName are checked for null.
        super(message, cause, status, namespace, localName);
    }

    /**
     * Creates new ServerException with description, root cause, status, namespace and local name with specified extended error.
     *
     * @param message  Additional information about status.
     * @param cause      Root cause.
     * @param status     HTTP 1.1 status code.
     * @param namespace  Custom error namespace.
     * @param localName  Custom error local name.
     * @param extendedError extended error.
     */
    public ServerException(String message, Throwable cause, WebDavStatus status, String namespace,
                           String localName, int extendedError) {
        // Validation happens in the chained constructor before the extended error is stored.
        super(message, cause, status, namespace, localName, extendedError);
    }


}
