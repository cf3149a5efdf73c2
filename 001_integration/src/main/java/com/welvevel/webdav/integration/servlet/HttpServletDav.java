/*
 * Adapts the servlet lifecycle to two DAV hooks: service wraps the container's request and
 * response in HttpServletDavRequest and HttpServletDavResponse and passes them to serviceDav, and
 * init passes a DavServletConfig wrapper to initDav. Any ServletException from either hook is
 * rethrown wrapped in HttpServletDavException.
 */
package com.welvevel.webdav.integration.servlet;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/*
 * Extended HttpServlet to add protected method for servicing original DAV request.
 * */
public abstract class HttpServletDav extends HttpServlet {

  /**
   * Servicing request.
   */
  protected abstract void serviceDav(HttpServletDavRequest req, HttpServletDavResponse resp) throws HttpServletDavException, IOException;

  /**
   * Initializing servlet.
   */
  protected abstract void initDav(DavServletConfig config) throws HttpServletDavException;

  /**
   * {@inheritDoc}
   */
  @Override
  protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    try {
      serviceDav(new HttpServletDavRequest(req), new HttpServletDavResponse(resp));
    } catch (ServletException ex) {
      // HttpServletDavException is itself a ServletException, so one thrown by serviceDav is
      // caught here and wrapped again.
      throw new HttpServletDavException(ex);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void init(ServletConfig config) throws ServletException {
    // super.init runs first so that the inherited config is stored before initDav runs.
    super.init(config);
    try {
      initDav(new DavServletConfig(config));
    } catch (ServletException ex) {
      throw new HttpServletDavException(ex);
    }
  }
}
