/*
 * Keeps the voice changer's temporary files in one app-specific "tmp" folder and moves old data
 * out of older folders on shared external storage. initTempFiles must run first. It fills the
 * static path fields that clearTempFiles and its background task read, and it creates empty
 * placeholder files. When that tmp folder does not exist, clearTempFiles picks the first older
 * folder that exists. In the background it copies that folder's record.wav into the new folder,
 * deletes everything there except files matching voiceFilePattern, and removes the folder if it is
 * left empty.
 */
package com.tallevel.voicechanger;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.telegram.messenger.BuildVars;
import org.telegram.ui.DirectoryUtils;

public class TempFileManager {
    public static String tempDirPath;
    public static String recordWavPath;
    public static String importTmpPath;
    public static String tmpWavPath;
    public static String record2WavPath;
    public static String voiceWavPath;
    public static String voiceMp3Path;
    public static String frameJpgPath;
    public static String frameTmpPath;

    /**
     * Matched against the whole file name with String.matches, so "voice-changer-1.mp3" is kept
     * during cleanup while "voice-changer-1.wav" is deleted.
     */
    public static String voiceFilePattern = "voice-changer-.*\\.mp3";
    /**
     * Older external-storage folders, checked in order by clearTempFiles: voiceChangerDirPath
     * first, then this one.
     */
    public static String telegramDirPath = new File(Environment.getExternalStorageDirectory(),
            "telegram.plus.mobogram.messenger.proxy.putin.beta"
    ).getAbsolutePath();
    public static String voiceChangerDirPath = new File(new File(Environment.getExternalStorageDirectory(),
            "VoiceChangerWE"), "tmp").getAbsolutePath();
    public static String changedVoiceFileName = "voice_changer_r.mp3";
    public static String normalVoiceFileName = "voice_changer_n.mp3";

    /**
     * Uses the last dot anywhere in the path, so "a/b.wav" gives "wav", "record" gives "", and
     * "dir.v2/file" gives "v2/file".
     */
    public static String getFileExtension(String filePath){
        return filePath.lastIndexOf(".") == -1 ? "" :
                filePath.substring(filePath.lastIndexOf(".") + 1, filePath.length());
    }

    /**
     * An IOException on any file stops the rest, so the later path fields keep their previous
     * values (null on a first run). frame.jpg and frame.tmp only get paths and are never created
     * here.
     */
    public static void initTempFiles(Context context){
        final File tempDir = new File(context.getExternalFilesDir(null),"tmp");
        tempDirPath = tempDir.getAbsolutePath();
        // The mkdirs result is ignored, and a missing folder surfaces as an IOException from
        // createNewFile, which is then logged below.
        tempDir.mkdirs();
        Log.d("DIR", "" + tempDirPath);

        File file;
        try {
            file = new File(tempDirPath,"record.wav");
            if (!file.exists()){
                file.createNewFile();
            }
            recordWavPath = file.getAbsolutePath();

            file = new File(tempDirPath,"import.tmp");
            if (!file.exists()){
                file.createNewFile();
            }
            importTmpPath = file.getAbsolutePath();

            file = new File(tempDirPath,"tmp.wav");
            if (!file.exists()){
                file.createNewFile();
            }
            tmpWavPath = file.getAbsolutePath();

            file = new File(tempDirPath,"record2.wav");
            if (!file.exists()){
                file.createNewFile();
            }
            record2WavPath = file.getAbsolutePath();

            file = new File(tempDirPath,"voice.wav");
            if (!file.exists()){
                file.createNewFile();
            }
            voiceWavPath = file.getAbsolutePath();

            file = new File(tempDirPath,"voice.mp3");
            if (!file.exists()){
                file.createNewFile();
            }
            voiceMp3Path = file.getAbsolutePath();

            frameJpgPath = new File(tempDirPath,"frame.jpg").getAbsolutePath();
            frameTmpPath = new File(tempDirPath,"frame.tmp").getAbsolutePath();
        } catch (IOException e) {
            Log.e("eeee", e.toString());
        }
    }

