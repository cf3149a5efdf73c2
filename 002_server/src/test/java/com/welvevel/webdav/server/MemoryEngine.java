package com.welvevel.webdav.server;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * In-memory engine for tests: items under {@link #root}, a logger that keeps what it is given, and
 * no licence. Handlers come from HandlerFactory as Engine.service takes them, behind the licence
 * check.
 */
public class MemoryEngine extends Engine {
    public final MemoryFolder root = new MemoryFolder("");
    public final List<String> log = new ArrayList<String>();

    private final Logger logger = new Logger() {
        @Override
        public void logDebug(String message) {
            log.add(message);
        }

        @Override
        public void logError(String message, Throwable ex) {
            log.add(message);
        }

        @Override
        public boolean isDebugEnabled() {
            return false;
        }
    };

    @Override
    public HierarchyItem getHierarchyItem(String path) {
        int q = path.indexOf('?');
        String decoded = URI.create((q < 0 ? path : path.substring(0, q)).replace(" ", "%20")).getPath();
        MemoryItem item = root;
        for (String part : decoded.split("/")) {
            if (part.isEmpty()) {
                continue;
            }
            if (!(item instanceof MemoryFolder)) {
                return null;
            }
            item = ((MemoryFolder) item).find(part);
            if (item == null) {
                return null;
            }
        }
        return item;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public String getLicense() {
        return null;
    }
}
