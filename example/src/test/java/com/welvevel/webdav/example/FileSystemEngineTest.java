/*
 * Runs one scenario through in-memory requests against a FileSystemEngine rooted in a temporary
 * folder, then checks the files on disk. Each run builds a new engine with a logger that drops
 * everything, so the steps share state only through the folder itself and each step's result
 * depends on the ones before it.
 */
package com.welvevel.webdav.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welvevel.webdav.server.DefaultLoggerImpl;
import com.welvevel.webdav.server.MemoryDavRequest;
import com.welvevel.webdav.server.MemoryDavResponse;
import com.welvevel.webdav.server.http.DavLoggingContext;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The methods on the example's folder on disk, behind the licence: each handler comes from
 * HandlerFactory and gets the item from the engine, as Engine.service does.
 */
class FileSystemEngineTest {
    @TempDir
    Path root;

    private FileSystemEngine engine() {
        DavLoggingContext quiet = new DavLoggingContext() {
            @Override
            public void log(String msg) {
            }

            @Override
            public void log(String message, Throwable throwable) {
            }
        };
        return new FileSystemEngine(root, new DefaultLoggerImpl(quiet), "");
    }

    private MemoryDavResponse run(MemoryDavRequest request) throws Exception {
        return request.answer(engine());
    }

    private String read(String name) throws Exception {
        return Files.readString(root.resolve(name));
    }

    @Test
    void readAndWriteMethodsWorkOnTheFolderOnDisk() throws Exception {
        // MKCOL creates the folder (201), a first PUT creates the file (201) and a PUT on an
        // existing file replaces it (200).
        assertEquals(201, run(new MemoryDavRequest("MKCOL", "/docs/")).status);
        assertEquals(201, run(new MemoryDavRequest("PUT", "/docs/a.txt").body("hello world")).status);
        assertEquals(200, run(new MemoryDavRequest("PUT", "/docs/a.txt").body("hello there")).status);
        assertEquals("hello there", read("docs/a.txt"));

        // bytes=6-10 asks for 5 bytes from offset 6 of "hello there", giving 206 and "there". The
        // content type comes from the .txt extension.
        MemoryDavResponse get = run(new MemoryDavRequest("GET", "/docs/a.txt").header("Range", "bytes=6-10"));
        assertEquals(206, get.status);
        assertEquals("there", get.getBodyText());
        assertEquals("text/plain", get.contentType);
        MemoryDavResponse head = run(new MemoryDavRequest("HEAD", "/docs/a.txt"));
        // GET and HEAD must give the same ETag, and HEAD sends no body.
        assertEquals(get.getHeader("ETag"), head.getHeader("ETag"));
        assertEquals(0, head.body.size());
        assertTrue(run(new MemoryDavRequest("OPTIONS", "/docs/")).getHeader("Allow").contains("PROPFIND"));

        // Two Content-Range chunks of a 6-byte total are joined on disk. The second writes at
        // offset 3, after "abc".
        run(new MemoryDavRequest("PUT", "/docs/b.bin").header("Content-Range", "bytes 0-2/6").body("abc"));
        run(new MemoryDavRequest("PUT", "/docs/b.bin").header("Content-Range", "bytes 3-5/6").body("def"));
        assertEquals("abcdef", read("docs/b.bin"));

        // A multipart body with two file parts under boundary xyz; POSTing it to the folder
        // creates c.txt and d.txt there.
        String form = "--xyz\r\nContent-Disposition: form-data; name=\"f\"; filename=\"c.txt\"\r\nContent-Type: text/plain\r\n\r\nccc"
                + "\r\n--xyz\r\nContent-Disposition: form-data; name=\"g\"; filename=\"d.txt\"\r\nContent-Type: text/plain\r\n\r\ndd\r\n--xyz--\r\n";
        run(new MemoryDavRequest("POST", "/docs/").header("Content-Type", "multipart/form-data; boundary=xyz").body(form));
        assertEquals("ccc", read("docs/c.txt"));
        assertEquals("dd", read("docs/d.txt"));

        MemoryDavResponse propfind = run(new MemoryDavRequest("PROPFIND", "/docs/").header("Depth", "1"));
        assertEquals(207, propfind.status);
        // Depth 1 answers the folder itself and its four files a.txt, b.bin, c.txt and d.txt: 5
        // responses. The split uses -1 to keep a trailing empty piece, so the count is length
        // minus 1.
        assertEquals(5, propfind.getBodyText().split("<d:response>", -1).length - 1);

        // COPY of a folder is deep, so d.txt appears under copy.
        assertEquals(201, run(new MemoryDavRequest("COPY", "/docs/").header("Destination", "http://localhost:8080/copy/")).status);
        assertEquals("dd", read("copy/d.txt"));
        // MOVE takes copy/a.txt out to the root under a new name and leaves nothing at the source.
        assertEquals(201, run(new MemoryDavRequest("MOVE", "/copy/a.txt").header("Destination", "http://localhost:8080/moved.txt")).status);
        assertEquals("hello there", read("moved.txt"));
        assertFalse(Files.exists(root.resolve("copy/a.txt")));
        assertEquals(204, run(new MemoryDavRequest("DELETE", "/copy/")).status);
        assertFalse(Files.exists(root.resolve("copy")));
        // After DELETE the path no longer exists, getHierarchyItem returns null, and GET answers
        // 404.
        assertEquals(404, run(new MemoryDavRequest("GET", "/copy/d.txt")).status);
    }
}
