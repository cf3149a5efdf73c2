/*
 * Adapts the servlet container's request to the DavRequest type that the server code reads. Each
 * accessor forwards to the wrapped HttpServletRequest, except getServerPath, which is built from
 * the scheme, host, port and context path.
 */
package com.welvevel.webdav.integration.servlet;

import com.welvevel.webdav.server.DavRequest;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

/**
 * {@link DavRequest} over the container's {@link HttpServletRequest}.
 */
public class HttpServletDavRequest extends DavRequest {

  private final HttpServletRequest request;

  /**
   * Wraps the container's request.
   *
   * @param request the container's request
   */
  public HttpServletDavRequest(HttpServletRequest request) {
    this.request = request;
  }

  @Override
  public String getHeader(String name) {
    return request.getHeader(name);
  }

  @Override
  public String getMethod() {
    return request.getMethod();
  }

  @Override
  public String getRequestURI() {
    return request.getRequestURI();
  }

  @Override
  public String getQueryString() {
    return request.getQueryString();
  }

  @Override
  public String getContextPath() {
    return request.getContextPath();
  }

  @Override
  public String getServerPath() {
    return getScheme() + "://" + getServerName() + ":" + getServerPort() + getContextPath();
  }

  @Override
  public int getServerPort() {
    return request.getServerPort();
  }

  @Override
  public String getScheme() {
    return request.getScheme();
  }

  @Override
  public String getServerName() {
    return request.getServerName();
  }

  @Override
  public String getCharacterEncoding() {
    return request.getCharacterEncoding();
  }

  @Override
  public InputStream getInputStream() throws IOException {
    return request.getInputStream();
  }

  @Override
  public long getContentLength() {
    // The long form keeps bodies over 2 GB exact; the servlet API gives -1 when the length is not
    // known.
    return request.getContentLengthLong();
  }

  @Override
  public String getContentType() {
    return request.getContentType();
  }

  @Override
  public Enumeration<String> getHeaderNames() {
    return request.getHeaderNames();
  }

  @Override
  public Object getOriginalRequest() {
    // Hands out the container's own object, so code that needs servlet-only features can cast it
    // back.
    return request;
  }
}
