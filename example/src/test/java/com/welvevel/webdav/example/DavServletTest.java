/*
 * Starts the real Jetty server through Main.start on a free port. It tries once with a licence
 * file that does not exist and once with a file whose text is not a licence. Each time it checks
 * that a PROPFIND on "/" gets status 500 and the refusal text, as written out by
 * DavServlet.serviceDav.
 */
package com.welvevel.webdav.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DavServletTest {
    @TempDir
    Path dir;

    @Test
    void engineRefusesRequestsWithoutTheMakersLicence() throws Exception {
        Files.writeString(dir.resolve("malformed.xml"), "not a licence");
        for (String license : new String[]{"missing.xml", "malformed.xml"}) {
            Server server = Main.start(0, dir.resolve("root").toString(), dir.resolve(license).toString());
            try {
                // Port 0 asks Main.start for a free port, so the bound port is read back from the
                // first connector.
                int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
                HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/"))
                        .method("PROPFIND", HttpRequest.BodyPublishers.noBody()).build();
                HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
                assertEquals(500, response.statusCode(), license);
                assertEquals("Failed to read license xml.", response.body(), license);
            } finally {
                // Stopping in finally frees the port and the server even when an assertion fails
                // part way through the loop.
                server.stop();
            }
        }
    }
}
