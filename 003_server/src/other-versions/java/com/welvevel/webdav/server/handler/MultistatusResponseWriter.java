package com.welvevel.webdav.server.handler;

import com.welvevel.webdav.server.Property;
import com.welvevel.webdav.server.exceptions.ItemResponse;
import com.welvevel.webdav.server.exceptions.MultistatusResponse;
import com.welvevel.webdav.server.exceptions.PropStat;
import com.welvevel.webdav.server.exceptions.PropStatResponse;
import com.welvevel.webdav.server.exceptions.Response;
import com.welvevel.webdav.server.exceptions.ServerException;
import com.welvevel.webdav.server.exceptions.WebDavStatus;
import com.welvevel.webdav.server.http.DavRequest;
import com.welvevel.webdav.server.http.DavResponse;
import com.welvevel.webdav.server.http.FilteredDavResponse;
import com.welvevel.webdav.server.util.RequestUtil;
import com.welvevel.webdav.server.util.ResponseUtil;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Multi-status XML response writer.
 */
public class MultistatusResponseWriter {

    /**
     * DavResponse reference.
     */
    private DavResponse response;

    /**
     * DavRequest reference.
     */
    private DavRequest request;
    /**
     * XML writer.
     */
    private XMLStreamWriter writer;

    /**
     * Character encoding of the response body.
     */
    private String encoding;


    /**
     * Constructs new instance of MultistatusResponseWriter.
     *
     * @param request  the {@link DavRequest}
     * @param response the {@link DavResponse}
     * @param encoding character encoding of the response body
     */
    public MultistatusResponseWriter(DavRequest request, DavResponse response, String encoding) {
        this.response = response;
        this.request = request;
        this.encoding = encoding;
    }

    /**
     * Starts the multi-status response.
     *
     * @throws XMLStreamException the XMLStreamException
     * @throws IOException IO error occurred
     */
    public void startMultiStatusResponse() throws XMLStreamException, IOException {
        response.setStatus(207, "Multi-Status");
        writer = ResponseUtil.createXmlResponse(response, encoding);
        writer.writeStartDocument();
        writer.setPrefix("d", "DAV:");
        writer.writeStartElement("DAV:", "multistatus");
        writer.writeNamespace("d", "DAV:");
    }

    /**
     * Ends the multi-status response.
     *
     * @throws XMLStreamException the XMLStreamException
     * @throws IOException the IOException
     */
    public void endMultiStatusResponse() throws XMLStreamException, IOException {
        writer.writeEndElement();
        writer.writeEndDocument();
        writer.flush();
        if (this.response instanceof FilteredDavResponse) {
            final FilteredDavResponse filteredDavResponse = (FilteredDavResponse) this.response;
            if (filteredDavResponse.isCalcContentLength()) {
                filteredDavResponse.setContentLength(
                        (int) filteredDavResponse.geFilteredDavOutputStream().getContentLength()
                );
            }
        }
    }

    /**
     * Starts new response block in XML.
     *
     * @param itemPath Path to the item relative to server's root folder.
     * @throws XMLStreamException the XMLStreamException
     * @throws ServerException server error happened
     */
    public void startResponse(String itemPath) throws XMLStreamException, ServerException {
        writer.writeStartElement("DAV:", "response");
        writeItemHref(writer, itemPath);
    }

    /**
     * Finishes a single response block.
     *
     * @throws XMLStreamException the XMLStreamException
     */
    public void endResponse() throws XMLStreamException {
        writer.writeEndElement();
    }

