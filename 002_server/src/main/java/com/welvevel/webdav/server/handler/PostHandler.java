/*
 * Answers POST. Only a multipart/form-data body is processed; any other content type just gets
 * status OK. PostReader walks the parts and skips form fields. Each file part is wrapped in a
 * FormPart and passed to the inherited handlePut, which writes it through writeContent. After all
 * the parts, a multistatus reply with a single OK entry for the request URL is written.
 */
package com.welvevel.webdav.server.handler;

import com.welvevel.webdav.server.DavRequest;
import com.welvevel.webdav.server.DavResponse;
import com.welvevel.webdav.server.Engine;
import com.welvevel.webdav.server.File;
import com.welvevel.webdav.server.Folder;
import com.welvevel.webdav.server.HierarchyItem;
import com.welvevel.webdav.server.Logger;
import com.welvevel.webdav.server.exceptions.DavException;
import com.welvevel.webdav.server.exceptions.ItemResponse;
import com.welvevel.webdav.server.exceptions.LockedException;
import com.welvevel.webdav.server.exceptions.ServerException;
import com.welvevel.webdav.server.exceptions.WebDavStatus;
import com.welvevel.webdav.server.resumableupload.PostReader;
import com.welvevel.webdav.server.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.stream.XMLStreamException;

final class PostHandler
  extends AbstractPutHandler {

  public PostHandler(Engine engine, Logger logger) {
    super(engine, logger);
  }

  @Override
  public final boolean getLogInput() {
    return false;
  }

  @Override
  public final void processRequest(DavRequest request, DavResponse response, HierarchyItem item) throws DavException, IOException {
    super.processRequest(request, response, item);

    if (!checkPreconditions(item, WebDavStatus.PRECONDITION_FAILED)) {
      return;
    }

    String contentType = request.getContentType();
    // The media type is matched case-insensitively by prefix, so "Multipart/Form-Data; boundary=x"
    // qualifies.
    if (!StringUtil.isNullOrEmpty(contentType) && contentType.toLowerCase().startsWith("multipart/form-data")) {
      handleFormData(response, item);
    }
    setStatus(WebDavStatus.OK);
  }

  /**
   * Processes POST request with "multipart/form-data" Content-Type header.
   * <p>Request body for this type of request is a sequence of uploaded files and form fields.</p>
   */
  private void handleFormData(DavResponse response, HierarchyItem item) throws DavException, IOException {
    response.setContentType("text/html");
    // An absent or empty Content-Encoding header falls back to "UTF8". The chosen encoding and the
    // declared content length are both handed to PostReader.
    String contentEncoding = getRequest().getHeader("Content-Encoding");
    InputStream requestStream = getRequest().getInputStream();
    // Multipart boundary follows "boundary=" in the Content-Type header.
    String requestContentType = getRequest().getContentType();
    int boundaryIndex = requestContentType.indexOf("boundary=");
    // Everything after "boundary=" is taken as the boundary, plus 9 for that key's length. For
    // example, "multipart/form-data; boundary=XyZ" yields "XyZ". When the key is missing, or sits
    // at index 0, the boundary is null.
    String boundary = boundaryIndex > 0 ? requestContentType.substring(boundaryIndex + 9) : null;
    PostReader reader =
      new PostReader(requestStream, boundary, StringUtil.isNullOrEmpty(contentEncoding) ? "UTF8" : contentEncoding, getRequest().getContentLength());
    while (reader.moveNext()) {
      if (reader.isFile()) {
        Folder folder = null;
        String fileName = null;
        // When the target is a folder, each file is stored in it under the last segment of the
        // client file name after "/" and "\". For example, "C:\dir\a.txt" becomes "a.txt" and
        // "x/y/b.txt" becomes "b.txt". A name made only of slashes, or whose part after the last "/" is
        // only backslashes, gives null and is skipped.
        if (item instanceof Folder) {
          folder = (Folder) item;
          String clientFileName = reader.getFileName();
          String[] split = clientFileName.split("[/]");
          if (split.length == 0) {
            fileName = null;
          } else {
            clientFileName = split[split.length - 1];
            split = clientFileName.split("\\\\");
            fileName = split.length == 0 ? null : split[split.length - 1];
          }
        } else {
          // When the target is not a folder, every file part is written to the request path
          // itself. The parent and name come from that path, so several file parts all land on the
          // same file in turn.
          folder = getParentFolder(getRequestPath());
          fileName = getDecodedName(getRequestPath());
        }
        if (!StringUtil.isNullOrEmpty(fileName)) {
          // handlePut receives the file already stored at folder/name, or null when nothing or a
          // folder is there.
          UploadRequest upload = new FormPart(folder, fileName, getEngine(), reader.getContentStream(), reader.getContentStream().getLength(), reader.getContentType());
          handlePut(upload.getExistingFile(), upload);
        }
      }
    }
    // The reply is written only after every part has been consumed, so an exception from any part
    // ends the request before the multistatus is sent.
    MultistatusResponseWriter writer = new MultistatusResponseWriter(getRequest(), getResponse(), getEngine().getResponseCharacterEncoding());
    try {
      writer.startMultiStatusResponse();
      writer.addStatusResponse(new ItemResponse(getRequestPathAndQuery(), WebDavStatus.OK, null, null));
      writer.endMultiStatusResponse();
    } catch (XMLStreamException e) {
      throw new ServerException(e);
    }
  }

  /**
   * The whole part stream is written from offset 0 with the given size, and the file keeps its
   * current content type rather than taking the part's. The method always returns true.
   */
  @Override
  protected final boolean writeContent(File existingFile, InputStream input, long fileSize, String contentType) throws ServerException, IOException, LockedException {
    existingFile.write(input, existingFile.getContentType(), 0, fileSize);
    return true;
  }

  /**
   * Adapts one file part to UploadRequest. It carries the target folder, the name, the part
   * stream, the length and the content type; the engine is used to look up an existing file at the
   * target path.
   */
  final class FormPart
    implements UploadRequest {

    private final Folder folder;
    private final String name;
    private final Engine engine;
    private final InputStream stream;
    private final String contentType;
    private long length;

    public FormPart(Folder folder, String name, Engine engine, InputStream stream, long length, String contentType) {
      this.folder = folder;
      this.name = name;
      this.length = length;
      this.engine = engine;
      this.stream = stream;
      this.contentType = contentType;
    }

    @Override
    public final Folder getParentFolder() {
      return folder;
    }

    @Override
    public final String getItemName() {
      return name;
    }

    @Override
    public final File getExistingFile() throws ServerException {
      // With no parent folder nothing exists at the path, and handlePut answers the missing parent.
      if (folder == null) {
        return null;
      }
      String folderPath = folder.getPath();
      // The separator is added only when needed: a folder path of "/docs" or "/docs/" with the
      // name "a.txt" both give "/docs/a.txt". An item at that path that is not a File counts as no
      // existing file.
      String path = folderPath + (folderPath.endsWith("/") ? "" : "/") + name;
      HierarchyItem item = engine.getHierarchyItem(path);
      if (item instanceof File) {
        return (File)item;
      }
      return null;
    }
    @Override
    public final InputStream getInputStream(){
      return stream;
    }
    @Override
    public final long getContentLength(){
      return length;
    }
    @Override
    public final String getContentType() {
      return contentType;
    }
  }
}
