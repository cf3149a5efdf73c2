/*
 * Tests the WebSocket wiring. From a set holding the abstract DavWebSocketEndpoint, a concrete
 * subclass and an unrelated Endpoint, DavServerApplicationConfig must yield one config, for the
 * subclass, with its path, configurator and encoder set. The configurator's handshake step and the
 * encoder's text are checked too. Handshake requests and HTTP sessions are dynamic proxies, not
 * container objects.
 */
package com.welvevel.webdav.integration.servlet.websocket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpSession;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.Session;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpointConfig;

import org.junit.jupiter.api.Test;

class DavWebSocketConfigTest {

  public static class DavEndpoint extends DavWebSocketEndpoint {
    @Override
    public void onOpen(Session session, EndpointConfig config) {
    }
  }

  public static class OtherEndpoint extends Endpoint {
    @Override
    public void onOpen(Session session, EndpointConfig config) {
    }
  }

  @SuppressWarnings("unchecked")
  private static <T> T fake(Class<T> type, Object httpSession) {
    // Every call on the proxy returns null except getHttpSession, which returns the given object,
    // so one helper fakes a request with or without a session and also a bare session.
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
        (proxy, method, args) -> method.getName().equals("getHttpSession") ? httpSession : null);
  }

  private static ServerEndpointConfig configFor(DavServerApplicationConfig appConfig) {
    Set<ServerEndpointConfig> configs = appConfig.getEndpointConfigs(Set.of(DavWebSocketEndpoint.class, DavEndpoint.class, OtherEndpoint.class));
    // Exactly one config shows that both the abstract base and the non-DAV endpoint were passed
    // over.
    assertEquals(1, configs.size());
    return configs.iterator().next();
  }

  @Test
  void registersOnlyDavEndpointsWithPathConfiguratorAndEncoder() {
    ServerEndpointConfig config = configFor(new DavServerApplicationConfig());
    assertSame(DavEndpoint.class, config.getEndpointClass());
    assertEquals("/", config.getPath());
    assertInstanceOf(DavHttpSessionConfigurator.class, config.getConfigurator());
    assertEquals(List.of(DavWebSocketNotificationEncoder.class), config.getEncoders());

    // A subclass that overrides getWebSocketPath moves the endpoint, here to /dav/ws.
    ServerEndpointConfig moved = configFor(new DavServerApplicationConfig() {
      @Override
      protected String getWebSocketPath() {
        return "/dav/ws";
      }
    });
    assertEquals("/dav/ws", moved.getPath());
  }

  @Test
  void handshakeHandsHttpSessionToEndpoint() {
    ServerEndpointConfig config = configFor(new DavServerApplicationConfig());
    // A handshake without a session must leave the user properties without the key, rather than
    // putting null there.
    config.getConfigurator().modifyHandshake(config, fake(HandshakeRequest.class, null), null);
    assertFalse(config.getUserProperties().containsKey(HttpSession.class.getName()));

    HttpSession httpSession = fake(HttpSession.class, null);
    config.getConfigurator().modifyHandshake(config, fake(HandshakeRequest.class, httpSession), null);
    assertSame(httpSession, config.getUserProperties().get(HttpSession.class.getName()));
  }

  @Test
  void encoderSendsNotificationText() throws Exception {
    DavWebSocketNotificationEncoder encoder = new DavWebSocketNotificationEncoder();
    assertEquals("{\"EventType\":\"updated\",\"ItemPath\":\"/docs/a.txt\"}",
        encoder.encode(new DavWebSocketNotification("updated", "/docs/a.txt")));
    // The raw path holds two quotes and one backslash; in the output each quote is preceded by a
    // backslash and the backslash is doubled.
    assertEquals("{\"EventType\":\"deleted\",\"ItemPath\":\"/docs/say \\\"hi\\\"\\\\b.txt\"}",
        encoder.encode(new DavWebSocketNotification("deleted", "/docs/say \"hi\"\\b.txt")));
  }
}
