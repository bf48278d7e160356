package cn.sylatec.medicinehelper.common.webtool;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

import cn.sylatec.library.jsbridge.JsBridgeHandler;

/**
 * Chrome client of the web container that also shows a page's video fullscreen: the normal
 * content is hidden and the video view is put into the fullscreen container until the page or the
 * back key leaves fullscreen.
 */
public class VideoWebChromeClient extends JsBridgeHandler {

    public interface FullscreenListener {
        void onFullscreenChanged(boolean fullscreen);
    }

    private final View nonVideoLayout;
    private final ViewGroup videoLayout;
    private final View loadingView;
    private final VideoEnabledWebView webView;

    private View videoView;
    private CustomViewCallback videoViewCallback;
    private boolean fullscreen;
    private FullscreenListener fullscreenListener;

    public VideoWebChromeClient(View nonVideoLayout, ViewGroup videoLayout, View loadingView,
                                VideoEnabledWebView webView) {
        this.nonVideoLayout = nonVideoLayout;
        this.videoLayout = videoLayout;
        this.loadingView = loadingView;
        this.webView = webView;
    }

    public void setFullscreenListener(FullscreenListener listener) {
        this.fullscreenListener = listener;
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        if (fullscreen) {
            callback.onCustomViewHidden();
            return;
        }
        videoView = view;
        videoViewCallback = callback;
        fullscreen = true;
        nonVideoLayout.setVisibility(View.INVISIBLE);
        videoLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        videoLayout.setVisibility(View.VISIBLE);
        if (fullscreenListener != null) {
            fullscreenListener.onFullscreenChanged(true);
        }
    }

    @Override
    public void onHideCustomView() {
        if (!fullscreen) {
            return;
        }
        fullscreen = false;
        videoLayout.setVisibility(View.INVISIBLE);
        videoLayout.removeView(videoView);
        nonVideoLayout.setVisibility(View.VISIBLE);
        videoView = null;
        if (videoViewCallback != null) {
            videoViewCallback.onCustomViewHidden();
            videoViewCallback = null;
        }
        if (fullscreenListener != null) {
            fullscreenListener.onFullscreenChanged(false);
        }
    }

    @Override
    public View getVideoLoadingProgressView() {
        return loadingView != null ? loadingView : super.getVideoLoadingProgressView();
    }

    /**
     * Leaves fullscreen and returns true when a video is fullscreen; otherwise false, so that the
     * back key does its usual work.
     */
    public boolean handleBackPressed() {
        if (fullscreen) {
            onHideCustomView();
            return true;
        }
        return false;
    }
}
