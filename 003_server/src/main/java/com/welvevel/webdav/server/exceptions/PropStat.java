package com.welvevel.webdav.server.exceptions;

import com.welvevel.webdav.server.Property;
import com.welvevel.webdav.server.util.ArgumentUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * welvevel://WebDAV.PropStat is used with "any" propertys within the multistatus structure to represent
 * individual properties, indicating both their values and a status code for each property {@link Property}.
 *
 */
public class PropStat {
  /**
   * Copied from the constructor array into a mutable list, so further properties sharing this
   * status and description can be added later.
   */
  private final ArrayList<Property> property =new ArrayList<Property>();
  private final WebDavStatus status;
  private final String description;

  /**
   * Initializes a new instance of PropStat.
   * @param property A collection of properties and their status description.
   * @param stat {@link WebDavStatus} object representing HTTP status code returned on the property.
   * @param description The propstat element contains information that uses to display to the user without
   *                    further interpretation.
   */
  public PropStat(Property[] property, WebDavStatus stat, String description) {
    // The array must be non-null, but an empty array is accepted and yields a propstat with no
    // properties.
    ArgumentUtil.checkArgumentNotNull(property, "property");
    ArgumentUtil.checkArgumentNotNull(stat, "status");
    this.property.addAll(Arrays.asList(property));
      this.status = stat;
    // The description may be null; MultistatusResponse treats null as matching only another null.
    this.description = description;
  }

  /**
   * Gets {@link WebDavStatus} object representing HTTP status code returned on the resource.
   * @return {@link WebDavStatus} object representing HTTP status code returned on the resource.
   */
  public WebDavStatus getStatus() {
    return status;
  }

  /**
   * Collection of properties and their status description.
   * @return Collection of properties and their status description.
   */
  public List<Property> getProperties() {
    // Returns the live list, not a copy; MultistatusResponse adds properties through it.
    return property;
  }

  /**
   * The propstat element contains information that uses to display to the user without further interpretation.
   * @return The propstat element contains information that uses to display to the user without further interpretation.
   */
  public String getDescription() {
    return description;
  }
}
