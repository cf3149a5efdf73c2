package com.welvevel.webdav.integration.servlet.websocket;

import javax.websocket.EncodeException;
import javax.websocket.Encoder;
import javax.websocket.EndpointConfig;

/**
 * This simple implementation of {@link Encoder.Text} for encoding {@link DavWebSocketNotification}
 */
public class DavWebSocketNotificationEncoder implements Encoder.Text<DavWebSocketNotification> {

  /**
   * The encoder keeps no state, so init and destroy have nothing to do.
   */
  @Override
  public void init(EndpointConfig endpointConfig) {
    //Nothing to do here
  }

  @Override
  public void destroy() {
    //Nothing to do here
  }

  @Override
  public String encode(DavWebSocketNotification notification) throws EncodeException {
    // The text sent to clients is exactly the notification's toString output.
    return notification.toString();
  }
}
