/*
 * Resolves the app's storage folders, creating each one when needed: a seqvence folder under
 * external storage for its files, a Seqvence folder under the public music directory, and a
 * soundgen folder in internal app storage.
 */
package com.sellavo.seqvence.app;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class SeqvenceFiles {
    public static File getFile(Context context, String fileName) {
        // Only the parent folder is created here; the returned file itself may not exist yet.
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "seqvence", fileName);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        return file;
    }

    public static File getRootDir(Context context) {
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "seqvence");
        // mkdirs also returns false when the folder already exists, so this line is logged in that
        // case too; the File is returned either way.
        if (!file.mkdirs()) {
            Log.e("SeqvenceFileSystem", "getFilesRootDir: file.mkdirs()");
        }
        return file;
    }

    public static void ensureSoundgenDir(Context context) {
        String path = context.getFilesDir().getAbsolutePath() + File.separator + "soundgen";
        File file = new File(path);
        if (!file.exists()) {
            file.mkdir();
        }
    }

    public static File getMusicDir(){
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_MUSIC), "Seqvence");
        if (!file.mkdirs()) {
            Log.e("SeqvenceFileSystem", "Directory not created");
        }
        return file;
    }
}
