/*
 * Imports an archive from a content Uri off the UI thread. It empties targetDir, copies the Uri's
 * bytes to copyPath and unzips that file into zipPath. It then hands zipPath, or null when any
 * step failed, to host.loadProjectOrShowError on the UI thread.
 */
package com.sellavo.seqvence.editors.activities;

import android.net.Uri;
import android.os.AsyncTask;

import com.sellavo.seqvence.editors.browser.FileUtils;
import com.sellavo.seqvence.editors.browser.ZipUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Async task to decompress project loaded from URI
 */

class CopyUriTask extends AsyncTask<Uri, Void, String> {

    final MainActivityBase host;
    final String targetDir;
    final String copyPath;
    final String zipPath;

    CopyUriTask(MainActivityBase host, String targetDir, String copyPath, String zipPath) {
        this.host = host;
        this.targetDir = targetDir;
        this.copyPath = copyPath;
        this.zipPath = zipPath;
    }

    @Override
    protected String doInBackground(Uri... params) {
        // Only the first Uri passed to execute is used.
        Uri source = params[0];
        File destDir = new File(targetDir);
        // Parent and target directories are created before listing, so listFiles has a directory
        // to read.
        if (!destDir.getParentFile().exists()) destDir.getParentFile().mkdirs();
        if (!destDir.exists()) destDir.mkdir();

        // delete old files
        for (File f : destDir.listFiles()) FileUtils.deleteRecursively(f);

        String results = null;
        try {
            // The try-with-resources closes both streams before unzip runs, so the copied archive
            // is fully written to disk when it is read.
            try (InputStream input = host.getContentResolver().openInputStream(source);
                 FileOutputStream output = new FileOutputStream(copyPath)) {
                FileUtils.copyStream(input, output);
            }

            String destination = zipPath;

            // results stays null if unzip reports failure or either exception is caught, and that
            // null reaches onPostExecute.
            boolean success = ZipUtils.unzip(copyPath, destination);
            if (success) {
                results = destination;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return results;
    }

    @Override
    protected void onPostExecute(String results) {
        host.loadProjectOrShowError(results);
    }
}
