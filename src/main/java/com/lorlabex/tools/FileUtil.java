package com.lorlabex.tools;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

    /** The child folder of the app's internal files folder, made when missing. */
    public static File getAppFilesDir(Context context, String child) {
        File dir = new File(context.getFilesDir(), child);
        dir.mkdirs();
        return dir;
    }

    /** The child folder of the app's external files folder, or null without external storage. */
    public static File getSdCardDir(Context context, String child) {
        return context.getExternalFilesDir(child);
    }

    /** Deletes what the folder holds, keeping the folder. */
    public static void clearFolder(File folder) {
        File[] files = folder == null ? null : folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            clearFolder(file);
            file.delete();
        }
    }

    /** Copies the rest of in to out, closing neither. */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    /** A file name unique to the URL that keeps its extension: md5 of the URL plus ".ext". */
    public static String buildFileNameFromUrl(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        int dot = name == null ? -1 : name.lastIndexOf('.');
        return KGTools.md5(url) + (dot < 0 ? "" : name.substring(dot));
    }
}
