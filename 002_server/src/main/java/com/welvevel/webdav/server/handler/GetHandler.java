package com.welvevel.webdav.server.handler;

import com.welvevel.webdav.server.DavRequest;
import com.welvevel.webdav.server.DavResponse;
import com.welvevel.webdav.server.Engine;
import com.welvevel.webdav.server.File;
import com.welvevel.webdav.server.HierarchyItem;
import com.welvevel.webdav.server.Logger;
import com.welvevel.webdav.server.exceptions.DavException;
import com.welvevel.webdav.server.exceptions.ServerException;
import com.welvevel.webdav.server.exceptions.WebDavStatus;
import com.welvevel.webdav.server.util.StringUtil;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Get method handler processes GET requests.
 * It supports partial gets (range header).
 */
final class GetHandler extends AbstractDavMethodHandler {

    /**
     * Construct a new instance of {@link GetHandler}.
     *
     * @param engine instance of WebDAV engine.
     * @param logger server logger.
     */
    public GetHandler(Engine engine, Logger logger) {
        super(engine, logger);
    }

    /**
     * Process the request.
     *
     * @param request  {@link DavRequest} instance.
     * @param response {@link DavResponse} instance.
     * @param item     instance of item to process request or null if item doesn't exists.
     * @throws IOException  If I/O exception occurs.
     * @throws DavException If WebDAV exception occurs.
     */
    @Override
    public final void processRequest(DavRequest request, DavResponse response, HierarchyItem item)
            throws IOException, DavException {
        boolean writeBody;
        super.processRequest(request, response, item);
        // A failed condition turns off the body (304), but headers are still written below.
        writeBody = checkPreconditions(item, WebDavStatus.NOT_MODIFIED);

        if (!ensureExists(item)) {
            return;
        }

        if (!(item instanceof File)) {
            throw new ServerException(WebDavStatus.METHOD_NOT_ALLOWED);
        }

        File file = (File) item;
        long resourceLength = file.getContentLength();
        long range_begin = 0;
        // The default range is the whole file. An empty file gives 0 to -1, which yields a length
        // of 0.
        long range_end = resourceLength - 1;
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);

        if (request.getHeader("If-Modified-Since") != null) {
            try {
                Date ifModifiedSince = dateFormat.parse(request.getHeader("If-Modified-Since"));
                Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                cal.setTimeInMillis(file.getModified());
                // Milliseconds are dropped because HTTP dates have one-second precision. Otherwise
                // a sub-second modification time would always look newer than the header.
                cal.clear(Calendar.MILLISECOND);
                long modifiedTime = cal.getTimeInMillis();
                if (modifiedTime <= ifModifiedSince.getTime()) {
                    writeBody = false;//Not changed, we can check for ETag
                }
            } catch (ParseException ex) {
                getLogger().logError("Failed to parse if modified", ex);
            }
        }

