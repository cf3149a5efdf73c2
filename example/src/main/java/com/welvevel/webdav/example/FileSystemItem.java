/*
 * Base for the file and folder wrappers. It holds the served root and the item's own path, and
 * implements what both kinds share: name, times, URL path, empty property handling, copy, move and
 * delete. create picks the subclass by whether the path is a directory when it is called. copyTo
 * and moveTo first resolve the destination inside a FileSystemFolder, then remove anything already
 * there, so both overwrite.
 */
package com.welvevel.webdav.example;

import com.welvevel.webdav.server.Folder;
import com.welvevel.webdav.server.HierarchyItem;
import com.welvevel.webdav.server.Property;
import com.welvevel.webdav.server.exceptions.ConflictException;
import com.welvevel.webdav.server.exceptions.ServerException;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * File or folder on disk. Properties are not stored: none are listed and updates are ignored.
 */
public abstract class FileSystemItem implements HierarchyItem {
    protected final Path root;
    protected final Path file;

    protected FileSystemItem(Path root, Path file) {
        this.root = root;
        this.file = file;
    }

    /**
     * Returns a {@link FileSystemFolder} or {@link FileSystemFile} for an existing path under the root.
     */
    static FileSystemItem create(Path root, Path file) {
        return Files.isDirectory(file) ? new FileSystemFolder(root, file) : new FileSystemFile(root, file);
    }

    @Override
    public String getName() {
        // The root gets the empty name, not the name of the folder on disk that holds it.
        return file.equals(root) ? "" : file.getFileName().toString();
    }

    @Override
    public long getCreated() throws ServerException {
        try {
            return Files.readAttributes(file, BasicFileAttributes.class).creationTime().toMillis();
        } catch (IOException e) {
            throw new ServerException(e);
        }
    }

    @Override
    public long getModified() throws ServerException {
        try {
            return Files.getLastModifiedTime(file).toMillis();
        } catch (IOException e) {
            throw new ServerException(e);
        }
    }

    /**
     * URL-encoded path from the root; a folder's ends with '/'.
     */
    @Override
    public String getPath() {
        StringBuilder path = new StringBuilder();
        // Relativizing the root against itself gives an empty path whose single element is "",
        // which the check skips. So the root's path becomes "/" through the folder branch below.
        for (Path part : root.relativize(file)) {
            if (!part.toString().isEmpty()) {
                // URLEncoder writes spaces as '+', so they are replaced with %20. "docs/my
                // file.txt" becomes "/docs/my%20file.txt".
                path.append('/').append(URLEncoder.encode(part.toString(), StandardCharsets.UTF_8).replace("+", "%20"));
            }
        }
        // Folders get a trailing slash, so "docs" gives "/docs/".
        return this instanceof Folder ? path.append('/').toString() : path.toString();
    }

    @Override
    public List<Property> getProperties(Property[] names) {
        return Collections.emptyList();
    }

    @Override
    public List<Property> getPropertyNames() {
        return Collections.emptyList();
    }

    @Override
    public void updateProperties(Property[] setProperties, Property[] names) {
    }

    @Override
    public void copyTo(Folder destFolder, String name, boolean shallow) throws ConflictException, ServerException {
        Path target = target(destFolder, name);
        try {
            // Clearing the destination first lets the copy replace an existing item; otherwise
            // Files.copy would throw FileAlreadyExistsException.
            delete(target);
            if (shallow) {
                // For a folder, Files.copy makes only an empty directory, without its contents.
                Files.copy(file, target);
                return;
            }
            try (Stream<Path> paths = Files.walk(file)) {
                // Files.walk yields the start first and each parent before its children, so every
                // directory exists before entries are copied into it. The start relativizes to "",
                // which maps onto target itself.
                for (Path source : (Iterable<Path>) paths::iterator) {
                    Files.copy(source, target.resolve(file.relativize(source).toString()));
                }
            }
        } catch (IOException e) {
            throw new ServerException(e);
        }
    }

    @Override
    public void moveTo(Folder destFolder, String name) throws ConflictException, ServerException {
        Path target = target(destFolder, name);
        try {
            // The same clearing lets Files.move replace an existing destination.
            delete(target);
            Files.move(file, target);
        } catch (IOException e) {
            throw new ServerException(e);
        }
    }

    @Override
    public void delete() throws ServerException {
        try {
            delete(file);
        } catch (IOException e) {
            throw new ServerException(e);
        }
    }

    private Path target(Folder destFolder, String name) throws ConflictException {
        // A destination that isn't a FileSystemFolder has no path on disk to write to, so it is
        // refused as a conflict.
        if (!(destFolder instanceof FileSystemFolder)) {
            throw new ConflictException();
        }
        return ((FileSystemFolder) destFolder).file.resolve(name);
    }

    /**
     * Deletes a file or a folder with all it holds, if it exists.
     */
    private static void delete(Path path) throws IOException {
        if (!Files.exists(path)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(path)) {
            // Reverse order puts each path before its parent folder, so every directory is already
            // empty when Files.delete reaches it.
            for (Path p : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(p);
            }
        }
    }
}
