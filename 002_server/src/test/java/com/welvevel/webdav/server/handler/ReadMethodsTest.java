/*
 * Drives the read-side WebDAV methods (OPTIONS, PROPFIND, GET and HEAD) through an in-memory
 * engine, checking status codes, headers and XML bodies, and checks how the engine swaps method
 * handlers. Each test instance builds a fresh tree: docs holding a.txt, b.txt and sub/c.txt. Tests
 * therefore share no state, and their expected counts and byte ranges follow from that fixed
 * content. Most requests go through run, which hands a MemoryDavRequest to the engine. A few tests
 * call a HandlerFactory handler directly so they can build the FilteredDavResponse themselves. XML
 * answers are read with ReadCalls.xpath, whose d: and i: prefixes the paths here rely on.
 */
package com.welvevel.webdav.server.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welvevel.webdav.server.MemoryDavRequest;
import com.welvevel.webdav.server.MemoryDavResponse;
import com.welvevel.webdav.server.MemoryEngine;
import com.welvevel.webdav.server.MemoryFile;
import com.welvevel.webdav.server.MemoryFolder;
import com.welvevel.webdav.server.MethodHandler;
import com.welvevel.webdav.server.Property;
import com.welvevel.webdav.server.QuotaMemoryFolder;
import com.welvevel.webdav.server.ResumableMemoryFile;
import com.welvevel.webdav.server.http.FilteredDavResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * OPTIONS, PROPFIND, GET, HEAD and Engine.registerMethodHandler.
 */
class ReadMethodsTest {
    /**
     * XPath prefix for properties returned with status 200; tests append a property name such as
     * d:getetag.
     */
    private static final String OK = "/d:multistatus/d:response/d:propstat[d:status='HTTP/1.1 200 OK']/d:prop/";
    /**
     * Same prefix for the propstat that holds properties the item could not supply, reported as
     * 404.
     */
    private static final String NOT_FOUND = "/d:multistatus/d:response/d:propstat[d:status='HTTP/1.1 404 Not Found']/d:prop/";
    /**
     * Last-Modified value that a.txt reports; the GET, HEAD and If-Modified-Since tests compare
     * against it verbatim.
     */
    private static final String MODIFIED = "Sun, 09 Sep 2001 01:46:40 GMT";

    private final MemoryEngine engine = new MemoryEngine();
    /**
     * Field initializers run in order, so docs exists before a.txt is added to it; a is kept so
     * tests can read its etag and set its properties.
     */
    private final MemoryFolder docs = engine.root.add(new MemoryFolder("docs"));
    private final MemoryFile a = docs.add(new MemoryFile("a.txt", "hello world"));

    {
        // Remaining fixture: b.txt, which at 20 bytes is the longest file, and sub/c.txt, which
        // only a depth-infinity listing reaches.
        docs.add(new MemoryFile("b.txt", "goodbye, cruel world"));
        docs.add(new MemoryFolder("sub")).add(new MemoryFile("c.txt", "deep"));
    }

    private MemoryDavResponse run(MemoryDavRequest request) throws Exception {
        return request.answer(engine);
    }

    /**
     * A null depth sends no Depth header at all, which lets tests check the server's default.
     */
    private MemoryDavResponse propfind(String path, String depth, String body) throws Exception {
        MemoryDavRequest request = new MemoryDavRequest("PROPFIND", path).body(body);
        return run(depth == null ? request : request.header("Depth", depth));
    }

    /**
     * Counts the response elements of an allprop PROPFIND (empty body), after insisting on 207
     * Multi-Status.
     */
    private String responses(String path, String depth) throws Exception {
        MemoryDavResponse response = propfind(path, depth, "");
        assertEquals(207, response.status);
        return ReadCalls.xpath(response, "count(/d:multistatus/d:response)");
    }

    @Test
    void optionsAdvertisesWhatTheItemImplements() throws Exception {
        // A file's Allow list carries GET, HEAD and PUT. The folder's list swaps those for MKCOL
        // and its DAV header adds paging. An unmapped path offers only methods that create or
        // probe an item.
        MemoryDavResponse file = run(new MemoryDavRequest("OPTIONS", "/docs/a.txt"));
        assertEquals(200, file.status);
        assertEquals("1, 3", file.getHeader("DAV"));
        assertEquals("OPTIONS, PROPFIND, PROPPATCH, COPY, MOVE, DELETE, GET, HEAD, PUT", file.getHeader("Allow"));
        MemoryDavResponse folder = run(new MemoryDavRequest("OPTIONS", "/docs/"));
        assertEquals("1, 3, paging", folder.getHeader("DAV"));
        assertEquals("OPTIONS, PROPFIND, PROPPATCH, COPY, MOVE, DELETE, MKCOL", folder.getHeader("Allow"));
        assertEquals("OPTIONS, GET, HEAD, PUT, MKCOL, PROPFIND", run(new MemoryDavRequest("OPTIONS", "/docs/new.txt")).getHeader("Allow"));
    }

