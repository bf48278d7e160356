package cn.sylatec.library.feedback.params;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import cn.sylatec.library.feedback.model.FeedbackDetail;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 本地生成的客服消息，及消息文字的复制
 */
public class FeedbackMessageFactory {

    /**
     * 客服发出的文字消息，时间为当前时间
     */
    public static FeedbackDetail.DataBean createMessage(String content) {
        FeedbackDetail.DataBean bean = new FeedbackDetail.DataBean();
        bean.setFrom(2);
        bean.setType(1);
        bean.setContent(content);
        bean.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date()));
        return bean;
    }

    public static void copyText(Context context, String text) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText("feedback", text));
        }
    }
}
