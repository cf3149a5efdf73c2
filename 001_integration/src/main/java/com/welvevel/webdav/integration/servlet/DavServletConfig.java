package com.welvevel.webdav.integration.servlet;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

/**
 * What {@link HttpServletDav#initDav} receives: the servlet's configuration.
 */
public class DavServletConfig {

  private final ServletConfig config;

  /**
   * Wraps the container's servlet configuration.
   *
   * @param config the container's servlet configuration
   */
  public DavServletConfig(ServletConfig config) {
    this.config = config;
  }

  /**
   * Returns the value of a servlet init parameter.
   *
   * @param name parameter name
   * @return parameter value, or {@code null} when it is not set
   */
  public String getInitParameter(String name) {
    return config.getInitParameter(name);
  }

  /**
   * Returns the servlet context, which the servlet logs to.
   *
   * @return the servlet context
   */
  public ServletContext getServletContext() {
    return config.getServletContext();
  }
}
