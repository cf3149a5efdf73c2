/*
 * Serves a file's content for GET, honouring If-Modified-Since and a single byte range.
 * processRequest first lets the base handler take the request, then requires an existing File. It
 * works out a start and end byte, defaulting to the whole file, picks 304, 200 or 206, sets the
 * headers and streams only the chosen slice through File.read. The response is used both directly
 * and through the base handler's getResponse, so super.processRequest must run first.
 */
package com.welvevel.webdav.server.handler;

import com.welvevel.webdav.server.Engine;
import com.welvevel.webdav.server.File;
import com.welvevel.webdav.server.HierarchyItem;
import com.welvevel.webdav.server.Logger;
import com.welvevel.webdav.server.exceptions.DavException;
import com.welvevel.webdav.server.exceptions.ServerException;
import com.welvevel.webdav.server.exceptions.WebDavStatus;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handler for GET WebDAV method
 */
class GetHandler extends BaseDavHandler {

    public GetHandler(Engine engine, Logger logger) {
        super(engine, logger);
    }

    public void processRequest(HttpServletRequest request, HttpServletResponse response, HierarchyItem item) throws IOException, DavException {
        super.processRequest(request, response, item);
        requireExists(item);
        // Folders and other items that are not files can't be streamed, so they are refused after
        // the existence check.
        if (!(item instanceof File)) {
            throw new ServerException(WebDavStatus.METHOD_NOT_ALLOWED);
        }
        File res = (File) item;
        long contentLength = res.getContentLength();

        long byteStart = 0;
        // For an empty file byteEnd is -1, so byteEnd + 1 equals contentLength and the 200 branch
        // is taken without reading a body.
        long byteEnd = contentLength - 1;
        boolean returnBody = true;

        String DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss zzz";
        // Locale.ENGLISH keeps the day and month names matching whatever the server locale is, and
        // the zone text in the header sets the zone used for parsing.
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
        if (request.getHeader("If-Modified-Since") != null) {
            try {
                String modified = request.getHeader("If-Modified-Since");
                Date ifModified = sdf.parse(modified);
                    Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                    calendar.setTimeInMillis(res.getModified());
                    // The header has only second precision, so milliseconds are dropped. Without
                    // this, a file modified at 12:00:00.500 would look newer than a header of
                    // 12:00:00 and would never get a 304.
                    calendar.clear(java.util.Calendar.MILLISECOND);
                    long resModified = calendar.getTimeInMillis();

                if (resModified <= ifModified.getTime()) {
                    returnBody = false;
                }
            } catch (ParseException ex) {
                // An unparsable date is only logged, and the full response is sent.
                getLogger().logError("Failed to parse if modified", ex);
            }
        }
        if (request.getHeader("Range") != null) {
            String rangeFull = request.getHeader("Range");
            // Only a header with exactly one "=" and both bounds, or a suffix such as "bytes=-500",
            // is applied, and the unit name is not checked. "bytes=100-" splits into one part and
            // is ignored, so the full body is sent.
            String[] range = rangeFull.split("=");
            if (range.length == 2) {
                rangeFull = range[1].trim();
                range = rangeFull.split("-");
                if (range.length == 2) {
                    long rangeByteStart = -1;
                    try {
                        rangeByteStart = Long.parseLong(range[0]);
                    } catch (NumberFormatException ex) {
                        getLogger().logError("Failed to parse range.", ex);
                    }
                    // Bounds are decimal. Each bound that is unparsable or outside the file keeps
                    // its default on its own. For a 100-byte file, "bytes=10-500" gives 10..99.
                    if (rangeByteStart >= 0 && rangeByteStart < contentLength) {
                        byteStart = rangeByteStart;
                    }

                    long rangeByteEnd = -1;
                    try {
                        rangeByteEnd = Long.parseLong(range[1]);
                    } catch (NumberFormatException ex) {
                        getLogger().logError("Failed to parse range.", ex);
                    }
                    if (range[0].length() == 0 && rangeByteEnd >= 0) {
                        // "bytes=-500" asks for the last 500 bytes, or the whole file when it is
                        // shorter.
                        byteStart = Math.max(0, contentLength - rangeByteEnd);
                    } else if (rangeByteEnd >= 0 && rangeByteEnd < contentLength) {
                        byteEnd = rangeByteEnd;
                    }
                    // A start after the end, such as "bytes=50-10", is not a valid range, so the
                    // whole file is sent.
                    if (byteStart > byteEnd) {
                        byteStart = 0;
                        byteEnd = contentLength - 1;
                    }
                }
            }
        }
        boolean calculateContentLength = getEngine().getCalculateContentLength();
        if (returnBody && calculateContentLength) {
            // This is the slice length, inclusive at both ends: bytes 10..19 give 10. It is not
            // set for a 304, or when the engine does not ask for it.
            response.setHeader("Content-Length", Long.toString(byteEnd + 1 - byteStart));
        }
        addHeader("Accept-Ranges", "bytes");
        if (!returnBody) {
            setStatus(WebDavStatus.NOT_MODIFIED);
        } else if (byteStart == 0 && byteEnd + 1 == contentLength) {
            setStatus(WebDavStatus.OK);
        } else {
            // For a 100-byte file and "bytes=10-19" this gives "bytes 10-19/100" with status 206.
            addHeader("Content-Range", "bytes " + byteStart + "-" + byteEnd + "/" + contentLength);
            setStatus(WebDavStatus.PARTIAL_CONTENT);
        }
        String contentType = res.getContentType();
        if (contentType != null) {
            response.setContentType(contentType);
        }
        // Last-Modified is sent with every status, including 304.
        addHeader("Last-Modified", toRfc1123(res.getModified()));

        if (returnBody && contentLength > 0) {
            // The count is the inclusive slice length. No body is read for a 304 or for an empty
            // file.
            res.read(getResponse().getOutputStream(), byteStart, byteEnd - byteStart + 1);
        }
    }

    public boolean getLogOutput() {
        return false;
    }

    public boolean getCalculateContentLength() {
        return false;
    }

    /**
     * Formats in GMT with English names, using the same pattern that the If-Modified-Since parser
     * uses.
     */
    private String toRfc1123(long modified) {
        String DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss zzz";
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(modified);
    }
}
