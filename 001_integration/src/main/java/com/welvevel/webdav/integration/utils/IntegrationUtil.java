package com.welvevel.webdav.integration.utils;

import org.springframework.http.HttpHeaders;

/**
 * Methods shared by the integration adapters.
 */
public class IntegrationUtil {

  /**
   * Name of the header by which a client names its instance.
   */
  private static final String INSTANCE_HEADER = "InstanceId";

  /**
   * Finds the instance header among the request headers.
   *
   * @param headers request headers
   * @return the header's first value, or {@code null} when the request has none
   */
  public static String findInstanceHeader(HttpHeaders headers) {
    return headers.getFirst(INSTANCE_HEADER);
  }
}
