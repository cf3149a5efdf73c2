package com.welvevel.webdav.integration.servlet;

import javax.servlet.ServletException;

/**
 * Extends ServletException to wrap exceptions during
 * servicing DAV methods.
 */
public class HttpServletDavException extends ServletException {
  /**
   * Initializing exception.
   *
   * @param rootCause the wrapped cause
   */
  public HttpServletDavException(Throwable rootCause) {
    super(rootCause);
  }

  /**
   * Like the single-argument constructor, but also keeps a message alongside the wrapped cause.
   */
  public HttpServletDavException(String msg, Throwable rootCause) {
    super(msg, rootCause);
  }
}
