// Stand-in for the outside utilities library's FileUtils: only the members that Log calls.
package com.library.utilities;

import java.io.File;

public class FileUtils {

    public static long getSizeOfFile(File file) {
        return file.length();
    }

    /**
     * Whole megabytes, rounded down.
     */
    public static long getSizeInMegabytes(long bytes) {
        return bytes / (1024 * 1024);
    }

    /**
     * Deletes the files in the folder; the folder itself stays.
     */
    public static void clearFolder(String path) {
        File[] files = new File(path).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile())
                    file.delete();
            }
        }
    }
}
