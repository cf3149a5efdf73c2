/*
 * Collects multistatus entries and merges each new entry into an existing one when it matches, so
 * that a path, status and description yield a single entry rather than duplicates. Item-level
 * entries gather extra hrefs, while property-level entries group properties into PropStat buckets
 * keyed by status and property error. The list and description fields are package-visible and are
 * read and set directly by MultistatusException. Because the constructor is package-private, only
 * this package creates collectors.
 */
package com.welvevel.webdav.server.exceptions;

import com.welvevel.webdav.server.Property;
import com.welvevel.webdav.server.util.ArgumentUtil;

import java.util.ArrayList;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Collects multistatus responses.
 *
 */
public class ResponseCollector {
    /**
     * Kept in insertion order; merging never reorders or removes entries, it only adds to an
     * existing one.
     */
    final ArrayList<Response> responses = new ArrayList<Response>();
    String responseDescription;

    // forbidden for external use
    ResponseCollector() {
    }

    /**
     * Merges into the first ItemResponse with equal path, status and description; e.g. adding
     * ("/a", X, "/a/b", null) then ("/a", X, "/a/c", null) gives one response holding both hrefs.
     * A null href merges without adding anything.
     */
    public final void addItemResponse(String path, WebDavStatus status, String href, String errorDetails) {
        ArgumentUtil.checkArgumentNotNull(path, "path");
        ArgumentUtil.checkArgumentNotNull(status, "status");
        boolean merged = false;
        for (Response r : responses) {
            ItemResponse resp = r instanceof ItemResponse ? (ItemResponse) r : null;
            if (resp != null && r.getItemPath().equals(path)
                    && equalsNullSafe(errorDetails, r.getResponseDescription())
                    && resp.getStatus().equals(status)) {
                if (href != null) {
                    resp.getHrefs().add(href);
                }
                merged = true;
                break;
            }
        }
        if (!merged) {
            responses.add(new ItemResponse(path, status, href, errorDetails));
        }
    }

    /**
     * Finds the PropStatResponse for this path and description, then the PropStat in it with the
     * same status and property error; e.g. two properties on "/a" with equal status and no errors
     * end up in one PropStat.
     */
    public final void addPropStatResponse(String path, Property property, WebDavStatus status, String errorDetails, String propertyError) {
        ArgumentUtil.checkArgumentNotNull(path, "path");
        ArgumentUtil.checkArgumentNotNull(status, "status");
        ArgumentUtil.checkArgumentNotNull(property, "property");
        boolean responseFound = false;
        for (Response r : responses) {
            PropStatResponse resp = r instanceof PropStatResponse ? (PropStatResponse) r : null;
            if (resp != null && r.getItemPath().equals(path) && equalsNullSafe(errorDetails, r.getResponseDescription())) {
                boolean propStatFound = false;
                for (PropStat propStat : resp.getPropStats()) {
                    if (propStat.getStatus().equals(status) && equalsNullSafe(propertyError, propStat.getDescription())) {
                        propStat.getProperties().add(property);
                        propStatFound = true;
                        break;
                    }
                }
                if (!propStatFound) {
                    // The response matched but no bucket did, so a new PropStat is appended
                    // holding only this property.
                    resp.getPropStats().add(new PropStat(new Property[]{property}, status, propertyError));
                }
                responseFound = true;
                break;
            }
        }
        if (!responseFound) {
            PropStat propStat = new PropStat(new Property[]{property}, status, propertyError);
            responses.add(new PropStatResponse(path, new PropStat[]{propStat}, errorDetails));
        }
    }

    private static boolean equalsNullSafe(String s1, String s2) {
        // Two nulls count as equal; a null against a non-null is unequal in either order.
        return s1 == null && s2 == null ? true : s1 != null && s1.equals(s2);
    }

    /**
     * Writes a text element to XMLStreamWriter. Elements outside the "DAV:" namespace
     * declare their namespace as default.
     */
    public static void writeElement(XMLStreamWriter w, String name, String namespace, String value)
            throws XMLStreamException {
        // Only the exact "DAV:" namespace is written as a namespaced start element; any other
        // namespace is declared as the element's own default namespace.
        if (namespace != null && namespace.equals("DAV:")) {
            w.writeStartElement(namespace, name);
            w.writeCharacters(value);
            w.writeEndElement();
        } else {
            w.writeStartElement(name);
            w.writeDefaultNamespace(namespace);
            w.writeCharacters(value);
            w.writeEndElement();
        }
    }
}
