/*
 * Checks that the shared MimeType lookup maps an extension to its type with or without a leading
 * dot and returns null for an unknown extension.
 */
package com.welvevel.webdav.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class MimeTypeTest {

    @Test
    void findsTypeByExtensionWithOrWithoutDot() {
        MimeType types = MimeType.getInstance();
        assertEquals("application/pdf", types.getMimeType("pdf"));
        assertEquals("application/pdf", types.getMimeType(".pdf"));
        assertNull(types.getMimeType("nosuchext"));
    }
}
