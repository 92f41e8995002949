package com.sellatia.fakao.util;

import com.sellatia.fakao.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;

public class FileUtil {

    /**
     * Sizes in B, KB, MB or GB with up to two decimals, e.g. 1536 gives "1.5KB".
     */
    public static String formatFileSize(long size) {
        DecimalFormat df = new DecimalFormat("#.##");
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return df.format(size / 1024.0) + "KB";
        } else if (size < 1024 * 1024 * 1024) {
            return df.format(size / 1024.0 / 1024) + "MB";
        } else {
            return df.format(size / 1024.0 / 1024 / 1024) + "GB";
        }
    }

    /**
     * Size of a file, or of everything under a directory; a missing file throws.
     */
    public static long getFileSize(File file) throws Exception {
        if (!file.exists()) {
            throw new IOException("file not found: " + file.getAbsolutePath());
        }
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getFileSize(child);
            }
        }
        return size;
    }

    /**
     * Formatted size of the file or directory at path; "0B" when it cannot be read.
     */
    public static String getAutoFileOrFilesSize(String path) {
        long size = 0;
        try {
            size = getFileSize(new File(path));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return formatFileSize(size);
    }

    public static boolean copyFile(File src, File dest) {
        try {
            return copy(new FileInputStream(src), dest);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Writes the stream into dest and closes it; false when reading or writing fails.
     */
    public static boolean copy(InputStream in, File dest) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(dest);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                in.close();
                if (out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Icon for a chat file message, chosen by the extension of its url or name.
     */
    public static int getFileImg(String url) {
        String name = url == null ? "" : url.toLowerCase();
        if (name.endsWith(".zip") || name.endsWith(".rar")) {
            return R.drawable.file_zip;
        } else if (name.endsWith(".pdf")) {
            return R.drawable.w_file_pdf;
        } else if (name.endsWith(".doc") || name.endsWith(".docx") || name.endsWith(".txt")) {
            return R.drawable.w_file_doc;
        }
        return R.drawable.w_file_other;
    }
}
