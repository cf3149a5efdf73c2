package com.welvevel.webdav.server.handler;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Static helpers that each write one text-only element, handling the DAV: namespace differently
 * from all others.
 */
class XmlUtil {
    /** 
     * Namespace.
     */
    private static final String nsDav = "DAV:";

    /** 
     * Writes a value of an Xml property.
     *
     * @param writer  Instance of {@link javax.xml.stream.XMLStreamWriter}
     * @param elName  Local name of current element.
     * @param ns      Element namespace.
     * @param value   Value of current element.
     * @throws XMLStreamException when XML processing error occured.
     */
    public static void writeElementString(XMLStreamWriter writer, String elName, String ns, String value) throws XMLStreamException
    {
        // Outside DAV:, including a null ns, the namespace is declared as default on the element
        // itself, so each element carries its own xmlns.
        if (ns == null || !ns.equals(nsDav)) {
            writer.writeStartElement(elName);
            writer.writeDefaultNamespace(ns);
            writer.writeCharacters(value);
            writer.writeEndElement();
        }
        else {
            // Written by namespace URI only, so the writer must already have DAV: bound to a
            // prefix.
            writer.writeStartElement(ns, elName);
            writer.writeCharacters(value);
            writer.writeEndElement();
        }
    }

    /** 
     * Writes a value of current XML element with a namespace prefix.
     *
     * @param writer    Instance of {@link javax.xml.stream.XMLStreamWriter}
     * @param prefix    Namespace prefix.
     * @param elName    Local name of current element.
     * @param ns        Namespace of current element.
     * @param value     Value of current element.
     * @throws XMLStreamException when XML processing error occured.
     */
    public static void writeElementStringWithPrefix(XMLStreamWriter writer, String prefix,
                                                    String elName, String ns, String value) throws XMLStreamException {
        // For DAV: the given prefix is ignored in favour of the one bound on the writer.
        if (ns == null || !ns.equals(nsDav)){
            writer.writeStartElement(prefix, elName, ns);
            writer.writeCharacters(value);
            writer.writeEndElement();
        }
        else{
            writer.writeStartElement(ns, elName);
            writer.writeCharacters(value);
            writer.writeEndElement();
        }
    }
}
