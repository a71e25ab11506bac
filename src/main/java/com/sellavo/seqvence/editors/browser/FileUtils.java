/*
 * Static path and file helpers shared by the browsers. Paths that start with a fixed asset prefix
 * are opened and listed through the AssetManager, and all others through java.io, so readBytes and
 * listEntries serve both sources with one string. The name helpers split on the last slash and the
 * last dot. The numbering helpers probe the file system until they find a free name.
 */
package com.sellavo.seqvence.editors.browser;

import android.content.res.AssetManager;
import android.os.Environment;

import co.seqvence.seqvence2.free.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class FileUtils
{

    /**
     * Returns the text after the last slash, or the whole string if there is none: "a/b/c.wav"
     * gives "c.wav".
     */
    public static String getFileName(String path) {
        String result=path;
        int index=path.lastIndexOf("/");
        if (index>=0) {
            result=path.substring(index+1);
        }
        return result;
    }

    /**
     * Example: "a/b/c.wav" gives "c"; a name with no dot comes back unchanged.
     */
    public static String getBaseName(String path) {
        String fileName=getFileName(path);
        return stripExtension(fileName);
    }

    /**
     * Only the part after the last slash is checked, and a dot at position 0 does not count. So
     * ".hidden" and "dir.x/file" give false, while "kit.wav" gives true.
     */
    public static boolean hasExtension(String fileName) {
        boolean result=false;
        int index=fileName.lastIndexOf("/");
        if (index>=0)
            fileName=fileName.substring(index+1);

        int dot=fileName.lastIndexOf(".");

        if (dot>0) {
            result=true;
        }

        return result;
    }

    /**
     * Uses the last dot in the whole string and ignores a leading dot: "kit.wav" gives "wav",
     * while ".wav" and "kit" give "".
     */
    public static String getExtension(String fileName) {
        String ex = "";
        int extPos = fileName.lastIndexOf('.');
        if (extPos>0) {
            ex = fileName.substring(extPos+1);
        }
        return ex;
    }

    /**
     * Asset paths are recognised only by this prefix. isFilePath is its exact negation, so every
     * path is one or the other.
     */
    public static boolean isAssetPath(String path)
    {
        return (path.startsWith("files7cffee04b571"));
    }

    public static boolean isFilePath(String path)
    {
        return (!path.startsWith("files7cffee04b571"));
    }

    /**
     * A null name counts as missing instead of throwing.
     */
    public static boolean fileExists(String pathName) {
        if (null==pathName) return false;
        File file=new File(pathName);
        return file.exists();
    }

    /**
     * Returns the whole content of an asset or file, or null if opening or reading throws an
     * IOException. Both streams are closed in either case.
     */
    public static byte[] readBytes(String path, AssetManager assetManager) {
        byte[] buffer=null;
        InputStream inputStream=null;
        ByteArrayOutputStream baos=null;
        try
        {
            if (isAssetPath(path))
                inputStream= assetManager.open(path);
            else
                inputStream= new FileInputStream(path);

            baos = new ByteArrayOutputStream(8192);
            copyStream(inputStream, baos);
            buffer=baos.toByteArray();
        }
        catch (IOException e)
        {
        }
        finally
        {
            try
            {
                if (null!=inputStream) inputStream.close();
                if (null!=baos) baos.close();
            }
            catch (IOException e)
            {

            }
        }
        return buffer;
    }

    /**
     * Overwrites any existing file. Failures are printed, not thrown, and the result is false.
     */
    public static boolean writeBytes(String filePath, byte[] dataBytes) {
        File file=new File(filePath);

        FileOutputStream stream=null;
        try {
            stream = new FileOutputStream(file);
            stream.write(dataBytes);
            stream.close();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (null!=stream) stream.close();
            } catch (IOException e) {
            }
        }
        return false;
    }

    /**
     * Cuts at the last dot, even one at position 0: "take.01.wav" gives "take.01", ".wav" gives
     * "", and null passes through.
     */
    public static String stripExtension(String fileName) {
        if (null==fileName) return null;

        String result=fileName;
        int index=fileName.lastIndexOf(".");
        if (index>=0) {
            result=fileName.substring(0,index);
        }
        return result;
    }

    /**
     * Probes base-01, base-02 and so on inside path, and returns the first name with no existing
     * file, without the directory. If song-01 exists but song-02 does not, the result is
     * "song-02". Past 99 the number simply grows wider.
     */
    public static String nextFreeName(final String path, String baseFileName) {
        String result=baseFileName;
        int count=1;

        while (true) {
            String fileName=baseFileName+String.format("-%02d", count);
            String filePath=path+File.separator+fileName;
            File file=new File(filePath);
            if (!file.exists()) {
                result=fileName;
                break;
            }
            count++;
        }
        return  result;
    }

    /**
     * Works like nextFreeName but with no dash, and the extension is used only for the check: if
     * Kit01.zip is taken and Kit02.zip is free, it returns "Kit02".
     */
    public static String nextNumberedName(final String path, String baseFileName, String extension) {
        String result=baseFileName;
        int count=1;

        while (true) {
            String fileName=baseFileName+String.format("%02d", count);
            String filePath=path+File.separator+fileName+"."+extension;
            File file=new File(filePath);
            if (!file.exists()) {
                result=fileName;
                break;
            }
            count++;
        }
        return  result;
    }

    /**
     * Returns entry names, not full paths. The result is null if the asset listing throws, and
     * File.list also gives null for a path that is not a readable directory.
     */
    public static String[] listEntries(String path, AssetManager assetManager) {
        String[] result=null;
        try
        {
            if (isAssetPath(path)) {
                result = assetManager.list(path);
            }
            else {
                File file = new File(path);
                result = file.list();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return  result;
    }

    /**
     * Children are deleted before the directory itself, because File.delete does not remove a
     * non-empty directory.
     */
    public static void deleteRecursively(File directory) {
        if (directory.isDirectory()) {
            for (File child: directory.listFiles()) {
                deleteRecursively(child);
            }
        }
        directory.delete();
    }


    /**
     * Copies in 1 KB chunks until end of stream. Neither stream is closed here; that is left to
     * the caller.
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024];

        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }


    /**
     * The storage root is always added, with an icon. Downloads, Music and Documents follow in
     * that order, each only if its folder exists. All of these entries use type 4.
     */
    public static void addStorageLocations(List<BrowserEntry> directoryItems) {
        String storagePath= Environment.getExternalStorageDirectory().getAbsolutePath();
        directoryItems.add(new BrowserEntry("Storage", storagePath, 4, R.drawable.ic_sd_storage_white_24dp));

        File file=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (file.exists()) {
            directoryItems.add(new BrowserEntry("Downloads", file.getAbsolutePath(), 4));
        }
        file=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        if (file.exists()) {
            directoryItems.add(new BrowserEntry("Music", file.getAbsolutePath(), 4));
        }
        file=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        if (file.exists()) {
            directoryItems.add(new BrowserEntry("Documents", file.getAbsolutePath(), 4));
        }
    }

}
