/*
 * Drives PUT, POST, CANCELUPLOAD, MKCOL, DELETE, COPY, MOVE and PROPPATCH through an in-memory
 * engine. Tests check status codes, headers and the tree left behind. Each test gets a new engine
 * whose root holds folder "docs". run returns the response from process and lets failures throw;
 * status uses answer, so 4xx and 5xx codes can be compared as plain numbers. file and propNames
 * look items up by path and read their content or dead property names.
 */
package com.welvevel.webdav.server.handler;

import com.welvevel.webdav.server.MemoryDavRequest;
import com.welvevel.webdav.server.MemoryDavResponse;
import com.welvevel.webdav.server.MemoryEngine;
import com.welvevel.webdav.server.MemoryFile;
import com.welvevel.webdav.server.MemoryFolder;
import com.welvevel.webdav.server.MemoryItem;
import com.welvevel.webdav.server.Property;
import com.welvevel.webdav.server.ResumableMemoryFile;
import com.welvevel.webdav.server.exceptions.MultistatusException;
import com.welvevel.webdav.server.exceptions.PropStat;
import com.welvevel.webdav.server.exceptions.PropStatResponse;
import com.welvevel.webdav.server.exceptions.Response;
import com.welvevel.webdav.server.exceptions.WebDavStatus;
import org.junit.jupiter.api.Test;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * PUT, POST, CANCELUPLOAD, MKCOL, DELETE, COPY, MOVE and PROPPATCH through HandlerFactory, as Engine
 * runs them behind the licence check.
 */
class WriteMethodsTest {
    /**
     * JUnit makes a new instance per test method, so every test starts from this one-folder tree.
     */
    private final MemoryEngine engine = new MemoryEngine();
    private final MemoryFolder docs = engine.root.add(new MemoryFolder("docs"));

    private MemoryDavResponse run(MemoryDavRequest request) throws Exception {
        return request.process(engine);
    }

    private int status(MemoryDavRequest request) throws Exception {
        // answer yields a response even for a refused request, so a test can read codes such as
        // 409 without catching exceptions.
        return request.answer(engine).status;
    }

    private MemoryFile file(String path) {
        // The cast fails on a folder, and the result is null when nothing is at the path.
        return (MemoryFile) engine.getHierarchyItem(path);
    }

    private static MemoryDavRequest req(String method, String path) {
        return new MemoryDavRequest(method, path);
    }

    @Test
    void putCreatesAndOverwritesAndSendsEtag() throws Exception {
        // The first PUT creates the file (201); the second overwrites it (200), keeps its
        // Content-Type and returns the new ETag in quotes.
        assertEquals(201, run(req("PUT", "/docs/a.txt").body("hello")).status);
        assertEquals("hello", file("/docs/a.txt").text());

        MemoryDavResponse response = run(req("PUT", "/docs/a.txt").header("Content-Type", "text/x").body("bye"));
        assertEquals(200, response.status);
        assertEquals("bye", file("/docs/a.txt").text());
        assertEquals("text/x", file("/docs/a.txt").contentType);
        assertEquals("\"" + file("/docs/a.txt").getEtag() + "\"", response.getHeader("ETag"));
    }

    @Test
    void putInContentRangeChunksIsResumableUpload() throws Exception {
        // Files created inside an UploadFolder are resumable, so a PUT with Content-Range is
        // treated as one chunk.
        engine.root.add(new ResumableMemoryFile.UploadFolder("up"));
        // "bytes 0-4/10" carries bytes 0 to 4 of a 10-byte file: 5 uploaded, total 10, and 201
        // because the file is new.
        assertEquals(201, run(req("PUT", "/up/big.bin").header("Content-Range", "bytes 0-4/10").body("01234")).status);
        ResumableMemoryFile upload = (ResumableMemoryFile) engine.getHierarchyItem("/up/big.bin");
        assertEquals(5, upload.getBytesUploaded());
        assertEquals(10, upload.getTotalContentLength());

        // The chunk covering bytes 5-9 completes the file on the existing item, so the answer is
        // 200.
        assertEquals(200, run(req("PUT", "/up/big.bin").header("Content-Range", "bytes 5-9/10").body("56789")).status);
        assertEquals("0123456789", upload.text());
    }

