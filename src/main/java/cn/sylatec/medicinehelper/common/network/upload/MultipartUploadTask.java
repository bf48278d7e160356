/*
 * Builds and sends a multipart POST for one file. uploadMultipart puts the non-empty string params
 * first, then the file part, and enqueues the call on an OkHttp client. The call returns at once,
 * and the result arrives later on an OkHttp callback thread. Each outcome becomes a pooled
 * Message2 that is handed to the listener.
 */
package cn.sylatec.medicinehelper.common.network.upload;

import android.text.TextUtils;

import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.network.client.HttpClientFactory;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads a file as a multipart form request.
 */

public abstract class MultipartUploadTask implements Runnable {

    /**
     * Content type of the file part itself; the builder sets the form type and boundary of the
     * whole body.
     */
    protected final MediaType mediaType = MediaType.parse("multipart/form-data;boundary=*****");

    /**
     * Read on OkHttp's callback thread; if it is null then, no message is created for that
     * outcome.
     */
    protected MessageListener listener;

    protected void uploadMultipart(final int index,
                                   String name,
                                   String url,
                                   File file,
                                   Map<String, String> params) {
        // Starting from the params builder puts the text fields ahead of the file part in the
        // request body.
        MultipartBody multipartBody = buildFormBody(params)
                .setType(MultipartBody.FORM)
                .addFormDataPart(name, file.getName(), RequestBody.create(mediaType, file))
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(multipartBody)
                .build();
        HttpClientFactory.createClient(CommonApplication.appContext)
                .newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Every IOException, such as a lost connection or a timeout, is reported
                        // with the same fixed text and no detail.
                        if (listener != null) {
                            Message2 message = Message2.obtain();
                            message.index = index;
                            message.what = 244;
                            message.message = "上传失败，请稍后重试";
                            listener.onMessage(message);
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (listener != null) {
                            Message2 message = Message2.obtain();
                            message.index = index;
                            // The body is read in full before the status check; on a non-2xx
                            // status it is replaced by the fixed failure text.
                            String body = response.body().string();
                            // For example, a 200 response gives what 243 with the raw body text,
                            // and a 500 gives 244.
                            message.what = response.isSuccessful() ? 243 : 244;
                            message.message = response.isSuccessful() ? body : "上传失败，请稍后重试";
                            listener.onMessage(message);
                        }
                    }
                });
    }

    private MultipartBody.Builder buildFormBody(Map<String, String> params) {
        MultipartBody.Builder builder = new MultipartBody.Builder();
        // A null or empty map gives an empty builder, so the request carries only the file part.
        if (params == null || params.keySet().size() <= 0) return builder;
        for (String key : params.keySet()) {
            // Entries whose key or value is null or empty are skipped without notice.
            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(params.get(key))) {
                builder.addFormDataPart(key, params.get(key));
            }
        }
        return builder;
    }

    /**
     * Set message listener of upload result
     *
     * @param listener listener
     */
    public void setListener(MessageListener listener) {
        this.listener = listener;
    }

}