    @Test
    void propfindDepthZeroOneInfinityAndUnknown() throws Exception {
        // Depth 0 lists only docs; depth 1 adds a.txt, b.txt and sub, giving 4; infinity adds
        // sub/c.txt, giving 5. The keyword is matched regardless of case, and a missing header
        // acts as infinity.
        assertEquals("1", responses("/docs/", "0"));
        assertEquals("4", responses("/docs/", "1"));
        assertEquals("5", responses("/docs/", "infinity"));
        assertEquals("5", responses("/docs/", "Infinity"));
        assertEquals("5", responses("/docs/", null));
        // A file has no children to add, so depth 1 on it stays at one response; an unsupported
        // depth such as 2 is a 400.
        assertEquals("1", responses("/docs/a.txt", "1"));
        assertEquals(400, propfind("/docs/", "2", "").status);
    }

    @Test
    void missingItemAnswers404() throws Exception {
        // Each read method, including SEARCH and REPORT, must answer 404 for a path with no item.
        for (String method : new String[]{"PROPFIND", "GET", "HEAD", "SEARCH", "REPORT"}) {
            assertEquals(404, run(new MemoryDavRequest(method, "/docs/none.txt").header("Depth", "0")).status, method);
        }
    }

    @Test
    void propfindAllpropPropnameAndNamedPropertiesWith404s() throws Exception {
        // Gives a.txt one dead property in namespace urn:x, so allprop and propname have a custom
        // entry to report.
        a.updateProperties(new Property[]{Property.create("urn:x", "color", "red")}, null);
        // An empty body is read as allprop. The length 11 is the byte length of "hello world", the
        // etag comes back quoted, and the date uses the handler's own HTTP date format.
        MemoryDavResponse all = propfind("/docs/a.txt", "0", "");
        assertEquals("11", ReadCalls.xpath(all, OK + "d:getcontentlength"));
        assertEquals("text/plain", ReadCalls.xpath(all, OK + "d:getcontenttype"));
        assertEquals("\"" + a.getEtag() + "\"", ReadCalls.xpath(all, OK + "d:getetag"));
        assertEquals(AbstractDavMethodHandler.formatHttpDate(a.getModified()), ReadCalls.xpath(all, OK + "d:getlastmodified"));
        assertEquals("red", ReadCalls.xpath(all, OK + "*[local-name()='color']"));

        // propname lists names without values, so only the element's presence and namespace are
        // checked.
        MemoryDavResponse names = propfind("/docs/a.txt", "0", "<d:propfind xmlns:d=\"DAV:\"><d:propname/></d:propfind>");
        assertEquals("1", ReadCalls.xpath(names, "count(" + OK + "d:getetag)"));
        assertEquals("urn:x", ReadCalls.xpath(names, "namespace-uri(" + OK + "*[local-name()='color'])"));

        // On a folder, displayname and resourcetype (with a collection child) come back 200.
        // getetag and x:color end in the 404 propstat, which gives the count of 2.
        MemoryDavResponse named = propfind("/docs/", "0", "<d:propfind xmlns:d=\"DAV:\" xmlns:x=\"urn:x\">"
                + "<d:prop><d:displayname/><d:resourcetype/><d:getetag/><x:color/></d:prop></d:propfind>");
        assertEquals("docs", ReadCalls.xpath(named, OK + "d:displayname"));
        assertEquals("1", ReadCalls.xpath(named, "count(" + OK + "d:resourcetype/d:collection)"));
        assertEquals("2", ReadCalls.xpath(named, "count(" + NOT_FOUND + "*)"));
    }

    @Test
    void propfindListsCustomPropertiesAsNotFoundWhenTheItemHasNone() throws Exception {
        // Anonymous subclass whose getProperties yields null, checking that a null list is treated
        // as no custom properties rather than as a failure.
        docs.add(new MemoryFile("bare.txt", "x") {
            @Override
            public List<Property> getProperties(Property[] names) {
                return null;
            }
        });
        // The request still succeeds: displayname is served, and the requested color is reported
        // as 404 in its own namespace.
        MemoryDavResponse named = propfind("/docs/bare.txt", "0", "<d:propfind xmlns:d=\"DAV:\" xmlns:x=\"urn:x\">"
                + "<d:prop><d:displayname/><x:color/></d:prop></d:propfind>");
        assertEquals("bare.txt", ReadCalls.xpath(named, OK + "d:displayname"));
        assertEquals("urn:x", ReadCalls.xpath(named, "namespace-uri(" + NOT_FOUND + "*[local-name()='color'])"));
    }

