/*
 * Packs the current project for sharing off the UI thread. It empties the destination directory,
 * saves the project into a subfolder named after the engine's data path and zips that folder. The
 * archive path, or an empty string when there is no data path, then goes to
 * host.shareProjectArchive on the UI thread.
 */
package com.sellavo.seqvence.editors.activities;

import android.os.AsyncTask;

import app.context.AudioEngine;

import com.sellavo.seqvence.editors.browser.FileUtils;
import com.sellavo.seqvence.editors.browser.ZipUtils;

import java.io.File;
import java.util.ArrayList;

class ZipFolderTask extends AsyncTask<String, Void, String> {

    final MainActivityBase host;

    ZipFolderTask(MainActivityBase host) {
        this.host = host;
    }

    @Override
    protected String doInBackground(String... params) {
        // params[0] is the directory that receives the saved copy, and only the first parameter is
        // used.
        String destination = params[0];
        String results = "";
        File destDir = new File(destination);
        if (!destDir.getParentFile().exists()) destDir.getParentFile().mkdirs();
        if (!destDir.exists()) destDir.mkdir();

        // delete old files
        for (File f : destDir.listFiles()) FileUtils.deleteRecursively(f);

        // With no data path nothing is saved, and an empty string is passed to shareProjectArchive.
        if (AudioEngine.getInstance().dataPath != null) {

            String sourceName = FileUtils.getFileName(AudioEngine.getInstance().dataPath);
            // For example, destination "/x/share" and a file name "song" give the folder
            // "/x/share/song" and the returned path "/x/share/song.zip".
            File destFile = new File(destDir, sourceName);

            String targetFolder = destFile.getAbsolutePath();
            final boolean silentSave = true;
            // The project is written before files are collected, so the archive contains this
            // fresh copy.
            host.saveProjectFiles(targetFolder, null, silentSave);

            File folder = new File(targetFolder);

            ArrayList<File> files = new ArrayList<>();
            // collectFiles fills the list from the folder, and zipFiles then packs exactly those
            // files.
            ZipUtils.collectFiles(folder, files);
            ZipUtils.zipFiles(folder, files);

            results = folder.getAbsolutePath() + ".zip";
        }

        return results;
    }

    @Override
    protected void onPostExecute(String results) {
        host.shareProjectArchive(results);
    }
}
