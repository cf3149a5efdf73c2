/*
 * Drives DeltaV requests through an in-memory engine and checks status codes, response XML and the
 * state left on a versioned file. Each test gets a new root holding a history folder "vh" and a
 * versioned file "a.txt" with content "one". Requests go through MemoryDavRequest.process, which
 * throws DavException on failure. The helper fails expects that exception with a given status and
 * error element. twoVersions builds a checked-in history of two versions through the item's own
 * calls. The autoPut field feeds the engine's getAutoPutUnderVersionControl override, so a test
 * can switch it on partway through.
 */
package com.welvevel.webdav.server.handler;

import com.welvevel.webdav.server.File;
import com.welvevel.webdav.server.MemoryDavRequest;
import com.welvevel.webdav.server.MemoryDavResponse;
import com.welvevel.webdav.server.MemoryEngine;
import com.welvevel.webdav.server.MemoryFile;
import com.welvevel.webdav.server.MemoryFolder;
import com.welvevel.webdav.server.MemoryVersion;
import com.welvevel.webdav.server.VersionedMemoryFile;
import com.welvevel.webdav.server.deltav.AutoVersion;
import com.welvevel.webdav.server.exceptions.DavException;
import com.welvevel.webdav.server.exceptions.MultistatusException;
import com.welvevel.webdav.server.resumableupload.ResumableUpload;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * DeltaV methods, live properties and auto-versioning through HandlerFactory, as Engine runs them
 * behind the licence check.
 */
class VersioningTest {
    /**
     * The engine override reads this on every call; it starts false, so PUT leaves an unversioned
     * file unversioned until a test sets it.
     */
    boolean autoPut;
    final MemoryEngine engine = new MemoryEngine() {
        @Override
        public boolean getAutoPutUnderVersionControl() {
            return autoPut;
        }
    };
    final MemoryFolder vh = engine.root.add(new MemoryFolder("vh"));
    final VersionedMemoryFile file = engine.root.add(new VersionedMemoryFile("a.txt", "one", vh));

    /**
     * A failing request surfaces as a thrown DavException rather than an error response, which is
     * what fails relies on.
     */
    MemoryDavResponse run(String method, String path, String body) throws Exception {
        return new MemoryDavRequest(method, path).body(body).process(engine);
    }

    MemoryDavResponse run(String method, String body) throws Exception {
        return run(method, "/a.txt", body);
    }

    /** Asserts the request fails with the given status and DAV: error element (null: none). */
    void fails(int status, String element, String method, String path, String body) {
        // Passing the method as the assertion message makes a failing row name the request that
        // broke.
        DavException e = assertThrows(DavException.class, () -> run(method, path, body), method);
        assertEquals(status, e.getStatus().getCode(), method);
        // A null element means the error carries no DAV: condition element, as for the 409 answers
        // given before the file is versioned.
        assertEquals(element, e.getLocalName(), method);
    }

    /** Versions 1 ("one") and 2 ("two") through the item's own calls, checked in. */
    void twoVersions() throws Exception {
        // Version 1 is taken from "one". The content field is then set directly, not by PUT, so no
        // auto-versioning runs, and checkIn records "two" as version 2.
        file.putUnderVersionControl(true);
        file.checkOut();
        file.content = "two".getBytes();
        file.checkIn();
    }

    @Test
    void versionControlCheckOutCheckInAndVersionTree() throws Exception {
        // VERSION-CONTROL with an empty body answers 200 and starts a history holding exactly one
        // version.
        assertEquals(200, run("VERSION-CONTROL", "").status);
        assertEquals(1, file.history.getVersionSet().size());
        assertEquals(200, run("CHECKOUT", "").status);
        assertTrue(file.isCheckedOut());
        // A PUT while checked out changes only the working content; the following CHECKIN creates
        // version 2 and answers 201.
        assertEquals(200, run("PUT", "two").status);
        MemoryDavResponse checkin = run("CHECKIN", "");
        assertEquals(201, checkin.status);
        // The Location header names the new version by absolute URL: host, history folder "vh",
        // file name and version name "2".
        assertEquals("http://localhost:8080/vh/a.txt/2", checkin.getHeader("Location"));
        assertFalse(file.isCheckedOut());

        // The report asks for two DAV: properties plus an unknown property in namespace "u", so
        // one response holds both a found and a not-found propstat.
        String tree = run("REPORT", "<version-tree xmlns='DAV:'><prop><version-name/><successor-set/>"
                + "<x xmlns='u'/></prop></version-tree>").getBodyText();
        // In the tree, version 1 lists version 2 as its successor.
        assertTrue(tree.contains("<d:href>http://localhost:8080/vh/a.txt/1</d:href><d:propstat><d:prop>"
                + "<d:version-name>1</d:version-name><d:successor-set><d:href>http://localhost:8080/vh/a.txt/2</d:href>"), tree);
        // The newest version has an empty successor-set.
        assertTrue(tree.contains("<d:version-name>2</d:version-name><d:successor-set></d:successor-set>"), tree);
        // The unknown property lands in its own propstat with 404, written with a default
        // namespace declaration.
        assertTrue(tree.contains("<x xmlns=\"u\"></x></d:prop><d:status>HTTP/1.1 404 Not Found"), tree);
    }

