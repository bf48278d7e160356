package cn.sylatec.medicinehelper.common.util;

public class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * Returns obj, or throws a NullPointerException with the message when it is null.
     */
    public static <T> T requireNonNull(T obj, String message) {
        if (obj == null) {
            throw new NullPointerException(message);
        }
        return obj;
    }
}
