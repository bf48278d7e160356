/*
 * Uploads a list of image files one by one on a background thread and reports the result to a
 * callback on the UI thread. doInBackground runs each UploadApi.uploadImage call synchronously and
 * collects the bodies of successful responses. onPostExecute turns a non-empty list into onSuccess
 * and anything else into onError.
 */
package cn.sylatec.library.jsbridge.upload;

import android.content.Context;
import android.os.AsyncTask;

import cn.sylatec.library.jsbridge.model.UploadImageResponse;
import cn.sylatec.library.jsbridge.util.DebugLogger;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class UploadTask extends AsyncTask<String, Void, List<UploadImageResponse>> {

    private Context context;

    private List<String> paths;

    private UploadCallback callback;

    public UploadTask(List<String> paths, UploadCallback callback, Context ctx) {
        this.context = ctx;
        this.paths = paths;
        this.callback = callback;
    }


    @Override
    protected List<UploadImageResponse> doInBackground(String... params) {
        // Paths come from the constructor; the execute() arguments are ignored.
        List<UploadImageResponse> responses = new ArrayList<>();
        if (paths != null) {
            for (String path : paths) {
                try {
                    // a path BitmapUtils could not write is null and fails the whole upload
                    Call<UploadImageResponse> call = UploadApi.uploadImage(context, path);
                    Response<UploadImageResponse> response = call.execute();
                    // A non-successful HTTP response is logged and skipped, so three files with
                    // one server error yield a list of two.
                    if (response.isSuccessful()) {
                        responses.add(response.body());
                    } else {
                        DebugLogger.debug(response.errorBody().toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception stops the remaining uploads and returns null, which
                    // onPostExecute reports as an error even if earlier files were sent.
                    return null;
                }

            }
        }
        return responses;
    }

    @Override
    protected void onPostExecute(List<UploadImageResponse> uploadResult) {
        super.onPostExecute(uploadResult);
        if (callback != null) {
            // Null (an exception) and empty (every response unsuccessful, or no paths) both go to
            // onError with a fixed message.
            if (uploadResult != null && !uploadResult.isEmpty()) {
                callback.onSuccess(uploadResult);
            } else {
                callback.onError("网络错误，请重试");
            }
        }
    }

    public interface UploadCallback{

        void onSuccess(List<UploadImageResponse> result);

        void onError(String msg);

    }
}
