package com.sellavo.seqvence.editors.activities;

import com.sellavo.seqvence.editors.browser.FileUtils;
import com.sellavo.seqvence.editors.browser.ZipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Copies the app's folder tree and hands it on as a zip archive.
 */
final class BackupUtils {

    private BackupUtils() {
    }

    /**
     * Copies every folder and file under src into dst; files already in dst are overwritten.
     * Returns false when a file could not be copied.
     */
    static boolean copyTree(String src, String dst) {
        File[] children = new File(src).listFiles();
        if (children == null) return true;
        boolean copied = true;

        new File(dst).mkdirs();
        for (File child : children) {
            File target = new File(dst, child.getName());
            if (child.isDirectory()) {
                copied &= copyTree(child.getAbsolutePath(), target.getAbsolutePath());
            } else {
                try {
                    try (FileInputStream input = new FileInputStream(child);
                         FileOutputStream output = new FileOutputStream(target)) {
                        FileUtils.copyStream(input, output);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    copied = false;
                }
            }
        }
        return copied;
    }

    /**
     * Zips the folder at path into path + ".zip" and shares that archive.
     */
    static void exportArchive(MainActivityBase host, String path) {
        File folder = new File(path);
        ArrayList<File> files = new ArrayList<>();
        ZipUtils.collectFiles(folder, files);
        ZipUtils.zipFiles(folder, files);
        host.shareProjectArchive(folder.getAbsolutePath() + ".zip");
    }
}
