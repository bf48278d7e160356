/*
 * Plain file-system helpers with no shared state: reading UTF-8 text with or without line breaks,
 * measuring a file or directory tree in decimal megabytes, deleting a whole tree or only a
 * directory's direct entries, and copying one file to another. Each method opens and closes its
 * own streams.
 */
package cn.sylatec.medicinehelper.common.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FileUtils {

    public static String readTextFile(String path) throws IOException {
        FileInputStream fileInputStream = new FileInputStream(path);
        InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream, "UTF-8");
        BufferedReader bufferedReader = new BufferedReader(
                inputStreamReader);
        StringBuffer stringBuffer = new StringBuffer();
        String str = null;
        try {
            while ((str = bufferedReader.readLine()) != null) {
                // readLine strips the line terminator, so "\n" is added back. A non-empty file
                // therefore always ends with a newline in the result, and "\r\n" endings come back
                // as "\n".
                stringBuffer.append(str + "\n");
            }
        } finally {
            // The streams are closed in finally, so the file is released even if reading throws.
            fileInputStream.close();
            inputStreamReader.close();
            bufferedReader.close();
        }
        return stringBuffer.toString();
    }

    /**
     * 不保留换行符
     */
    public static String readTextFileConcatenated(String path) throws IOException {
        FileInputStream fileInputStream = new FileInputStream(path);
        InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream, "UTF-8");
        BufferedReader bufferedReader = new BufferedReader(
                inputStreamReader);
        StringBuilder stringBuilder = new StringBuilder();
        String str = null;
        try {
            while ((str = bufferedReader.readLine()) != null) {
                // Lines are joined with no separator, so "ab\ncd" reads as "abcd".
                stringBuilder.append(str);
            }
        } finally {
            fileInputStream.close();
            inputStreamReader.close();
            bufferedReader.close();
        }
        return stringBuilder.toString();
    }

    /**
     * 递归求取文件或目录大小（MB，保留两位小数）
     */
    public static float getFileSizeMb(String path) {
        // Sizes are summed in bytes and converted to megabytes once at the end.
        float size = 0;
        File file = new File(path);
        // A missing path counts as 0.
        if(!file.exists()){
            return 0;
        }
        if (file.isFile()) {
            size = size + file.length();
        } else {
            File[] files = file.listFiles();
            for (File child : files) {
                if (child.isFile()) {
                    size = size + child.length();
                } else {
                    // The recursive call returns megabytes already rounded to two decimals, so it
                    // is multiplied back to bytes. A subdirectory of 1,234,567 bytes therefore
                    // adds about 1,230,000.
                    size = size + getFileSizeMb(child.getAbsolutePath()) * 1000 * 1000;
                }
            }
        }
        // Uses decimal megabytes of 1,000,000 bytes.
        size = size / (1000 * 1000);
        // Rounds to two decimals: 2.345678 becomes round(234.5678) = 235, then 2.35.
        return (float) Math.round(size * 100) / 100;
    }
    /**
     * Deletes the file, or the directory with everything in it. True when nothing is left at the
     * path.
     */
    public static boolean deleteDir(String path) {
        return deleteRecursively(new File(path));
    }

    private static boolean deleteRecursively(File file) {
        // listFiles returns null for a plain file, which ends the recursion. Children go first
        // because a directory must be empty before delete can succeed.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        // Results for the children are ignored. Only whether this path is gone decides the result,
        // so a path that never existed returns true.
        return !file.exists() || file.delete();
    }

    /**
     * 删除指定目录下的文件
     */
    public static boolean deleteDirContents(String sPath) {
        // A missing path or a non-directory returns false.
        File file = new File(sPath);
        if(!file.exists()){
            return false;
        }
        if (!file.isDirectory()) {
            return false;
        }

        File[] files = file.listFiles();

        // Only direct entries are deleted. File.delete fails on a non-empty subdirectory, and the
        // loop stops at the first failure, leaving later entries in place.
        for(File dirFile:files) {
            if(!dirFile.delete()){
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true also when oldPath does not exist, since nothing is copied and nothing throws;
     * it returns false only when an exception is caught.
     */
    public static boolean copyFile(String oldPath, String dstPath) {
        try {
            File oldfile = new File(oldPath);
            if(oldfile.exists()){
                InputStream inStream = new FileInputStream(oldPath);
                FileOutputStream fs = null;
                try {
                    // Opening a FileOutputStream truncates an existing file at dstPath.
                    fs = new FileOutputStream(dstPath);
                    byte[] buffer = new byte[1444];
                    int length;
                    int bytesum = 0;
                    while ( (length = inStream.read(buffer)) != -1) {
                        bytesum += length;
                        System.out.println(bytesum);
                        fs.write(buffer, 0, length);
                    }
                } finally {
                    // The nested finally still closes the output stream when closing the input
                    // throws.
                    try {
                        inStream.close();
                    } finally {
                        if (fs != null) {
                            fs.close();
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
