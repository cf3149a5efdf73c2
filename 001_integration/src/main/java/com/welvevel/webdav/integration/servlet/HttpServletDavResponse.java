/*
 * Adapts the servlet container's response to DavResponse: every setter and the output stream
 * forward straight to the wrapped HttpServletResponse.
 */
package com.welvevel.webdav.integration.servlet;

import com.welvevel.webdav.server.DavResponse;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

/**
 * {@link DavResponse} over the container's {@link HttpServletResponse}.
 */
public class HttpServletDavResponse extends DavResponse {

  private final HttpServletResponse response;

  /**
   * Wraps the container's response.
   *
   * @param response the container's response
   */
  public HttpServletDavResponse(HttpServletResponse response) {
    this.response = response;
  }

  @Override
  public void addHeader(String header, String value) {
    // Adds another value beside any already set, whereas setHeader below replaces them.
    response.addHeader(header, value);
  }

  @Override
  @SuppressWarnings("deprecation")
  public void setStatus(int statusCode, String message) {
    // The status-with-message form is deprecated in the servlet API; the annotation only silences
    // that warning.
    response.setStatus(statusCode, message);
  }

  @Override
  public void setContentLength(long len) {
    // Uses the long form so lengths over 2 GB are not cut down to an int.
    response.setContentLengthLong(len);
  }

  @Override
  public void setContentType(String contentType) {
    response.setContentType(contentType);
  }

  @Override
  public void setCharacterEncoding(String enc) {
    response.setCharacterEncoding(enc);
  }

  @Override
  public OutputStream getOutputStream() throws IOException {
    return response.getOutputStream();
  }

  @Override
  public void setHeader(String name, String value) {
    response.setHeader(name, value);
  }

  @Override
  public Object getOriginalResponse() {
    // Returns the container's object for callers that must cast it back.
    return response;
  }
}
