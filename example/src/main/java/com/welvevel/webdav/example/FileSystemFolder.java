/*
 * Lists and creates the entries of one directory on disk. getChildren reads the directory, sorts
 * the paths, wraps each through FileSystemItem.create and returns one page together with the full
 * count. createFile and createFolder add an entry, return it wrapped and turn any IOException into
 * ServerException.
 */
package com.welvevel.webdav.example;

import com.welvevel.webdav.server.File;
import com.welvevel.webdav.server.Folder;
import com.welvevel.webdav.server.Property;
import com.welvevel.webdav.server.exceptions.ServerException;
import com.welvevel.webdav.server.paging.OrderProperty;
import com.welvevel.webdav.server.paging.PageResults;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Folder on disk. Children are listed by name; order properties are not supported.
 */
public class FileSystemFolder extends FileSystemItem implements Folder {

    FileSystemFolder(Path root, Path file) {
        super(root, file);
    }

    @Override
    public PageResults getChildren(List<Property> propertiesToReturn, Long offset, Long limit, List<OrderProperty> orderProperties) throws ServerException {
        try (Stream<Path> paths = Files.list(file)) {
            // Sorting by Path's natural order keeps pages stable between calls, so an offset
            // points to the same entry each time.
            List<FileSystemItem> children = paths.sorted().map(p -> create(root, p)).collect(Collectors.toList());
            // With 5 children, offset 3 and limit 10 give from 3 and to min(13, 5) = 5: two items,
            // total 5. An offset past the end gives an empty page.
            int from = offset == null ? 0 : (int) Math.min(offset, children.size());
            int to = limit == null ? children.size() : (int) Math.min(from + limit, children.size());
            return new PageResults(children.subList(from, to), (long) children.size());
        } catch (IOException e) {
            throw new ServerException(e);
        }
    }

    @Override
    public File createFile(String name) throws ServerException {
        try {
            // createFile fails with FileAlreadyExistsException, an IOException, if the name is
            // taken, so an existing file is never reused here.
            return new FileSystemFile(root, Files.createFile(file.resolve(name)));
        } catch (IOException e) {
            throw new ServerException(e);
        }
    }

    @Override
    public Folder createFolder(String name) throws ServerException {
        try {
            return new FileSystemFolder(root, Files.createDirectory(file.resolve(name)));
        } catch (IOException e) {
            throw new ServerException(e);
        }
    }
}
