package com.welvevel.webdav.server.exceptions;

import com.welvevel.webdav.server.Property;

import java.util.Arrays;

/**
 * Represents multistatus reply to the client.
 *
 * @see <a href="https://tools.ietf.org/html/rfc4918#section-13">WebDAV specification - 207 Multi-Status</a>
 *
 */
public class MultistatusException extends DavException {
    /**
     * Each exception owns its own collector. Responses keep the order they were added in.
     */
    private ResponseCollector collector = new ResponseCollector();

    /**
     * Creates an instance of MultistatusException with MULTISTATUS status.
     */
    public MultistatusException() {
        // Status is always MULTISTATUS, and there is no message or cause.
        super(WebDavStatus.MULTISTATUS);
    }

    /**
     * Responses are appended as given, with no merging against existing entries, unlike the
     * addResponse overloads.
     */
    public void addResponses(Response... responses){
        this.collector.responses.addAll(Arrays.asList(responses));
    }

    /**
     * Same as the four-argument form with null href and description. Repeated calls for one path
     * and status yield a single response.
     */
    public void addResponse(String path, WebDavStatus status) {
        this.collector.addItemResponse(path, status, null, null);
    }

    /**
     * Adds a multistatus response for the item as a whole. Responses with the same path,
     * status and description are merged by adding the href.
     *
     * @param path            The path to the resource.
     * @param status          The status after processing as a whole.
     * @param href            Href with error.
     * @param responseDescription Response description (errorDetails).
     */
    public void addResponse(String path, WebDavStatus status, String href, String responseDescription) {
        this.collector.addItemResponse(path, status, href, responseDescription);
    }

    /**
     * Adds a property status to the multistatus response of the resource. Use
     * this method when you want to collect information about the resource but there are some errors on a resource
     * or its properties.
     *
     * @param path            The path to the resource.
     * @param property        The instance of {@link Property}.
     * @param status          The status of the property.
     * @param responseDescription Response description.
     * @param propStatDescription Property status description (errorDetails).
     */
    public void addResponse(String path, Property property, WebDavStatus status, String responseDescription, String propStatDescription) {
        this.collector.addPropStatResponse(path, property, status, responseDescription, propStatDescription);
    }

    /**
     * Adds a property status to the multistatus response of the resource. Use
     * this method when you want to collect information about the resource but there are some errors on a resource
     * or its properties.
     *
     * @param path     The path to the resource.
     * @param property The instance of {@link Property}.
     * @param status   The status of the property.
     */
    public void addResponse(String path, Property property, WebDavStatus status) {
        // Null descriptions match only other null descriptions when grouping.
        this.collector.addPropStatResponse(path, property, status, null, null);
    }

    /**
     * Gets multistatus responses.
     *
     * @return Multistatus responses.
     */
    public Response[] getResponses() {
        // Returns a new array, so responses added later do not show up in it.
        return this.collector.responses.toArray(new Response[this.collector.responses.size()]);
    }

    /**
     * Null until setResponseDescription is called.
     */
    public String getResponseDescription() {return this.collector.responseDescription;}

    public void setResponseDescription(String responseDescription) {
        this.collector.responseDescription = responseDescription;
    }


}
