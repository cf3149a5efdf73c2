package com.welvevel.webdav.server.http;

import com.welvevel.webdav.server.util.ArgumentUtil;
import com.welvevel.webdav.server.util.RequestUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Representation for HTTP request.
 */
public abstract class DavRequest {

    /**
     * Returns the value of a specified request header.
     *
     * @param   name
     *          specified request header.
     * @return  header value.
     */
    public abstract String getHeader(String name);

    /**
     * Returns request method.
     *
     * @return  request method.
     */
    public abstract String getMethod();

    /**
     * Get the requested URI without server name, port and scheme.
     * For {@code http://localhost:8080/SabreDAV/server.php/test/1234/?aa=20} it returns {@code /SabreDAV/server.php/test/1234/?aa=20}.
     *
     * @return  request URI.
     */
    public abstract String getRequestURI();

    /**
     * Returns the query string of the request.
     *
     * @return  query string or {@code null} if query string is absent.
     */
    public abstract String getQueryString();

    /**
     * Get the portion of the request URI that indicates the context of the request. For {@code http://localhost:8080/SabreDAV/server.php/test/1234/}
     * it returns {@code
     * /SabreDAV}.
     *
     * @return  portion of the request URI that indicates the context of the request or "" (empty string) if it is not specified.
     */
    public abstract String getContextPath();

    /**
     * Returns the value of the server root path setting.
     *
     * @return the value of the server root path setting.
     */
    public abstract String getServerPath();

    /**
     * Returns the port number to which the request was sent. For {@code http://localhost:8080/SabreDAV/server.php/test/1234/} it returns {@code
     * 8080}
     *
     * @return  port part of the request URI.
     */
    public abstract int getServerPort();

    /**
     * Returns the scheme of the URL used in this request. For {@code http://localhost:8080/SabreDAV/server.php/test/1234/} it returns {@code http}
     *
     * @return  scheme of the URL used in this request.
     */
    public abstract String getScheme();

    /**
     * Returns the server host name to which the request was sent. For {@code http://localhost:8080/SabreDAV/server.php/test/1234/} it returns
     * {@code localhost
     * }
     *
     * @return  host name part of the request URI.
     */
    public abstract String getServerName();

    /**
     * Returns the name of the character encoding used in the body of this DavRequest.
     *
     * @return  a {@code String} containing the name of the character encoding, or {@code null} if the request does not specify a character encoding
     */
    public abstract String getCharacterEncoding();

    /**
     * Retrieves the body of the DavRequest as a stream of binary data using a {@link InputStream}.
     *
     * @return  an input stream containing the body of the DavRequest
     *
     * @throws  IOException
     *          if an input or output exception occurred
     */
    public abstract InputStream getInputStream() throws IOException;

    /**
     * Returns the length, in bytes, of the request body and made available by the input stream, or -1 if the length is not known. For HTTP servlets,
     * same as the value of the CGI variable
     * CONTENT_LENGTH.
     *
     * @return  a long containing the length of the request body or -1 if the length is not known
     */
    public abstract long getContentLength();

    /**
     * Returns the MIME type of the body of the request, or null if the type is not known. For HTTP servlets, same as the value of the CGI variable
     * CONTENT_TYPE.
     *
     * @return  a {@code String} containing the name of the MIME type of the request, or null if the type is not known
     */
    public abstract String getContentType();

    /**
     * @return  an {@code Enumeration} containing the names of the headers contained in this request
     */
    public abstract Enumeration getHeaderNames();

    /**
     * @return  an object that represents the original DavRequest from web server
     */
    public abstract Object getOriginalRequest();

    /**
     * Returns list of client lock identifiers.
     *
     * @return  list of client lock identifiers.
     */
    public List<String> getClientLockTokens() {
        ArgumentUtil.checkArgumentNotNull(this, "request");
        List<String> tokens = new ArrayList<String>();
        int start, end;
        int delimiterStart = 0;
        String ifHeader = getHeader("If");
        String lockTokenHeader = getHeader("Lock-Token");
        //Parse if header
        if (ifHeader != null) {
            while ((start = ifHeader.indexOf('(', delimiterStart)) != -1) {

                // Get the lock token of the list
                delimiterStart = ifHeader.indexOf('<', start + 1);
                if (delimiterStart == -1) {
                    // No more lock tokens in the header
                    break;
                }

                end = ifHeader.indexOf('>', delimiterStart + 1);

                String guid;
                try {
                    String activeLock = ifHeader.substring(delimiterStart, end + 1);
                    guid = RequestUtil.getGuidFromToken(activeLock);
                } catch (Exception e) {
                    // Skip tokens that can not be parsed
                    continue;
                }
                tokens.add(guid);

                // Get Next List item; a list with no closing ')' ends parsing after its token
                delimiterStart = ifHeader.indexOf(')', end + 1) + 1;
                if (delimiterStart == 0) {
                    break;
                }
            }
        }
        //Parse Lock token header
        if (lockTokenHeader != null) {
            if (lockTokenHeader.startsWith("<") && lockTokenHeader.endsWith(">")) {
                lockTokenHeader = lockTokenHeader.substring(1, lockTokenHeader.length() - 1);
            }
            tokens.add(lockTokenHeader.substring(lockTokenHeader.lastIndexOf(':') + 1));
        }
        return tokens;
    }
}