    @Test
    void contentRangeParsing() throws Exception {
        engine.root.add(new ResumableMemoryFile.UploadFolder("up"));
        // A leading space before "bytes" is accepted, and a total of "*" is stored as -1 for an
        // unknown length.
        run(req("PUT", "/up/f").header("Content-Range", " bytes 0-2/*").body("abc"));
        assertEquals(-1, ((ResumableMemoryFile) engine.getHierarchyItem("/up/f")).getTotalContentLength());
        // Bytes 3-5 extend "abc" to "abcdef".
        run(req("PUT", "/up/f").header("Content-Range", "bytes 3-5/6").body("def"));
        assertEquals("abcdef", file("/up/f").text());

        // A range with no last byte, or a unit other than bytes, gets 400 and leaves the content
        // untouched.
        assertEquals(400, status(req("PUT", "/up/f").header("Content-Range", "bytes 3-/6").body("x")));
        assertEquals(400, status(req("PUT", "/up/f").header("Content-Range", "items 0-0/1").body("x")));
        assertEquals("abcdef", file("/up/f").text());
    }

    @Test
    void putPreconditions() throws Exception {
        // The etag is quoted to match the entity-tag form used in If-Match and If-None-Match.
        String etag = "\"" + docs.add(new MemoryFile("a.txt", "one")).getEtag() + "\"";

        // Each of these fails with 412: If-Match with an unmatched tag, If-Match * on a missing
        // file, If-None-Match * on an existing file, and If-None-Match listing the current tag.
        assertEquals(412, status(req("PUT", "/docs/a.txt").header("If-Match", "\"other\"").body("two")));
        assertEquals(412, status(req("PUT", "/docs/new.txt").header("If-Match", "*").body("two")));
        assertEquals(412, status(req("PUT", "/docs/a.txt").header("If-None-Match", "*").body("two")));
        assertEquals(412, status(req("PUT", "/docs/a.txt").header("If-None-Match", "\"x\", " + etag).body("two")));
        assertEquals("one", file("/docs/a.txt").text());
        // A failed If-Match * does not create the file.
        assertNull(docs.find("new.txt"));

        // If-Match passes when any listed tag matches, and If-None-Match * passes for a file that
        // does not exist yet.
        assertEquals(200, status(req("PUT", "/docs/a.txt").header("If-Match", "\"x\", " + etag).body("two")));
        assertEquals("two", file("/docs/a.txt").text());
        assertEquals(201, status(req("PUT", "/docs/b.txt").header("If-None-Match", "*").body("b")));
    }

    @Test
    void putPreconditionsOnFolderTreatItAsHavingNoEtag() throws Exception {
        // A folder has no etag, so If-Match * and an If header with an entity tag both fail with
        // 412.
        assertEquals(412, status(req("PUT", "/docs").header("If-Match", "*").body("x")));
        assertEquals(412, status(req("PUT", "/docs").header("If", "([\"x\"])").body("x")));
        // If-None-Match * passes on a folder, and the PUT itself is then refused with 405.
        assertEquals(405, status(req("PUT", "/docs").header("If-None-Match", "*").body("x")));
    }

