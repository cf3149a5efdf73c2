package com.welvevel.webdav.integration.servlet.websocket;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.websocket.Encoder;
import javax.websocket.Endpoint;
import javax.websocket.server.ServerApplicationConfig;
import javax.websocket.server.ServerEndpointConfig;

/**
 * This simple implementation of {@link ServerApplicationConfig} set server endpoints for {@link DavWebSocketEndpoint}
 */
public class DavServerApplicationConfig implements ServerApplicationConfig {

  /**
   * Every DAV endpoint is mapped to this path. Subclasses override it to move endpoints off the
   * root.
   */
  protected String getWebSocketPath() {
    return "/";
  }

  @Override
  public Set<ServerEndpointConfig> getEndpointConfigs(Set<Class<? extends Endpoint>> endpointClasses) {
    Set<ServerEndpointConfig> result = new HashSet<ServerEndpointConfig>();

    for (Class<?> epClass : endpointClasses) {
      // Only DavWebSocketEndpoint and its subclasses get a config. Other programmatic endpoints
      // are left unregistered.
      if (DavWebSocketEndpoint.class.isAssignableFrom(epClass)) {
        ServerEndpointConfig sec = ServerEndpointConfig.Builder
            .create(epClass, getWebSocketPath())
            .configurator(new DavHttpSessionConfigurator())
            .encoders(Collections.<Class<? extends Encoder>>singletonList(DavWebSocketNotificationEncoder.class))
            .build();

        result.add(sec);
      }
    }

    return result;
  }

  @Override
  public Set<Class<?>> getAnnotatedEndpointClasses(Set<Class<?>> set) {
    // Annotated endpoints are passed through unchanged.
    return set;
  }

}
