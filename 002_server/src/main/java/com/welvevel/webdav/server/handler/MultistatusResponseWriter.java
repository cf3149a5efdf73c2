package com.welvevel.webdav.server.handler;

import com.welvevel.webdav.server.DavRequest;
import com.welvevel.webdav.server.DavResponse;
import com.welvevel.webdav.server.HierarchyItem;
import com.welvevel.webdav.server.Property;
import com.welvevel.webdav.server.deltav.History;
import com.welvevel.webdav.server.deltav.Version;
import com.welvevel.webdav.server.deltav.VersionableItem;
import com.welvevel.webdav.server.exceptions.ItemResponse;
import com.welvevel.webdav.server.exceptions.PropStat;
import com.welvevel.webdav.server.exceptions.PropStatResponse;
import com.welvevel.webdav.server.exceptions.Response;
import com.welvevel.webdav.server.exceptions.ResponseCollector;
import com.welvevel.webdav.server.exceptions.ServerException;
import com.welvevel.webdav.server.exceptions.WebDavStatus;
import com.welvevel.webdav.server.http.FilteredDavResponse;
import com.welvevel.webdav.server.resumableupload.UploadProgress;
import com.welvevel.webdav.server.synchronization.Changes;
import com.welvevel.webdav.server.util.RequestUtil;
import com.welvevel.webdav.server.util.ResponseUtil;

import java.io.IOException;
import java.io.OutputStreamWriter;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Class for writing multi status
 */
public class MultistatusResponseWriter {
    private DavResponse davResponse;
    private DavRequest davRequest;
    private XMLStreamWriter writer;
    private String encoding;

    /**
     * The writer stays null until startMultiStatusResponse runs. Every other write method depends
     * on that call coming first.
     */
    public MultistatusResponseWriter(DavRequest davRequest, DavResponse davResponse, String encoding) {
        this.davResponse = davResponse;
        this.davRequest = davRequest;
        this.encoding = encoding;
    }

    /**
     * Writing Multi status head
     *
     * @throws XMLStreamException
     * @throws IOException
     */
    public void startMultiStatusResponse() throws XMLStreamException, IOException {
        startMultiStatusResponse(false);
    }


    /**
     * Writing Multi status head
     *
     * @param isPagingEnabled specifies writting of paging schema.
     * @throws XMLStreamException
     * @throws IOException
     */
    public void startMultiStatusResponse(boolean isPagingEnabled) throws XMLStreamException, IOException {

        // The status is set before the XML writer is created from the response, so it goes out
        // ahead of any body bytes.
        davResponse.setStatus(207, "Multi-Status");

        writer = ResponseUtil.createXmlResponse(davResponse, encoding);

        writer.writeStartDocument();

        // Binding the prefix before the root element makes it d:multistatus. Declaring the
        // namespace on the root lets every later DAV: element reuse d.
        writer.setPrefix("d", "DAV:");
        writer.writeStartElement("DAV:", "multistatus");
        writer.writeNamespace("d", "DAV:");
        // The ithitp namespace is declared on the root only when paging is enabled. It is written
        // as a plain xmlns attribute.
        if (isPagingEnabled){
            writer.writeAttribute("xmlns", "", "ithitp", "https://www.vendor.example/pagingschema/");
        }

    }

    /**
     * Writing Multi status footer
     *
     * @throws XMLStreamException
     * @throws IOException
     */
    public void endMultiStatusResponse() throws XMLStreamException, IOException {

        // This closes multistatus. Every response, propstat and prop opened earlier must already
        // be closed, or this end closes the wrong element.
        writer.writeEndElement();
        writer.writeEndDocument();
        writer.flush();

        // Only a FilteredDavResponse that asks for it gets an explicit Content-Length. The length
        // is taken from its counting stream after the flush, so it covers the whole body.
        if (davResponse instanceof FilteredDavResponse) {
            FilteredDavResponse filteredDavResponse = (FilteredDavResponse) davResponse;
            if (filteredDavResponse.isCalcContentLength()) {
                int size = (int) filteredDavResponse.geFilteredDavOutputStream().getContentLength();
                filteredDavResponse.setContentLength(size);
            }
        }

    }

