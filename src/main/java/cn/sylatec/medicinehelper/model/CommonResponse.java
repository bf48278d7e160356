/*
 * Generic response wrapper with error, success, message and a list of T, plus a helper that loads
 * a serialized List from a file.
 */
package cn.sylatec.medicinehelper.model;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 通用网络返回的对象
 */
public class CommonResponse<T> {

    /**
     * Starts at -1, not the int default 0, until something assigns it.
     */
    public int error = -1;

    public boolean success;

    public String message;

    public ArrayList<T> data;

    /**
     * Deserializes one object from filePath and casts it to List. Any exception, such as a missing
     * file, a corrupt stream or a non-List object, yields an empty ArrayList, and
     * try-with-resources closes both streams.
     */
    public static List read(String filePath) {
        List dataList;
        try (FileInputStream fis = new FileInputStream(filePath);
             ObjectInputStream ois = new ObjectInputStream(fis)) {
            dataList = (List) ois.readObject();
            ois.close();
        } catch (Exception e) {
            //如果出现了序列化失败，则直接在这里new一个空实例
            dataList = new ArrayList();

        }

        return dataList;
    }
}
