/*
 * Builds and prepares file paths under the app's cache directory. getShareImagePath joins the
 * folder from getCacheDirectory, a fixed shareImageSysRef folder and the last path segment from
 * getFileName. It then calls ensureFile, which creates missing parent folders through
 * ensureDirectory before creating an empty file. isValidPath gates both on a non-null, non-empty
 * string.
 */
package com.lorsalin.rummy;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public abstract class FileUtil {
    public static String getCacheDirectory(Context context) {
        final String path;
        // External cache is used when storage is mounted, or when it is built in and not
        // removable; otherwise the internal cache directory is returned.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) {
            path = context.getExternalCacheDir().getPath();
        } else {
            path = context.getCacheDir().getPath();
        }
        return path;
    }

    public static String getShareImagePath(Context context, String path) {
        final String shareImageSysRefPath = getCacheDirectory(context) + "/shareImageSysRef/"
                + getFileName(path);
        // The path is returned whether or not the file could be created.
        ensureFile(shareImageSysRefPath);
        return shareImageSysRefPath;
    }

    public static String getFileName(String path) {
        // For "a/b/c.png" lastIndexOf gives 3, so the result is "c.png"; with no slash it gives -1
        // and the whole string comes back.
        return path.substring(path.lastIndexOf("/") + 1);
    }

    public static long getFileSize(String path) {
        final File file = new File(path);
        if (file.exists() && file.isFile()) {
            return file.length();
        }
        // Missing paths and directories both report 0.
        return 0;
    }

    public static boolean ensureDirectory(String path) {
        if (!isValidPath(path)) {
            return false;
        }
        final File file = new File(path);
        if (!file.exists()) {
            return file.mkdirs();
        }
        return true;
    }

    public static boolean ensureFile(String path) {
        try {
            if (!isValidPath(path)) {
                return false;
            }
            final File file = new File(path);
            if (!file.exists()) {
                return ensureDirectory(file.getParent()) && file.createNewFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public static boolean isValidPath(String path) {
        return path != null && !"".equals(path);
    }
}
