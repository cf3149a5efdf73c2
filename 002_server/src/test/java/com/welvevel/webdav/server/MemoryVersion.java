/*
 * One version is a MemoryFile child of a MemoryHistory, with its content cloned from the versioned
 * file when it is created. Its predecessor is fixed at creation. getSuccessor scans the history's
 * versions for one whose predecessor is this version, so versions chain through the history
 * folder.
 */
package com.welvevel.webdav.server;

import com.welvevel.webdav.server.deltav.Version;
import com.welvevel.webdav.server.deltav.VersionableItem;

/**
 * In-memory version for tests: a snapshot of a {@link VersionedMemoryFile}'s content.
 */
public class MemoryVersion extends MemoryFile implements Version {
    private final VersionedMemoryFile file;
    private final MemoryVersion predecessor;

    MemoryVersion(String name, VersionedMemoryFile file, MemoryVersion predecessor) {
        super(name);
        this.file = file;
        this.predecessor = predecessor;
        // A separate array, so later changes to the file's content leave this snapshot intact.
        content = file.content.clone();
    }

    @Override
    public Version getSuccessor() {
        // Casts the parent to MemoryHistory and returns the first match; the newest version gets
        // null.
        for (MemoryVersion v : ((MemoryHistory) parent).getVersionSet()) {
            if (v.predecessor == this) {
                return v;
            }
        }
        return null;
    }

    @Override
    public Version getPredecessor() {
        return predecessor;
    }

    @Override
    public VersionableItem getVersionableItem() {
        return file;
    }

    @Override
    public String getVersionName() {
        return name;
    }

    @Override
    public String getComment() {
        // No comment or creator is stored, and both setters discard their value.
        return "";
    }

    @Override
    public void setComment(String value) {
    }

    @Override
    public String getCreatorDisplayName() {
        return null;
    }

    @Override
    public void setCreatorDisplayName(String value) {
    }
}
