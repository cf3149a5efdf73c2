package com.welvevel.webdav.server.handler;

import com.welvevel.webdav.server.DavRequest;
import com.welvevel.webdav.server.DavResponse;
import com.welvevel.webdav.server.Engine;
import com.welvevel.webdav.server.File;
import com.welvevel.webdav.server.Folder;
import com.welvevel.webdav.server.HierarchyItem;
import com.welvevel.webdav.server.Logger;
import com.welvevel.webdav.server.exceptions.DavException;
import com.welvevel.webdav.server.exceptions.LockedException;
import com.welvevel.webdav.server.exceptions.ServerException;
import com.welvevel.webdav.server.exceptions.WebDavStatus;
import com.welvevel.webdav.server.util.RequestUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * PUT handler that accepts an optional Content-Range header, so a body can be written at an offset
 * of the file.
 */
final class RangePutHandler extends PutHandlerBase {

	/**
	 * Supplies the target, the stream and the length of the current request to handlePut.
	 */
	final class RequestContext implements PutRequest {

		private final RangePutHandler handler;
		private final InputStream input;

		public RequestContext(RangePutHandler handler) throws IOException {
			this.handler = handler;
			input = handler.davRequest.getInputStream();
		}

		@Override
		public final Folder getFolder() throws DavException {
			return handler.resolveFolderFromPath(RequestUtil.getRequestPath(handler.davRequest));
		}

		@Override
		public final String getName() throws ServerException {
			return decodeLastPath(RequestUtil.getRequestPath(handler.davRequest));
		}

		@Override
		public final File getFile() throws ServerException {
			return (File) engine.getHierarchyItem(RequestUtil.getRequestPathAndQueryString(handler.davRequest));
		}

		@Override
		public final InputStream getStream() {
			return input;
		}

		@Override
		public final long getLength() {
			// With a range this is the full size from the header, which is -1 when it was "*".
			// Without one it is the request's Content-Length.
			if (hasRange) {
				return handler.totalLength;
			} else {
				return handler.davRequest.getContentLength();
			}
		}

		@Override
		public final String getContentType() {
			return handler.davRequest.getContentType();
		}
	}

	/**
	 * Matches e.g. "bytes 100-149/1000": start 100, end 149 (inclusive), total 1000. A total of
	 * "*" means the size is not known.
	 */
	private static final Pattern rangePattern = Pattern.compile("\\s*bytes\\s*(\\d+)-(\\d+)/((?:\\d+)|(?:\\*))");
	private long rangeStart;
	private long rangeEnd;
	private long totalLength;
	private boolean hasRange;

	/**
	 * Constructor that creates an instance of the HTTP range PUT handler.
	 *
	 * @param engine Engine instance
	 * @param logger Logger instance
	 */
	public RangePutHandler(Engine engine, Logger logger) {
		super(engine, logger);
	}

	/**
	 * Entry point for the handler. Parses the optional Content-Range header and stores the content.
	 *
	 * @throws IOException
	 * @throws DavException
	 */
	@Override
	public final void processRequest(DavRequest request, DavResponse response, HierarchyItem item) throws DavException, IOException {
		super.processRequest(request, response, item);
		if (!checkHeaderValid(item, WebDavStatus.PRECONDITION_FAILED)) {
			return;
		}
		String contentRangeHeader = this.davRequest.getHeader("Content-Range");
		if (contentRangeHeader != null) {
			Matcher m = rangePattern.matcher(contentRangeHeader);
			// A Content-Range header that is present but does not match gets 400.
			if (!m.matches()) {
				throw new ServerException(WebDavStatus.BAD_REQUEST);
			}
			rangeStart = Long.decode(m.group(1));
			rangeEnd = Long.decode(m.group(2));
			totalLength = m.group(3).equals("*") ? -1 : Long.decode(m.group(3));
			hasRange = true;
		}
		handlePut(item, new RequestContext(this));
		if (item instanceof File) {
			File file = (File) item;
			if (file.getEtag() != null) {
				// ETag values are sent as quoted strings, as HTTP requires.
				addResponseHeader("ETag", "\"" + file.getEtag() + "\"");
			}
		}
	}

	/**
	 * The request body is not logged for this handler.
	 */
	@Override
	public final boolean getLogInput() {
		return false;
	}

	/**
	 * Writes data from request to the file.
	 *
	 * @param file        File to save data in.
	 * @param request     Request body.
	 * @param length      body length.
	 * @param contentType Content type of the data.
	 * @return <code>true</code> is length of line uploaded must be equal to the length in the request, <code>false</code> otherwise.
	 * @throws ServerException
	 * @throws IOException
	 */
	@Override
	protected final boolean writeContent(File file, InputStream request, long length, String contentType) throws ServerException, IOException, LockedException {
		boolean expectedResult;
		if (hasRange) {
			long result = file.write(request, contentType, rangeStart, totalLength);
			// The range end is inclusive. For example, with start 100 and 50 bytes written, the
			// last byte is 149, which must equal rangeEnd.
			expectedResult = (rangeStart + result - 1) == rangeEnd;
		} else {
			long contentLength = this.davRequest.getContentLength();
			long result = file.write(request, this.davRequest.getContentType(), rangeStart, contentLength);
			// A negative Content-Length means the length is unknown, so any count written is
			// accepted.
			expectedResult = result == contentLength || contentLength < 0;
		}
		return expectedResult;
	}
}
