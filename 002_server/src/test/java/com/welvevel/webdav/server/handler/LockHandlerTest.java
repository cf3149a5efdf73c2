/*
 * Drives LOCK and PROPFIND requests through MemoryEngine against a lockable file in /docs. Each
 * test checks the status code, the Lock-Token header, the lockdiscovery XML and the lock records
 * left in the file's MemoryLocks. JUnit makes a new instance per test, so each test starts with a
 * fresh engine and no locks. The helpers build a LOCK body for a given scope and the expected
 * activelock element, with owner "me" and the held token.
 */
package com.welvevel.webdav.server.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welvevel.webdav.server.LockInfo;
import com.welvevel.webdav.server.LockableMemoryFile;
import com.welvevel.webdav.server.LockableMemoryFolder;
import com.welvevel.webdav.server.MemoryDavRequest;
import com.welvevel.webdav.server.MemoryDavResponse;
import com.welvevel.webdav.server.MemoryEngine;
import com.welvevel.webdav.server.exceptions.DavException;
import com.welvevel.webdav.server.exceptions.LockedException;
import com.welvevel.webdav.server.exceptions.PreconditionFailedException;

import org.junit.jupiter.api.Test;

class LockHandlerTest {
    /**
     * Field initializers run in order, so docs exists before file is added to it.
     */
    private final MemoryEngine engine = new MemoryEngine();
    private final LockableMemoryFolder docs = engine.root.add(new LockableMemoryFolder("docs"));
    private final LockableMemoryFile file = docs.add(new LockableMemoryFile("a.txt"));

    private MemoryDavResponse run(MemoryDavRequest request) throws Exception {
        return request.process(engine);
    }

    private static MemoryDavRequest lock(String path, String scope) {
        // The owner goes out as an href, while activeLock expects the plain text "me" back.
        return new MemoryDavRequest("LOCK", path).body("<D:lockinfo xmlns:D=\"DAV:\"><D:lockscope>" + scope
                + "</D:lockscope><D:locktype><D:write/></D:locktype><D:owner><D:href>me</D:href></D:owner></D:lockinfo>");
    }

    private static String activeLock(String scope, String depth, String timeout, String token) {
        // Matched as an exact substring, so element order and the "d" prefix must follow the
        // server's output.
        return "<d:activelock><d:lockscope><d:" + scope + "/></d:lockscope><d:locktype><d:write/></d:locktype><d:depth>" + depth
                + "</d:depth><d:owner>me</d:owner><d:timeout>" + timeout + "</d:timeout><d:locktoken><d:href>opaquelocktoken:"
                + token + "</d:href></d:locktoken></d:activelock>";
    }

    @Test
    void lockAnswersTokenAndLockdiscoveryAndIfHeaderRefreshesIt() throws Exception {
        // An exclusive depth-0 lock on an existing file answers 200, not 201.
        MemoryDavResponse response = run(lock("/docs/a.txt", "<D:exclusive/>").header("Timeout", "Second-60").header("Depth", "0"));

        LockInfo held = file.locks.locks.get(0);
        assertEquals(200, response.status);
        // The header wraps the raw UUID stored in MemoryLocks in angle brackets with the
        // opaquelocktoken: prefix.
        assertEquals("<opaquelocktoken:" + held.getToken() + ">", response.getHeader("Lock-Token"));
        assertTrue(response.getBodyText().contains("<d:prop xmlns:d=\"DAV:\"><d:lockdiscovery>"
                + activeLock("exclusive", "0", "Second-60", held.getToken()) + "</d:lockdiscovery></d:prop>"));

        // No body and an If header naming the held token make this a refresh, so no new lock is
        // made and no Lock-Token header is sent.
        response = run(new MemoryDavRequest("LOCK", "/docs/a.txt").header("Timeout", "Infinite")
                .header("If", "<http://localhost:8080/docs/a.txt> (<opaquelocktoken:" + held.getToken() + ">)"));

        assertEquals(200, response.status);
        assertNull(response.getHeader("Lock-Token"));
        // Infinite is stored as -1.
        assertEquals(-1, held.getTimeout());
        assertTrue(response.getBodyText().contains(activeLock("exclusive", "0", "Infinite", held.getToken())));
    }

