package com.welvevel.webdav.server.util;

import java.io.IOException;

import com.welvevel.webdav.server.DavResponse;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Helper methods for XML responses.
 */
public final class ResponseUtil {

    /**
     * Creates and returns an XMLStreamWriter object that writes xml with specified encoding directly to the response output stream.
     * @param characterEncoding encoding of the response and of the xml writer
     * @param response http servlet response used to retrieve output stream
     * @throws javax.xml.stream.XMLStreamException when can not create XML stream writer.
     * @throws java.io.IOException when error occurs while writing xml.
     * @return created XMLStreamWriter
     */
    public static XMLStreamWriter createXmlResponse(DavResponse response, String characterEncoding) throws XMLStreamException, IOException {
        // The same encoding goes to the Content-Type charset and to the writer, so the declared
        // charset matches the bytes written.
        response.setContentType("text/xml");
        response.setCharacterEncoding(characterEncoding);
        final XMLOutputFactory factory = XMLOutputFactory.newInstance();
        // Writes to getOutputStream, so getWriter can no longer be used on this response. The
        // caller must flush the writer for the XML to reach the client.
        return factory.createXMLStreamWriter(response.getOutputStream(), characterEncoding);
    }
}
