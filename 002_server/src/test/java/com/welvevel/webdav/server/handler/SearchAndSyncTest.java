/*
 * Exercises SEARCH, the sync-collection and upload-progress REPORTs, and the resource ids that
 * bind-capable items expose, each test against a fresh in-memory engine. docs is a
 * SearchMemoryFolder that records the phrase and options of its last search. sync is a
 * SyncMemoryFolder whose changes advance a token. Tests can therefore check both the XML answer
 * and what the handler passed to the folder. The search and report helpers splice their arguments
 * into request bodies, and ReadCalls.xpath reads the multistatus results.
 */
package com.welvevel.webdav.server.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welvevel.webdav.server.MemoryDavRequest;
import com.welvevel.webdav.server.MemoryDavResponse;
import com.welvevel.webdav.server.MemoryEngine;
import com.welvevel.webdav.server.MemoryFile;
import com.welvevel.webdav.server.MemoryFolder;
import com.welvevel.webdav.server.SearchMemoryFolder;
import com.welvevel.webdav.server.SyncMemoryFolder;
import com.welvevel.webdav.server.ResumableMemoryFile;

import org.junit.jupiter.api.Test;

/**
 * SEARCH, REPORT sync-collection and upload-progress, and resource ids of Bind items.
 */
class SearchAndSyncTest {
    private static final String OK = "/d:multistatus/d:response/d:propstat[d:status='HTTP/1.1 200 OK']/d:prop/";
    private static final String COUNT = "count(/d:multistatus/d:response)";
    /**
     * Matches display names that start with "note"; the folder records this pattern unchanged.
     */
    private static final String LIKE = "<d:like><d:prop><d:displayname/></d:prop><d:literal>note%</d:literal></d:like>";
    private static final String CONTAINS = "<d:contains>inside</d:contains>";

    private final MemoryEngine engine = new MemoryEngine();
    private final SearchMemoryFolder docs = engine.root.add(new SearchMemoryFolder("docs"));
    private final SyncMemoryFolder sync = engine.root.add(new SyncMemoryFolder("sync"));

    {
        docs.add(new MemoryFile("note1.txt", "hello world"));
        docs.add(new MemoryFile("Note2.txt", "bye"));
        // other.txt lies one level down and is 13 bytes long, which identifies it in
        // content-search answers.
        docs.add(new MemoryFolder("sub")).add(new MemoryFile("other.txt", "a note inside"));
        // Three puts into the sync folder, which the first report answers with token urn:sync/3.
        sync.put("a.txt", "a");
        sync.put("b.txt", "b");
        sync.put("c.txt", "c");
    }

    private MemoryDavResponse run(MemoryDavRequest request) throws Exception {
        return request.answer(engine);
    }

    /**
     * select, where and limit are spliced in as raw XML fragments; an empty where yields an empty
     * d:where element.
     */
    private MemoryDavResponse search(String path, String select, String where, String limit) throws Exception {
        return run(new MemoryDavRequest("SEARCH", path).body("<d:searchrequest xmlns:d=\"DAV:\"><d:basicsearch><d:select><d:prop>"
                + select + "</d:prop></d:select><d:where>" + where + "</d:where>" + limit + "</d:basicsearch></d:searchrequest>"));
    }

    /**
     * Always targets /sync/ and asks for getetag and resource-id; an empty token returns the full
     * listing.
     */
    private MemoryDavResponse report(String depth, String token, String limit) throws Exception {
        return run(new MemoryDavRequest("REPORT", "/sync/").header("Depth", depth).body("<d:sync-collection xmlns:d=\"DAV:\"><d:sync-token>"
                + token + "</d:sync-token><d:sync-level>1</d:sync-level>" + limit + "<d:prop><d:getetag/><d:resource-id/></d:prop></d:sync-collection>"));
    }

    @Test
    void searchFindsItemsByDisplayNameAndByContent() throws Exception {
        // The like match ignores case, so it finds both note1.txt and Note2.txt, with Note2.txt
        // returned first.
        MemoryDavResponse byName = search("/docs/", "<d:displayname/>", LIKE, "");
        assertEquals(207, byName.status);
        assertEquals("2", ReadCalls.xpath(byName, COUNT));
        assertEquals("Note2.txt", ReadCalls.xpath(byName, "/d:multistatus/d:response[1]//d:displayname"));
        // The content search reaches into sub and finds only other.txt, whose 13-byte length
        // identifies it.
        MemoryDavResponse byContent = search("/docs/", "<d:allprop/>", CONTAINS, "");
        assertEquals("1", ReadCalls.xpath(byContent, COUNT));
        assertEquals("13", ReadCalls.xpath(byContent, OK + "d:getcontentlength"));
        MemoryDavResponse options = run(new MemoryDavRequest("OPTIONS", "/docs/"));
        // A searchable folder adds SEARCH to Allow and names its query grammar in DASL.
        assertTrue(options.getHeader("Allow").endsWith(", SEARCH"));
        assertEquals("<DAV:basicsearch>", options.getHeader("DASL"));
    }

