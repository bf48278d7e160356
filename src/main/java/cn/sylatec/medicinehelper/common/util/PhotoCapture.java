/*
 * Prepares a camera capture. A lazily created single instance holds the application context and
 * the path of the last image file it created. createCaptureIntent must run before
 * notifyMediaScanner or getImagePath, which read that path. The intent asks the camera app to
 * write into a new empty .jpg in the shared Pictures directory, given to it as a FileProvider
 * content URI.
 */
package cn.sylatec.medicinehelper.common.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 调用系统摄像头并保存图片
 */
public class PhotoCapture {

    private Context context;

    /**
     * 单例的实例对象
     */
    private static PhotoCapture instance;
    /**
     * Set only by createImageFile: null until the first capture intent is built, and replaced by
     * each later one.
     */
    private String imagePath;

    /**
     * 获取上下文环境单例的图片拍摄器
     */
    public static PhotoCapture getInstance(Context context) {
        // Once the instance exists, the context passed on later calls is ignored.
        if (instance == null) {
            instance = new PhotoCapture(context);
        }
        return instance;
    }

    private PhotoCapture(Context context) {
        // Only the application context is kept, so the instance does not hold on to an activity.
        this.context = context.getApplicationContext();
    }

    private File createImageFile() throws IOException {
        // createTempFile adds a random part between the prefix and ".jpg", so two files made
        // within the same second still get distinct names.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date());
        String imageFileName = "IMG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        if (!storageDir.exists()) {
            // mkdir creates only the last path component; if it fails, an IOException with no
            // message is thrown.
            boolean mkdir = storageDir.mkdir();
            if (!mkdir) {
                throw new IOException();
            }
        }
        File image = File.createTempFile(
                imageFileName,  /* 前缀 */
                ".jpg",         /* 后缀 */
                storageDir      /* 目录 */
        );
        imagePath = image.getAbsolutePath();
        return image;
    }

    public Intent createCaptureIntent() throws IOException {
        // 调用系统相机拍照的 Intent
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // When no app can handle the intent, no file is created, the intent is returned without
        // EXTRA_OUTPUT, and imagePath keeps its old value.
        if (takePictureIntent.resolveActivity(context.getPackageManager()) != null) {
            File photoFile = null;
            photoFile = createImageFile();
            if (photoFile != null) {
                // The authority must match a FileProvider declared by the app, otherwise
                // getUriForFile throws.
                Uri photoURI = FileProvider.getUriForFile(context,
                        "cn.sylatec.medicinehelper.fileProvider", photoFile);
                takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            }
        }
        return takePictureIntent;
    }

    /**
     * 通知媒体库扫描拍摄的图片
     */
    public void notifyMediaScanner() {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        // new File(null) throws a NullPointerException, so a capture intent must have been built
        // first.
        File file = new File(imagePath);
        Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }

    /**
     * 图片存放的路径
     */
    public String getImagePath() {
        return imagePath;
    }
}