    /**
     * Overwrites target and returns true only if every read, write and the flush succeed. Any
     * exception, such as a missing source or an unwritable target, returns false and may leave a
     * partial target.
     */
    public static boolean copyFile(Context context, File source, File target) {
        boolean rc;
        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            inputStream = new FileInputStream(source);
            outputStream = new FileOutputStream(target);

            byte[] buf = new byte[4096];
            int numRead;
            while ((numRead = inputStream.read(buf)) > 0) {
                outputStream.write(buf, 0, numRead);
            }

            outputStream.flush();

            rc = true;
        }
        catch(Exception e) {
            rc = false;
        }
        finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return rc;
    }

    /**
     * Also returns true for a missing path or a regular file, and a null listFiles result counts
     * as empty.
     */
    public static boolean isEmptyDirectory(File target){
        if (target.exists() && target.isDirectory()) {
            File[] files = target.listFiles();
            return (files == null || files.length == 0);
        }
        return true;
    }

    public static void clearTempFiles(final Context context){
        File target = null;
        File voiceChangerDir = null;
        // Older folders are searched only when this permission check returns PERMISSION_GRANTED
        // and tempDirPath does not exist yet. Otherwise voiceChangerDir stays null and nothing
        // runs.
        if(android.support.v4.content.a_2.b(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            target = new File(tempDirPath);
            if (!target.exists()) {
                File[] temps = new File[]{
                        new File(voiceChangerDirPath),
                        new File(telegramDirPath)
                };
                // The first existing directory wins, and the loop stops there.
                for (File temp : temps) {
                    if (temp.exists() && temp.isDirectory()) {
                        voiceChangerDir = temp;
                        break;
                    }
                }
            }
        }

        if (voiceChangerDir != null) {
            new AsyncTask<File, Void, Void>() {
                protected Void runClearing(File... dirs) {
                    File target = dirs[0];
                    File voiceChangerDir = dirs[1];

                    // The tmp folder is recreated before the copy because recordWavPath points
                    // inside it.
                    target.mkdirs();
                    DirectoryUtils.prepareDirectory(target, true);
                    File oldRecord = new File(voiceChangerDir,"record.wav");
                    File recordInternal = new File(recordWavPath);
                    // Copying happens before the delete loop because "record.wav" does not match
                    // voiceFilePattern and would otherwise be removed.
                    if(oldRecord.exists() && oldRecord.isFile()){
                        copyFile(context, oldRecord, recordInternal);
                    }
                    File[] files = voiceChangerDir.listFiles();
                    if(files != null){
                        for (File file : files) {
                            // Only regular files whose names match voiceFilePattern survive, and
                            // subdirectories are deleted with their contents.
                            if(!((file.isFile() && file.getName().matches(voiceFilePattern)))){
                                TempFileManager.deleteRecursively(file);
                            }
                        }
                    }
                    // The old folder goes away only if no matching mp3 was kept.
                    if(isEmptyDirectory(voiceChangerDir)){
                        deleteRecursively(voiceChangerDir);
                    }

                    // Debug builds hold the background task for 3 seconds before it finishes.
                    if(BuildVars.DEBUG_VERSION){
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    return null;
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }

                @Override
                protected Void doInBackground(File... params) {
                    return runClearing(params);
                }

                @Override
                protected void onCancelled() {
                    super.onCancelled();
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                }
            }.execute(target, voiceChangerDir);
        }
    }

    /**
     * Depth-first: children are removed before their directory so that the directory is empty when
     * delete is called. A failed delete is ignored.
     */
    public static void deleteRecursively(File target) {
        if (target.isDirectory()) {
            for (File child : target.listFiles()) {
                deleteRecursively(child);
            }
        }
        target.delete();
    }
}
