/*
 * Copies the instance header found by IntegrationUtil.findInstanceHeader into the WebSocket
 * handshake attributes under the key InstanceId, so the session opened by this handshake carries
 * it.
 */
package com.welvevel.webdav.integration.spring.websocket;

import com.welvevel.webdav.integration.utils.IntegrationUtil;

import java.util.Map;

import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.server.HandshakeInterceptor;

/**
 * Implementation of {@link HandshakeInterceptor} which puts the instance header into the handshake attributes
 */
public class HandshakeHeadersInterceptor implements HandshakeInterceptor {

  @Override
  public boolean beforeHandshake(
      ServerHttpRequest serverHttpRequest,
      ServerHttpResponse serverHttpResponse,
      WebSocketHandler webSocketHandler,
      Map<String, Object> attributes) throws Exception {
    String value = IntegrationUtil.findInstanceHeader(serverHttpRequest.getHeaders());
    // The key is stored whatever the lookup returns.
    attributes.put("InstanceId", value);
    // Returning true lets every handshake proceed, so this interceptor never rejects one.
    return true;
  }

  @Override
  public void afterHandshake(
      ServerHttpRequest serverHttpRequest,
      ServerHttpResponse serverHttpResponse,
      WebSocketHandler webSocketHandler,
      Exception e) {

  }
}
