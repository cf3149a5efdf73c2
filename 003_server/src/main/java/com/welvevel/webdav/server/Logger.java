package com.welvevel.webdav.server;

/**
 * Server logger.
 */
public interface Logger {
    /**
     * Writes message to debug output.
     * @param message Message to write.
     */
    void logDebug(String message);

    /**
     * Writes error message to the log.
     * @param message Message to write.
     * @param ex exception.
     */
    void logError(String message,  Throwable ex);

    /**
     * Return true if debug enabled.
     * 
     * @return true if debug enabled.
     */

    boolean isDebugEnabled();
}
