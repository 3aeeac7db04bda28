/*
 * Checks where FileUtil places a share image and how it reports file sizes, using the Robolectric
 * application's cache folders.
 */
package com.lorsalin.rummy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {

    @Test
    public void shareImagePathIsAnEmptyFileInTheCache() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Only the file name of the given path is kept: "shots/hand.png" becomes hand.png under
        // shareImageSysRef in the external cache folder.
        String path = FileUtil.getShareImagePath(context, "shots/hand.png");

        File file = new File(context.getExternalCacheDir(), "shareImageSysRef/hand.png");
        assertEquals(file.getPath(), path);
        // The file is created empty at once, so its size reads 0 until three bytes are written and
        // it reads 3.
        assertTrue(file.isFile());
        assertEquals(0, FileUtil.getFileSize(path));
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        assertEquals(3, FileUtil.getFileSize(path));
    }

    @Test
    public void missingPathsFoldersAndEmptyPathsGiveNothing() {
        File folder = RuntimeEnvironment.getApplication().getCacheDir();
        // A missing file and a folder both give size 0, and an empty path makes ensureFile return
        // false.
        assertEquals(0, FileUtil.getFileSize(new File(folder, "missing.png").getPath()));
        assertEquals(0, FileUtil.getFileSize(folder.getPath()));
        assertFalse(FileUtil.ensureFile(""));
    }
}
