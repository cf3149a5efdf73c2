package com.welvevel.webdav.example;

import com.welvevel.webdav.server.Engine;
import com.welvevel.webdav.server.HierarchyItem;
import com.welvevel.webdav.server.Logger;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Engine that serves the files and folders under a root folder on disk.
 */
public class FileSystemEngine extends Engine {
    private final Path root;
    private final Logger logger;
    private final String license;

    /**
     * @param root    folder to serve
     * @param logger  logger
     * @param license licence text
     */
    public FileSystemEngine(Path root, Logger logger, String license) {
        this.root = root.toAbsolutePath().normalize();
        this.logger = logger;
        this.license = license;
    }

    /**
     * Returns the item at a request path (relative to the context, URL-encoded, query allowed), or
     * {@code null} when there is none.
     */
    @Override
    public HierarchyItem getHierarchyItem(String path) {
        int query = path.indexOf('?');
        String decoded = URLDecoder.decode((query < 0 ? path : path.substring(0, query)).replace("+", "%2B"), StandardCharsets.UTF_8);
        Path file = root.resolve(decoded.replaceFirst("^/+", "")).normalize();
        if (!file.startsWith(root) || !Files.exists(file)) {
            return null;
        }
        return FileSystemItem.create(root, file);
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public String getLicense() {
        return license;
    }
}
