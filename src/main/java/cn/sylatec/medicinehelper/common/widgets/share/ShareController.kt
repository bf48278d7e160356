/*
 * Turns share-panel clicks into shares. Each item's type code is routed to a WeChat, Moments or QQ
 * share through ShareDispatcher, or to copying the local image into DCIM. All dispatches use one
 * ShareCallback, built in init, which posts what-codes to a ShareHandler: 1 for error, 2 for
 * cancel, 3 for success. That handler shows toasts on the Looper of the thread that built the
 * controller, and it holds the context only weakly. The current ShareBean supplies titles, links
 * and image paths, and setShareBean can replace it between clicks.
 */
package cn.sylatec.medicinehelper.common.widgets.share

import android.content.Context
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.util.Log
import cn.sylatec.library.share.ShareDispatcher
import cn.sylatec.library.share.SharePlatform
import cn.sylatec.library.share.api.ShareCallback
import cn.sylatec.library.share.model.ShareError
import cn.sylatec.medicinehelper.common.R
import cn.sylatec.medicinehelper.common.model.ShareBean
import cn.sylatec.medicinehelper.common.util.FileUtils
import cn.sylatec.medicinehelper.common.util.ToastUtil
import java.io.File
import java.lang.ref.WeakReference
import java.util.UUID

/**
 * Implements DrugShareView.ShareListener, so a share view can deliver item clicks and cancellation
 * here.
 */
open class ShareController(private val context: Context,
                      bean: ShareBean,
                      val type: Int) : DrugShareView.ShareListener {

    private var shareListener: ShareCallback? = null
    /**
     * Created in init before any click can arrive. Both the share callbacks and the catch block of
     * onShareClick post to it.
     */
    private var handler: ShareHandler? = null

    /**
     * Readable from outside but writable only through setShareBean. Each share reads this field at
     * the moment it is dispatched, so a replaced bean affects later shares only.
     */
    var bean: ShareBean = bean
        private set

    init {
        initHandlerAndListener()
    }

    fun setShareBean(shareBean: ShareBean) {
        this.bean = shareBean
    }

    private fun initHandlerAndListener() {
        handler = ShareHandler(context)
        // The callback itself shows no UI; it only posts codes, and ShareHandler does the toasts
        // on its own Looper thread.
        shareListener = object : ShareCallback {
            override fun onSuccess(platform: SharePlatform) {
                handler?.sendEmptyMessage(3)
                bean?.let {
                    if (type == 1) {
                        TextUtils.isEmpty(it.id)
                    }
                }
            }

            override fun onCancel(platform: SharePlatform) {
                handler?.sendEmptyMessage(2)
            }

            override fun onError(platform: SharePlatform, error: ShareError) {
                // Message.obtain(handler) sets the target. The library's error text is sent as obj
                // so ShareHandler can show it in place of the generic failure string.
                val message = Message.obtain(handler)
                message.what = 1
                message.obj = error.errorMessage
                handler?.sendMessage(message)
            }
        }
    }

    /**
     * Type codes that are not listed are ignored. Any exception is logged and the generic failure
     * toast is shown.
     */
    override fun onShareClick(drugShareItem: ShareItem) {
        try {
            // 1001 微信, 1002 朋友圈, 1003 QQ, 1006 保存图片
            when (drugShareItem.type) {
                // The span value is passed on unchanged: 5 means a link share and 3 means an image
                // share in the platform methods.
                1001 -> shareToWechat(drugShareItem.span)
                1002 -> shareToMoments(drugShareItem.span)
                1003 -> shareToQq(drugShareItem.span)
                1006 -> saveImage(drugShareItem.span)
            }
        } catch (e: Exception) {
            Log.e("ShareController", "onClickShare " + e.toString())
            handler?.sendEmptyMessage(1)
        }
    }

    /**
     * Copies bean.imageLocalPath to DCIM/<random UUID>.png, so each save gets a new file name;
     * span is not read here. A toast with the path appears only when FileUtils.copyFile returns
     * true, and a false result shows nothing.
     */
    private fun saveImage(span: Int) {
        val id = UUID.randomUUID().toString()
        val dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
        val savedPath = dcimDir.absolutePath + File.separator + id + ".png"
        val res = FileUtils.copyFile(bean.imageLocalPath, savedPath)
        if (res) {
            ToastUtil.show(context, "文件已保存在：$savedPath")
        }
    }

    /**
     * Dismissing the share view needs no action from the controller.
     */
    override fun onCancel() {
    }


    /**
     * Builds a new dispatcher bound to the shared callback. Span 5 sends title, description,
     * shareUrl and imageUrl as a link; span 3 sends the local image file. Any other span makes no
     * share call.
     */
    private fun shareToQq(span: Int) {
        val dispatcher = ShareDispatcher(context)
                .setPlatform(SharePlatform.QQ)
                .setCallback(shareListener)

        when (span) {
            5 -> {
                dispatcher.shareLink(bean.title, bean.description, bean.shareUrl, bean.imageUrl)
            }
            3 -> {
                dispatcher.shareImage(bean.imageLocalPath)
            }
        }
    }

    /**
     * Same span handling as shareToQq, sent to the WeChat Moments platform.
     */
    private fun shareToMoments(span: Int) {
        val dispatcher = ShareDispatcher(context)
                .setPlatform(SharePlatform.WECHATMOMENT)
                .setCallback(shareListener)
        when (span) {
            5 -> {
                dispatcher.shareLink(bean.title, bean.description, bean.shareUrl, bean.imageUrl)
            }
            3 -> {
                dispatcher.shareImage(bean.imageLocalPath)
            }
        }
    }

    /**
     * Same span handling as shareToQq, sent to the WeChat chat platform.
     */
    private fun shareToWechat(span: Int) {
        val dispatcher = ShareDispatcher(context)
                .setPlatform(SharePlatform.WECHAT)
                .setCallback(shareListener)
        when (span) {
            5 -> {
                dispatcher.shareLink(bean.title, bean.description, bean.shareUrl, bean.imageUrl)
            }
            3 -> {
                dispatcher.shareImage(bean.imageLocalPath)
            }
        }
    }

    /**
     * Maps what-codes to toasts: 1 shows failure, 2 shows cancel, 3 shows success, and other codes
     * are ignored. The no-argument Handler constructor binds it to the creating thread's Looper.
     */
    class ShareHandler(context: Context) : Handler() {

        private val weakContext: WeakReference<Context> = WeakReference(context)

        override fun handleMessage(msg: Message) {
            // If the context has already been collected, the message is dropped without a toast.
            val context = weakContext.get()
            context?.apply {
                when (msg.what) {
                    1 -> {
                        val obj = msg.obj
                        // For example, onError with errorMessage "x" shows "x". A null obj, as
                        // posted by the catch in onShareClick, or a non-String obj falls back to
                        // share_result_fail.
                        if (obj != null) {
                            if (obj is String) {
                                ToastUtil.showMessage(this, obj)
                            } else {
                                ToastUtil.showRes(this, R.string.share_result_fail)
                            }
                        } else {
                            ToastUtil.showRes(this, R.string.share_result_fail)
                        }
                    }
                    2 -> {
                        ToastUtil.showRes(this, R.string.share_result_cancel)
                    }
                    3 -> {
                        ToastUtil.showRes(this, R.string.share_result_success)
                    }
                }
            }
        }
    }

    companion object
}