        if (request.getHeader("Range") != null) {

            String range = request.getHeader("Range");
            // "bytes=100-199" splits into "bytes" and "100-199". Multiple ranges such as
            // "bytes=0-1,5-6" split into three parts on "-" and fall back to the whole file.
            String[] ranges = range.split("=");

            if (ranges.length == 2) {
                String rangeBounds = ranges[1].trim();
                String[] rangesBound = rangeBounds.split("-");

                // "100-" splits to a single part because trailing empty strings are dropped, so
                // the end stays at the last byte.
                if (rangesBound.length == 1 || rangesBound.length == 2) {
                    long first = -1;
                    try {
                        // Bounds are decimal, so "010" is 10. A bound that does not parse leaves the
                        // default.
                        first = Long.parseLong(rangesBound[0]);
                    } catch (NumberFormatException ex) {
                        getLogger().logError("Failed to parse range.", ex);
                    }
                    // A bound outside 0 to length-1 is ignored and the default is kept.
                    if (first >= 0 && first < resourceLength) {
                        range_begin = first;
                    }
                }

                if (rangesBound.length == 2) {
                    long last = -1;
                    try {
                        last = Long.parseLong(rangesBound[1]);
                    } catch (NumberFormatException ex) {
                        getLogger().logError("Failed to parse range.", ex);
                    }
                    if (rangesBound[0].isEmpty() && last >= 0) {
                        // "-500" asks for the last 500 bytes, or the whole file when it is shorter.
                        range_begin = Math.max(0, resourceLength - last);
                    } else if (last >= 0 && last < resourceLength) {
                        range_end = last;
                    }
                }

                // A start after the end, such as "50-10", is not a valid range: the whole file is sent.
                if (range_begin > range_end) {
                    range_begin = 0;
                    range_end = resourceLength - 1;
                }
            }

            String ifRange = request.getHeader("If-Range");
            boolean ifRangeMatches = true;

            // An If-Range date is compared like If-Modified-Since. Anything unparseable as a date
            // is treated as an ETag. On a mismatch the whole file is sent.
            if (!StringUtil.isNullOrEmpty(ifRange)) {
                Date ifRangeDate = null;
                try {
                    ifRangeDate = dateFormat.parse(ifRange);
                } catch (ParseException ex) {
                    //The date format is not parseable so ignore it
                }
                if (ifRangeDate != null) {
                    Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                    cal.setTimeInMillis(file.getModified());
                    cal.clear(Calendar.MILLISECOND);
                    long modifiedTime = cal.getTimeInMillis();
                    if (modifiedTime <= ifRangeDate.getTime()) {
                        ifRangeMatches = true;//Not changed so send partial content
                    } else {
                        ifRangeMatches = false;//Output the entire file
                    }
                } else {
                    //The date is not specified so check for ETag
                    ifRangeMatches = etagMatches(item, ifRange);
                }

                //if the If-Range header was specified but doesn't match the current resource
                //then output the entire resource
                if (!ifRangeMatches) {
                    range_begin = 0;
                    range_end = resourceLength - 1;
                }
            }

            if (range_begin >= resourceLength && resourceLength > 0) {
                WebDavStatus status = new WebDavStatus(416, "Requested Range Not Satisfiable");
                setStatus(status);
                writeBody = false;
            }
        }

        // If calculating content length, set it now.
        boolean calculateContentLength = getEngine().getCalculateContentLength();
        if (writeBody && calculateContentLength) {
            // Inclusive bounds: a range of 100-199 gives a length of 100.
            response.setContentLength(range_end + 1 - range_begin);
        }
        addHeader("Accept-Ranges", "bytes");

        if (writeBody) {
            if (range_begin == 0 && range_end + 1 == resourceLength) {
                // not partial
                setStatus(WebDavStatus.OK);
            } else {
                // Example header: "bytes 100-199/1000".
                addHeader("Content-Range", "bytes " + range_begin + "-" + range_end + "/" + resourceLength);
                setStatus(WebDavStatus.PARTIAL_CONTENT);
            }
        }

        String contentType = file.getContentType();
        if (null != contentType) {
            response.setContentType(contentType);
        }

        long lastModified = file.getModified();
        // A fresh formatter pinned to GMT is used for output, because parsing a header can change
        // the time zone held by the first one.
        dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        addHeader("Last-Modified", dateFormat.format(lastModified));

        if (file.getEtag() != null) {
            addHeader("ETag", "\"" + file.getEtag() + "\"");
        }

        // An empty file has nothing to read, so read is skipped.
        if (writeBody && (resourceLength > 0)) {
            file.read(getResponse().getOutputStream(), range_begin, range_end - range_begin + 1);
        }
    }

    @Override
    public final boolean getLogOutput() {
        // The response body is file content, so it is kept out of the log.
        return false;
    }

    /**
     * GetHandler sets content length itself.
     */
    @Override
    public final boolean getCalculateContentLength() {
        return false;
    }
}
