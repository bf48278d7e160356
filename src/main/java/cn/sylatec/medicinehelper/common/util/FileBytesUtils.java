/*
 * Reads a whole file into one byte array, from either a path or a File.
 */
package cn.sylatec.medicinehelper.common.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileBytesUtils {

    /**
     * Returns the contents of the {@code file} in a byte array.
     */
    public static byte[] readFileBytes(String filePath) throws IOException {
        return readFileBytes(new File(filePath));
    }

    public static byte[] readFileBytes(File file) throws IOException {
        RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r");

        try {
            long longlength = randomAccessFile.length();
            // Arrays are int-indexed, so a file of 2^31 bytes or more changes value in this cast
            // and is rejected.
            int length = (int) longlength;
            if (length != longlength)
                throw new IOException("File size >= 2 GB");
            byte[] data = new byte[length];
            randomAccessFile.readFully(data);
            return data;
        } finally {
            // Closing in finally releases the file on success and on every exception.
            randomAccessFile.close();
        }
    }
}
