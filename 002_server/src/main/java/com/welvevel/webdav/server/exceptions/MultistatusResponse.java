/*
 * Collects per-path results for a WebDAV multistatus reply, merging each new entry into a matching
 * one instead of adding a duplicate. Item results merge on path, description and status, and the
 * match gains the new href. Property results merge on path and description, then join a PropStat
 * with the same status and description. A top-level description is held apart, and static helpers
 * write XML elements: the "DAV:" namespace goes through the namespace-qualified start call, and
 * any other namespace is declared as a default namespace or bound to a given prefix.
 */
package com.welvevel.webdav.server.exceptions;

import com.welvevel.webdav.server.Property;
import com.welvevel.webdav.server.util.ArgumentUtil;

import java.util.ArrayList;
import java.util.Arrays;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class MultistatusResponse {
    /**
     * The one ordered list that each add method searches and appends to. It mixes ItemResponse and
     * PropStatResponse entries, which are told apart with instanceof.
     */
    final ArrayList<Response> responses = new ArrayList<>();

    /**
     * Package-private, so only code in this package can create instances.
     */
    MultistatusResponse() {

    }

    /**
     * Appends the entries as given and skips the merging the addResponse overloads do, so
     * duplicate paths can arise here.
     */
    public final void addResponses(Response... responses) {
        this.responses.addAll(Arrays.asList(responses));
    }

    public final void addResponse(String path, WebDavStatus status) {
        addResponse(path, status, null, null);
    }

    public final void addResponse(String path, Property property, WebDavStatus status) {
        // Passes null for both descriptions, so this merges only with entries whose descriptions
        // are also null.
        addResponse(path, property, status, null, null);
    }

    public final void addResponse(String path, WebDavStatus status, String href, String responseDescription) {
        ArgumentUtil.checkArgumentNotNull(path, "path");
        ArgumentUtil.checkArgumentNotNull(status, "status");
        boolean added = false;
        ItemResponse response;

        for (Response tempResponse : responses) {
            response = tempResponse instanceof ItemResponse ? (ItemResponse)tempResponse : null;
            if (response != null) {
                // For example, adding ("/a", S, "h2", null) after ("/a", S, "h1", null) adds "h2"
                // to the first entry's hrefs. A different status would create a second entry.
                if (tempResponse.getItemPath().equals(path) && MultistatusResponse.equalsOrBothNull(responseDescription, tempResponse.getResponseDescription())
                    && response.getStatus().equals(status)) {
                    // A null href still counts as a match but adds nothing.
                    if (href != null) {
                        response.getHrefs().add(href);
                    }
                    added = true;
                    break;
                }
            }
        }

        if (!added){
            this.responses.add(new ItemResponse(path, status, href, responseDescription));
        }
    }

    public final void addResponse(String path, Property property, WebDavStatus status, String responseDescription, String description){
        ArgumentUtil.checkArgumentNotNull(path, "path");
        ArgumentUtil.checkArgumentNotNull(status, "status");
        ArgumentUtil.checkArgumentNotNull(property, "property");
        boolean added = false;
        PropStatResponse response;

        for (Response tempResponse : responses) {
            response = tempResponse instanceof PropStatResponse ? (PropStatResponse)tempResponse : null;
            if (response != null) {
                // At this level the match ignores status. Status is compared per PropStat below.
                if (tempResponse.getItemPath().equals(path) && MultistatusResponse.equalsOrBothNull(responseDescription, tempResponse.getResponseDescription())) {
                    boolean propStatAdded = false;
                    for (PropStat propStat : response.getPropStats()) {
                        if (propStat.getStatus().equals(status) && MultistatusResponse.equalsOrBothNull(description, propStat.getDescription())) {
                            propStat.getProperties().add(property);
                            propStatAdded = true;
                            added = true;
                            break;
                        }
                    }
                    if (!propStatAdded) {
                        response.getPropStats().add(new PropStat(new Property[] { property }, status, description));
                        added = true;
                    }
                    // Stops at the first response whose path and description match, whether the
                    // property joined an existing PropStat or got a new one.
                    break;
                }
            }
        }
        // No PropStatResponse yet has this path and description.
        if (!added) {
            PropStat propStat = new PropStat(new Property[]{property}, status, description);

            this.responses.add(new PropStatResponse(path, new PropStat[]{propStat}, responseDescription));
        }
    }

    public final Response[] getResponses() {
        // Returns a new array, so adding to it or to this object later does not change the other.
        return this.responses.toArray(new Response[this.responses.size()]);
    }

    String responseDescription;

    public final String getResponseDescription() {
        return this.responseDescription;
    }

    public final void setResponseDescription(String value) {
        this.responseDescription = value;
    }

    /**
     * Both null gives true, and null against a value gives false.
     */
    private static boolean equalsOrBothNull(String first, String second) {
        if ((first == null && second == null) || ((first != null) && first.equals(second)))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public static void writeElementString(XMLStreamWriter writer, String localName, String ns, String value)
        throws XMLStreamException {
        if(ns != null && ns.equals("DAV:")){
            writer.writeStartElement(ns, localName);
            writer.writeCharacters(value);
            writer.writeEndElement();
        } else {
            writer.writeStartElement(localName);
            // The default namespace is declared on this element, so unprefixed descendants are in
            // it as well.
            writer.writeDefaultNamespace(ns);
            writer.writeCharacters(value);
            writer.writeEndElement();
        }
    }

	/**
	 * Leaves the element open. The caller must close it with writeEndElementString.
	 */
	public static void writeStartElementString(XMLStreamWriter writer, String localName, String ns)
			throws XMLStreamException {
		if (ns != null && ns.equals("DAV:")) {
			writer.writeStartElement(ns, localName);
		} else {
			writer.writeStartElement(localName);
            writer.writeDefaultNamespace(ns);
		}
	}

	public static void writeEndElementString(XMLStreamWriter writer) throws XMLStreamException {
			writer.writeEndElement();
	}

	public static void writeElementStringWithPrefix(XMLStreamWriter writer, String prefix, String localName, String ns,
		String value) throws XMLStreamException {
		if (ns != null && ns.equals("DAV:")) {
			writer.writeStartElement(ns, localName);
			writer.writeCharacters(value);
			writer.writeEndElement();
		} else {
			// Outside "DAV:", the element is written with the caller's prefix bound to ns.
			writer.writeStartElement(prefix, localName, ns);
			writer.writeCharacters(value);
			writer.writeEndElement();
		}
	}
}
