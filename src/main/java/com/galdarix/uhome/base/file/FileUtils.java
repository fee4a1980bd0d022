package com.galdarix.uhome.base.file;

import android.content.Context;

import java.io.File;

public class FileUtils {

    /**
     * The app's private files folder.
     */
    public static File getFilesDir(Context context) {
        return context.getFilesDir();
    }
}
