package com.welvevel.webdav.integration.servlet.websocket;

import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.websocket.Encoder;
import javax.websocket.Endpoint;
import javax.websocket.server.ServerApplicationConfig;
import javax.websocket.server.ServerEndpointConfig;

/**
 * This simple implementation of {@link ServerApplicationConfig} maps each concrete {@link DavWebSocketEndpoint}
 * subclass the container finds to {@link #getWebSocketPath()}.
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
      // Only the concrete subclasses of DavWebSocketEndpoint get a config: the container cannot
      // create the abstract base. Other programmatic endpoints are left unregistered.
      if (DavWebSocketEndpoint.class.isAssignableFrom(epClass) && !Modifier.isAbstract(epClass.getModifiers())) {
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
