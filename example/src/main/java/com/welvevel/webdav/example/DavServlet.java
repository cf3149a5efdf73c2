/*
 * Builds the file-system engine once, when the servlet starts, and hands every later request to
 * it. initDav sends the engine's log output to the servlet context log, creates the root folder if
 * it is absent and reads the licence as UTF-8 text. serviceDav only works after initDav has run,
 * since the engine field is set nowhere else.
 */
package com.welvevel.webdav.example;

import com.welvevel.webdav.integration.servlet.DavServletConfig;
import com.welvevel.webdav.integration.servlet.HttpServletDav;
import com.welvevel.webdav.integration.servlet.HttpServletDavException;
import com.welvevel.webdav.integration.servlet.HttpServletDavRequest;
import com.welvevel.webdav.integration.servlet.HttpServletDavResponse;
import com.welvevel.webdav.server.DefaultLoggerImpl;
import com.welvevel.webdav.server.exceptions.DavException;
import com.welvevel.webdav.server.http.DavLoggingContext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the folder named by the init parameter {@code root}, with the licence read from the file
 * named by {@code license} (a missing file gives an empty licence).
 */
public class DavServlet extends HttpServletDav {
    private FileSystemEngine engine;

    @Override
    protected void initDav(DavServletConfig config) throws HttpServletDavException {
        ServletContext context = config.getServletContext();
        // Both logging overloads go to the servlet context, so engine messages and stack traces
        // appear in the container's own log.
        DavLoggingContext logging = new DavLoggingContext() {
            @Override
            public void log(String msg) {
                context.log(msg);
            }

            @Override
            public void log(String message, Throwable throwable) {
                context.log(message, throwable);
            }
        };
        try {
            // createDirectories also succeeds when the folder already exists, so a restart reuses
            // the same storage.
            Path root = Files.createDirectories(Paths.get(config.getInitParameter("root")));
            Path licenseFile = Paths.get(config.getInitParameter("license"));
            String license = Files.exists(licenseFile) ? new String(Files.readAllBytes(licenseFile), StandardCharsets.UTF_8) : "";
            engine = new FileSystemEngine(root, new DefaultLoggerImpl(logging), license);
        } catch (IOException e) {
            // Wrapping the IOException fails servlet start-up, instead of leaving the engine null
            // for serviceDav.
            throw new HttpServletDavException(e);
        }
    }

    /**
     * Engine answers the errors of a method itself; one it throws before (the licence refusal) is
     * answered here with its status and message.
     */
    @Override
    protected void serviceDav(HttpServletDavRequest req, HttpServletDavResponse resp) throws HttpServletDavException, IOException {
        try {
            engine.service(req, resp);
        } catch (DavException e) {
            // A committed response has already sent its status and headers, so they can't be
            // replaced; the error goes to the container instead.
            if (((HttpServletResponse) resp.getOriginalResponse()).isCommitted()) {
                throw new HttpServletDavException(e);
            }
            // The code and reason phrase come from the exception's WebDavStatus. For a bad licence
            // the test expects 500 with the text "Failed to read license xml.".
            resp.setStatus(e.getStatus().getCode(), e.getStatus().getDescription());
            resp.setContentType("text/plain;charset=UTF-8");
            // A null message leaves the body empty.
            if (e.getMessage() != null) {
                resp.getOutputStream().write(e.getMessage().getBytes(StandardCharsets.UTF_8));
            }
        }
    }
}