    /**
     * Writing a response header
     *
     * @throws XMLStreamException
     * @throws ServerException
     */
    public void startResponse(String path) throws XMLStreamException, ServerException {

        writer.writeStartElement("DAV:", "response");
        writeItemHref(writer, path);
    }

    /**
     * Writing a response footer
     *
     * @throws XMLStreamException
     */
    public void endResponse() throws XMLStreamException {
        writer.writeEndElement();
    }

    /**
     * Addint status response
     *
     * @param response
     * @throws XMLStreamException
     * @throws IOException
     * @throws ServerException
     */
    public void addStatusResponse(Response response) throws XMLStreamException, IOException, ServerException {

        // Every response starts with its href. Any Response that is not a PropStatResponse is cast
        // to ItemResponse and must be one.
        startResponse(response.getItemPath());

        if (response instanceof PropStatResponse) {
            for (PropStat propStat : ((PropStatResponse) response).getPropStats()) {

                startPropStat();
                startProp();
                for (Property prop : propStat.getProperties()) {

                    // The value is empty, so only property names are reported under each propstat
                    // status, never their values.
                    writeProperty(prop.getName(), prop.getNamespace(), "");
                }
                endProp();
                writeItemStatus(propStat.getStatus());
                endPropStat();
            }
        } else {
            WebDavStatus status = ((ItemResponse) response).getStatus();
            writeItemStatus(status);
        }

        // The description element is written only when the text is non-null and non-empty.
        if (!(response.getResponseDescription() == null || response.getResponseDescription().length() <= 0)) {
            writeProperty("responsedescription", "DAV:", response.getResponseDescription());
        }

        endResponse();

    }

    /**
     * Writing item href
     *
     * @param writer
     * @param path
     * @throws XMLStreamException
     * @throws ServerException
     */
    public void writeItemHref(XMLStreamWriter writer, String path) throws XMLStreamException, ServerException {

        // The item path is turned into a full URL based on the current request before it is
        // written as href.
        String href = RequestUtil.createUrl(path, davRequest);

        writer.writeStartElement("d", "href", "DAV:");
        writer.writeCharacters(href);
        writer.writeEndElement();

    }

    /**
     * Writes property status
     *
     * @throws XMLStreamException
     */
    public void startPropStat() throws XMLStreamException {
        writer.writeStartElement("DAV:", "propstat");
    }

    /**
     * Writing item status
     *
     * @param status
     * @throws XMLStreamException
     */
    public void writeItemStatus(WebDavStatus status) throws XMLStreamException {

        writeProperty("status", "DAV:", status.getHttpString());

    }

    /**
     * Writes propstat footer
     *
     * @throws XMLStreamException
     */
    public void endPropStat() throws XMLStreamException {
        writer.writeEndElement();
    }

    /**
     * Writes propperty header
     *
     * @throws XMLStreamException
     */
    public void startProp() throws XMLStreamException {
        writer.writeStartElement("DAV:", "prop");
    }

    /**
     * Writes propperty footer
     *
     * @throws XMLStreamException
     */
    public void endProp() throws XMLStreamException {
        writer.writeEndElement();
    }

    /**
     * Writes property
     *
     * @param name
     * @param namespace
     * @param value
     * @throws XMLStreamException
     */
    public void writeProperty(String name, String namespace, String value) throws XMLStreamException {

        ResponseCollector.writeElement(writer, name, namespace, value);
    }

    /**
     * Writes property with prefix
     *
     * @param prefix
     * @param name
     * @param namespace
     * @param value
     * @throws XMLStreamException
     */
    public void writePropertyWithPrefix(String prefix, String name, String namespace, String value) throws XMLStreamException {

        // DAV: properties reuse the d prefix bound on the root, and the given prefix is ignored
        // for them.
        if (namespace != null && namespace.equals("DAV:")) {
            writer.writeStartElement(namespace, name);
            writer.writeCharacters(value);
            writer.writeEndElement();
            return;
        }

        writer.writeStartElement(prefix, name, namespace);
        writer.writeCharacters(value);
        writer.writeEndElement();

    }

