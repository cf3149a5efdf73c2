/*
 * Tracks files added through put or createFile in a list stamped from one counter. Every put or
 * remove raises the counter and stamps the file with the new value. getChanges returns the tracked
 * files stamped after the token's number, oldest first, with a new token. Removed files stay
 * tracked as DELETED so later syncs report them, but a sync from an empty token leaves them out.
 * Ids are "id-" plus the name, and the folder reports a fixed parent id.
 */
package com.welvevel.webdav.server;

import com.welvevel.webdav.server.synchronization.Bind;
import com.welvevel.webdav.server.synchronization.Change;
import com.welvevel.webdav.server.synchronization.ChangedItem;
import com.welvevel.webdav.server.synchronization.Changes;
import com.welvevel.webdav.server.synchronization.SynchronizationCollection;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * In-memory folder that lists its changes since a sync token for tests. Tokens are change
 * numbers; the folder and its files carry resource ids ({@link Bind}).
 */
public class SyncMemoryFolder extends MemoryFolder implements SynchronizationCollection, Bind {
    private final List<SyncMemoryFile> tracked = new ArrayList<SyncMemoryFile>();
    private long counter;

    public SyncMemoryFolder(String name) {
        super(name);
    }

    /** Adds or changes a file and returns it. */
    public SyncMemoryFile put(String name, String text) {
        // Any existing child of this name is cast to SyncMemoryFile.
        SyncMemoryFile file = (SyncMemoryFile) find(name);
        if (file == null) {
            file = add(new SyncMemoryFile(name, text));
            tracked.add(file);
        }
        // New and existing files alike get the text, CHANGED and the next counter value: after
        // counter 3, put stamps version 4.
        file.content = text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        file.changeType = Change.CHANGED;
        file.version = ++counter;
        return file;
    }

    /** Deletes a file and records the deletion. */
    public void remove(String name) {
        // delete detaches the file, but it stays in tracked, so the deletion reaches getChanges.
        SyncMemoryFile file = (SyncMemoryFile) find(name);
        file.delete();
        file.changeType = Change.DELETED;
        file.version = ++counter;
    }

    @Override
    public File createFile(String name) {
        return put(name, "");
    }

    @Override
    public Changes getChanges(List<Property> properties, String syncToken, boolean deep, Long limit) {
        // Takes the number after the last '/', so "urn:sync/7" means 7; an empty token means 0, a
        // full listing.
        long since = syncToken.isEmpty() ? 0 : Long.parseLong(syncToken.substring(syncToken.lastIndexOf('/') + 1));
        List<SyncMemoryFile> changed = new ArrayList<SyncMemoryFile>();
        for (SyncMemoryFile file : tracked) {
            // With files at versions 2 and 5 and token 3, only version 5 returns. From 0, deleted
            // files are skipped since the client never saw them.
            if (file.version > since && !(since == 0 && file.changeType == Change.DELETED)) {
                changed.add(file);
            }
        }
        changed.sort(Comparator.comparingLong(f -> f.version));
        boolean more = limit != null && changed.size() > limit;
        if (more) {
            changed = changed.subList(0, limit.intValue());
        }
        // When cut short, the token is the last returned version so the next call resumes after
        // it. For versions 1, 2, 3 and limit 2, the call returns 1 and 2 with token "urn:sync/2"
        // and more set; otherwise the token is the counter.
        long token = more ? changed.get(changed.size() - 1).version : counter;
        return new Changes(changed, "urn:sync/" + token, more);
    }

    @Override
    public String getId() {
        return "id-" + name;
    }

    @Override
    public String getParentId() {
        return "id-root";
    }

    /**
     * File of a {@link SyncMemoryFolder}.
     */
    public static class SyncMemoryFile extends MemoryFile implements ChangedItem, Bind {
        /**
         * CHANGED and version 0 until put or remove stamps the file.
         */
        Change changeType = Change.CHANGED;
        long version;

        public SyncMemoryFile(String name, String text) {
            super(name, text);
        }

        @Override
        public Change getChangeType() {
            return changeType;
        }

        @Override
        public String getId() {
            return "id-" + name;
        }

        @Override
        public String getParentId() {
            // The parent must implement Bind; delete leaves the parent link set, so a removed file
            // still reports its folder's id.
            return ((Bind) parent).getId();
        }
    }
}
