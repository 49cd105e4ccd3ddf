// Stand-in for the SDN controller SDK: com.hp.util.FilePathUtils.
package com.hp.util;

import java.io.File;

/**
 * File path helpers.
 */
public final class FilePathUtils {

    private FilePathUtils() {
    }

    /** Returns the part of the path after the last separator, or the whole path if it has none. */
    public static String leafName(String path, char separator) {
        return path.substring(path.lastIndexOf(separator) + 1);
    }

    /** Returns the temporary directory (system property java.io.tmpdir). */
    public static File tmp() {
        return new File(System.getProperty("java.io.tmpdir"));
    }
}