    @Test
    void searchReadsItsConditionsFromTheRequest() throws Exception {
        search("/docs/", "<d:displayname/>", LIKE, "");
        // A like on displayname turns on name search only; contains turns on content search only.
        assertEquals("note%", docs.lastPhrase);
        assertTrue(docs.lastOptions.isSearchName() && !docs.lastOptions.isSearchContent());
        search("/docs/", "<d:displayname/>", CONTAINS, "");
        assertEquals("inside", docs.lastPhrase);
        assertTrue(!docs.lastOptions.isSearchName() && docs.lastOptions.isSearchContent());
        // An or of both conditions enables both kinds of search and matches all 3 files, and the
        // recorded phrase is the like pattern.
        assertEquals("3", ReadCalls.xpath(search("/docs/", "<d:displayname/>", "<d:or>" + LIKE + CONTAINS + "</d:or>", ""), COUNT));
        assertEquals("note%", docs.lastPhrase);
        assertTrue(docs.lastOptions.isSearchName() && docs.lastOptions.isSearchContent());
        // A missing where condition, a missing body, or a like on any property but displayname
        // gives 501; a folder without search support gives 405.
        assertEquals(501, search("/docs/", "<d:displayname/>", "", "").status);
        assertEquals(501, run(new MemoryDavRequest("SEARCH", "/docs/")).status);
        assertEquals(501, search("/docs/", "<d:displayname/>", LIKE.replace("displayname", "getetag"), "").status);
        assertEquals(405, search("/sync/", "<d:displayname/>", LIKE, "").status);
    }

    @Test
    void searchPagesItsResults() throws Exception {
        // Of the 2 name matches, offset 1 with one result returns note1.txt, while total still
        // reports both.
        MemoryDavResponse page = search("/docs/", "<d:displayname/>", LIKE, "<d:limit><d:offset>1</d:offset><d:nresults>1</d:nresults></d:limit>");
        assertEquals("1", ReadCalls.xpath(page, COUNT));
        assertEquals("note1.txt", ReadCalls.xpath(page, OK + "d:displayname"));
        assertEquals("2", ReadCalls.xpath(page, "/d:multistatus/*[local-name()='total']"));
    }

    @Test
    void searchAdvertisesTheUploadProgressReportOfAResumableFile() throws Exception {
        docs.add(new ResumableMemoryFile("note3.bin"));
        // The pattern is narrowed so that only the new resumable file matches.
        MemoryDavResponse found = search("/docs/", "<d:supported-report-set/>", LIKE.replace("note%", "note3%"), "");
        assertEquals("1", ReadCalls.xpath(found, "count(" + OK + "d:supported-report-set/d:supported-report/d:report/i:upload-progress)"));
    }

    @Test
    void syncCollectionListsChangesSinceTheTokenAndGivesANewOne() throws Exception {
        MemoryDavResponse first = report("1", "", "");
        assertEquals(207, first.status);
        assertEquals("3", ReadCalls.xpath(first, COUNT));
        assertEquals("urn:sync/3", ReadCalls.xpath(first, "/d:multistatus/d:sync-token"));
        // An update and a removal advance the token to 5. The next report lists a.txt with its new
        // etag first, then b.txt as 404, still carrying its resource id.
        sync.put("a.txt", "aa");
        sync.remove("b.txt");
        MemoryDavResponse next = report("1", "urn:sync/3", "");
        assertEquals("2", ReadCalls.xpath(next, COUNT));
        assertEquals("\"" + ((MemoryFile) sync.find("a.txt")).getEtag() + "\"", ReadCalls.xpath(next, "/d:multistatus/d:response[1]//d:getetag"));
        assertEquals("HTTP/1.1 404 Not Found", ReadCalls.xpath(next, "/d:multistatus/d:response[2]/d:status"));
        assertEquals("id-b.txt", ReadCalls.xpath(next, "/d:multistatus/d:response[2]//d:resource-id"));
        assertEquals("urn:sync/5", ReadCalls.xpath(next, "/d:multistatus/d:sync-token"));
    }

