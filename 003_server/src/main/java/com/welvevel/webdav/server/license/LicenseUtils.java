package com.welvevel.webdav.server.license;

/**
 * @hidden
 * License validator internal utilitites
 */
public class LicenseUtils {
    /**
     * @hidden
     */
    public static final String ENGINE_VERSION = "3.2.2435";
}