    @Test
    void postUploadsFormFilesIntoFolder() throws Exception {
        // The form mixes a field with no filename, a file whose content has an inner CRLF, and a
        // 9000-byte file whose filename carries a Windows path.
        String body = "--XyZ\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\nnot a file\r\n"
                + "--XyZ\r\nContent-Disposition: form-data; name=\"f1\"; filename=\"one.txt\"\r\nContent-Type: text/plain\r\n\r\nfirst\r\nfile\r\n"
                + "--XyZ\r\nContent-Disposition: form-data; name=\"f2\"; filename=\"C:\\dir\\two.txt\"\r\n\r\n" + "2".repeat(9000) + "\r\n"
                + "--XyZ--\r\n";
        MemoryDavResponse response = run(req("POST", "/docs/").header("Content-Type", "multipart/form-data; boundary=XyZ").body(body));
        assertEquals(200, response.status);
        // Only the two parts with a filename become files. The path in "C:\dir\two.txt" is reduced
        // to its last segment.
        assertEquals(2, docs.children.size());
        assertEquals("first\r\nfile", file("/docs/one.txt").text());
        assertEquals("2".repeat(9000), file("/docs/two.txt").text());
        // The response body reports 200 OK for the upload.
        assertTrue(response.getBodyText().contains("200 OK"));
    }

    @Test
    void postReadsFormFilesFromShortNetworkReads() throws Exception {
        String body = "--XyZ\r\nContent-Disposition: form-data; name=\"f1\"; filename=\"one.txt\"\r\nContent-Type: text/plain\r\n\r\nfirst\r\nfile\r\n"
                + "--XyZ\r\nContent-Disposition: form-data; name=\"f2\"; filename=\"two.txt\"\r\n\r\n" + "2".repeat(9000) + "\r\n"
                + "--XyZ--\r\n";
        MemoryDavRequest request = new MemoryDavRequest("POST", "/docs/") {
            @Override
            public InputStream getInputStream() {
                // A network stream may return fewer bytes than asked for.
                return new FilterInputStream(super.getInputStream()) {
                    @Override
                    public int read(byte[] b, int off, int len) throws IOException {
                        // Capping each read at 5 bytes splits headers and boundaries across calls,
                        // so the parser must keep reading until it has what it needs.
                        return super.read(b, off, Math.min(len, 5));
                    }
                };
            }
        };
        assertEquals(200, run(request.header("Content-Type", "multipart/form-data; boundary=XyZ").body(body)).status);
        assertEquals("first\r\nfile", file("/docs/one.txt").text());
        assertEquals("2".repeat(9000), file("/docs/two.txt").text());
    }

    @Test
    void cancelUploadRemovesResumableUpload() throws Exception {
        engine.root.add(new ResumableMemoryFile.UploadFolder("up"));
        run(req("PUT", "/up/big.bin").header("Content-Range", "bytes 0-4/10").body("01234"));
        // Cancelling removes the half-finished upload from its folder.
        assertEquals(200, run(req("CANCELUPLOAD", "/up/big.bin")).status);
        assertNull(engine.getHierarchyItem("/up/big.bin"));

        // A second cancel finds nothing and answers 404. A plain file cannot take a cancel and
        // answers 409.
        assertEquals(404, status(req("CANCELUPLOAD", "/up/big.bin")));
        docs.add(new MemoryFile("plain.txt", "x"));
        assertEquals(409, status(req("CANCELUPLOAD", "/docs/plain.txt")));
    }

    @Test
    void mkcol() throws Exception {
        // MKCOL creates the folder (201), answers 405 when it already exists, and 415 when a body
        // is sent.
        assertEquals(201, run(req("MKCOL", "/docs/sub/")).status);
        assertInstanceOf(MemoryFolder.class, engine.getHierarchyItem("/docs/sub/"));
        assertEquals(405, status(req("MKCOL", "/docs/sub/")));
        assertEquals(415, status(req("MKCOL", "/docs/other/").body("<x/>")));
    }

