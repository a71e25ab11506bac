/*
 * Sorts a File listing with folders ahead of files; within each group, names compare ignoring
 * case, so "Beat" and "beat" compare as equal.
 */
package com.sellavo.seqvence.editors.activities;

import java.io.File;
import java.util.Comparator;

/**
 * Orders folders before files, and each group by name.
 */
class DirectoryComparator implements Comparator<File> {

    final DirectoryListTask task;

    DirectoryComparator(DirectoryListTask task) {
        this.task = task;
    }

    @Override
    public int compare(File a, File b) {
        if (a.isDirectory() != b.isDirectory()) {
            return a.isDirectory() ? -1 : 1;
        }
        return a.getName().compareToIgnoreCase(b.getName());
    }
}
