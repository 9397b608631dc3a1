/*
 * Gathers existing, writable storage directories in a fixed order: first the platform's default
 * external storage path, then common mount points, then every path named in a list of environment
 * variables. Each candidate goes through addIfDirectoryExist, which drops exact duplicate path
 * strings. The result therefore holds each path once, in first-found order.
 */
package com.gmail.anolivetree.lib;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class StorageLister {
    static final String[] commonDirs = new String[] {
        "/mnt/ext_card",
        "/mnt/external1",
        "/mnt/external_sd",
        "/mnt/extSdCard",
        "/mnt/sdcard",
        "/mnt/sdcard-ext",
        "/mnt/sdcard/external_sd",
        "/mnt/sdcard/ext_sd",
        "/mnt/storage/sdcard",
        "/mnt/usbdisk",
        "/sdcard/external_sd",
        "/storage/ext_sd",
        "/storage/sdcard0",
        "/storage/sdcard1",
    };

    static final String[] commonEnvs = new String[] {
        "EXTERNAL_ALT_STORAGE",
        "EXTERNAL_REMOVABLE_SDCARD",
        "EXTERNAL_SD_STORAGE",
        "EXTERNAL_STORAGE",
        "EXTERNAL_STORAGE2",
        "EXTERNAL_STORAGE_ALL",
        "EXTERNAL_USB_STORAGE",
        "INTERNAL_STORAGE",
        "SECONDARY_STORAGE",
        "SECOND_VOLUME_STORAGE",
        "THIRD_VOLUME_STORAGE",
    };

    public static ArrayList<String> getDirs() {
        ArrayList<String> dirs = new ArrayList<String>();

        String defaultDir = Environment.getExternalStorageDirectory().getPath();
        Log.i("IS", "defaultDir name: " + defaultDir);
        // The default path is kept as given, while later candidates are canonicalized, and the
        // duplicate check compares these strings exactly.
        addIfDirectoryExist(dirs, defaultDir, false);

        for (String dirName: commonDirs) {
            Log.i("IS", "common name: " + dirName);
            addIfDirectoryExist(dirs, dirName, true);
        }

        for (String env: commonEnvs) {
            String envValue = System.getenv(env);
            Log.i("IS", "envValue: " + env + " " + envValue);
            if (! TextUtils.isEmpty(envValue)) {
                // A value may hold several paths separated by ':' or ';'; e.g. "/a;/b:/c" yields
                // "/a", "/b" and "/c". Empty pieces from "::" are dropped by the emptiness check
                // in addIfDirectoryExist.
                String[] dirNames = envValue.replace(";", ":").split(":");
                if (null != dirNames) {
                    for (String dirName: dirNames) {
                        addIfDirectoryExist(dirs, dirName, true);
                    }
                }
            }
        }

        return dirs;
    }

    /**
     * Returns true only when the path is newly added. An empty or null name, a path that is
     * missing, not a directory or unwritable, a duplicate, or an IOException from canonicalization
     * all return false and leave the list unchanged.
     */
    private static boolean addIfDirectoryExist(List<String> list, String dirName, boolean canonicalize) {
        if (TextUtils.isEmpty(dirName)) {
            return false;
        }

        File dir = new File(dirName);
        if (dir.exists() && dir.isDirectory() && dir.canWrite()) {
            try {
                String path;
                if (canonicalize) {
                    path = dir.getCanonicalPath();
                } else {
                    path = dir.getPath();
                }

                if (! list.contains(path)) {
                    Log.i("IS", "added " + path);
                    list.add(path);
                    return true;
                }
            }
            catch (IOException e) {
            }
        }

        return false;
    }
}
