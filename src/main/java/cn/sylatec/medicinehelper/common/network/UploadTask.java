/*
 * Runs MultipartUploader for a list of paths on the AsyncTask background thread, then reports to
 * UploadCallback from onPostExecute. uploadAll uploads each path in turn with the source flag set
 * and joins the responses. deliverResult treats a null or empty result, or one containing "error",
 * as a failure.
 */
package cn.sylatec.medicinehelper.common.network;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.List;

public class UploadTask extends AsyncTask<String, Void, String> {

    private List<String> paths;
    private String url;
    private UploadCallback callback;

    @Override
    protected String doInBackground(String... params) {
        return uploadAll(params);
    }

    @Override
    protected void onPostExecute(String result) {
        deliverResult(result);
    }

    public UploadTask(List<String> paths, UploadCallback callback) {
        this.paths = paths;
        this.callback = callback;
    }

    // Uploads every path and joins the server responses with "::".
    protected String uploadAll(String... Strings) {
        MultipartUploader uploader = new MultipartUploader();
        // A non-empty url is passed to upload as the file path, and the path list is skipped.
        if (!TextUtils.isEmpty(url)) {
            return uploader.upload(url, true);
        }

        if (paths != null && paths.size() > 0) {
            StringBuilder fullUrl = new StringBuilder();
            String imgUrl = null;
            for (String path : paths) {
                // A failed upload returns null, which is appended as the text "null"; e.g.
                // responses "A\n" and null give "A\n::null".
                imgUrl = uploader.upload(path, true);
                fullUrl.append(imgUrl).append("::");
            }
            // Cuts off the trailing "::" left by the loop.
            String fullUrlStr = fullUrl.substring(0, fullUrl.lastIndexOf("::"));
            return fullUrlStr;
        }

        // A null or empty list ends here, and deliverResult then reports onError("error").
        return null;
    }

    protected void deliverResult(String result) {
        super.onPostExecute(result);

        if (!TextUtils.isEmpty(result)) {
            // The check runs over the joined text, so one response containing "error" makes the
            // whole batch go to onError.
            if (!result.contains("error")) {
                callback.onSuccess(result);
            } else {
                callback.onError(result);
            }
        } else {
            callback.onError("error");
        }

    }

    public interface UploadCallback {
        void onSuccess(String content);

        void onError(String message);
    }
}
