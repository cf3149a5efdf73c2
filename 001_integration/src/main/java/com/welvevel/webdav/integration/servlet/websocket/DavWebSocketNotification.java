package com.welvevel.webdav.integration.servlet.websocket;

/**
 * A notification sent to WebSocket clients: what happened to which item.
 * {@link DavWebSocketNotificationEncoder} sends its {@link #toString()} text.
 */
public class DavWebSocketNotification {

  private final String eventType;
  private final String itemPath;

  /**
   * @param eventType what happened to the item, for example "updated" or "deleted"
   * @param itemPath  path of the item
   */
  public DavWebSocketNotification(String eventType, String itemPath) {
    this.eventType = eventType;
    this.itemPath = itemPath;
  }

  /**
   * @return the notification as JSON: {@code {"EventType":"...","ItemPath":"..."}}
   */
  @Override
  public String toString() {
    return "{\"EventType\":\"" + escape(eventType) + "\",\"ItemPath\":\"" + escape(itemPath) + "\"}";
  }

  private static String escape(String value) {
    return value.replace("\\", "\\\\").replace("\"", "\\\"");
  }
}
