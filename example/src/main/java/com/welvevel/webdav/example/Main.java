package com.welvevel.webdav.example;

import java.net.InetSocketAddress;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Starts {@link DavServlet} in Jetty on 127.0.0.1. Settings (system properties): {@code webdav.port}
 * (default 8080), {@code webdav.root} (folder to serve, default {@code storage}) and
 * {@code webdav.license} (licence file, default {@code license.xml}).
 */
public class Main {

    public static void main(String[] args) throws Exception {
        Server server = start(Integer.getInteger("webdav.port", 8080),
                System.getProperty("webdav.root", "storage"),
                System.getProperty("webdav.license", "license.xml"));
        server.join();
    }

    /**
     * Starts the server; port 0 takes a free port.
     */
    public static Server start(int port, String root, String license) throws Exception {
        Server server = new Server(new InetSocketAddress("127.0.0.1", port));
        ServletContextHandler context = new ServletContextHandler();
        ServletHolder holder = context.addServlet(DavServlet.class, "/*");
        holder.setInitParameter("root", root);
        holder.setInitParameter("license", license);
        holder.setInitOrder(0);
        server.setHandler(context);
        server.start();
        return server;
    }
}
