package cn.sylatec.medicinehelper.common.network.model;

import android.text.TextUtils;

import com.google.gson.l;
import com.google.gson.o;

public class ModelUtil {
    private static final String CODE_SUCCESS = "success";
    private static final String MSG_SUCCESS = "成功";

    private static final String CODE = "code";
    private static final String MESSAGE = "message";
    private static final String DATA = "data";

    /**
     * Either the code or the message matching its success value is enough. RspData.success uses
     * the same rule, so keep them aligned.
     */
    public static boolean success(o json) {
        return json != null &&
                json.a(CODE) &&
                json.a(MESSAGE) &&
                (TextUtils.equals(json.b(CODE).b(), CODE_SUCCESS) ||
                        TextUtils.equals(json.b(MESSAGE).b(), MSG_SUCCESS));
    }

    /**
     * Returns null unless the same success rule holds and data passes its check too.
     */
    public static o parseData(o json) {
        if (json != null &&
                json.a(CODE) &&
                json.a(MESSAGE) &&
                json.a(DATA) &&
                (TextUtils.equals(json.b(CODE).b(), CODE_SUCCESS) ||
                        TextUtils.equals(json.b(MESSAGE).b(), MSG_SUCCESS))) {
            l data = json.b(DATA);
            if (data == null || !data.h())
                return null;
            return data.k();
        }
        return null;
    }

    /**
     * Compares only code; message is ignored.
     */
    public static boolean parseCode(o json, String code) {
        return json != null && json.a(CODE) && TextUtils.equals(json.b(CODE).b(), code);
    }
}
