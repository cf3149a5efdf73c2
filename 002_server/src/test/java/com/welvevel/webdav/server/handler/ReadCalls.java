package com.welvevel.webdav.server.handler;

import com.welvevel.webdav.server.MemoryDavResponse;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

/**
 * Reads XML answers.
 */
final class ReadCalls {

    /** Parses the body as namespace-aware XML (d: is DAV:, i: is welvevel) and evaluates the expression. */
    static String xpath(MemoryDavResponse response, String expression) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(response.body.toByteArray()));
        XPath xpath = XPathFactory.newInstance().newXPath();
        xpath.setNamespaceContext(new DavNamespaceContext());
        return xpath.evaluate(expression, document);
    }
}
