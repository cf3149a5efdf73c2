package com.welvevel.webdav.server.exceptions;

import com.welvevel.webdav.server.Property;

/**
 * Indicates that multiple resources were to be affected by a request, but errors occurred with several of them.
 * <p>
 * The body of the response should contain detailed information about error or confirm that several actions completed
 * successfully.
 *
 */
public class MultistatusException extends DavException {
	/**
	 * All response bookkeeping is delegated to this object; the exception's own status is always
	 * 207 Multistatus.
	 */
	MultistatusResponse response = new MultistatusResponse();

	public MultistatusException() {
		super(WebDavStatus.MULTISTATUS);
	}

	/**
	 * Adds responses to report on individual items' statuses
	 */
	public void addResponses(Response... responses) {
		// Responses are appended as given, with no merging against entries already present for the
		// same path.
		response.addResponses(responses);
	}

	/**
	 * Adds response object to multistatus response for the HierarchyItem.
	 */
	public void addResponse(String path, WebDavStatus status) {
		// An entry with equal path and status, and no description, is reused rather than
		// duplicated.
		response.addResponse(path, status);
	}

	/**
	 * Adds response object that reports WebDAV.ResponseDescription.
	 */
	public void addResponse(String path, WebDavStatus status, String href, String description) {
		response.addResponse(path, status, href, description);
	}

	/**
	 * Adds property status information.
	 */
	public void addResponse(String path, Property property, WebDavStatus status) {
		response.addResponse(path, property, status);
	}

	/**
	 * Adds property status information.
	 */
	public void addResponse(String path, Property property, WebDavStatus status, String description, String propDescription) {
		response.addResponse(path, property, status, description, propDescription);
	}

	/**
	 * Returns an array of the Response items.
	 */
	public Response[] getResponses() {
		// Returns a new array each call, so changing it does not alter the collected responses.
		return response.getResponses();
	}

	/**
	 * Gets the WebDAV.ResponseDescription element contains information that uses to display to the user without further
	 * interpretation.
	 */
	public String getResponseDescription() {
		return response.getResponseDescription();
	}

	/**
	 * Updates the WebDAV.ResponseDescription element contains information that uses to display to the user without further
	 * interpretation.
	 */
	public void setResponseDescription(String value) {
		response.setResponseDescription(value);
	}


}
