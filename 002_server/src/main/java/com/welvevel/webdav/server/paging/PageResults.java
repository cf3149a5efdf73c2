package com.welvevel.webdav.server.paging;

import com.welvevel.webdav.server.HierarchyItem;

import java.util.List;

/**
 * One page of items, as {@code Folder.getChildren} and {@code Search.search} return it.
 */
public final class PageResults {
    private final List<? extends HierarchyItem> page;
    private final Long totalItems;

    /**
     * @param page       items on this page.
     * @param totalItems number of items in all pages, or {@code null} when not known.
     */
    public PageResults(List<? extends HierarchyItem> page, Long totalItems) {
        this.page = page;
        this.totalItems = totalItems;
    }

    public List<? extends HierarchyItem> getPage() {
        return page;
    }

    public Long getTotalItems() {
        return totalItems;
    }
}