    @Test
    void syncCollectionLimitAnswers507ForMoreResults() throws Exception {
        // With room for 2 results, the report returns 2 items plus a third response for the
        // collection itself with 507 and number-of-matches-within-limits. Its token is 2, matching
        // the last change returned.
        MemoryDavResponse limited = report("1", "", "<d:limit><d:nresults>2</d:nresults></d:limit>");
        assertEquals("3", ReadCalls.xpath(limited, COUNT));
        assertEquals("http://localhost:8080/sync/", ReadCalls.xpath(limited, "/d:multistatus/d:response[3]/d:href"));
        assertEquals("HTTP/1.1 507 Insufficient Storage", ReadCalls.xpath(limited, "/d:multistatus/d:response[3]/d:status"));
        assertEquals("1", ReadCalls.xpath(limited, "count(/d:multistatus/d:response[3]/d:error/d:number-of-matches-within-limits)"));
        assertEquals("urn:sync/2", ReadCalls.xpath(limited, "/d:multistatus/d:sync-token"));
    }

    @Test
    void syncCollectionRejectsUnknownDepthAndOtherItems() throws Exception {
        // Depth 2 is rejected with 400, and a sync-collection on a folder without sync support
        // with 501.
        assertEquals(400, report("2", "", "").status);
        assertEquals(501, run(new MemoryDavRequest("REPORT", "/docs/").body("<d:sync-collection xmlns:d=\"DAV:\"/>")).status);
    }

    @Test
    void uploadProgressReportsAHalfFinishedUpload() throws Exception {
        // 5 of 10 bytes are stored; the report must give both numbers for the file.
        ResumableMemoryFile upload = engine.root.add(new ResumableMemoryFile.UploadFolder("up")).add(new ResumableMemoryFile("big.bin"));
        upload.content = "12345".getBytes();
        upload.totalContentLength = 10;
        String body = "<i:upload-progress xmlns:i=\"welvevel\"/>";
        // Whether asked on the upload folder or on the file itself, the report yields the same
        // single response for big.bin.
        for (String path : new String[]{"/up/", "/up/big.bin"}) {
            MemoryDavResponse progress = run(new MemoryDavRequest("REPORT", path).body(body));
            assertEquals(207, progress.status);
            assertEquals("http://localhost:8080/up/big.bin", ReadCalls.xpath(progress, "/d:multistatus/d:response/d:href"));
            assertEquals("5", ReadCalls.xpath(progress, OK + "i:bytes-uploaded"));
            assertEquals("10", ReadCalls.xpath(progress, OK + "i:total-content-length"));
            assertEquals("Sun, 09 Sep 2001 01:46:40 GMT", ReadCalls.xpath(progress, OK + "i:last-chunk-saved"));
        }
        // A folder without resumable uploads answers 501.
        assertEquals(501, run(new MemoryDavRequest("REPORT", "/docs/").body(body)).status);
    }

    @Test
    void bindItemsShowResourceIds() throws Exception {
        // The ids asserted here are id- followed by the item's name: a.txt's parent is sync, and
        // sync's parent is root.
        MemoryDavResponse named = run(new MemoryDavRequest("PROPFIND", "/sync/a.txt").header("Depth", "0")
                .body("<d:propfind xmlns:d=\"DAV:\"><d:prop><d:resource-id/><d:parent-resource-id/></d:prop></d:propfind>"));
        assertEquals("id-a.txt", ReadCalls.xpath(named, OK + "d:resource-id"));
        assertEquals("id-sync", ReadCalls.xpath(named, OK + "d:parent-resource-id"));
        MemoryDavResponse all = run(new MemoryDavRequest("PROPFIND", "/sync/").header("Depth", "0"));
        assertEquals("id-root", ReadCalls.xpath(all, OK + "d:parent-resource-id"));
        // Bind support adds bind to the DAV header, and a PUT that creates an item returns the new
        // id in a resource-id header.
        assertTrue(run(new MemoryDavRequest("OPTIONS", "/sync/")).getHeader("DAV").endsWith(", bind"));
        MemoryDavResponse put = run(new MemoryDavRequest("PUT", "/sync/new.txt").body("x"));
        assertEquals(201, put.status);
        assertEquals("id-new.txt", put.getHeader("resource-id"));
    }
}
