package com.welvevel.webdav.server.handler;

import com.welvevel.webdav.server.DavRequest;
import com.welvevel.webdav.server.DavResponse;
import com.welvevel.webdav.server.Engine;
import com.welvevel.webdav.server.HierarchyItem;
import com.welvevel.webdav.server.Logger;
import com.welvevel.webdav.server.Property;
import com.welvevel.webdav.server.deltav.Version;
import com.welvevel.webdav.server.deltav.VersionableItem;
import com.welvevel.webdav.server.exceptions.ConflictException;
import com.welvevel.webdav.server.exceptions.DavException;
import com.welvevel.webdav.server.exceptions.MultistatusException;
import com.welvevel.webdav.server.exceptions.Response;
import com.welvevel.webdav.server.exceptions.ServerException;
import com.welvevel.webdav.server.exceptions.WebDavStatus;
import com.welvevel.webdav.server.util.RequestUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The UPDATE method updates a checked-in versionable item to the version
 * selected in the request body and/or updates the properties listed in the
 * request body, and reports the results as a multistatus response.
 */
final class UpdateHandler extends AbstractDavMethodHandler {
	public UpdateHandler(Engine engine, Logger logger) {
		super(engine, logger);
	}

	/**
	 * Handles UPDATE. The item must be versionable (otherwise 405) and checked in (otherwise 409).
	 * The body must hold a version href, a prop element or both (otherwise 400). Results are
	 * written as a multistatus.
	 */
	@Override
	public final void processRequest(DavRequest req, DavResponse resp, HierarchyItem item)
			throws IOException, DavException {
		super.processRequest(req, resp, item);
		if (!checkPreconditions(item, WebDavStatus.PRECONDITION_FAILED)) return;
		if (!ensureExists(item)) return;

		VersionableItem vItem = item instanceof VersionableItem ? (VersionableItem) item : null;
		if (vItem == null) {
			throw new ServerException(WebDavStatus.METHOD_NOT_ALLOWED);
		}
		if (vItem.isCheckedOut()) {
			throw new ConflictException("Must be checked in", "DAV:", "must-be-checked-in");
		}
		// UPDATE request body is an XML document of the following form
		//<update>
		//  <version><href>link to version to update</href></version>
		//  <prop><displayname/></prop>			- only WRITABLE properties names
		//</update>
		Document doc = readXmlBody();
		if (doc == null) {
			throw new ServerException(WebDavStatus.BAD_REQUEST);
		}

		// Both paths use the d prefix, which the selectNode helpers resolve. A body with only one
		// of the two elements is accepted.
		Node versionNode = selectNode(doc, "/d:update/d:version/d:href");
		Node updateProps = selectNode(doc, "/d:update/d:prop");
		if ((versionNode == null) && (updateProps == null)) {
			throw new ServerException(WebDavStatus.BAD_REQUEST);
		}
		addHeader("Cache-Control", "no-cache");
		MultistatusException me = new MultistatusException();
		if (versionNode != null) {
			String versionPath = RequestUtil.getPathAndQueryString(versionNode.getTextContent(), getRequest());
			HierarchyItem versionItem = getEngine().getHierarchyItem(versionPath);
			Version version = versionItem instanceof Version ? (Version) versionItem : null;
			// An href that does not resolve to a Version produces a multistatus with 404 for the
			// request path. It is thrown at once, so no properties are processed.
			if (version == null) {
				MultistatusException mex = new MultistatusException();
				mex.addResponse(getRequestPathAndQuery(), WebDavStatus.NOT_FOUND);
				throw mex;
			} else {
				try {
					vItem.updateToVersion(version);
					me.addResponse(getRequestPathAndQuery(), WebDavStatus.OK);
				} catch (ServerException ex) {
					MultistatusException mex = new MultistatusException();
					mex.addResponse(getRequestPathAndQuery(), ex.getStatus());
					throw mex;
				}
			}
		}
		if (updateProps != null) {
			// Create property collection.
			List<Property> props = new ArrayList<Property>();
			NodeList propNodes = selectNodes(doc, "/d:update/d:prop/*");
			// An empty prop element leaves props empty, so isDavProps stays null. updateProperties
			// is then still called with an empty array.
			if (propNodes.getLength() > 0) {
				for (int i = 0; i < propNodes.getLength(); i++) {
					String rawValue = serializeChildren(propNodes.item(i));
					props.add(Property.createRaw(propNodes.item(i).getNamespaceURI(), propNodes.item(i).getLocalName(), rawValue));
				}
			}
			boolean[] isDavProps = null;
			if (props.size() != 0) {
				isDavProps = markDavProperties(props);
			}
			List<Property> appliedProperties = new ArrayList<Property>();
			// When isDavProps is set, none of the requested properties are applied to the item.
			if (isDavProps != null) {    // If we have isDavProps array then the update fails.
				addFailedResponses(getRequestPathAndQuery(), props, isDavProps);
			} else {
				// Before we change our property collection we must remember
				// which properties have been changed.
				appliedProperties = applyWritableProperties(item, props);
				try {
					item.updateProperties(props.toArray(new Property[props.size()]), null);
				} catch (MultistatusException e) {
					for(Property prop: appliedProperties){
						e.addResponse(IfHelper.getPath(item), prop, WebDavStatus.OK);
					}
					throw e;
				}
			}
			// Add all successfully processed properties to response
			String requestPath = getRequestPathAndQuery();
			for (Property property : props) {
				me.addResponse(requestPath, property, WebDavStatus.OK);
			}
			for (Property appliedProperty : appliedProperties) {
				me.addResponse(requestPath, appliedProperty, WebDavStatus.OK);
			}
		}

		// The version and property results are written in one multistatus body. An
		// XMLStreamException is wrapped in ServerException.
		MultistatusResponseWriter writer = new MultistatusResponseWriter(getRequest(), getResponse(), getEngine().getResponseCharacterEncoding());
		try {
			writer.startMultiStatusResponse();
			for (Response response : me.getResponses()) {
				writer.addStatusResponse(response);
			}
			writer.endMultiStatusResponse();
		} catch (XMLStreamException e) {
			throw new ServerException(e);
		}
	}
}