    @Test
    void unCheckOutAndUpdate() throws Exception {
        twoVersions();
        run("CHECKOUT", "");
        run("PUT", "three");
        // UNCHECKOUT drops the working "three" and restores the checked-out version's content
        // "two".
        assertEquals(200, run("UNCHECKOUT", "").status);
        assertEquals("two", file.text());
        assertFalse(file.isCheckedOut());

        // UPDATE to version 1 answers 207 with a 200 entry for the file's own URL, and rolls both
        // the content and the current version back to version 1.
        MemoryDavResponse update = run("UPDATE", "<update xmlns='DAV:'><version><href>http://localhost:8080/vh/a.txt/1</href></version></update>");
        assertEquals(207, update.status);
        assertTrue(update.getBodyText().contains("<d:href>http://localhost:8080/a.txt</d:href><d:status>HTTP/1.1 200 OK"));
        assertEquals("one", file.text());
        assertEquals("1", file.history.getCurrentVersion().getVersionName());
    }

    @Test
    void checkedInAndCheckedOutConditions() throws Exception {
        // Before versioning, CHECKIN, CHECKOUT, UNCHECKOUT and REPORT (with or without a body) all
        // answer 409 with no error element.
        fails(409, null, "CHECKIN", "/a.txt", "");
        fails(409, null, "CHECKOUT", "/a.txt", "");
        fails(409, null, "UNCHECKOUT", "/a.txt", "");
        fails(409, null, "REPORT", "/a.txt", "<version-tree xmlns='DAV:'><prop/></version-tree>");
        fails(409, null, "REPORT", "/a.txt", "");
        // A plain MemoryFile is not versionable, so VERSION-CONTROL and UPDATE answer 405 instead
        // of 409.
        engine.root.add(new MemoryFile("plain.txt"));
        fails(405, null, "VERSION-CONTROL", "/plain.txt", "");
        fails(405, null, "UPDATE", "/plain.txt", "");

        twoVersions();
        // Once the file is versioned, a REPORT with no body answers 501, where the unversioned
        // file gave 409.
        fails(501, null, "REPORT", "/a.txt", "");
        // A checked-in file refuses CHECKIN and UNCHECKOUT with the must-be-checked-out condition.
        fails(409, "must-be-checked-out", "CHECKIN", "/a.txt", "");
        fails(409, "must-be-checked-out", "UNCHECKOUT", "/a.txt", "");
        file.checkOut();
        // A checked-out file refuses CHECKOUT and UPDATE with must-be-checked-in; the UPDATE here
        // uses a server-relative href.
        fails(409, "must-be-checked-in", "CHECKOUT", "/a.txt", "");
        fails(409, "must-be-checked-in", "UPDATE", "/a.txt", "<update xmlns='DAV:'><version><href>/vh/a.txt/1</href></version></update>");
        // None of the refused requests added a version.
        assertEquals(2, file.history.getVersionSet().size());
    }

