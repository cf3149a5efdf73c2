package com.welvevel.webdav.server.search;

/**
 * Which parts of an item a SEARCH request looks in.
 */
public final class SearchOptions {
    private final boolean searchName;
    private final boolean searchContent;

    /**
     * @param searchName    {@code true} when the request searches display names.
     * @param searchContent {@code true} when the request searches content.
     */
    public SearchOptions(boolean searchName, boolean searchContent) {
        this.searchName = searchName;
        this.searchContent = searchContent;
    }

    public boolean isSearchName() {
        return searchName;
    }

    public boolean isSearchContent() {
        return searchContent;
    }
}
