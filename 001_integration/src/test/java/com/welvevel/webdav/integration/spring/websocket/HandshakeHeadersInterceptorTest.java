/*
 * Tests that HandshakeHeadersInterceptor copies the instance header of a WebSocket handshake into
 * the session attributes and lets every handshake through. The request is a proxy that answers
 * only getHeaders.
 */
package com.welvevel.webdav.integration.spring.websocket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpHeaders;
import org.springframework.http.server.ServerHttpRequest;

class HandshakeHeadersInterceptorTest {

  private static ServerHttpRequest request(HttpHeaders headers) {
    return (ServerHttpRequest) Proxy.newProxyInstance(ServerHttpRequest.class.getClassLoader(),
        new Class<?>[]{ServerHttpRequest.class},
        (proxy, method, args) -> method.getName().equals("getHeaders") ? headers : null);
  }

  @Test
  void putsInstanceHeaderIntoAttributesAndNeverRefuses() throws Exception {
    HandshakeHeadersInterceptor interceptor = new HandshakeHeadersInterceptor();
    HttpHeaders headers = new HttpHeaders();
    headers.add("instanceid", "client-7");
    Map<String, Object> attributes = new HashMap<>();
    // The header was added in lower case yet is found, because HttpHeaders looks names up without
    // regard to case.
    assertTrue(interceptor.beforeHandshake(request(headers), null, null, attributes));
    assertEquals("client-7", attributes.get("InstanceId"));

    attributes.clear();
    assertTrue(interceptor.beforeHandshake(request(new HttpHeaders()), null, null, attributes));
    // With no header the key is still put, holding null, and the handshake still goes on.
    assertTrue(attributes.containsKey("InstanceId"));
    assertNull(attributes.get("InstanceId"));
  }
}
