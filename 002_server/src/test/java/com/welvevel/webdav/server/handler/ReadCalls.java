package com.welvevel.webdav.server.handler;

import com.welvevel.webdav.server.MemoryDavRequest;
import com.welvevel.webdav.server.MemoryDavResponse;
import com.welvevel.webdav.server.MemoryEngine;
import com.welvevel.webdav.server.exceptions.DavException;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

/**
 * Runs requests as Engine.service does behind the licence check, and reads XML answers.
 */
final class ReadCalls {

    /** Runs the method's handler from HandlerFactory; a DavException sets the status as Engine does. */
    static MemoryDavResponse run(MemoryEngine engine, MemoryDavRequest request) throws Exception {
        try {
            return request.process(engine);
        } catch (DavException e) {
            MemoryDavResponse response = new MemoryDavResponse();
            response.status = e.getStatus().getCode();
            return response;
        }
    }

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