    @Test
    void propfindAdvertisesTheUploadProgressReportOfAResumableFile() throws Exception {
        // A resumable file must list the upload-progress report, in the i: namespace, inside
        // supported-report-set.
        docs.add(new ResumableMemoryFile("big.bin"));
        MemoryDavResponse reports = propfind("/docs/big.bin", "0", "<d:propfind xmlns:d=\"DAV:\"><d:prop><d:supported-report-set/></d:prop></d:propfind>");
        assertEquals("1", ReadCalls.xpath(reports, "count(" + OK + "d:supported-report-set/d:supported-report/d:report/i:upload-progress)"));
    }

    @Test
    void propfindDeclaresTheLengthOfTheWholeMultistatus() throws Exception {
        // Engine whose responses are encoded as ISO-8859-1, so the measured length counts that
        // charset's bytes.
        MemoryEngine latin1 = new MemoryEngine() {
            @Override
            public String getResponseCharacterEncoding() {
                return "ISO-8859-1";
            }
        };
        latin1.root.add(new MemoryFile("a.txt", "a"));
        MemoryDavResponse raw = new MemoryDavResponse();
        // Going by the flag order noted in the next test, the first flag turns length calculation
        // on. The handler is called directly, so raw shows exactly what the filtered response
        // passed on.
        FilteredDavResponse filtered = new FilteredDavResponse(raw, true, false, null);
        HandlerFactory.createHandler("PROPFIND", latin1, latin1.getLogger())
                .processRequest(new MemoryDavRequest("PROPFIND", "/").header("Depth", "1"), filtered, latin1.getHierarchyItem("/"));
        assertTrue(raw.contentLength > 0);
        // The Content-Length set on the raw response must equal the byte count the filtered stream
        // measured for the whole multistatus.
        assertEquals(filtered.geFilteredDavOutputStream().getContentLength(), raw.contentLength);
    }

    @Test
    void propfindBodyHeldForTheLogAloneReachesTheClient() throws Exception {
        // As Engine builds it with debug output logging on and no length calculation.
        MemoryDavResponse raw = new MemoryDavResponse();
        FilteredDavResponse filtered = new FilteredDavResponse(raw, false, true, null);
        HandlerFactory.createHandler("PROPFIND", engine, engine.getLogger())
                .processRequest(new MemoryDavRequest("PROPFIND", "/docs/").header("Depth", "0"), filtered, engine.getHierarchyItem("/docs/"));
        // Logging holds the body back, so raw stays empty until finish releases it; only after
        // that can the single depth-0 response be parsed.
        filtered.finish();
        assertEquals("1", ReadCalls.xpath(raw, "count(/d:multistatus/d:response)"));
    }

    @Test
    void propfindQuotaPropertiesForQuotaItems() throws Exception {
        // Folder that reports 100 bytes available and 20 used.
        engine.root.add(new QuotaMemoryFolder("quota", 100, 20));
        String body = "<d:propfind xmlns:d=\"DAV:\"><d:prop><d:quota-available-bytes/><d:quota-used-bytes/></d:prop></d:propfind>";
        MemoryDavResponse quota = propfind("/quota/", "0", body);
        assertEquals("100", ReadCalls.xpath(quota, OK + "d:quota-available-bytes"));
        assertEquals("20", ReadCalls.xpath(quota, OK + "d:quota-used-bytes"));
        // quota-used-bytes is also part of allprop. On docs, which has no quota, both named quota
        // properties land in the 404 propstat.
        assertEquals("20", ReadCalls.xpath(propfind("/quota/", "0", ""), OK + "d:quota-used-bytes"));
        assertEquals("2", ReadCalls.xpath(propfind("/docs/", "0", body), "count(" + NOT_FOUND + "*)"));
    }