    @Test
    void deltaVLiveProperties() throws Exception {
        // One PROPFIND asks for every DeltaV live property, and each assertion matches a fragment
        // of the single body.
        String props = "<propfind xmlns='DAV:'><prop><checked-in/><checked-out/><version-history/><version-name/>"
                + "<predecessor-set/><successor-set/><checkout-set/><auto-version/><supported-method-set/>"
                + "<supported-report-set/><supported-live-property-set/></prop></propfind>";
        twoVersions();
        String in = run("PROPFIND", props).getBodyText();
        // While checked in: checked-in points at version 2, version-history at the folder URL with
        // a trailing slash, and auto-version shows the default checkout-checkin mode.
        assertTrue(in.contains("<d:checked-in><d:href>http://localhost:8080/vh/a.txt/2</d:href></d:checked-in>"
                + "<d:version-history><d:href>http://localhost:8080/vh/a.txt/</d:href></d:version-history>"
                + "<d:auto-version><d:checkout-checkin/></d:auto-version>"), in);
        assertTrue(in.contains("<d:supported-method name=\"CHECKIN\">"), in);
        assertTrue(in.contains("<d:report><d:version-tree/></d:report>"), in);
        // checked-out has no value while checked in and appears as a bare element in a separate
        // propstat.
        assertTrue(in.contains("<d:prop><d:checked-out/></d:prop>"), in);

        file.checkOut();
        String out = run("PROPFIND", props).getBodyText();
        // After checkout, checked-out points at version 2, and the file's predecessor-set lists
        // versions 2 and 1 in that order.
        assertTrue(out.contains("<d:checked-out><d:href>http://localhost:8080/vh/a.txt/2</d:href></d:checked-out>"), out);
        assertTrue(out.contains("<d:predecessor-set><d:href>http://localhost:8080/vh/a.txt/2</d:href>"
                + "<d:href>http://localhost:8080/vh/a.txt/1</d:href></d:predecessor-set>"), out);
        // checked-in is now reported as an empty element.
        assertTrue(out.contains("<d:checked-in></d:checked-in>"), out);

        // Asked directly, version 2 has 1 as predecessor, no successors, and a checkout-set naming
        // the file checked out from it.
        String v2 = run("PROPFIND", "/vh/a.txt/2", props).getBodyText();
        assertTrue(v2.contains("<d:version-name>2</d:version-name><d:predecessor-set><d:href>http://localhost:8080/vh/a.txt/1</d:href>"
                + "</d:predecessor-set><d:successor-set></d:successor-set><d:checkout-set><d:href>http://localhost:8080/a.txt</d:href>"), v2);
    }

    @Test
    void putFollowsAutoVersionMode() throws Exception {
        twoVersions();
        // In the default checkout-checkin mode, a PUT on a checked-in file makes version 3 and
        // leaves the file checked in.
        run("PUT", "three");
        assertEquals(3, file.history.getVersionSet().size());
        assertFalse(file.isCheckedOut());

        for (AutoVersion mode : new AutoVersion[]{AutoVersion.CheckOut, AutoVersion.CheckOutUnlockedCheckIn}) {
            file.autoVersion = mode;
            // Clearing both flags makes each mode start from a checked-in file with no automatic
            // checkout pending.
            file.checkedOut = file.autoCheckIn = false;
            // In both modes the PUT checks the file out on its own.
            assertEquals(200, run("PUT", "four").status);
            // A file that cannot be locked is checked in at once in checkout-unlocked-checkin mode.
            assertEquals(mode == AutoVersion.CheckOut, file.isCheckedOut(), mode.name());
            // In both modes the checkout is marked as automatic.
            assertTrue(file.getAutoCheckIn(), mode.name());
        }
        // Clears the checkout left by CheckOut mode, so the next two modes meet a checked-in file.
        file.checkedOut = false;
        for (AutoVersion mode : new AutoVersion[]{AutoVersion.LockedCheckOut, AutoVersion.NoAutoVersioning}) {
            file.autoVersion = mode;
            // With no lock on the request, LockedCheckOut and NoAutoVersioning both refuse the PUT
            // with 409.
            fails(409, null, "PUT", "/a.txt", "five");
        }
        assertEquals("four", file.text());
        // Worked count: versions 1 and 2, then 3 from the first PUT; CheckOut mode only checks
        // out, and CheckOutUnlockedCheckIn checks in version 4 holding "four".
        assertEquals(4, file.history.getVersionSet().size());
    }

    /** Versioned file that takes resumable uploads. */
    static class ResumableVersionedFile extends VersionedMemoryFile implements ResumableUpload {
        /**
         * Stores what the upload handling sets through setCheckInOnFileComplete; the test expects
         * the chunk that completes the file to do the check-in.
         */
        boolean checkInOnFileComplete;

        ResumableVersionedFile(String name, MemoryFolder historyFolder) {
            // Starts with empty content, so bytes uploaded begins at zero.
            super(name, "", historyFolder);
        }

        public void cancelUpload() {
        }

        public long getLastChunkSaved() {
            return 0;
        }

        public long getBytesUploaded() {
            // Bytes uploaded equals the current content length: 5 after the chunk "01234".
            return content.length;
        }

        public long getTotalContentLength() {
            // Reports the inherited totalFileSize field as the upload's full length.
            return totalFileSize;
        }

        public boolean getCheckInOnFileComplete() {
            return checkInOnFileComplete;
        }

        public void setCheckInOnFileComplete(boolean value) {
            checkInOnFileComplete = value;
        }
    }

