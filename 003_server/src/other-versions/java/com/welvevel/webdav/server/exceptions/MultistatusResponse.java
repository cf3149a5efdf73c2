package com.welvevel.webdav.server.exceptions;

import com.welvevel.webdav.server.Property;
import com.welvevel.webdav.server.util.ArgumentUtil;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Multi-status response.
 * <p>
 * Example:
 * <pre>{@code
 * MultistatusResponse response = new MultistatusResponse();
 * response.addResponse("/example.txt", WebDavStatus.LOCKED);
 * response.addResponse("/example.txt", property, WebDavStatus.OK);
 * }</pre>
 * Would produce the following XML:
 * {@snippet lang = "xml":
 * <multistatus xmlns="DAV:">
 * <response>
 * <href>/example.txt</href>
 * <status>HTTP/1.1 423 Locked</status>
 * </response>
 * <response>
 * <propstat>
 *  <prop><property xmlns=""/></prop>
 * <status>HTTP/1.1 200 OK</status>
 * </propstat>
 * <href>/example.txt</href>
 * </response>
 * </multistatus>
 * }
 *
 */
class MultistatusResponse {
	/**
	 * Insertion order is kept, so responses come out in the order they were first added.
	 */
	private final ArrayList<Response> responses = new ArrayList<Response>();
	private String responseDescription;

	/**
	 * Adds responses to report on individual items' statuses.
	 */
	public void addResponses(Response... responses) {
		// No merging happens here, so this can leave several entries for the same path.
		this.responses.addAll(Arrays.asList(responses));
	}

	/**
	 * Adds response object to multistatus response for the HierarchyItem.
	 */
	public void addResponse(String itemPath, WebDavStatus status) {
		this.addResponse(itemPath, status, null, null);
	}

	/**
	 * Adds property status information.
	 */
	public void addResponse(String itemPath, Property property, WebDavStatus status) {
		this.addResponse(itemPath, property, status, null, null);
	}

	/**
	 * Adds response object to multistatus response for the HierarchyItem.
	 */
	public void addResponse(String itemPath, WebDavStatus status, String href, String description) {
		ArgumentUtil.checkArgumentNotNull(itemPath, "path");
		ArgumentUtil.checkArgumentNotNull(status, "status");

		// An item response is reused only if path, status and description all match. For example,
		// two LOCKED results for "/a.txt" with different hrefs become one response with two hrefs,
		// while a LOCKED and a FORBIDDEN result stay separate.
		boolean itemFound = false;
		for (Response resp : responses) {
			ItemResponse itemResp = resp instanceof ItemResponse ? (ItemResponse) resp : null;
			if (itemResp != null && resp.getItemPath().equals(itemPath) &&
					stringEquals(description, resp.getResponseDescription()) &&
					itemResp.getStatus().equals(status)) {
				// A null href still counts as a match but adds nothing, leaving the existing entry
				// unchanged.
				if (href != null) {
					itemResp.getHrefs().add(href);
				}
				itemFound = true;
				break;
			}
		}
		if (!itemFound) {
			ItemResponse resp = new ItemResponse(itemPath, status, href, description);
			responses.add(resp);
		}
	}

	/**
	 * Adds property status information.
	 */
	public void addResponse(String itemPath, Property property, WebDavStatus status, String responseDescription,
							String propResponseDescription) {
		ArgumentUtil.checkArgumentNotNull(itemPath, "path");
		ArgumentUtil.checkArgumentNotNull(status, "status");
		ArgumentUtil.checkArgumentNotNull(property, "property");

		// Merging works on two levels: first by item path and response description, then by status
		// and property description within that item.
		boolean itemFound = false;
		for (Response resp : responses) {
			PropStatResponse propStatResp = resp instanceof PropStatResponse ? (PropStatResponse) resp : null;
			if (propStatResp != null) {
				if (resp.getItemPath().equals(itemPath) &&
						stringEquals(responseDescription, resp.getResponseDescription())) {
					boolean propStatFound = false;
					for (PropStat propStat : propStatResp.getPropStats()) {
						if (propStat.getStatus().equals(status) &&
								stringEquals(propResponseDescription, propStat.getDescription())) {
							propStat.getProperties().add(property);
							propStatFound = true;
							break;
						}
					}
					// A new status or property description on a known item adds a propstat to that
					// item instead of a second response.
					if (!propStatFound) {
						PropStat propStat = new PropStat(new Property[]{property}, status, propResponseDescription);
						propStatResp.getPropStats().add(propStat);
					}
					itemFound = true;
					break;
				}
			}
		}

		// First property for this path and description, so start a new response holding a single
		// propstat.
		if (!itemFound) {
			PropStat propStat = new PropStat(new Property[]{property}, status, propResponseDescription);
			responses.add(new PropStatResponse(itemPath, new PropStat[]{propStat}, responseDescription));
		}
	}

	/**
	 * Returns an array of the Response items.
	 */
	public Response[] getResponses() {
		return responses.toArray(new Response[responses.size()]);
	}

	/**
	 * Gets the response description  that is to be displayed to the user without further interpretation.
	 */
	public String getResponseDescription() {
		return responseDescription;
	}

	/**
	 * Updates the response description  that is to be displayed to the user without further interpretation.
	 */
	public void setResponseDescription(String value) {
		responseDescription = value;
	}

	/**
	 * Two nulls are equal and null differs from any string, so a missing description only matches
	 * another missing one.
	 */
	private boolean stringEquals(String s1, String s2) {
		return (s1 == null && s2 == null) || (s1 != null && s1.equals(s2));
	}


}
