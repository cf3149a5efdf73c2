package com.welvevel.webdav.server.http;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Representation for HTTP response.
 */
public abstract class DavResponse {

    /**
     * Adds a response header with the given name and value.
     *
     * @param   name
     *          the name of the response header.
     * @param   value
     *          the response header value.
     */
    public abstract void addHeader(String name, String value);

    /**
     * Sets the status code and message for this response. This method is used to set the return status code when there is no error (for example,
     * for the status code {@code 200 OK}).
     *
     * @param   sc
     *          the status code.
     * @param   msg
     *          the status message.
     */
    public abstract void setStatus(int sc, String msg);

    /**
     * Sets the length of the body of the response.
     *
     * @param   len
     *          the length of the body of the response.
     */
    public abstract void setContentLength(long len);

    /**
     * Sets the content type of the response body.
     *
     * @param   type
     *          the content type of the response body.
     */
    public abstract void setContentType(String type);

    /**
     * Sets the character encoding of the response.
     *
     * @param   enc
     *          the character encoding of the response.
     */
    public abstract void setCharacterEncoding(String enc);

    /**
     * Returns a {@link OutputStream} suitable for writing binary data in the response.
     *
     * @return  a {@code OutputStream} for writing binary data
     *
     * @throws  IOException
     *          if an input or output exception occurred
     */
    public abstract OutputStream getOutputStream() throws IOException;

    /**
     * Sets a response header with the given name and value. If the header had already been set, the new value overwrites the previous one.
     *
     * @param   name
     *          the name of the response header.
     * @param   value
     *          the response header value.
     */
    public abstract void setHeader(String name, String value);

    /**
     * @return  an object that represents the original DavResponse for web server
     */
    public abstract Object getOriginalResponse();
}
