/*
 * Writes one element that holds only text. For the DAV: namespace it passes the namespace URI to
 * the writer, and for any other namespace it writes an unprefixed element that declares that
 * namespace as its default.
 */
package com.welvevel.webdav.server.handler;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

class XmlUtil {

    private static final String nsDav = "DAV:";

	public static void writeElementString(XMLStreamWriter writer, String elName, String ns, String value) throws XMLStreamException {
        if (ns != null && ns.equals(nsDav)) {
            writer.writeStartElement(ns, elName);
            writer.writeCharacters(value);
            writer.writeEndElement();
        } else {
            writer.writeStartElement(elName);
            writer.writeDefaultNamespace(ns);
            writer.writeCharacters(value);
            writer.writeEndElement();
        }
	}
}