    @Test
    void propfindPagesChildrenInTheRequestedOrder() throws Exception {
        // Page of one child, starting at the first child; the requested folder is listed besides
        // the page, so each paged answer here holds two responses.
        String page = "<d:limit><d:offset>0</d:offset><d:nresults>1</d:nresults></d:limit>";
        String order = "<d:orderby><d:order><d:prop><d:getcontentlength/></d:prop>%s</d:order></d:orderby>";
        String body = "<d:propfind xmlns:d=\"DAV:\"><d:prop><d:displayname/></d:prop>%s</d:propfind>";
        // Descending by length puts b.txt (20 bytes) ahead of a.txt (11). The total element counts
        // all 3 children, not just the page.
        MemoryDavResponse longest = propfind("/docs/", "1", String.format(body, page + String.format(order, "<d:descending/>")));
        assertEquals("2", ReadCalls.xpath(longest, "count(/d:multistatus/d:response)"));
        assertEquals("b.txt", ReadCalls.xpath(longest, "/d:multistatus/d:response[2]//d:displayname"));
        assertEquals("3", ReadCalls.xpath(longest, "/d:multistatus/*[local-name()='total']"));
        // Ascending by length makes sub the first child returned.
        MemoryDavResponse shortest = propfind("/docs/", "1", String.format(body, page + String.format(order, "<d:ascending/>")));
        assertEquals("sub", ReadCalls.xpath(shortest, "/d:multistatus/d:response[2]//d:displayname"));
        // Offset 1 with room for 5 skips one of the 3 children and returns the other 2, which with
        // docs makes 3 responses.
        MemoryDavResponse byName = propfind("/docs/", "1", String.format(body, "<d:limit><d:offset>1</d:offset><d:nresults>5</d:nresults></d:limit>"));
        assertEquals("3", ReadCalls.xpath(byName, "count(/d:multistatus/d:response)"));
        // Paging combined with depth infinity is refused with 500.
        assertEquals(500, propfind("/docs/", "infinity", String.format(body, page)).status);
        // An offset without nresults still applies the offset and leaves the page unbounded, so
        // again 3 responses come back.
        MemoryDavResponse offsetOnly = propfind("/docs/", "1", String.format(body, "<d:limit><d:offset>1</d:offset></d:limit>"));
        assertEquals("3", ReadCalls.xpath(offsetOnly, "count(/d:multistatus/d:response)"));
    }

    @Test
    void propfindWritesOwnPropertiesInTheResponseCharset() throws Exception {
        MemoryEngine latin1 = new MemoryEngine() {
            @Override
            public String getResponseCharacterEncoding() {
                return "ISO-8859-1";
            }
        };
        // The value holds a non-ASCII letter and an ampersand, so both the charset and XML
        // escaping are checked.
        latin1.root.add(new MemoryFile("a.txt", "a")).updateProperties(new Property[]{Property.create("urn:x", "name", "gr\u00fcn & co")}, null);
        MemoryDavResponse response = new MemoryDavRequest("PROPFIND", "/a.txt").header("Depth", "0").process(latin1);
        assertEquals("ISO-8859-1", response.characterEncoding);
        // Decoded as Latin-1, the body shows the letter as one byte and the ampersand escaped as
        // &amp;.
        assertTrue(new String(response.body.toByteArray(), StandardCharsets.ISO_8859_1).contains(">gr\u00fcn &amp; co<"));
    }

    @Test
    void getSendsTheWholeContentWithEtag() throws Exception {
        MemoryDavResponse response = run(new MemoryDavRequest("GET", "/docs/a.txt"));
        assertEquals(200, response.status);
        assertEquals("hello world", response.getBodyText());
        assertEquals(11, response.contentLength);
        assertEquals("text/plain", response.contentType);
        assertEquals("\"" + a.getEtag() + "\"", response.getHeader("ETag"));
        assertEquals(MODIFIED, response.getHeader("Last-Modified"));
        // A folder has no content, so GET on it is 405.
        assertEquals(405, run(new MemoryDavRequest("GET", "/docs/")).status);
    }

    @Test
    void getOneRangeWithinTheContentBounds() throws Exception {
        // The inclusive range 2-4 covers 3 bytes, "llo", answered with 206 and a Content-Range
        // over the total length of 11.
        MemoryDavResponse middle = run(new MemoryDavRequest("GET", "/docs/a.txt").header("Range", "bytes=2-4"));
        assertEquals(206, middle.status);
        assertEquals("llo", middle.getBodyText());
        assertEquals(3, middle.contentLength);
        assertEquals("bytes 2-4/11", middle.getHeader("Content-Range"));
        // An end past the content is clamped to the last byte, 10.
        MemoryDavResponse pastEnd = run(new MemoryDavRequest("GET", "/docs/a.txt").header("Range", "bytes=6-99"));
        assertEquals("world", pastEnd.getBodyText());
        assertEquals("bytes 6-10/11", pastEnd.getHeader("Content-Range"));
        // A start beyond the content is ignored rather than rejected: the full body comes back
        // with 200 and no Content-Range.
        MemoryDavResponse outside = run(new MemoryDavRequest("GET", "/docs/a.txt").header("Range", "bytes=20-"));
        assertEquals(200, outside.status);
        assertEquals("hello world", outside.getBodyText());
        assertNull(outside.getHeader("Content-Range"));
    }

