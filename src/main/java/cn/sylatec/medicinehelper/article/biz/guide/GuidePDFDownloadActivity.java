/*
 * Downloads a guide PDF or a super-instruction PDF and then opens it. onCreate reads the extras,
 * starts the fake progress bar and hands FileDownloader a URL, a target file path and a
 * DownloadHandler. The downloader reports back through handler messages. The handler opens the PDF
 * or shows an error toast, then sets a result with "G_PDF_DLD_OK" and finishes the activity.
 * onStop cancels the download.
 */
package cn.sylatec.medicinehelper.article.biz.guide;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.alibaba.android.arouter.facade.annotation.Route;

import cn.sylatec.medicinehelper.article.ArticleResources;
import cn.sylatec.medicinehelper.common.Navigator;
import cn.sylatec.medicinehelper.common.base.activity.BaseActivity;
import cn.sylatec.medicinehelper.common.favorite.FilePaths;
import cn.sylatec.medicinehelper.common.network.ApiUrls;
import cn.sylatec.medicinehelper.common.network.download.FileDownloader;
import cn.sylatec.medicinehelper.common.util.ToastUtil;
import cn.sylatec.medicinehelper.common.widgets.FakeProgressbar;

import java.lang.ref.WeakReference;

@Route(path = "/article/guide/pdfdownload")
public class GuidePDFDownloadActivity extends BaseActivity {

    private FakeProgressbar progressBar;
    private Handler handler;
    private FileDownloader downloader;
    private long guideId;
    private String title;
    private boolean freeGuide;
    private boolean proUser;
    // 1001: guide PDF, 1002: super instruction PDF
    private int pdfType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ArticleResources.ArticleLayout.activity_guide_download);
        progressBar = (FakeProgressbar) findViewById(ArticleResources.ArticleId.progressBar);
        // Defaults to -1 when the caller passes no id.
        guideId = getIntent().getLongExtra("id", -1);
        title = getIntent().getStringExtra("title");
        freeGuide = getIntent().getBooleanExtra("free_g", false);
        proUser = getIntent().getBooleanExtra("pro_u", false);
        // A missing type defaults to the guide PDF.
        pdfType = getIntent().getIntExtra("pdf_type", 1001);
        handler = new DownloadHandler(this);
        progressBar.startFakeProgress();
        startDownload();
    }

    private String buildPath() {
        // Only 1001 selects the guide endpoint. For example, id 42 gives
        // "v1.0/guide/pdf/download/42" for 1001 and "app/si/pdf/42" for any other type.
        return pdfType == 1001 ? "v1.0/guide/pdf/download/" + String.valueOf(guideId) : "app/si/pdf/" + String.valueOf(guideId);
    }

    /**
     * Types other than 1001 and 1002 leave the path empty.
     */
    private String getFilePath() {
        String filePath = "";
        if (pdfType == 1001) {
            filePath = FilePaths.getVersionedGuidePath(guideId);
        } else if (pdfType == 1002) {
            filePath = FilePaths.getSuperInstructionPath(guideId);
        }
        return filePath;
    }

    private void startDownload() {
        downloader = new FileDownloader(mContext);
        // The same 1001 test picks the server. The full URL is that server's base URL with
        // buildPath appended.
        ApiUrls.ServerType serverType = pdfType == 1001 ? ApiUrls.ServerType.TYPE_DRUGS_PRO : ApiUrls.ServerType.TYPE_NEW_DRUGS;
        String fullUrl = ApiUrls.getUrlByType(serverType) + buildPath();
        // The handler is passed so the downloader can post its result messages back to this
        // activity.
        downloader.start(pdfType, serverType, fullUrl, guideId, getFilePath(), handler);
    }

    private void onDownloadSuccess() {
        progressBar.finish();
        openPdf();
    }

    /**
     * Passes the same id, type, title and free/pro flags that came in the intent.
     */
    public void openPdf() {
        Navigator.openPdfDocument(guideId, pdfType, title, freeGuide, proUser);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels the transfer whenever the activity stops, so leaving the screen ends the
        // download.
        if (downloader != null) {
            downloader.cancel();
        }
    }

    /**
     * Static and holding only a weak reference, so queued messages do not keep a finished activity
     * alive.
     */
    private static class DownloadHandler extends Handler {

        private WeakReference<GuidePDFDownloadActivity> activityRef;

        DownloadHandler(GuidePDFDownloadActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Once the activity has been collected, the message is dropped without setting a
            // result.
            if (activityRef == null || activityRef.get() == null) {
                return;
            }

            // Stays false for every message except what == 1.
            boolean downloadStatus = false;

            GuidePDFDownloadActivity mActivity = activityRef.get();
            // 1: download finished, -1: download failed
            switch (msg.what) {
                case 1:
                    mActivity.onDownloadSuccess();
                    downloadStatus = true;
                    break;

                case -1:
                    ToastUtil.showToast(mActivity, mActivity.getString(ArticleResources.ArticleString.str_download_pdf_err));
                    mActivity.progressBar.finish();
                    break;
            }

            // Every message, including one whose what value the switch does not handle, sets
            // RESULT_OK and closes the screen. Only the flag tells the caller whether the download
            // worked.
            Intent intent = new Intent();
            intent.putExtra("G_PDF_DLD_OK", downloadStatus);
            mActivity.setResult(Activity.RESULT_OK, intent);
            mActivity.finish();
        }
    }
}
