/*
 * Checks the UNLOCK handler on a lockable in-memory file: a matching token removes the lock, and
 * other requests end in 412, 400, 404 or 405. Under process, some statuses surface as thrown
 * DavExceptions and others as the response status, so each test checks the status where it
 * arrives.
 */
package com.welvevel.webdav.server.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welvevel.webdav.server.LockableMemoryFile;
import com.welvevel.webdav.server.MemoryDavRequest;
import com.welvevel.webdav.server.MemoryDavResponse;
import com.welvevel.webdav.server.MemoryEngine;
import com.welvevel.webdav.server.MemoryFile;
import com.welvevel.webdav.server.exceptions.DavException;
import com.welvevel.webdav.server.exceptions.PreconditionFailedException;

import org.junit.jupiter.api.Test;

class UnlockHandlerTest {
    private final MemoryEngine engine = new MemoryEngine();
    private final LockableMemoryFile file = engine.root.add(new LockableMemoryFile("a.txt"));

    /**
     * A null lockToken sends no Lock-Token header.
     */
    private MemoryDavResponse unlock(String path, String lockToken) throws Exception {
        MemoryDavRequest request = new MemoryDavRequest("UNLOCK", path);
        if (lockToken != null) {
            request.header("Lock-Token", lockToken);
        }
        return request.process(engine);
    }

    @Test
    void unlockRemovesTheLockNamedInLockToken() throws Exception {
        String token = file.lock(false, false, -1, "me").getToken();

        // The header wraps the token in angle brackets with the opaquelocktoken scheme; success is
        // 204, and the lock list is left empty.
        assertEquals(204, unlock("/a.txt", "<opaquelocktoken:" + token + ">").status);
        assertTrue(file.locks.locks.isEmpty());
    }

    @Test
    void unlockStatuses() throws Exception {
        file.lock(false, false, -1, "me");
        engine.root.add(new MemoryFile("plain.txt"));

        // An unknown token fails with 412 and leaves the single lock in place.
        assertEquals(412, assertThrows(PreconditionFailedException.class, () -> unlock("/a.txt", "<opaquelocktoken:unknown>")).getStatus().getCode());
        assertEquals(1, file.locks.locks.size());
        // With no Lock-Token header, even a missing path gives 400. With a token, the missing path
        // gives 404, and a file that cannot be locked gives 405.
        assertEquals(400, assertThrows(DavException.class, () -> unlock("/missing.txt", null)).getStatus().getCode());
        assertEquals(404, unlock("/missing.txt", "<opaquelocktoken:x>").status);
        assertEquals(405, assertThrows(DavException.class, () -> unlock("/plain.txt", "<opaquelocktoken:x>")).getStatus().getCode());
    }
}