    /**
     * Writes empty property
     *
     * @param name
     * @param namespace
     * @throws XMLStreamException
     */
    public void writeEmptyProperty(String name, String namespace) throws XMLStreamException {

        writer.writeEmptyElement(namespace, name);

    }

    /**
     * Writes empty property with prefix
     *
     * @param name
     * @param namespace
     * @param prefix
     * @throws XMLStreamException
     */
    public void writeEmptyProperty(String name, String namespace, String prefix) throws XMLStreamException {

        writer.writeEmptyElement(prefix, name, namespace);
        writer.writeNamespace(prefix, namespace);

    }

    /**
     * Writes property and returns xmlstrean writer
     *
     * @param namespace
     * @param name
     * @return
     * @throws XMLStreamException
     */
    public XMLStreamWriter startProperty(String namespace, String name) throws XMLStreamException {

        // This returns the shared writer. The caller writes the content and must then call
        // endProperty to close the element.
        writer.writeStartElement(namespace, name);

        return writer;
    }

    /**
     * Writes DAV:supported-report-set for an item that has reports: version-tree for versionable
     * items, versions and histories, and upload-progress, in the "welvevel" namespace with the
     * "welvevel" prefix, for items that implement UploadProgress. Each report gets its own
     * supported-report. Any other item gets nothing and false, so the name falls through to the
     * item's own properties.
     */
    public boolean writeSupportedReportSet(HierarchyItem item) throws XMLStreamException {
        boolean versioning = item instanceof VersionableItem || item instanceof Version || item instanceof History;
        if (!versioning && !(item instanceof UploadProgress)) {
            return false;
        }
        startProperty("DAV:", "supported-report-set");
        if (versioning) {
            writer.writeStartElement("DAV:", "supported-report");
            writer.writeStartElement("DAV:", "report");
            writer.writeEmptyElement("DAV:", "version-tree");
            writer.writeEndElement();
            writer.writeEndElement();
        }
        if (item instanceof UploadProgress) {
            writer.writeStartElement("DAV:", "supported-report");
            writer.writeStartElement("DAV:", "report");
            writer.writeEmptyElement("welvevel", "upload-progress", "welvevel");
            writer.writeNamespace("welvevel", "welvevel");
            writer.writeEndElement();
            writer.writeEndElement();
        }
        endProperty();
        return true;
    }

    /**
     * Writes property footer
     *
     * @throws XMLStreamException
     */
    public void endProperty() throws XMLStreamException {
        writer.writeEndElement();
    }

    /**
     * Writes property with raw xml
     *
     * @param name
     * @param namespace
     * @param xml
     * @throws XMLStreamException
     */
    public void writeXmlRawProperty(String name, String namespace, String xml) throws XMLStreamException {

        // Non-DAV properties are written without a prefix, with their namespace declared as the
        // default on this element.
        if (namespace != null && namespace.equals("DAV:")) {
            writer.writeStartElement(namespace, name);
        } else {
            writer.writeStartElement(name);
            writer.writeDefaultNamespace(namespace);
        }

        // The empty text forces the pending start tag to be closed. The flush then pushes all
        // buffered XML to the response stream before raw bytes bypass the writer; otherwise the
        // raw xml would land ahead of its tag.
        this.writer.writeCharacters(""); //close previous tag before write
        this.writer.flush();

        try {
            // The xml is inserted without escaping, so it must be a well-formed fragment. The
            // writer is flushed but not closed, because closing it would close the response
            // stream.
            OutputStreamWriter out = new OutputStreamWriter(davResponse.getOutputStream(), encoding);
            out.write(xml);
            out.flush();

            writer.writeEndElement();

        } catch (Exception e) {
            // Any failure, including an IOException from the response stream, is reported as an
            // XMLStreamException.
            throw new XMLStreamException(e);
        }
    }

    /**
     * Writes sync-token
     *
     * @param changes
     * @throws XMLStreamException
     * @throws ServerException
     */
    public void writeSyncToken(Changes changes) throws XMLStreamException, ServerException {
        writeProperty("sync-token", "DAV:", changes.getNewSyncToken());
    }
}
