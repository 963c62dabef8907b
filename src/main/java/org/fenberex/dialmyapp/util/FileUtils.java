package org.fenberex.dialmyapp.util;

import android.content.Context;

import java.io.File;

public class FileUtils {

    /**
     * Deletes everything the app keeps in its data folder (files, caches, databases,
     * preferences), except the native libraries.
     */
    public static void clearApplicationData(Context context) {
        // The parent of the files folder is the app's data folder. A null parent or listing does
        // nothing.
        File dataDir = context.getFilesDir().getParentFile();
        String[] children = dataDir == null ? null : dataDir.list();
        if (children == null)
            return;
        for (String child : children) {
            // "lib" is kept. deleteQuietly ignores failures, so some entries may remain.
            if (!child.equals("lib"))
                org.apache.commons.io.FileUtils.deleteQuietly(new File(dataDir, child));
        }
    }
}
