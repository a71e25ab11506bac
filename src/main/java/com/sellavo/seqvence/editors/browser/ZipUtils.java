/*
 * Zip helpers for a folder tree. collectFiles walks the tree into a list, and zipFiles writes the
 * plain files from that list into a zip beside the folder. addToZip names each entry by its path
 * relative to the folder, and unzip extracts an archive into a target folder. Errors are printed
 * rather than thrown, except in addToZip, which passes them to its caller.
 */
package com.sellavo.seqvence.editors.browser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipUtils
{
    /**
     * Walks depth first, adding each directory before its contents and printing every path. An
     * IOException stops the walk but keeps what was already collected.
     */
    public static void collectFiles(File directory, List<File> files) {
        try {

            for (File file:directory.listFiles()) {
                files.add(file);
                if (file.isDirectory()) {
                    System.out.println("directory:" + file.getCanonicalPath());
                    collectFiles(file, files);
                } else {
                    System.out.println("     file:" + file.getCanonicalPath());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void zipFiles(File directory, List<File> files) {
        try
        {
            // For /x/Song the archive is /x/Song.zip, which overwrites any existing file.
            String zipFileName = directory.getAbsolutePath() + ".zip";

            FileOutputStream fout = new FileOutputStream(zipFileName);
            ZipOutputStream zout = new ZipOutputStream(fout);
            boolean done = false;
            try {
                for (File file : files) {
                    // Directories are skipped, so empty ones do not appear in the archive; files
                    // keep their folders through their entry names.
                    if (!file.isDirectory()) {
                        addToZip(directory,file,zout);
                    }
                }
                zout.close();
                done = true;
            } finally {
                try {
                    zout.close();
                } finally {
                    fout.close();
                    // If writing failed, done is still false and the partial zip is deleted.
                    if (!done) new File(zipFileName).delete();
                }
            }
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }


    public static void addToZip(File directory, File file, ZipOutputStream zout) throws IOException {
        FileInputStream fis = new FileInputStream(file);
        try {
        // Example: directory /a/b and file /a/b/c/d.wav give pathSize 5 and the entry name
        // "c/d.wav". The file must lie inside the directory for this cut to work.
        int pathSize = directory.getCanonicalPath().length()+1;
        int fullSize = file.getCanonicalPath().length();
        String zipFilePath = file.getCanonicalPath().substring(pathSize, fullSize);
        ZipEntry zipEntry = new ZipEntry(zipFilePath);
        zout.putNextEntry(zipEntry);
        byte[] bytes = new byte[1024];
        int length;
        while ((length = fis.read(bytes)) >= 0) {
            zout.write(bytes, 0, length);
        }
        zout.closeEntry();
        } finally {
            fis.close();
        }
    }


    public static boolean unzip(String zipFilePath, String destDirectory) {
        boolean result=false;

        try
        {
            ZipFile zf = new ZipFile(zipFilePath);
            // The trailing separator stops a sibling such as /dest2 from passing the prefix test
            // for /dest.
            String destRoot = new File(destDirectory).getCanonicalPath() + File.separator;
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while (entries.hasMoreElements()) {
                ZipEntry ze = entries.nextElement();
                String zeName=ze.getName();
                File destFile=new File(destDirectory+File.separator+zeName);

                // skip entries that would land outside the target directory
                if (!destFile.getCanonicalPath().startsWith(destRoot)) {
                    continue;
                }

                // Names that end in a slash are directory entries, so they are created and carry
                // no data.
                if (zeName.endsWith("/")) {
                    destFile.mkdirs();
                    continue;
                }

                File file=destFile.getParentFile();
                // Parent folders are created first, because entries may arrive in any order.
                if (null!=file) file.mkdirs();

                InputStream in = zf.getInputStream(ze);

                FileOutputStream out=new FileOutputStream(destFile);
                byte[] buffer = new byte[1024];

                int read = 0;
                while ((read = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, read);
                }
                in.close();
                out.close();
            }

            zf.close();
            // True only if every entry was processed without an IOException; skipped entries do
            // not make it false.
            result=true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return result;
    }



}
