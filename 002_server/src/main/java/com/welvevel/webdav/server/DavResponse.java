package com.welvevel.webdav.server;

import java.io.IOException;
import java.io.OutputStream;

/**
 * HTTP {@code RESPONSE} representation. Adapter pattern for standard {@code javax.servlet.http.HttpServletResponse}.
 *
 */
public abstract class DavResponse {

    /**
     * Add header to the response.
     *
     * @param header Header name.
     * @param value Header value.
     */
    public abstract void addHeader(String header, String value);

    /**
     * Set the HTTP status to be returned with this response.
     * <p>
     * This method can be used to set the Status Code and Reason Phrase that
     * will be returned with this response.
     * </p>
     *
     * @param statusCode HTTP status code to be returned to client.
     * @param message    Reason phrase.
     */
    public abstract void setStatus(int statusCode, String message);

    /**
     * Sets response content length.
     *
     * @param len Content length.
     */
    public abstract void setContentLength(long len);

    /**
     * Set response content type.
     *
     * @param contentType Content type.
     */
    public abstract void setContentType(String contentType);

    /**
     * Set the character encoding.
     *
     * @param enc Character encoding.
     */
    public abstract void setCharacterEncoding(String enc);

    /**
     * Returns a stream suitable for writing binary data in the response.
     *
     * @return A stream for writing binary data.
     * @throws IOException if an input or output exception occurred.
     */
    public abstract OutputStream getOutputStream() throws IOException;

    /**
     * Sets a response header with the given name and value.
     *
     * @param name  the name of the header
     * @param value the header value
     */
    public abstract void setHeader(String name, String value);

    /**
     * Returns the original response object.
     *
     * @return  Original response object.
     */
    public abstract Object getOriginalResponse();
}