    /**
     * Adds single response to the multi-status response.
     *
     * @param responseData the {@link Response}
     * @throws XMLStreamException the XMLStreamException
     * @throws ServerException server error happened
     * @throws IOException IO error occurred
     */
    public void addStatusResponse(Response responseData) throws XMLStreamException, IOException, ServerException {
        startResponse(responseData.getItemPath());
        if (responseData instanceof PropStatResponse) {
            PropStatResponse propStatResponse = (PropStatResponse) responseData;
            for (PropStat propStat : propStatResponse.getPropStats()) {
                writer.writeStartElement("DAV:", "propstat");
                MultistatusResponse.writeElementString(writer, "status", "DAV:", propStat.getStatus().getHttpString());
                writer.writeStartElement("DAV:", "prop");
                for (Property property : propStat.getProperties()) {
                    MultistatusResponse.writeElementString(writer, property.getName(), property.getNamespace(), "");
                }
                writer.writeEndElement();
                writer.writeEndElement();
            }
        } else {
            ItemResponse itemResponse = (ItemResponse) responseData;
            WebDavStatus status = itemResponse.getStatus();
            MultistatusResponse.writeElementString(writer, "status", "DAV:", status.getHttpString());
        }
        if (responseData.getResponseDescription() != null && responseData.getResponseDescription().length() > 0) {
            MultistatusResponse.writeElementString(writer, "responsedescription", "DAV:", responseData.getResponseDescription());
        }
        endResponse();
    }

    /**
     * Adds HRef tag to the item response.
     *
     * @param writer    the {@link XMLStreamWriter}
     * @param itemPath a relative path of the item
     *
     * @throws XMLStreamException the XMLStreamException
     * @throws ServerException server error happened
     */
    public void writeItemHref(XMLStreamWriter writer, String itemPath) throws XMLStreamException, ServerException {
        String href = RequestUtil.createUrl(itemPath, request);
        writer.writeStartElement("d", "href", "DAV:");
        writer.writeCharacters(href);
        writer.writeEndElement();
    }

    /**
     * Starts a new Property status block for the single item.
     *
     * @param code httpCode of the status.
     * @throws XMLStreamException the XMLStreamException
     */
    public void startPropStat(WebDavStatus code) throws XMLStreamException {
        writer.writeStartElement("DAV:", "propstat");
        MultistatusResponse.writeElementString(writer, "status", "DAV:", code.getHttpString());
    }

    /**
     * Finishes a single Property status block.
     *
     * @throws XMLStreamException the XMLStreamException
     */
    public void endPropStat() throws XMLStreamException {
        writer.writeEndElement();
    }

    /**
     * Starts a Property block for the single item.
     *
     * @throws XMLStreamException the XMLStreamException
     */
    public void startProp() throws XMLStreamException {
        writer.writeStartElement("DAV:", "prop");
    }

    /**
     * Finishes a single Property block.
     *
     * @throws XMLStreamException the XMLStreamException
     */
    public void endProp() throws XMLStreamException {
        writer.writeEndElement();
    }

    /**
     * Writes a single property block for the item.
     *
     * @param name  Property name.
     * @param value Property value.
     * @param namespace the namespace
     * @throws XMLStreamException the XMLStreamException
     */
    public void writeProperty(String name, String namespace, String value) throws XMLStreamException {
        MultistatusResponse.writeElementString(writer, name, namespace, value);
    }

    /**
     * Writes empty property to the item response.
     *
     * @param name      Property name.
     * @param namespace the namespace
     *
     * @throws XMLStreamException the XMLStreamException
     */
    public void writeEmptyProperty(String name, String namespace) throws XMLStreamException {
        writer.writeEmptyElement(namespace, name);
    }

    /**
     * Writes empty property to the item response.
     *
     * @param name      Property name.
     * @param namespace the namespace
     * @param prefix the prefix
     *
     * @throws XMLStreamException the XMLStreamException
     */
    public void writeEmptyProperty(String name, String namespace, String prefix) throws XMLStreamException {
        writer.writeEmptyElement(prefix, name, namespace);
    }

    /**
     * Starts a property block for the single item.
     *
     * @param name  Property name.
     * @param namespace the namespace
     * @return Returns XMLStreamWriter that can be used for filling response's body.
     * @throws XMLStreamException the XMLStreamException
     */
    public XMLStreamWriter startProperty(String namespace, String name) throws XMLStreamException {
        writer.writeStartElement(namespace, name);
        return writer;
    }

    /**
     * Finishes a single property block for the item.
     *
     * @throws XMLStreamException the XMLStreamException
     */
    public void endProperty() throws XMLStreamException {
        writer.writeEndElement();
    }


}
