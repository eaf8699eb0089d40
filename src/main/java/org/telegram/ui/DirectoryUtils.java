package org.telegram.ui;

import java.io.File;
import java.io.IOException;

public class DirectoryUtils {
    /**
     * Makes sure the directory exists; with noMedia it also holds an empty ".nomedia" file, so
     * media scanners skip it. Returns false when the directory or that file can't be made.
     */
    public static boolean prepareDirectory(File dir, boolean noMedia) {
        // An existing directory is kept; mkdirs makes missing parents too, and fails when a plain
        // file has this path.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return false;
        }
        if (noMedia) {
            try {
                File marker = new File(dir, ".nomedia");
                // An existing marker is left as it is; createNewFile gives false if one appears
                // between the two calls.
                return marker.exists() || marker.createNewFile();
            } catch (IOException e) {
                return false;
            }
        }
        return true;
    }
}
