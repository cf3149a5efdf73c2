package com.welvevel.webdav.server.synchronization;

import java.util.Iterator;
import java.util.List;

/**
 * The items that changed since a sync token, with the token that stands for this state.
 */
public final class Changes implements Iterable<ChangedItem> {
    private final List<? extends ChangedItem> items;
    private final String newSyncToken;
    private final boolean moreResults;

    /**
     * @param items        changed items.
     * @param newSyncToken sync token for the state after these changes.
     * @param moreResults  {@code true} when the limit left out more changes.
     */
    public Changes(List<? extends ChangedItem> items, String newSyncToken, boolean moreResults) {
        this.items = items;
        this.newSyncToken = newSyncToken;
        this.moreResults = moreResults;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Iterator<ChangedItem> iterator() {
        return (Iterator<ChangedItem>) items.iterator();
    }

    public String getNewSyncToken() {
        return newSyncToken;
    }

    public boolean getMoreResults() {
        return moreResults;
    }
}