    @Test
    void interruptedPutIsCheckedInByTheChunkThatCompletesIt() throws Exception {
        // Covers the two modes that check in after a write.
        for (AutoVersion mode : new AutoVersion[]{AutoVersion.CheckOutCheckIn, AutoVersion.CheckOutUnlockedCheckIn}) {
            // Naming each file after its mode gives every iteration its own path and history.
            ResumableVersionedFile big = engine.root.add(new ResumableVersionedFile(mode.name(), vh));
            big.putUnderVersionControl(true);
            big.autoVersion = mode;
            // The first chunk covers 5 of 10 bytes, so the file stays checked out and the history
            // still holds only version 1.
            new MemoryDavRequest("PUT", "/" + mode.name()).header("Content-Range", "bytes 0-9/10").body("01234").process(engine);
            assertTrue(big.isCheckedOut(), mode.name());
            assertEquals(1, big.history.getVersionSet().size(), mode.name());

            // Bytes 5-9 complete the 10-byte file. That chunk checks the file in, and version 2
            // holds all ten bytes.
            new MemoryDavRequest("PUT", "/" + mode.name()).header("Content-Range", "bytes 5-9/10").body("56789").process(engine);
            assertFalse(big.isCheckedOut(), mode.name());
            assertEquals(2, big.history.getVersionSet().size(), mode.name());
            assertEquals("0123456789", new String(((MemoryVersion) big.history.getCurrentVersion()).content), mode.name());
        }
    }

    @Test
    void unlockedCheckInModeChecksInFileThatCannotBeLocked() throws Exception {
        twoVersions();
        // This mode checks a file in right after a write it checked out for. The multipart POST
        // therefore leaves "three" as version 3, with the file checked in.
        file.autoVersion = AutoVersion.CheckOutUnlockedCheckIn;
        new MemoryDavRequest("POST", "/a.txt").header("Content-Type", "multipart/form-data; boundary=XyZ")
                .body("--XyZ\r\nContent-Disposition: form-data; name=\"f\"; filename=\"a.txt\"\r\n\r\nthree\r\n--XyZ--\r\n").process(engine);
        assertEquals("three", file.text());
        assertFalse(file.isCheckedOut());
        assertEquals(3, file.history.getVersionSet().size());

        // PROPPATCH follows the same mode: it makes version 4 and leaves the file checked in.
        run("PROPPATCH", "<propertyupdate xmlns='DAV:'><set><prop><x xmlns='u'>1</x></prop></set></propertyupdate>");
        assertFalse(file.isCheckedOut());
        assertEquals(4, file.history.getVersionSet().size());
    }

    @Test
    void putUnderVersionControlOnPutWhenEngineAsks() throws Exception {
        // autoPut is false, so a PUT on a file not yet under version control leaves history null.
        run("PUT", "two");
        assertNull(file.history);

        autoPut = true;
        // With autoPut on, the PUT brings the file under version control, leaving a two-version
        // history and content "three".
        run("PUT", "three");
        assertEquals(2, file.history.getVersionSet().size());
        assertEquals("three", file.text());

        // The folder creates versioned files, so a file made by PUT can be brought under version
        // control at once.
        engine.root.add(new MemoryFolder("d") {
            @Override
            public File createFile(String name) {
                return add(new VersionedMemoryFile(name, "", vh));
            }
        });
        // A new file answers 201 and, with autoPut still on, already has a history.
        assertEquals(201, run("PUT", "/d/b.txt", "new").status);
        assertNotNull(((VersionedMemoryFile) engine.getHierarchyItem("/d/b.txt")).history);
    }

    @Test
    void propPatchFollowsAutoVersion() throws Exception {
        twoVersions();
        // %s is replaced by the property element to set.
        String set = "<propertyupdate xmlns='DAV:'><set><prop>%s</prop></set></propertyupdate>";
        // In the default mode, setting a dead property checks out, writes and checks in as version
        // 3.
        assertEquals(207, run("PROPPATCH", String.format(set, "<x xmlns='u'>1</x>")).status);
        assertEquals(3, file.history.getVersionSet().size());
        assertFalse(file.isCheckedOut());
        // A failed update undoes the checkout it made.
        assertThrows(MultistatusException.class, () -> run("PROPPATCH", String.format(set, "<getetag>x</getetag>")));
        assertFalse(file.isCheckedOut());
        assertEquals(3, file.history.getVersionSet().size());

        file.autoVersion = AutoVersion.LockedCheckOut;
        // LockedCheckOut with no lock refuses the PROPPATCH with 409.
        fails(409, null, "PROPPATCH", "/a.txt", String.format(set, "<x xmlns='u'>2</x>"));
        file.autoVersion = AutoVersion.CheckOut;
        // In CheckOut mode the PROPPATCH checks the file out and switches the mode to
        // LockedCheckOut. The file stays checked out, with no new version.
        run("PROPPATCH", String.format(set, "<auto-version><locked-checkout/></auto-version>"));
        assertEquals(AutoVersion.LockedCheckOut, file.autoVersion);
        assertTrue(file.isCheckedOut());
        assertEquals(3, file.history.getVersionSet().size());
    }
}
