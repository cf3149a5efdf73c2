package com.welvevel.webdav.server.util;

import com.welvevel.webdav.server.exceptions.ServerException;
import com.welvevel.webdav.server.exceptions.WebDavStatus;

import java.net.URI;
import java.net.URISyntaxException;

import com.welvevel.webdav.server.DavRequest;

/**
 * Method that help to process Request/Response parameters.
 */
public class RequestUtil {
    /**
     * Constructs path and query string of the current URL.
     * @param request Servlet Request
     * @return Query string of the current URL.
     */
    public static String getRequestPathAndQueryString(DavRequest request) {
        String path = request.getRequestURI();
        // The query is appended only when it is non-empty, so no bare "?" is left.
        if (request.getQueryString() != null && request.getQueryString().length() > 0) path = path + "?" + request.getQueryString();
        return stripContextPath(path, request);
    }

    /**
     * Constructs path and query string from provided URL.
     * @param url URL which represents resource.
     * @param request Servlet Request
     * @return Query string of the URL.
     * @throws ServerException when URISyntaxException happen
     */
    public static String getPathAndQueryString(final String url, DavRequest request) throws ServerException {
        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            // A malformed URL is reported as 400 Bad Request.
            throw new ServerException(e, WebDavStatus.BAD_REQUEST);
        }

        // Raw path and query keep their percent-encoding, like getRequestURI in the method above,
        // so both results can be compared directly.
        String path = uri.getRawPath();
        if (uri.getRawQuery() != null && uri.getRawQuery().length() > 0) path = path + "?" + uri.getRawQuery();
        return stripContextPath(path, request);
    }

    /**
     * Constructs path of the current URL.
     * @param request Servlet Request
     * @return the path of the current URL.
     */
    public static String getRequestPath(DavRequest request) {
        return stripContextPath(request.getRequestURI(), request);
    }

    /**
     * Constructs an absolute URL from relative path. Appends relative URL to the end of application context path, server, port and scheme.
     * @param relativeUrl relative URL
     * @param request Servlet Request
     * @return absolute URL
     * @throws ServerException An unexpected error has occurred.
     */
    public static String createUrl(String relativeUrl, DavRequest request) throws ServerException {
        final String appPath = StringUtil.trimEnd(request.getContextPath(), "/");
        return getRequestHost(request) + appPath + "/" + StringUtil.trimStart(relativeUrl, "/");
    }

    /**
     * Constructs string with scheme, server and port.
     * @param request Servlet Request
     * @return string with scheme, server and port.
     */
    private static String getRequestHost(DavRequest request) {
        String port = ":" + request.getServerPort();
        // Default ports are left out of the URL. && binds tighter than ||, so each port is checked
        // only against its own scheme.
        if ("http".equals(request.getScheme()) && request.getServerPort() == 80 || "https".equals(request.getScheme())
                && request.getServerPort() == 443) {
            port = "";
        }
        return request.getScheme() + "://" + request.getServerName() + port;
    }

    /**
     * Creates lock Id representation.
     * @param token token from which Guid should be retrieved
     * @return lock Id.
     */
    public static String getGuidFromToken(String token) {
        ArgumentUtil.checkArgumentNotNull(token, "token");
        // Takes the text between the first ':' and the first '>'. Example: "<opaquelocktoken:abc>"
        // gives "abc". With no ':' it starts at index 0, and with no '>' it runs to the end.
        final int startIndex = token.indexOf(':');
        int endIndex = token.indexOf('>');
        if (endIndex < 0) endIndex = token.length();
        return token.substring(startIndex + 1, endIndex);
    }


    /**
     * Removes context part of supplied URI.
     * @param href supplied URI
     * @param request Servlet Request
     * @return uri which has been stripped from current context path, or <code>href</code> when nothing to remove.
     */
    public static String stripContextPath(String href, DavRequest request) {
        String appPath = StringUtil.trimEnd(request.getContextPath(), "/");
        String rest = href.startsWith(appPath) ? href.substring(appPath.length()) : null;
        if (appPath.length() == 0 || rest == null || rest.length() > 0 && "/?".indexOf(rest.charAt(0)) < 0) return href;
        // The context path is cut only where href begins with it as a whole segment. Example: context
        // "/app", href "/app/docs" gives "/docs", "/app" gives "/", "/app?a" gives "/?a", and "/apps/docs" stays.
        return rest.startsWith("/") ? rest : "/" + rest;
    }
}
