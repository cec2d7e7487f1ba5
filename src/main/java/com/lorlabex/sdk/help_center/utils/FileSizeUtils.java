package com.lorlabex.sdk.help_center.utils;

import java.io.File;

public class FileSizeUtils {

    /**
     * The size of a file, or of a folder with everything in it, in the unit asked (1 B, 2 KB,
     * 3 MB, 4 GB); 0 when the path is missing.
     */
    public static double getFileOrFilesSize(String filePath, int sizeType) {
        long size = filePath == null ? 0 : getSize(new File(filePath));
        return sizeType >= 2 && sizeType <= 4 ? size / Math.pow(1024, sizeType - 1) : size;
    }

    private static long getSize(File file) {
        if (file.isDirectory()) {
            long size = 0;
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    size += getSize(child);
                }
            }
            return size;
        }
        return file.length();
    }
}
