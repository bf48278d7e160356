/*
 * Shows an about screen with a name line and six tappable rows, each bound in setupItems to a
 * listener that passes its view id to onItemSelected. onCreate must set the layout before
 * setupToolbar and setupItems run, because both look up views in it. onItemSelected maps each id
 * to one action: opening a market or web link, running a manual update check, copying a WeChat
 * account to the clipboard and offering to open WeChat, or launching the terms screen. Other code
 * opens the screen through AboutLauncher.start.
 */
package cn.sylatec.medicinehelper.user.biz

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Browser
import android.support.v7.app.AlertDialog
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.TextView
import cn.sylatec.library.update.UpdateChecker
import cn.sylatec.library.update.UpdateConfig
import cn.sylatec.medicinehelper.common.base.activity.BaseSwipeBackActivity
import cn.sylatec.medicinehelper.common.util.ToastUtil
import cn.sylatec.medicinehelper.common.util.WeChatUtil
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView
import cn.sylatec.medicinehelper.user.R
import cn.sylatec.medicinehelper.user.widgets.SimpleItemView
import cn.sylatec.sso.v2.activity.SSODXYServiceTermsActivity
import cn.sylatec.sso.v2.util.DeviceInfo
import com.meituan.android.walle.WalleChannelReader

class AboutActivity : BaseSwipeBackActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout must be set before the setup calls below, because findViewById returns null
        // without it and the !! in setupItems would then throw.
        setContentView(R.layout.activity_about)

        setupToolbar()
        setupItems()
    }

    private fun setupToolbar() {
        val toolbarView = DrugsToolbarView(mContext)
        toolbarView.setTitle("关于用药助手")
        // Hands the layout's Toolbar and the titled DrugsToolbarView to initToolbar from the base
        // class.
        initToolbar(findViewById<View>(R.id.toolbar) as Toolbar, toolbarView)
    }

    private fun setupItems() {
        val nameVersion: TextView = findViewById<TextView>(R.id.tv_name_version)!!
        // The text after the app name and a space comes from DeviceInfo.getDeviceName.
        nameVersion.text = "用药助手 ${DeviceInfo.getDeviceName(this)}"

        // One local is reused for all six rows, so each row's id here must match a branch in
        // onItemSelected. The update and terms rows hide their divider, and the other four show
        // it.
        var simpleItemView: SimpleItemView = findViewById<SimpleItemView>(R.id.item_score)!!
        simpleItemView.setTitle("去评分")
        simpleItemView.setDividerVisible(true)
        simpleItemView.setOnClickListener { onItemSelected(R.id.item_score) }

        simpleItemView = findViewById<SimpleItemView>(R.id.item_update)!!
        simpleItemView.setTitle("检查更新")
        simpleItemView.setDividerVisible(false)
        simpleItemView.setOnClickListener { onItemSelected(R.id.item_update) }

        simpleItemView = findViewById<SimpleItemView>(R.id.item_website)!!
        simpleItemView.setTitle("网址")
        simpleItemView.setDividerVisible(true)
        simpleItemView.setOnClickListener { onItemSelected(R.id.item_website) }

        simpleItemView = findViewById<SimpleItemView>(R.id.item_weixin)!!
        simpleItemView.setTitle("微信公众号")
        simpleItemView.setDividerVisible(true)
        simpleItemView.setOnClickListener { onItemSelected(R.id.item_weixin) }

        simpleItemView = findViewById<SimpleItemView>(R.id.item_email)!!
        simpleItemView.setTitle("客服邮箱")
        simpleItemView.setDividerVisible(true)
        simpleItemView.setOnClickListener { onItemSelected(R.id.item_email) }

        simpleItemView = findViewById<SimpleItemView>(R.id.item_terms)!!
        simpleItemView.setTitle("隐私政策与服务条款")
        simpleItemView.setDividerVisible(false)
        simpleItemView.setOnClickListener { onItemSelected(R.id.item_terms) }
    }

    /**
     * An id with no branch falls through the when and does nothing.
     */
    private fun onItemSelected(id: Int) {
        when (id) {
            R.id.item_score -> {
                // If no installed app can handle the market link, ActivityNotFoundException is
                // caught and the tap has no effect.
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.market_details)))
                    startActivity(intent)
                } catch (ignored: ActivityNotFoundException) {
                }
            }
            R.id.item_update -> {
                ToastUtil.showToast(this, "正在检测版本更新")
                // The channel is read with WalleChannelReader, with "General" as the fallback, and
                // stored in UpdateConfig before checkManually starts the check.
                UpdateConfig.setChannel(WalleChannelReader.getChannel(applicationContext, "General"))
                UpdateChecker.checkManually(this)
            }
            R.id.item_website -> {
                // The website and email rows both go through openUrl, so the scheme of each parsed
                // resource decides which app handles it.
                val uri = Uri.parse(getString(R.string.sso_about_www_url))
                openUrl(uri)
            }
            R.id.item_weixin -> {
                copyWeixinAndPrompt(this)
            }
            R.id.item_email -> {
                val uri = Uri.parse(getString(R.string.sso_about_email_url))
                openUrl(uri)
            }
            R.id.item_terms -> {
                SSODXYServiceTermsActivity.start(this)
            }
        }
    }

    private fun openUrl(uri: Uri) {
        // Catching Throwable means any failure to launch, not only a missing handler, leaves the
        // tap with no effect.
        try {
            val intent = Intent(Intent.ACTION_VIEW, uri)
            // Setting EXTRA_APPLICATION_ID to this package lets a browser reuse one window for
            // links from this app.
            intent.putExtra(Browser.EXTRA_APPLICATION_ID, packageName)
            startActivity(intent)
        } catch (e: Throwable) {
            // ignore.
        }
    }

    /**
     * Listener for the negative button; it does nothing, so the dialog only closes.
     */
    private object NoOpDialogListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
        }
    }

    /**
     * Listener for the positive button; it keeps the Context passed to copyWeixinAndPrompt and
     * opens WeChat through WeChatUtil.
     */
    private class OpenWeChatListener(private val context: Context) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            WeChatUtil.openWeChat(context)
        }
    }

    private fun copyWeixinAndPrompt(context: Context) {
        val weixin = context.getString(R.string.weixin_count)
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The account text from R.string.weixin_count is copied as a plain-text clip with no label
        // before the dialog appears.
        clipboard?.setPrimaryClip(ClipData.newPlainText(null, weixin))

        // The yes button opens WeChat, and the no button only dismisses the dialog.
        AlertDialog.Builder(this).setMessage(R.string.sso_about_wechat_copy)
                .setPositiveButton(R.string.sso_about_wechat_open_wechat_yes, OpenWeChatListener(context))
                .setNegativeButton(R.string.sso_about_wechat_open_wechat_no, NoOpDialogListener).show()
    }

    companion object AboutLauncher {
        @JvmStatic
        fun start(context: Context) {
            val intent = Intent(context, AboutActivity::class.java)
            context.startActivity(intent)
        }
    }

}
