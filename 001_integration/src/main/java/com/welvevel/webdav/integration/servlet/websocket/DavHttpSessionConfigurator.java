package com.welvevel.webdav.integration.servlet.websocket;

import javax.servlet.http.HttpSession;
import javax.websocket.HandshakeResponse;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpointConfig;

/**
 * This implementation of {@link ServerEndpointConfig.Configurator} hands the HTTP session of the handshake
 * to the endpoint.
 */
public class DavHttpSessionConfigurator extends ServerEndpointConfig.Configurator {

  /**
   * Puts the handshake's HTTP session, if there is one, into the endpoint config's user properties
   * under {@code HttpSession.class.getName()}.
   */
  @Override
  public void modifyHandshake(ServerEndpointConfig config, HandshakeRequest request, HandshakeResponse response) {
    HttpSession httpSession = (HttpSession) request.getHttpSession();
    if (httpSession != null) {
      config.getUserProperties().put(HttpSession.class.getName(), httpSession);
    }
  }
}
