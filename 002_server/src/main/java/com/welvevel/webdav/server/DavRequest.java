package com.welvevel.webdav.server;

import com.welvevel.webdav.server.util.ArgumentUtil;
import com.welvevel.webdav.server.util.RequestUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * HTTP {@code REQUEST} representation. Adapter pattern for standard {@code javax.servlet.http.HttpServletRequest}.
 *
 */
public abstract class DavRequest {

    /**
     * Get header value.
     *
     * @param name Header name.
     * @return Header value.
     */
    public abstract String getHeader(String name);

    /**
     * Gets HTTP method from the request.
     *
     * @return HTTP method.
     */
    public abstract String getMethod();

    /**
     * Gets requested URI.
     *
     * @return Requested URI.
     */
    public abstract String getRequestURI();

    /**
     * Returns encoded query string or <code>null</code>.
     *
     * @return Query string or <code>null</code>.
     */
    public abstract String getQueryString();

    /**
     * service context path used to compose resource path.
     *
     * @return String.
     */
    public abstract String getContextPath();

    /**
     * Build server's context path in the form: protocol://host:port/context_path
     *
     * @return Context path.
     */
    public abstract String getServerPath();

    /**
     * Get server port.
     *
     * @return Server port.
     */
    public abstract int getServerPort();

    /**
     * Get protocol.
     *
     * @return HTTP(s).
     */
    public abstract String getScheme();

    /**
     * Get server name.
     *
     * @return Server name.
     */
    public abstract String getServerName();

    /**
     * Get request encoding.
     *
     * @return Request encoding.
     */
    public abstract String getCharacterEncoding();

    /**
     * Returns the body of the request as binary data.
     *
     * @return the body of the request.
     * @throws IOException if any stream-related exceptions occur.
     */
    public abstract InputStream getInputStream() throws IOException;

    /**
     * Get the length of the request content.
     *
     * @return the request content length.
     */
    public abstract long getContentLength();

    /**
     * Get the MIME type of the request or {@code null} if not known.
     *
     * @return MIME type.
     */
    public abstract String getContentType();

    /**
     * Get all server headers.
     *
     * @return The enumeration of all HTTP server headers.
     */
    public abstract Enumeration<String> getHeaderNames();

    /**
     * Returns the original request object.
     *
     * @return  Original request object.
     */
    public abstract Object getOriginalRequest();

    /**
     * Returns client lock tokens sent in "If" or "Lock-Token" header.
     *
     * @return Client lock tokens sent in "If" or "Lock-Token" header.
     */
    public List<String> getClientLockTokens() {
        ArgumentUtil.checkArgumentNotNull(this, "request");
        List<String> lockTokens = new ArrayList<String>();
        String ifHeader = getHeader("If");
        String lockTokenHeader = getHeader("Lock-Token");
        if (ifHeader != null) {
            int startIndex = 0;
            int parenIndex;
            // For each '(' list, the first <...> after it is handed, brackets included, to
            // getGuidFromToken. For example, "(<x>)" passes "<x>".
            while ((parenIndex = ifHeader.indexOf('(', startIndex)) != -1) {
                startIndex = ifHeader.indexOf('<', parenIndex + 1);
                int endIndex = ifHeader.indexOf('>', startIndex + 1);
                // A '(' with no later '<' or '>' ends parsing, keeping the tokens found so far.
                if (startIndex != -1 && endIndex != -1) {
                    String uuid;
                    try {
                        uuid = RequestUtil.getGuidFromToken(ifHeader.substring(startIndex, endIndex + 1));
                    } catch (Exception ignore) {
                        // A token that fails to parse is skipped. startIndex still points at its
                        // '<', so the next '(' search starts after it and the loop makes progress.
                        continue;
                    }
                    lockTokens.add(uuid);
                    // Scanning resumes after the closing ')'. Only the first token of each list is
                    // read, so in "(<a> <b>)" the token "<b>" is ignored.
                    parenIndex = ifHeader.indexOf(')', endIndex + 1);
                    // A list with no closing ')' ends parsing after its token.
                    if (parenIndex == -1) {
                        break;
                    }
                    startIndex = parenIndex + 1;

                } else {
                    break;
                }
            }
        }
        if (lockTokenHeader != null) {
            // The Lock-Token value does not go through getGuidFromToken. Angle brackets are
            // stripped and the text after the last ':' is kept, so "<opaquelocktoken:abc>" gives
            // "abc". A value with no ':' is kept whole.
            if (lockTokenHeader.startsWith("<") && lockTokenHeader.endsWith(">")) {
                lockTokenHeader = lockTokenHeader.substring(1, lockTokenHeader.length() - 1);
            }
            lockTokens.add(lockTokenHeader.substring(lockTokenHeader.lastIndexOf(':') + 1));
        }
        // Empty when neither header is sent. A token sent in both headers appears twice.
        return lockTokens;
    }
}
