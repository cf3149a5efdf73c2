/*
 * Checks how lock tokens are read from a request's If and Lock-Token headers, both through the
 * request itself and through Engine.
 */
package com.welvevel.webdav.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class DavRequestLockTokensTest {
    @Test
    void tokensComeFromIfListsAndLockTokenHeader() {
        MemoryDavRequest request = new MemoryDavRequest("PUT", "/a.txt")
                .header("If", "<http://localhost:8080/a.txt> (<opaquelocktoken:a-1> <opaquelocktoken:skipped>) ([\"etag\"]) (<opaquelocktoken:b-2>)")
                .header("Lock-Token", "<opaquelocktoken:c-3>");

        // Only the first token of each parenthesised list counts, a list holding just an etag adds
        // none, the Lock-Token value comes last, and the opaquelocktoken: prefix is dropped.
        assertEquals(Arrays.asList("a-1", "b-2", "c-3"), request.getClientLockTokens());
        assertEquals(Arrays.asList("a-1", "b-2", "c-3"), Engine.getClientLockTokens(request));
        assertEquals(Collections.singletonList("x"), new MemoryDavRequest("PUT", "/a.txt").header("If", "(<opaquelocktoken:x>").getClientLockTokens());
        assertEquals(Collections.emptyList(), new MemoryDavRequest("PUT", "/a.txt").header("If", "([\"etag\"])").getClientLockTokens());
    }
}
