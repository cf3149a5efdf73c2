/*
 * Base of every in-memory item. It holds the name, the parent link, default dates and a list of
 * dead properties. On top of the parent's children list it builds paths, reads and updates
 * properties, and moves, deletes and copies items. An item with no parent yields "/". moveTo and
 * copyTo first delete any same-named item in the target folder and then add, so an existing target
 * is overwritten. copyTo relies on each subclass's copy for content and adds the properties
 * itself.
 */
package com.welvevel.webdav.server;

import com.welvevel.webdav.server.exceptions.ConflictException;
import com.welvevel.webdav.server.exceptions.ServerException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * In-memory item for tests: name, dates and the item's own properties. Paths are encoded like URLs
 * and folder paths end with '/'.
 */
public abstract class MemoryItem implements HierarchyItem {
    protected String name;
    protected MemoryFolder parent;
    /**
     * Both dates start at the same fixed epoch-millisecond value so results are reproducible until
     * something writes.
     */
    protected long created = 1000000000000L;
    protected long modified = 1000000000000L;
    protected final List<Property> properties = new ArrayList<Property>();

    protected MemoryItem(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public long getCreated() {
        return created;
    }

    @Override
    public long getModified() {
        return modified;
    }

    @Override
    public String getPath() {
        if (parent == null) {
            return "/";
        }
        // '%' is escaped before ' ' so the '%' of "%20" is not escaped again: "a b%" inside folder
        // "docs" gives "/docs/a%20b%25". Folders end with '/'.
        return parent.getPath() + name.replace("%", "%25").replace(" ", "%20") + (this instanceof Folder ? "/" : "");
    }

    @Override
    public List<Property> getProperties(Property[] names) {
        // null means all properties, returned in a new list.
        if (names == null) {
            return new ArrayList<Property>(properties);
        }
        List<Property> found = new ArrayList<Property>();
        for (Property p : properties) {
            for (Property n : names) {
                // Namespaces are compared through String.valueOf, so two null namespaces match.
                if (p.getName().equals(n.getName()) && String.valueOf(p.getNamespace()).equals(String.valueOf(n.getNamespace()))) {
                    found.add(p);
                }
            }
        }
        return found;
    }

    @Override
    public List<Property> getPropertyNames() {
        List<Property> names = new ArrayList<Property>();
        for (Property p : properties) {
            // Name and namespace only, with a null value.
            names.add(Property.create(p.getNamespace(), p.getName(), null));
        }
        return names;
    }

    @Override
    public void updateProperties(Property[] setProperties, Property[] names) {
        // Properties being set are removed first too, so setting one replaces it instead of adding
        // a duplicate.
        List<Property> toRemove = new ArrayList<Property>();
        if (setProperties != null) toRemove.addAll(Arrays.asList(setProperties));
        if (names != null) toRemove.addAll(Arrays.asList(names));
        for (Property r : toRemove) {
            properties.removeIf(p -> p.getName().equals(r.getName()) && String.valueOf(p.getNamespace()).equals(String.valueOf(r.getNamespace())));
        }
        if (setProperties != null) properties.addAll(Arrays.asList(setProperties));
        // Any property update bumps modified, which also changes a MemoryFile's ETag.
        modified = System.currentTimeMillis();
    }

    @Override
    public void moveTo(Folder destFolder, String name) throws ServerException {
        MemoryFolder dest = (MemoryFolder) destFolder;
        if (dest.find(name) != null) {
            // An existing item with the target name is removed before this one arrives.
            dest.find(name).delete();
        }
        // Uses the old parent's list; add then replaces the parent link.
        parent.children.remove(this);
        this.name = name;
        dest.add(this);
    }

    @Override
    public void delete() {
        // Only detaches from the parent's list; descendants still point at this item.
        parent.children.remove(this);
    }

    /** Copy of this item without parent. */
    protected abstract MemoryItem copy(boolean shallow);

    @Override
    public void copyTo(Folder destFolder, String name, boolean shallow) throws ServerException, ConflictException {
        if (destFolder == null) {
            throw new ConflictException();
        }
        MemoryFolder dest = (MemoryFolder) destFolder;
        if (dest.find(name) != null) {
            dest.find(name).delete();
        }
        MemoryItem copy = copy(shallow);
        copy.name = name;
        // The source's Property objects themselves go into the copy's list.
        copy.properties.addAll(properties);
        dest.add(copy);
    }
}
