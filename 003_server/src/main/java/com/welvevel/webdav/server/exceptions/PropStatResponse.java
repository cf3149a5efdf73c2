package com.welvevel.webdav.server.exceptions;

import com.welvevel.webdav.server.util.ArgumentUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * WebDAV.ResponseDescription to a PROPFIND or PROPPATCH request that contains property status information.
 *
 */
public class PropStatResponse extends Response {
  /**
   * Can grow after construction as MultistatusResponse adds further statuses for the same item.
   */
  private final ArrayList<PropStat> propStats = new ArrayList<PropStat>();

  /**
   * Initializes a new instance of PropStatResponse.
   * @param itemPath The path of the item.
   * @param propStats Collection of unique status and property items.
   * @param description The response element contains information that uses to display to the user without further
   *                    interpretation.
   */
  public PropStatResponse(String itemPath, PropStat[] propStats, String description){
    super(itemPath, description);
    ArgumentUtil.checkArgumentNotNull(propStats, "propStats");
    // Rejects an empty array, so every response starts with at least one propstat.
    ArgumentUtil.checkArgument(propStats.length > 0, "At least one prop stat must be present.");
    this.propStats.addAll(Arrays.asList(propStats));
  }

  /**
   * Collection of unique status and property items.
   * @return Collection of unique status and property items.
   */
  public List<PropStat> getPropStats() {
    // Returns the live list; callers append to it.
    return propStats;
  }
}
