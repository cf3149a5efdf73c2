/*
 * Keeps DeltaV state in public fields and builds versions through its MemoryHistory.
 * putUnderVersionControl creates the history and the first version, and checkIn adds a new current
 * version from the present content. unCheckOut restores the current version's bytes, and
 * updateToVersion copies a chosen version in and makes it current. checkOut only sets the flag;
 * write does not consult it.
 */
package com.welvevel.webdav.server;

import com.welvevel.webdav.server.deltav.AutoVersion;
import com.welvevel.webdav.server.deltav.History;
import com.welvevel.webdav.server.deltav.Version;
import com.welvevel.webdav.server.deltav.VersionableItem;

/**
 * In-memory versionable file for tests. Its history is a {@link MemoryHistory} placed in the folder
 * given at construction, so versions resolve by path; each version keeps the content it was made from.
 */
public class VersionedMemoryFile extends MemoryFile implements VersionableItem {
    private final MemoryFolder historyFolder;
    public MemoryHistory history;
    public boolean checkedOut;
    public boolean autoCheckIn;
    public AutoVersion autoVersion = AutoVersion.CheckOutCheckIn;
    public String comment = "";

    public VersionedMemoryFile(String name, String text, MemoryFolder historyFolder) {
        super(name, text);
        this.historyFolder = historyFolder;
    }

    @Override
    public History getVersionHistory() {
        return history;
    }

    @Override
    public void putUnderVersionControl(boolean noautoversion) {
        // history is null until this runs, so checkIn, unCheckOut and updateToVersion need it
        // first. Each call adds another history folder named after the file.
        history = historyFolder.add(new MemoryHistory(name));
        history.addVersion(this);
    }

    @Override
    public String checkIn() {
        checkedOut = false;
        // Returns the new version's path; with historyFolder "/vh/" and file "a.txt", the second
        // version is "/vh/a.txt/2".
        return history.addVersion(this).getPath();
    }

    @Override
    public void checkOut() {
        checkedOut = true;
    }

    @Override
    public void unCheckOut() {
        // Drops edits made since checkout by cloning the current version's bytes; the version
        // itself is untouched.
        content = ((MemoryVersion) history.getCurrentVersion()).content.clone();
        checkedOut = false;
    }

    @Override
    public void updateToVersion(Version version) {
        content = ((MemoryVersion) version).content.clone();
        // A later checkIn names the new version by child count and links it to this version, so a
        // version can gain two successors while getSuccessor reports only the first.
        history.current = (MemoryVersion) version;
    }

    @Override
    public AutoVersion getAutoVersion() {
        return autoVersion;
    }

    @Override
    public void setAutoVersion(AutoVersion value) {
        autoVersion = value;
    }

    @Override
    public boolean isCheckedOut() {
        return checkedOut;
    }

    @Override
    public boolean getAutoCheckIn() {
        return autoCheckIn;
    }

    @Override
    public void setAutoCheckIn(boolean value) {
        autoCheckIn = value;
    }

    @Override
    public String getComment() {
        return comment;
    }

    @Override
    public void setComment(String value) {
        comment = value;
    }

    @Override
    public String getCreatorDisplayName() {
        // No creator name is stored, and the setter discards its value.
        return null;
    }

    @Override
    public void setCreatorDisplayName(String value) {
    }
}
