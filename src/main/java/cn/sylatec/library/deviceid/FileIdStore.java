/*
 * Reads and writes the ID as text under one fixed file name. The internal copy goes in the app's
 * private files directory. The external copies go in a dot-prefixed file inside a given folder.
 * Failures are swallowed: writes just return, and reads return null, so callers treat any failure
 * as "no stored ID".
 */
package cn.sylatec.library.deviceid;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * @Description:设备id 文件写入
 */

public class FileIdStore {

    /**
     * MODE_PRIVATE replaces the whole file, so only the latest ID is kept. The bytes use the
     * platform default charset, while the external files use UTF-8.
     */
    protected static void writeInternalFile(Context context, String content) {
        try {
            FileOutputStream outStream = context.openFileOutput("28f15bc1cf2872ed.txt", Context.MODE_PRIVATE);
            outStream.write(content.getBytes());
            outStream.close();
        } catch (Exception e) {
        }
    }

    protected static String readInternalFile(Context context) {
        String res = null;
        try {
            // A missing file throws FileNotFoundException, an IOException, so the first call on a
            // fresh install returns null.
            FileInputStream inStream = context.openFileInput("28f15bc1cf2872ed.txt");
            ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
            // Copies the file in chunks of up to 100 bytes, so an ID of any length is read in
            // full.
            byte[] buffer = new byte[100];
            int len = 0;
            while ((len = inStream.read(buffer)) != -1) {
                arrayOutputStream.write(buffer, 0, len);
            }
            inStream.close();
            byte[] data = arrayOutputStream.toByteArray();
            res = new String(data);
        } catch (IOException e) {
        }
        return res;
    }

    /**
     * Does nothing when external storage is not mounted. mkdirs creates every missing parent, such
     * as "/dxy" before the package folder.
     */
    protected static void writeExternalFile(String content, String fileFolder) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // 路径
            File path = new File(fileFolder);
            if (!path.exists()) {
                path.mkdirs();
            }

            // The leading dot hides the file from normal directory listings on Unix-like systems.
            File file = new File(fileFolder + "/." + "28f15bc1cf2872ed");
            try {
                if (!file.exists()) {
                    file.createNewFile();
                }
                OutputStreamWriter fileOutputStream = new OutputStreamWriter(new FileOutputStream(file), "utf-8");

                fileOutputStream.write(content);
                fileOutputStream.flush();
                fileOutputStream.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reads in the same folder layout that writeExternalFile uses. Unlike the writer, it calls
     * mkdir, which creates only the last path level.
     */
    protected static String readExternalFile(Context context, String fileFolder) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // 路径
            File path = new File(fileFolder);
            if (!path.exists()) {
                path.mkdir();
            }

            File file = new File(fileFolder + "/." + "28f15bc1cf2872ed");
            StringBuilder strBuilder = new StringBuilder();
            try {
                // A missing file is created empty and the read returns null. A later read of that
                // empty file returns "", which TextUtils.isEmpty also treats as no ID.
                if (!file.exists()) {
                    file.createNewFile();
                    return null;
                }
                InputStream inputStream = new BufferedInputStream(new FileInputStream(file));
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                String inputString;
                // readLine removes line breaks, so text split over several lines is joined into a
                // single string.
                while ((inputString = reader.readLine()) != null) {
                    strBuilder.append(inputString);
                }
                reader.close();
                inputStream.close();
                return strBuilder.toString();
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }
}