    @Test
    void missingParentIsConflict() throws Exception {
        docs.add(new MemoryFile("a.txt", "a"));
        // A missing parent is a 409 for PUT, MKCOL, POST, and for COPY and MOVE destinations.
        assertEquals(409, status(req("PUT", "/none/a.txt").body("x")));
        assertEquals(409, status(req("MKCOL", "/none/sub/")));
        assertEquals(409, status(req("POST", "/none/a.txt").header("Content-Type", "multipart/form-data; boundary=XyZ")
                .body("--XyZ\r\nContent-Disposition: form-data; name=\"f\"; filename=\"a.txt\"\r\n\r\nx\r\n--XyZ--\r\n")));
        assertEquals(409, status(req("COPY", "/docs/a.txt").header("Destination", "/none/a.txt")));
        assertEquals(409, status(req("MOVE", "/docs/a.txt").header("Destination", "/none/a.txt")));
        // The root still holds only "docs", so none of the refused requests created anything.
        assertEquals(1, engine.root.children.size());
    }

    @Test
    void delete() throws Exception {
        MemoryFolder sub = docs.add(new MemoryFolder("sub"));
        sub.add(new MemoryFile("a.txt", "a"));
        // DELETE removes a folder together with its child and answers 204. The repeat finds
        // nothing and answers 404.
        assertEquals(204, run(req("DELETE", "/docs/sub/")).status);
        assertNull(docs.find("sub"));
        assertEquals(404, status(req("DELETE", "/docs/sub/")));
    }

    @Test
    void copyFolderTreeByDepth() throws Exception {
        MemoryFolder sub = docs.add(new MemoryFolder("sub"));
        sub.add(new MemoryFile("c.txt", "c"));
        // An absolute Destination on this server copies the whole tree when no Depth is given, and
        // the source stays in place.
        assertEquals(201, run(req("COPY", "/docs/").header("Destination", "http://localhost:8080/deep/")).status);
        assertEquals("c", file("/deep/sub/c.txt").text());
        assertEquals("c", file("/docs/sub/c.txt").text());

        // Depth 0 copies the folder alone, without its children.
        assertEquals(201, run(req("COPY", "/docs/").header("Destination", "/flat/").header("Depth", "0")).status);
        assertTrue(((MemoryFolder) engine.getHierarchyItem("/flat/")).children.isEmpty());
    }

    @Test
    void overwriteHeader() throws Exception {
        docs.add(new MemoryFile("a.txt", "a"));
        docs.add(new MemoryFile("b.txt", "b"));
        // Overwrite F on an existing destination answers 412; the MOVE with no Overwrite header
        // also answers 412, and b.txt keeps "b".
        assertEquals(412, status(req("COPY", "/docs/a.txt").header("Destination", "/docs/b.txt").header("Overwrite", "F")));
        assertEquals(412, status(req("MOVE", "/docs/a.txt").header("Destination", "/docs/b.txt")));
        assertEquals("b", file("/docs/b.txt").text());

        // Overwrite T replaces the existing destination and answers 204.
        assertEquals(204, status(req("COPY", "/docs/a.txt").header("Destination", "/docs/b.txt").header("Overwrite", "T")));
        assertEquals("a", file("/docs/b.txt").text());
    }

    @Test
    void destinationOnAnotherServerNamesPathHere() throws Exception {
        docs.add(new MemoryFile("a.txt", "a"));
        // On another host the Destination path is taken as a local path. Copying onto the source's
        // own path answers 403.
        assertEquals(403, status(req("COPY", "/docs/a.txt").header("Destination", "http://other.example:9090/docs/a.txt")));
        assertEquals(201, status(req("COPY", "/docs/a.txt").header("Destination", "http://other.example:9090/docs/b%20c.txt")));
        // The escaped name is stored as sent, so "%20" stays in the item's name.
        assertEquals("a", file("/docs/b%20c.txt").text());
    }

    @Test
    void move() throws Exception {
        docs.add(new MemoryFile("a.txt", "a"));
        docs.add(new MemoryFolder("sub"));
        assertEquals(201, run(req("MOVE", "/docs/a.txt").header("Destination", "/docs/sub/m.txt")).status);
        assertNull(docs.find("a.txt"));
        assertEquals("a", file("/docs/sub/m.txt").text());
    }

