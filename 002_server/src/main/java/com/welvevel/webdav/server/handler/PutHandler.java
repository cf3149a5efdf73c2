/*
 * Handles a WebDAV PUT by writing the request body into a file, optionally at a byte offset given
 * by a Content-Range header. processRequest runs the base checks, parses any Content-Range into
 * the start, end, length and hasContentRange fields, then passes a ConconreteModifyHandler to the
 * base class's checkAndWriteFile. That inner handler supplies the target folder, name, file, body
 * stream and lengths. writeFile reads the same range fields to choose where to write and to decide
 * whether the write is complete. Because these fields are shared, they must be parsed before
 * checkAndWriteFile runs.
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
import com.welvevel.webdav.server.exceptions.LockedException;
import com.welvevel.webdav.server.exceptions.ServerException;
import com.welvevel.webdav.server.exceptions.WebDavStatus;
import com.welvevel.webdav.server.util.RequestUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * PUT Web DAV method implementation.
 */
final class PutHandler extends AbstractModifyMethodHandler
{
    /**
     * Range values from Content-Range, valid only while hasContentRange is true; length is -1 when
     * the header's total is "*".
     */
    private long start;
    private long end;
    private long length;
    private boolean hasContentRange;

    public PutHandler(Engine engine, Logger logger)
    {
        super(engine, logger);
    }

    @Override
    public void processRequest(DavRequest davRequest, DavResponse davResponse,
            HierarchyItem item) throws DavException, IOException
    {
        // The base call runs first; the davRequest field and addResponseHeader used below belong
        // to the base class.
        super.processRequest(davRequest, davResponse, item);
        if (logger.isDebugEnabled())
        {
            logger.logDebug("putHandler processRequest => " + getContentLength());
        }
        // The PUT goes ahead only when checkHeaderValid returns true; PRECONDITION_FAILED is the
        // status it is given for a failed check.
        if (checkHeaderValid(item, WebDavStatus.PRECONDITION_FAILED))
        {
            // Content-Range support. Range unit bytes only.
            String range = this.davRequest.getHeader("Content-Range");
            if (range != null)
            {
                Matcher matcher = contentRangePattern.matcher(range);
                // matches() needs the whole header to fit the pattern, so trailing text or a unit
                // other than bytes gives 400.
                if (!matcher.matches())
                {
                    throw new ServerException(WebDavStatus.BAD_REQUEST);
                }
                // Example: "bytes 100-199/1000" gives start 100, end 199 and length 1000. A total
                // of "*" gives length -1, meaning the full size is unknown. Numbers are decimal, and
                // one beyond long range is a bad request.
                try
                {
                    start = Long.parseLong(matcher.group(1));
                    end = Long.parseLong(matcher.group(2));
                    length = matcher.group(3).equals("*") ? -1L : Long.parseLong(matcher.group(3));
                }
                catch (NumberFormatException e)
                {
                    throw new ServerException(WebDavStatus.BAD_REQUEST);
                }
                // Set only after all three numbers parse, so a rejected header never marks the
                // request as ranged.
                hasContentRange = true;
            }
            // The handler's constructor reads the body stream and parses Content-Length at this
            // point.
            ModifyHandler handler = new ConconreteModifyHandler(this);
            checkAndWriteFile(item, handler);
            // Return the ETag of the written file.
            if (item instanceof File)
            {
                File file = (File) item;
                if (file.getEtag() != null)
                {
                    // The entity tag is wrapped in double quotes because HTTP ETag values are
                    // quoted strings.
                    addResponseHeader("ETag", "\"" + file.getEtag() + "\"");
                }
            }
        }
    }

    /**
     * Groups are 1 for first byte, 2 for last byte, and 3 for the total or "*"; leading whitespace
     * is allowed and no sign is accepted, so values are never negative.
     */
    private static final Pattern contentRangePattern = Pattern.compile(
            "\\s*bytes\\s*(\\d+)-(\\d+)/((?:\\d+)|(?:\\*))");

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getLogInput()
    {
        return false;
    }

    /**
     * Adapts this request to the ModifyHandler callbacks, reading the range fields of the
     * enclosing PutHandler.
     */
    class ConconreteModifyHandler implements AbstractModifyMethodHandler.ModifyHandler
    {

        private final PutHandler putHandler;
        private final InputStream inputStream;
        private final long expectedEntityLength;

        public ConconreteModifyHandler(PutHandler putHandler) throws IOException
        {
            this.putHandler = putHandler;
            inputStream = davRequest.getInputStream();
            String contentLength = getContentLength();
            // Any non-numeric Content-Length throws NumberFormatException while the handler is
            // being built.
            expectedEntityLength = Long.parseLong(contentLength);
        }

        @Override
        public final Folder getFolder() throws DavException
        {
            return putHandler.resolveFolderFromPath(
                    RequestUtil.getRequestPathAndQueryString(putHandler.davRequest));
        }

        @Override
        public final String getLastPath() throws ServerException
        {
            return PutHandler.decodeLastPath(
                    RequestUtil.getRequestPath(putHandler.davRequest));
        }

        @Override
        public final File getFile() throws ServerException
        {
            return (File) engine.getHierarchyItem(
                    RequestUtil.getRequestPathAndQueryString(putHandler.davRequest));
        }

        @Override
        public final InputStream getInputStream()
        {
            return inputStream;
        }

        @Override
        public final long getLength()
        {
            // For "bytes 0-99/1000" this gives 1000, the full resource size, not the 100 bytes in
            // this request.
            return hasContentRange ? putHandler.length : davRequest.getContentLength();
        }

        @Override
        public final String getContentType()
        {
            return putHandler.davRequest.getContentType();
        }

        @Override
        public long getExpectEntityLength()
        {
            return expectedEntityLength;
        }
    }

    @Override
    protected boolean writeFile(
            File file,
            InputStream inputStream,
            long length,
            String contentType,
            long expectEntityLength) throws ServerException, IOException, LockedException
    {
        // When beforeWrite refuses, nothing is written and false is returned.
        if (file.beforeWrite(contentType, expectEntityLength))
        {
            if (hasContentRange)
            {
                long n = file.write(
                        inputStream,
                        contentType,
                        start,
                        this.length,
                        expectEntityLength);
                // The write is complete when its last byte lands on end: for start 100 and 100
                // bytes written, 100+100-1 = 199 matches "bytes 100-199/1000".
                return ((start + n - 1) == end);
            }
            else
            {
                long contentLength = davRequest.getContentLength();
                long n = file.write(
                        inputStream,
                        davRequest.getContentType(),
                        start,
                        contentLength,
                        expectEntityLength);
                // Without a range, success means every declared byte was written, or the length
                // was negative and so unknown.
                return ((contentLength == n) || (contentLength < 0));
            }
        }
        return false;
    }
}
