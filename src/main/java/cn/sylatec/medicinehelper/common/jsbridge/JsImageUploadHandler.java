/*
 * Handles the web page's "imgSelectUpload" call: it parses the options, opens the image picker,
 * then on the picker's result optionally compresses the chosen files and uploads them through
 * UploadManager. The callback id, parsed options and extra form data are kept in fields between
 * invoke and onActivityResult, so the hosting Activity must forward its onActivityResult here.
 * Each item's server response is converted to a JSON object according to the option type and
 * collected into one array. onAllSuccess sends that array back to the page with code 200, while an
 * item failure dismisses the progress dialog and shows a toast.
 */
package cn.sylatec.medicinehelper.common.jsbridge;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.WebView;

import cn.sylatec.library.jsbridge.JsCallbackHelper;
import cn.sylatec.library.jsbridge.WebViewJsBridge;
import cn.sylatec.library.jsbridge.util.JsonUtils;
import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.favorite.FilePaths;
import cn.sylatec.medicinehelper.common.model.JSBrgImgBean;
import cn.sylatec.medicinehelper.common.model.UploadActiveImage;
import cn.sylatec.medicinehelper.common.model.UploadImageBean;
import cn.sylatec.medicinehelper.common.network.ApiUrls;
import cn.sylatec.medicinehelper.common.network.upload.UploadCallback;
import cn.sylatec.medicinehelper.common.network.upload.UploadManager;
import cn.sylatec.medicinehelper.common.takeimage.TakeImageActivity;
import cn.sylatec.medicinehelper.common.util.ImageUtils;
import cn.sylatec.medicinehelper.common.util.ToastUtil;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsImageUploadHandler extends WebViewJsBridge {

    private final int codeFirst = 17;
    /**
     * Only codePick is used; onActivityResult reacts to this request code alone.
     */
    private final int codePick = 18;
    private final int codeThird = 19;
    private final int codeFourth = 20;
    /**
     * State for one request at a time: a second invoke before the picker returns overwrites the
     * options, callback id and extra params of the first.
     */
    private JSBrgImgBean imageOptions;
    private int callbackId;
    private Activity activity;
    /**
     * Used only by type 115020002, where these entries are sent along with the upload to the
     * page-supplied url.
     */
    private Map<String, String> extraParams = new HashMap<>();
    private ProgressDialog progressDialog;

    public JsImageUploadHandler(Activity activity, WebView webView) {
        super(webView);
        this.activity = activity;
        // Created once per handler and reused for every upload; it is dismissed in onAllSuccess or
        // onItemFailure.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("上传图片中，请稍后");
        progressDialog.setIndeterminate(true);
    }

    @Override
    public void invoke(String methodName, String arg, int callbackId) {
        // Matched case-insensitively; every other method name goes to the base bridge unchanged.
        if (methodName.equalsIgnoreCase("imgSelectUpload")) {
            optPictures(arg, callbackId);
        } else {
            super.invoke(methodName, arg, callbackId);
        }
    }

    private void optPictures(String arg, int callbackId) {
        // Stored before parsing, but if arg is not valid JSON or yields no options the method
        // returns without opening the picker and the page is never called back.
        this.callbackId = callbackId;
        JSONObject object = null;
        try {
            object = new JSONObject(arg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (object == null) {
            return;
        }
        imageOptions = new Gson().fromJson(arg, JSBrgImgBean.class);
        if (imageOptions == null) {
            return;
        }
        // Cleared so a request without "data" does not reuse the previous request's map; with
        // "data" the map is replaced by the parsed one.
        extraParams.clear();
        if (object.has("data")) {
            extraParams = new Gson().fromJson(cn.sylatec.medicinehelper.common.util.JsonUtils.getString(object, "data"), new TypeToken<Map<String, String>>() {
            }.getType());
        }

        // The requested maximum count is passed to the picker as its selection limit.
        TakeImageActivity.launch(activity, codePick, imageOptions.maxNumber);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not checked, so any return from the picker that carries an Intent
        // starts an upload; a null Intent does nothing.
        if (requestCode == codePick && data != null) {
            uploadImages(data.getStringArrayExtra("data"));
        }
    }

    private void uploadImages(String[] filePaths) {
        if (filePaths == null || imageOptions == null) {
            return;
        }
        if (progressDialog != null) {
            progressDialog.show();
        }
        // Compression runs only when both dimensions are positive; quality is a fraction scaled to
        // a percentage, e.g. 0.8 becomes 80.
        if (imageOptions.width > 0 && imageOptions.height > 0) {
            filePaths = ImageUtils.compressImages(filePaths, FilePaths.getCacheDir(), imageOptions.width, imageOptions.height, (int) (imageOptions.quality * 100));
        }
        UploadManager manager = null;
        // The type picks the upload target: 1 and 3 pass realName with their own numeric code, 2
        // passes 0, and 115020002 posts to the page's url with extraParams; any other type leaves
        // manager null and returns without uploading or calling back.
        switch (imageOptions.type) {
            case 1:
                manager = new UploadManager(filePaths, 162, imageOptions.realName);
                break;
            case 2:
                manager = new UploadManager(filePaths, 161, 0);
                break;
            case 3:
                manager = new UploadManager(filePaths, 163, imageOptions.realName);
                break;
            case 115020002:
                manager = new UploadManager(filePaths, imageOptions.url, extraParams);
                break;
        }
        if (manager == null) {
            return;
        }
        // Shared by the callbacks below: onItemSuccess appends to it and onAllSuccess sends it.
        final JSONArray images = new JSONArray();

        manager.setListener(new UploadCallback() {
            @Override
            public void onProgress(int index, int progress) {

            }

            @Override
            public void onItemSuccess(int index, String result) {
                // An empty response is skipped, so it adds nothing to the array and raises no
                // failure.
                if (imageOptions != null && !TextUtils.isEmpty(result)) {
                    try {
                        switch (imageOptions.type) {
                            case 1:
                                convertPrivateToParams(result, images);
                                break;
                            case 2:
                                convertPublicParams(result, images);
                                break;
                            case 3:
                                convertToActiveParam(result, images);
                                break;
                            case 115020002:
                                JSONObject object = new JSONObject(result);
                                images.put(object);
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A response that cannot be parsed goes through the same path as a failed
                        // upload: the dialog is dismissed and the message is shown as a toast.
                        onItemFailure(index, "图片上传结果解析失败");
                    }
                }
            }

            @Override
            public void onAllSuccess() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // The page receives {"code":200,"images":[...]}, one entry per successfully parsed
                // item.
                JSONObject object = new JSONObject();
                try {
                    object.put("code", 200);
                    object.put("images", images);
                    JsCallbackHelper.callbackWithJson(mWebView, object, callbackId);
                } catch (JSONException e) {
                }
            }

            @Override
            public void onItemFailure(int index, final String message) {
                // The dialog and toast are handled on the UI thread through runOnUiThread,
                // whichever thread reports the failure.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        ToastUtil.showToast(activity, message);
                    }
                });
            }

        });


    }

    /**
     * Builds a download url from the uploaded id plus the encryption key and access token as query
     * parameters, and emits {url, id} with the id as a string.
     */
    private void convertPrivateToParams(String json, JSONArray arr) throws JSONException {
        UploadImageBean bean = JsonUtils.fromJson(json, UploadImageBean.class);
        if (bean == null) {
            // A null bean is raised as a JSONException so the caller's catch reports it as a
            // failure.
            throw new JSONException(json);
        }
        String url = ApiUrls.getIDxyUrl() + "download/" + bean.getId() + "?ac=" + CommonApplication.encryptionKey + "&token="
                + CommonApplication.ssoAccessToken;
        JSONObject object = new JSONObject();
        object.put("url", url);
        object.put("id", String.valueOf(bean.getId()));
        arr.put(object);
    }

    /**
     * Emits the full url, the file-center id as finalId, the id, and a fixed progress of 100.
     */
    private void convertPublicParams(String json, JSONArray arr) throws JSONException {
        UploadImageBean bean = JsonUtils.fromJson(json, UploadImageBean.class);
        if (bean == null) {
            throw new JSONException(json);
        }
        JSONObject object = new JSONObject();
        object.put("url", bean.getFullUrl());
        object.put("finalId", String.valueOf(bean.getFileCenterId()));
        object.put("id", String.valueOf(bean.getId()));
        object.put("progress", 100);
        arr.put(object);
    }

    /**
     * The id joins three ids with "|"; for example file-center 5, local 7 and card 9 give "5|7|9".
     */
    private void convertToActiveParam(String json, JSONArray arr) throws JSONException {
        UploadActiveImage image = JsonUtils.fromJson(json, UploadActiveImage.class);
        if (image == null) {
            throw new JSONException(json);
        }
        JSONObject object = new JSONObject();
        object.put("url", image.getThumbnailsUrl());
        object.put("id", image.getFileCenterId() + "|" + image.getLocalFileId() + "|" + image.getIdentifyCardId());
        arr.put(object);
    }


}
