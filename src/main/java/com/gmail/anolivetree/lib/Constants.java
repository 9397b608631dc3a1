/*
 * Holds the app name and its external-storage folder path.
 */
package com.gmail.anolivetree.lib;

import android.os.Environment;

public class Constants {
    static final String APPLICATION_NAME = "ImageShrink";

    /**
     * Resolved once at class load, joining storage root and name.
     */
    public static final String PATH = Environment.getExternalStorageDirectory().toString() + "/" + APPLICATION_NAME;

}
