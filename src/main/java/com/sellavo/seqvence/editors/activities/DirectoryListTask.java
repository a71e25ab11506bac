/*
 * Lists a directory's entries off the UI thread and hands their names to
 * ActivityListFiles.showFiles on the UI thread. The names come in the order set by
 * DirectoryComparator.
 */
package com.sellavo.seqvence.editors.activities;

import android.os.AsyncTask;

import java.io.File;
import java.util.Arrays;

/**
 * Async task that lists the names of a directory's entries in sorted order
 */
class DirectoryListTask extends AsyncTask<String, Void, String[]> {

    final ActivityListFiles activity;

    DirectoryListTask(ActivityListFiles activity) {
        this.activity = activity;
    }

    @Override
    protected String[] doInBackground(String... params) {
        String path = params[0];
        File[] files = new File(path).listFiles();
        // params[0] is the directory path, and only the first parameter is used.
        Arrays.sort(files, new DirectoryComparator(this));

        // Names are copied after sorting, so their order is the comparator's order.
        String results[] = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            results[i] = files[i].getName();
        }

        return results;
    }

    @Override
    protected void onPostExecute(String[] results) {
        activity.showFiles(results);
    }
}
