package com.welvevel.webdav.server.exceptions;

import com.welvevel.webdav.server.util.ArgumentUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * welvevel://WebDAV.ResponseDescription for an item.
 * <p>
 *     The ItemResponse contains a relative or absolute URL and the status code for the operations performed on
 *     the resource identified by this URL.
 * </p>
 */
public final class ItemResponse extends Response {
  private final WebDavStatus status;
  /**
   * One response can hold several hrefs when MultistatusResponse merges entries with equal path,
   * status and description.
   */
  private final ArrayList<String> hrefs = new ArrayList<String>();

  /**
   * Initializes a new instance of ItemResponse.
   * @param itemPath The path of the item.
   * @param stat {@link WebDavStatus} object representing HTTP status code associated with the item.
   * @param href A relative or absolute URL that identifies the resource.
   * @param description An optional message describing the results of the request operations for this particular resource.
   */
  public ItemResponse(String itemPath, WebDavStatus stat, String href, String description){
    super(itemPath, description);
    ArgumentUtil.checkArgumentNotNull(itemPath, "itemPath");
    ArgumentUtil.checkArgumentNotNull(stat, "status");

    this.status = stat;
    // A null href leaves the list empty rather than storing a null entry.
    if (href != null)
    {
      hrefs.add(href);
    }
  }

  /**
   * The resource URLs.
   * @return The resource URLs.
   */
  public List<String> getHrefs() {
    // Returns the live list, not a copy; MultistatusResponse appends to it directly when merging.
    return hrefs;
  }

  public WebDavStatus getStatus() {
    return status;
  }
}
