package com.welvevel.webdav.server;

import com.welvevel.webdav.server.deltav.History;
import com.welvevel.webdav.server.deltav.Version;

import java.util.ArrayList;
import java.util.List;

/**
 * In-memory version history for tests: a folder whose children are the versions, named 1, 2, ...
 */
public class MemoryHistory extends MemoryFolder implements History {
    public MemoryVersion current;

    public MemoryHistory(String name) {
        super(name);
    }

    /** Adds a version holding the file's content, after the current one, and makes it current. */
    MemoryVersion addVersion(VersionedMemoryFile file) {
        current = add(new MemoryVersion(String.valueOf(children.size() + 1), file, current));
        return current;
    }

    @Override
    public Version getCurrentVersion() {
        return current;
    }

    @Override
    public List<MemoryVersion> getVersionSet() {
        List<MemoryVersion> versions = new ArrayList<MemoryVersion>();
        for (MemoryItem child : children) {
            versions.add((MemoryVersion) child);
        }
        return versions;
    }

    @Override
    public Version getRootVersion() {
        return getVersionSet().get(0);
    }
}