    @Test
    void getSuffixRangeSendsTheLastBytes() throws Exception {
        // A suffix range of 5 on 11 bytes maps to offsets 6-10.
        MemoryDavResponse last = run(new MemoryDavRequest("GET", "/docs/a.txt").header("Range", "bytes=-5"));
        assertEquals(206, last.status);
        assertEquals("world", last.getBodyText());
        assertEquals("bytes 6-10/11", last.getHeader("Content-Range"));
    }

    @Test
    void getRangeBoundsAreDecimalLongs() throws Exception {
        // Stub file that reports 5L << 30 = 5368709120 bytes and echoes the offset and length it
        // is asked to read, so bounds beyond the int range can be checked without storing data.
        docs.add(new MemoryFile("big.bin") {
            @Override
            public long getContentLength() {
                return 5L << 30;
            }

            @Override
            public void read(OutputStream stream, long offset, long length) throws IOException {
                stream.write((offset + "+" + length).getBytes(StandardCharsets.UTF_8));
            }
        });
        // The start 3221225472 exceeds Integer.MAX_VALUE; the inclusive span to 3221225481 gives a
        // read of 10 bytes at that offset.
        MemoryDavResponse big = run(new MemoryDavRequest("GET", "/docs/big.bin").header("Range", "bytes=3221225472-3221225481"));
        assertEquals(206, big.status);
        assertEquals("3221225472+10", big.getBodyText());
        assertEquals("bytes 3221225472-3221225481/5368709120", big.getHeader("Content-Range"));
        // Leading zeros are parsed as decimal, so 010 is byte 10, the final "d" of "hello world".
        assertEquals("d", run(new MemoryDavRequest("GET", "/docs/a.txt").header("Range", "bytes=010-010")).getBodyText());
    }

    @Test
    void getAnswers304WhenNotModified() throws Exception {
        // An If-Modified-Since equal to Last-Modified yields 304 with an empty body; a date one
        // day earlier yields the full 200.
        MemoryDavResponse same = run(new MemoryDavRequest("GET", "/docs/a.txt").header("If-Modified-Since", MODIFIED));
        assertEquals(304, same.status);
        assertEquals("", same.getBodyText());
        MemoryDavResponse older = run(new MemoryDavRequest("GET", "/docs/a.txt").header("If-Modified-Since", "Sat, 08 Sep 2001 01:46:40 GMT"));
        assertEquals(200, older.status);
        assertEquals("hello world", older.getBodyText());
        // A matching quoted ETag in If-None-Match also yields 304.
        assertEquals(304, run(new MemoryDavRequest("GET", "/docs/a.txt").header("If-None-Match", "\"" + a.getEtag() + "\"")).status);
    }

    @Test
    void headSendsGetHeadersWithoutBody() throws Exception {
        // HEAD repeats GET's headers, including Content-Length 11, but writes no body; on a folder
        // it is 405, like GET.
        MemoryDavResponse response = run(new MemoryDavRequest("HEAD", "/docs/a.txt"));
        assertEquals(200, response.status);
        assertEquals("", response.getBodyText());
        assertEquals(11, response.contentLength);
        assertEquals("text/plain", response.contentType);
        assertEquals("\"" + a.getEtag() + "\"", response.getHeader("ETag"));
        assertEquals(MODIFIED, response.getHeader("Last-Modified"));
        assertEquals(405, run(new MemoryDavRequest("HEAD", "/docs/")).status);
    }

    @Test
    void registerMethodHandlerReturnsThePreviousOrTheDefault() {
        // Any MethodHandler can be registered; a HEAD handler stands in for GET here.
        MethodHandler mine = HandlerFactory.createHandler("HEAD", engine, engine.getLogger());
        // The first registration returns the built-in GetHandler. Since registering under "get"
        // replaced it, method names are matched regardless of case.
        assertTrue(engine.registerMethodHandler("get", mine) instanceof GetHandler);
        // The second registration, under "GET", returns the handler registered just before it.
        assertSame(mine, engine.registerMethodHandler("GET", HandlerFactory.createHandler("OPTIONS", engine, engine.getLogger())));
    }
}
