package com.welvevel.webdav.server.exceptions;

import com.welvevel.webdav.server.util.ArgumentUtil;

/**
 * WebDAV.ResponseDescription to a PROPFIND or PROPPATCH request that contains property status information.
 *
 */
public abstract class Response {
  /**
   * Fixed and non-null; together with the description it is the key MultistatusResponse merges
   * entries by.
   */
  private final String itemPath;
  private String responseDescription;

  /**
   * Initializes a new instance of Response.
   * @param path The path of the item.
   * @param description The response element contains information that uses to display to the user without further
   *                    interpretation.
   */
  Response(String path, String description) {
    // Only the path is checked; the description may be null. The constructor is package-private,
    // so subclasses live in this package.
    ArgumentUtil.checkArgumentNotNull(path, "itemPath");
    this.itemPath = path;
    this.responseDescription = description;
  }

  /**
   * Gets the Path of the WebDAV resources.
   * @return Path of the WebDAV resources.
   */
  public String getItemPath() {
    return itemPath;
  }

  /**
   * The response element contains information that uses to display to the user without further interpretation.
   * @return The response message string.
   */
  public String getResponseDescription() {
    return responseDescription;
  }
}
