package com.welvevel.webdav.integration.servlet.websocket;

import javax.websocket.Endpoint;

/**
 * Base of the DAV WebSocket endpoints. {@link DavServerApplicationConfig} maps each subclass the container finds
 * to its WebSocket path, with {@link DavHttpSessionConfigurator} (the HTTP session is in the config's user
 * properties) and {@link DavWebSocketNotificationEncoder} (a {@link DavWebSocketNotification} sent with
 * {@code session.getBasicRemote().sendObject} reaches the client as text).
 */
public abstract class DavWebSocketEndpoint extends Endpoint {
}