    @Test
    void propfindShowsLockdiscoveryOfLockedItem() throws Exception {
        // Locks through the file's own API, without the handler.
        String token = file.lock(true, false, 120, "me").getToken();

        MemoryDavResponse response = run(new MemoryDavRequest("PROPFIND", "/docs/a.txt")
                .body("<D:propfind xmlns:D=\"DAV:\"><D:prop><D:lockdiscovery/></D:prop></D:propfind>"));

        assertEquals(207, response.status);
        // Shared scope, depth 0 because deep is false, and 120 seconds shown as Second-120.
        assertTrue(response.getBodyText().contains("<d:lockdiscovery>" + activeLock("shared", "0", "Second-120", token) + "</d:lockdiscovery>"));
    }

    @Test
    void timeoutHeaderGivesSecondsOrInfinite() throws Exception {
        // "Infinite, Second-4100000000" yields 4100000000, so a Second value wins over Infinite
        // and a value beyond int range survives; a missing header gives -1. Each shared lock is
        // compatible with the earlier ones, so lock i sits at index i.
        String[] headers = {"Second-3600", "Infinite, Second-4100000000", "Infinite", null};
        long[] expected = {3600, 4100000000L, -1, -1};
        for (int i = 0; i < headers.length; i++) {
            MemoryDavRequest request = lock("/docs/a.txt", "<D:shared/>");
            if (headers[i] != null) {
                request.header("Timeout", headers[i]);
            }
            run(request);
            assertEquals(expected[i], file.locks.locks.get(i).getTimeout(), headers[i]);
        }
    }

    @Test
    void scopeAndDepthOfNewLocks() throws Exception {
        // Locking an unmapped path creates the file and answers 201. With both scopes given, the
        // lock is shared; with no Depth header, it is deep.
        MemoryDavResponse response = run(lock("/docs/new.txt", "<D:exclusive/><D:shared/>"));

        LockInfo created = ((LockableMemoryFile) docs.find("new.txt")).locks.locks.get(0);
        assertEquals(201, response.status);
        assertTrue(created.isShared());
        assertTrue(created.isDeep());
        assertEquals("me", created.getOwner());

        // An empty scope gives 400, and so does Depth 1.
        assertEquals(400, assertThrows(DavException.class, () -> run(lock("/docs/a.txt", ""))).getStatus().getCode());
        assertEquals(400, assertThrows(DavException.class, () -> run(lock("/docs/a.txt", "<D:exclusive/>").header("Depth", "1"))).getStatus().getCode());

        // Both earlier requests failed, so this exclusive lock is the only one on a.txt.
        run(lock("/docs/a.txt", "<D:exclusive/>").header("Depth", "infinity"));
        assertTrue(file.locks.locks.get(0).isDeep());
        // A second exclusive lock on the same file conflicts and gives 423.
        assertEquals(423, assertThrows(LockedException.class, () -> run(lock("/docs/a.txt", "<D:exclusive/>"))).getStatus().getCode());
    }

    @Test
    void refreshNeedsAKnownToken() throws Exception {
        // An exclusive lock with a 60-second timeout.
        file.lock(false, false, 60, "me");

        // Refreshing with a token that is not held gives 412.
        assertEquals(412, assertThrows(PreconditionFailedException.class, () -> run(new MemoryDavRequest("LOCK", "/docs/a.txt")
                .header("If", "(<opaquelocktoken:unknown>)"))).getStatus().getCode());
        // A LOCK with neither body nor If header gives 405.
        assertEquals(405, assertThrows(DavException.class, () -> run(new MemoryDavRequest("LOCK", "/docs/a.txt"))).getStatus().getCode());
        // Neither failed request changed the held lock's timeout.
        assertEquals(60, file.locks.locks.get(0).getTimeout());
    }
}
