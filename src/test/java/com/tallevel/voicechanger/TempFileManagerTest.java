/*
 * Robolectric tests of the temp files: starting the app must create the tmp folder with its
 * placeholder files and paths. clearTempFiles must move the old voice-changer folder's contents
 * into tmp only when the external storage write permission is granted. clearTempFiles works
 * through AsyncTask, so the helper swaps in a paused executor and drains it, which makes that work
 * finish before the asserts.
 */
package com.tallevel.voicechanger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.telegram.messenger.ApplicationLoader;

@RunWith(RobolectricTestRunner.class)
public class TempFileManagerTest {
    /**
     * Robolectric builds the application from the manifest, so this is an ApplicationLoader whose
     * onCreate has already run.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final PausedExecutorService executor = new PausedExecutorService();

    @Test
    public void appStartMakesTheTmpFolderItsFilesAndPaths() {
        assertTrue(app instanceof ApplicationLoader);
        File tmp = new File(app.getExternalFilesDir(null), "tmp");
        assertEquals(tmp.getAbsolutePath(), TempFileManager.tempDirPath);
        for (String name : new String[]{"record.wav", "import.tmp", "tmp.wav", "record2.wav", "voice.wav", "voice.mp3"}) {
            assertTrue(name, new File(tmp, name).isFile());
        }
        assertEquals(new File(tmp, "voice.mp3").getAbsolutePath(), TempFileManager.voiceMp3Path);
        assertEquals(new File(tmp, "frame.jpg").getAbsolutePath(), TempFileManager.frameJpgPath);
        // frame.jpg gets a path at start but no file.
        assertFalse(new File(TempFileManager.frameJpgPath).exists());
    }

    @Test
    public void clearTempFilesMovesTheOldFolderOnlyWithThePermission() throws Exception {
        File old = new File(TempFileManager.voiceChangerDirPath);
        new File(old, "sub/deep").mkdirs();
        Files.write(new File(old, "record.wav").toPath(), new byte[]{1, 2, 3});
        Files.write(new File(old, "voice-changer-1.mp3").toPath(), new byte[]{4});
        Files.write(new File(old, "voice-changer-1.mp3.bak").toPath(), new byte[]{5});
        Files.write(new File(old, "sub/deep/other.txt").toPath(), new byte[]{6});
        File tmp = new File(TempFileManager.tempDirPath);
        // tmp is removed first, so its absence afterwards shows that the call without the
        // permission created nothing.
        TempFileManager.deleteRecursively(tmp);

        clearTempFiles();
        assertFalse(tmp.exists());
        // Without the permission the old folder keeps all four entries: three files and the sub
        // folder.
        assertEquals(4, old.list().length);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        clearTempFiles();
        // With the permission tmp is recreated with its .nomedia marker, and record.wav arrives
        // there with its bytes intact.
        assertTrue(new File(tmp, ".nomedia").isFile());
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(TempFileManager.recordWavPath).toPath()));
        // Everything else is gone from the old folder, including the .bak file and the nested
        // sub/deep tree; only the plain mp3 stays.
        assertArrayEquals(new String[]{"voice-changer-1.mp3"}, old.list());

        new File(old, "voice-changer-1.mp3").delete();
        TempFileManager.deleteRecursively(tmp);
        clearTempFiles();
        // Once the old folder has nothing left to keep, the folder itself is removed.
        assertFalse(old.exists());
    }

    private void clearTempFiles() {
        // The override must come before the call so that the task queues on this executor; runAll
        // then executes it on the test thread.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        TempFileManager.clearTempFiles(app);
        executor.runAll();
    }
}