    /**
     * Declares DAV: as prefix d and urn:z as prefix z; each test appends its own set or remove and
     * the closing tag.
     */
    private static final String PATCH = "<?xml version=\"1.0\"?><d:propertyupdate xmlns:d=\"DAV:\" xmlns:z=\"urn:z\">";

    private List<String> propNames(String path) {
        // Collects the item's dead property names in the order they are stored.
        List<String> names = new ArrayList<String>();
        for (Property p : ((MemoryItem) engine.getHierarchyItem(path)).getPropertyNames()) {
            names.add(p.getName());
        }
        return names;
    }

    @Test
    void proppatchSetsAndRemovesOwnProperties() throws Exception {
        docs.add(new MemoryFile("a.txt", "a"));
        // Setting two dead properties answers 207 with a 200 OK propstat.
        MemoryDavResponse response = run(req("PROPPATCH", "/docs/a.txt").body(PATCH
                + "<d:set><d:prop><z:color>red</z:color><z:size>1</z:size></d:prop></d:set></d:propertyupdate>"));
        assertEquals(207, response.status);
        assertTrue(response.getBodyText().contains("200 OK"));
        assertEquals(List.of("color", "size"), propNames("/docs/a.txt"));
        // With a null filter, all properties are returned, and the first is color.
        assertEquals("red", file("/docs/a.txt").getProperties(null).get(0).getXmlValueRaw());

        // Removing size leaves only color.
        run(req("PROPPATCH", "/docs/a.txt").body(PATCH + "<d:remove><d:prop><z:size/></d:prop></d:remove></d:propertyupdate>"));
        assertEquals(List.of("color"), propNames("/docs/a.txt"));
    }

    @Test
    void proppatchRefusesLivePropertyAsMultistatus() throws Exception {
        docs.add(new MemoryFile("a.txt", "a"));
        // One update mixes a settable dead property, the live getcontentlength and a removal, so a
        // single refusal decides the outcome of all three.
        MemoryDavRequest request = req("PROPPATCH", "/docs/a.txt").body(PATCH
                + "<d:set><d:prop><z:color>blue</z:color><d:getcontentlength>5</d:getcontentlength></d:prop></d:set>"
                + "<d:remove><d:prop><z:old/></d:prop></d:remove></d:propertyupdate>");
        MultistatusException e = assertThrows(MultistatusException.class, () -> run(request));
        assertEquals(WebDavStatus.MULTISTATUS, e.getStatus());
        // The update is all or nothing: the refusal leaves no property set.
        assertTrue(propNames("/docs/a.txt").isEmpty());

        List<String> statuses = new ArrayList<String>();
        for (PropStat ps : ((PropStatResponse) e.getResponses()[0]).getPropStats()) {
            for (Property p : ps.getProperties()) {
                statuses.add(p.getName() + " " + ps.getStatus().getCode());
            }
        }
        // The live property gets 409, and every other property gets 424 as a dependent failure,
        // listed in the order shown.
        assertEquals(List.of("color 424", "old 424", "getcontentlength 409"), statuses);

        // Engine answers the exception with these responses in a 207 body.
        MemoryDavResponse response = new MemoryDavResponse();
        // The same writer the engine uses turns the exception's responses into the 207 body.
        MultistatusResponseWriter writer = new MultistatusResponseWriter(request, response, "UTF-8");
        writer.startMultiStatusResponse();
        for (Response r : e.getResponses()) {
            writer.addStatusResponse(r);
        }
        writer.endMultiStatusResponse();
        assertEquals(207, response.status);
        // The refused property is written as an empty element under a 409 Conflict status.
        assertTrue(response.getBodyText().matches(".*<d:getcontentlength></d:getcontentlength></d:prop><d:status>HTTP/1.1 409 Conflict.*"));
    }
}
