/*
 * Keeps children in insertion order and serves listings from a sorted copy. getChildren orders the
 * copy by name or by content length, slices it by offset and limit, and reports the unpaged total.
 * add sets the parent link that getPath, delete and moveTo rely on, and both create methods go
 * through it. copy rebuilds the subtree recursively for MemoryItem.copyTo.
 */
package com.welvevel.webdav.server;

import com.welvevel.webdav.server.exceptions.ServerException;
import com.welvevel.webdav.server.paging.OrderProperty;
import com.welvevel.webdav.server.paging.PageResults;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * In-memory folder for tests. Children are ordered by name unless an orderby asks for another
 * order; paging takes offset and limit.
 */
public class MemoryFolder extends MemoryItem implements Folder {
    public final List<MemoryItem> children = new ArrayList<MemoryItem>();

    public MemoryFolder(String name) {
        super(name);
    }

    /** Adds a child and returns it. */
    public <T extends MemoryItem> T add(T child) {
        child.parent = this;
        children.add(child);
        return child;
    }

    /**
     * Exact, case-sensitive match; if names repeat, the first child found wins.
     */
    public MemoryItem find(String name) {
        for (MemoryItem child : children) {
            if (child.name.equals(name)) {
                return child;
            }
        }
        return null;
    }

    @Override
    public PageResults getChildren(List<Property> propertiesToReturn, Long offset, Long limit, List<OrderProperty> orderProperties) throws ServerException {
        List<MemoryItem> sorted = new ArrayList<MemoryItem>(children);
        // Only the first order property counts. Any name other than getcontentlength keeps name
        // order, but its direction still applies.
        Comparator<MemoryItem> order = Comparator.comparing(i -> i.name);
        if (orderProperties != null && !orderProperties.isEmpty()) {
            OrderProperty first = orderProperties.get(0);
            if ("getcontentlength".equals(first.getProperty().getName())) {
                // Folders sort as length 0.
                order = Comparator.comparingLong(i -> i instanceof MemoryFile ? ((MemoryFile) i).content.length : 0);
            }
            if (!first.isAscending()) {
                order = order.reversed();
            }
        }
        sorted.sort(order);
        // With 5 children, offset 3 and limit 10, from is 3 and to is 5. An offset past the end
        // yields an empty page, and the total stays 5 either way.
        int from = offset == null ? 0 : (int) Math.min(offset, sorted.size());
        int to = limit == null ? sorted.size() : (int) Math.min(from + limit, sorted.size());
        return new PageResults(sorted.subList(from, to), (long) sorted.size());
    }

    @Override
    public File createFile(String name) {
        return add(new MemoryFile(name));
    }

    @Override
    public Folder createFolder(String name) {
        return add(new MemoryFolder(name));
    }

    @Override
    protected MemoryItem copy(boolean shallow) {
        MemoryFolder copy = new MemoryFolder(name);
        if (!shallow) {
            for (MemoryItem child : children) {
                // Recursing with shallow false copies the whole subtree, each child re-parented to
                // the new folder by add.
                copy.add(child.copy(false)).name = child.name;
            }
        }
        return copy;
    }
}
