/*
 * Drives the account screen: it fills a header with the user's name, avatar and
 * professional-membership state, an optional ad banner, a certification entrance and a menu of
 * entries. onViewCreated starts several independent network loads whose callbacks write straight
 * into views and into CommonApplication.userStore, so results arrive in any order. Reward info is
 * the exception: its callback always chains into loadAuditStatus, so an audit result is applied
 * after the reward text. Every click is routed through handleClick by view id. While the fragment
 * is started it also listens for RefreshEvent to reload the membership state.
 */
package cn.sylatec.medicinehelper.user.biz

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cn.sylatec.library.ad.AdManager
import cn.sylatec.medicinehelper.common.CommonApplication
import cn.sylatec.medicinehelper.common.Navigator
import cn.sylatec.medicinehelper.common.activity.WebActivity
import cn.sylatec.medicinehelper.common.base.fragment.BaseFragment
import cn.sylatec.medicinehelper.common.event.RefreshEvent
import cn.sylatec.medicinehelper.common.image.ImageLoader
import cn.sylatec.medicinehelper.common.model.ActivePro
import cn.sylatec.medicinehelper.common.model.MsgResults
import cn.sylatec.medicinehelper.common.model.User
import cn.sylatec.medicinehelper.common.model.user.AuditStatus
import cn.sylatec.medicinehelper.common.model.user.RewardInfo
import cn.sylatec.medicinehelper.common.network.ApiUrls
import cn.sylatec.medicinehelper.common.network.api.DrugService
import cn.sylatec.medicinehelper.common.network.api.SubjectGuideApi
import cn.sylatec.medicinehelper.common.network.api.DxyApi
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback
import cn.sylatec.medicinehelper.common.network.exception.ApiException
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils
import cn.sylatec.medicinehelper.common.util.DateUtils
import cn.sylatec.medicinehelper.common.util.TextHelper
import cn.sylatec.medicinehelper.common.util.UrlUtil
import cn.sylatec.medicinehelper.user.R
import cn.sylatec.medicinehelper.user.biz.pro.NewProEditionActivity
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.android.synthetic.main.fragment_my.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import java.util.Calendar

class MyAccountFragment : BaseFragment() {

    /**
     * Defaults used by the instruction-upload task until loadRewardInfo replaces them with server
     * values; they are passed to Navigator.openTaskSearch.
     */
    var awardAmount = 20
    var claimDay = 2

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // pageName is the page key passed to every AnalyticsUtils.trackEvent call in this class.
        pageName = "my_account"
        return inflater.inflate(R.layout.fragment_my, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The three loads run concurrently; each callback updates only its own views.
        loadProState()
        loadUserInfo()
        loadRewardInfo()
        val avatar = CommonApplication.ssoAvatarUrl
        // The avatar is loaded only when an SSO avatar URL exists and the fragment is attached to
        // an activity.
        if (!avatar.isNullOrEmpty() && activity != null) ImageLoader.loadAvatar(mContext, avatar, my_index_userAvatar)
        refreshAdBanner()
        bindClickListeners()
        loadMessageBadge()
    }

    /**
     * Shows the unread-message dot when the server reports a positive newMessageCount and hides it
     * for zero; errors leave the dot as it is.
     */
    private fun loadMessageBadge() {
        SubjectGuideApi.getInstance().fetchMessages(object : ResultCallback<MsgResults>() {
            override fun onSuccess(msgResults: MsgResults?) {
                msgResults?.results?.let { results ->
                    val newMessageCount = results.newMessageCount
                    view_new_msg.visibility = if (newMessageCount > 0) View.VISIBLE else View.GONE
                }
            }

            override fun onError(e: Throwable?) {}
        })
    }

    /**
     * Every listener only forwards its view id, so click behaviour lives in the single when in
     * handleClick; menu items also get their icon, label and optional mention text here.
     */
    private fun bindClickListeners() {
        iv_message.setOnClickListener { handleClick(R.id.iv_message) }
        iv_setting.setOnClickListener { handleClick(R.id.iv_setting) }
        my_index_userAvatar.setOnClickListener { handleClick(R.id.my_index_userAvatar) }
        cl_edit_info.setOnClickListener { handleClick(R.id.cl_edit_info) }
        cl_pro_state.setOnClickListener { handleClick(R.id.cl_pro_state) }
        iv_dismiss_ad.setOnClickListener { handleClick(R.id.iv_dismiss_ad) }
        cl_hcp_entrance.setOnClickListener { handleClick(R.id.cl_hcp_entrance) }

        item_fav.let {
            it.setIconAndLabel("我的收藏", R.drawable.my_favorite)
            it.setOnClickListener { handleClick(R.id.item_fav) }
        }

        item_subscribe.let {
            it.setIconAndLabel("科室订阅", R.drawable.my_door)
            it.setOnClickListener { handleClick(R.id.item_subscribe) }
        }

        item_update.let {
            it.setIconAndLabel("数据更新", R.drawable.my_data)
            it.setOnClickListener { handleClick(R.id.item_update) }
        }

        item_offline_data.let {
            it.setIconAndLabel("下载离线数据", R.drawable.my_download)
            it.setOnClickListener { handleClick(R.id.item_offline_data) }
        }

        item_task_center.let {
            it.setIconAndLabel("任务中心", R.drawable.my_task)
            it.setMentionIcon(R.drawable.signin_tag)
            it.setOnClickListener { handleClick(R.id.item_task_center) }
        }

        item_task_upload_instruction.let {
            it.setIconAndLabel("传说明书，赚奖励", R.drawable.my_upload)
            it.setOnClickListener { handleClick(R.id.item_task_upload_instruction) }
        }

        item_invite.let {
            it.setIconAndLabel("邀请好友", R.drawable.my_invite)
            it.setMention("邀请好友送好礼")
            it.setOnClickListener { handleClick(R.id.item_invite) }
        }

        item_find_job.let {
            it.setIconAndLabel("找工作", R.drawable.my_work)
            it.setOnClickListener { handleClick(R.id.item_find_job) }
        }

        item_dd_mall.let {
            it.setIconAndLabel("丁当商城", R.drawable.my_mall)
            it.setOnClickListener { handleClick(R.id.item_dd_mall) }
        }
    }

    /**
     * View ids with no branch fall through and do nothing.
     */
    fun handleClick(viewId: Int) {
        when (viewId) {
            R.id.iv_setting -> Navigator.openSetting()

            R.id.iv_message -> {
                AnalyticsUtils.trackEvent(mContext, pageName, "click_my_msg")
                startActivity(MessageCenterActivity.createIntent(mContext))
                // The dot is hidden locally after opening the message center and is not refetched
                // until the view is created again.
                view_new_msg.visibility = View.GONE
            }

            R.id.my_index_userAvatar, R.id.cl_edit_info -> {
                val intent = WebActivity.intentForPageType(mContext, 2)
                intent.putExtra("chg_stt_clr", true)
                val userConfig = CommonApplication.userStore
                // Activated users go to the settings redirect page; others go to the activation
                // page tagged with apppos=8.
                intent.putExtra("url", if (userConfig.isUserActivate) {
                    ApiUrls.getSettingRedirectUrl()
                } else {
                    ApiUrls.getActivateInfoUrl() + "?apppos=8"
                })
                intent.putExtra("title", "完善个人信息")
                startActivity(intent)
            }

            R.id.cl_pro_state -> {
                AnalyticsUtils.trackEvent(mContext, pageName, "upgrade_pro")
                startActivity(Intent(activity, NewProEditionActivity::class.java))
            }

            R.id.cl_hcp_entrance -> {
                val intent = Intent(mContext, PhysicianAuthActivity::class.java)
                intent.putExtra("chg_stt_clr", true)
                // buildCertUrlSuffix also records an analytics event, so building this URL counts
                // as a tracked click.
                intent.putExtra("url", ApiUrls.getDoctorIdentifyUrl() + buildCertUrlSuffix())
                startActivity(intent)
            }

            R.id.iv_dismiss_ad -> {
                ll_ad.visibility = View.GONE
                val appConfig = CommonApplication.configStore
                // Setting isAdShowed makes refreshAdBanner hide the banner on later views for as
                // long as the flag reads true.
                appConfig.isAdShowed = true
            }

            R.id.item_fav -> {
                AnalyticsUtils.trackEvent(mContext, pageName, "click_favorite")
                startActivity(Intent(mContext, MyFavoriteActivity::class.java))
            }

            R.id.item_subscribe -> {
                AnalyticsUtils.trackEvent(mContext, pageName, "check_sub_department")
                val intent = SubjectSubscribeActivity.newIntent(mContext)
                intent.putExtra("chg_stt_clr", true)
                startActivity(intent)
            }

            R.id.item_update -> {
                AnalyticsUtils.trackEvent(mContext, pageName, "click_update_data")
                Navigator.openDataUpdate()
            }

            R.id.item_offline_data -> {
                AnalyticsUtils.trackEvent(mContext, pageName, "click_package_download")
                Navigator.openExtraDbManager()
            }

            R.id.item_task_upload_instruction -> {
                // Uses claimDay and awardAmount, which hold either the defaults or the last
                // positive award from loadRewardInfo.
                Navigator.openTaskSearch(claimDay, awardAmount)
                AnalyticsUtils.trackEvent(mContext, pageName, "click_mission_earn_ding_dang")
            }

            R.id.item_task_center -> {
                Navigator.openTaskCenter()
                AnalyticsUtils.trackEvent(mContext, pageName, "click_my_task")
            }

            R.id.item_invite -> {
                Navigator.openInvite()
                AnalyticsUtils.trackEvent(mContext, pageName, "click_invite")
            }

            R.id.item_find_job -> {
                // Launches a WeChat mini program of release type at the given path through the
                // WeChat Open SDK.
                val api = WXAPIFactory.createWXAPI(activity, "YOUR_WECHAT_APP_ID")
                val req = WXLaunchMiniProgram.Req()
                req.userName = "YOUR_MINI_PROGRAM_ID"
                req.path = "pages/main?page=searchResult?app=drugs"
                req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE
                api.sendReq(req)
                AnalyticsUtils.trackEvent(activity, pageName, "click_job")
            }

            R.id.item_dd_mall -> {
                startActivity(WebActivity.intentForPage(mContext, "丁当商城", ApiUrls.getJumpUrl(), 1))
                AnalyticsUtils.trackEvent(mContext, pageName, "click_dingdang")
            }
        }
    }

    /**
     * The banner is requested only when it has not been dismissed and the fragment is attached;
     * otherwise the container is hidden.
     */
    private fun refreshAdBanner() {
        val appConfig = CommonApplication.configStore
        if (!appConfig.isAdShowed) {
            if (activity != null) showAdBanner()
        } else {
            ll_ad.visibility = View.GONE
        }
    }

    /**
     * The banner becomes visible only when an ad exists and has a non-empty material_src; a
     * missing ad or an empty material hides it.
     */
    private fun showAdBanner() {
        val advertisement = AdManager.getAd(mContext, "16782")
        if (advertisement != null) {
            val materialSrc = advertisement.material_src
            val linkUrl = AdManager.getLinkParam(advertisement.material_url)
            if (!TextUtils.isEmpty(materialSrc)) {
                ll_ad.visibility = View.VISIBLE
                ImageLoader.loadAd(mContext, materialSrc, iv_ad)
                // With an empty link the image is shown but stays unclickable.
                if (!TextUtils.isEmpty(linkUrl)) {
                    iv_ad.setOnClickListener {
                        if (activity == null) return@setOnClickListener
                        AdManager.openMaterial(mContext, advertisement)
                        // An ad whose link matches the doctor-identify URL opens the in-app
                        // certification screen with the same suffix as cl_hcp_entrance; any other
                        // link opens a web page.
                        if (UrlUtil.isSameUrl(ApiUrls.getDoctorIdentifyUrl(), linkUrl)) {
                            val intent = Intent(mContext, PhysicianAuthActivity::class.java)
                            intent.putExtra("chg_stt_clr", true)
                            intent.putExtra("url", ApiUrls.getDoctorIdentifyUrl() + buildCertUrlSuffix())
                            startActivity(intent)
                        } else {
                            val intent = WebActivity.intentForAdPage(mContext, linkUrl)
                            startActivity(intent)
                        }
                    }
                }
            } else {
                ll_ad.visibility = View.GONE
            }
        } else {
            ll_ad.visibility = View.GONE
        }
    }

    /**
     * Chooses apppos=5 for users whose stored auth type is 0 and apppos=6 for everyone else,
     * appending the application's encryptionKey as the ac parameter, and records a matching
     * analytics event each time.
     */
    private fun buildCertUrlSuffix(): String {
        var suffix: String
        val userConfig = CommonApplication.userStore
        if (userConfig.getAuthType(CommonApplication.ssoUserId) == 0) {
            AnalyticsUtils.trackEvent(mContext, pageName, "click_go_cert")
            suffix = "?apppos=5&ac=" + CommonApplication.encryptionKey
        } else {
            AnalyticsUtils.trackEvent(mContext, pageName, "click_cert_center")
            suffix = "?apppos=6&ac=" + CommonApplication.encryptionKey
        }
        return suffix
    }

    /**
     * Called from onViewCreated and again on every RefreshEvent, so the membership block is
     * redrawn each time.
     */
    private fun loadProState() {
        val drugService = DrugService.getInstance()
        val subscribe = drugService.subscribeActivePro(object : ResultCallback<ActivePro>() {
            override fun onSuccess(pro: ActivePro?) {
                if (pro != null) renderProState(pro)
            }

            override fun onError(e: Throwable?) {
                // On failure the stored pro state becomes -1 when the ApiException reports an
                // invalid token and 0 otherwise, and the block is reset to the non-member look.
                CommonApplication.userStore.setProState(CommonApplication.ssoUserId, if (e is ApiException && e.isTokenInvalid) -1 else 0)
                iv_pro_tag.visibility = View.GONE
                pro_state_bg.setBackgroundResource(R.drawable.me_normal_bg)
                iv_pro_icon.setImageResource(R.drawable.me_normal)
                tv_pro_1.text = "专业版会员"
                tv_pro_3.text = "去开通"
                tv_pro_2.text = "获取更多专业性资源"
            }
        })
        addDisposable(subscribe)
    }

    /**
     * Stores pro state 1 for an active member, 2 for a lapsed member with an expiry date, and 0
     * for someone with no expiry date, alongside the matching drawables and texts.
     */
    private fun renderProState(pro: ActivePro) {
        if (pro.isActive) {
            iv_pro_tag.visibility = View.VISIBLE
            pro_state_bg.setBackgroundResource(R.drawable.me_member_bg)
            CommonApplication.userStore.setProState(CommonApplication.ssoUserId, 1)
            iv_pro_icon.setImageResource(R.drawable.me_member)
            tv_pro_1.text = "我的专业版会员"
            tv_pro_3.text = ""
            // Auto-renewing members (androidWithhold and subscribe both true) see the renewal date
            // instead of a countdown.
            if (pro.userProInfoVO.androidWithhold && pro.userProInfoVO.subscribe) {
                val expireDate = formatExpireDate(pro.expireDate)
                tv_pro_2.text = "自动续费，续费时间" + expireDate
            } else {
                val days = DateUtils.daysSince(DateUtils.parseTimestamp(pro.expireDate))
                // The countdown is shown for up to 30 days; for example, daysSince returning 12
                // gives "专业版会员 12 天后到期", while 31 or more switches to the formatted expiry date.
                if (days <= 30) {
                    tv_pro_2.text = "专业版会员 $days 天后到期"
                } else {
                    val expireDate = formatExpireDate(pro.expireDate)
                    tv_pro_2.text = "到期时间：$expireDate"
                }
            }
        } else {
            iv_pro_tag.visibility = View.GONE
            pro_state_bg.setBackgroundResource(R.drawable.me_normal_bg)
            iv_pro_icon.setImageResource(R.drawable.me_normal)
            tv_pro_1.text = "专业版会员"
            tv_pro_3.text = "去开通"
            // A non-member with an expiry date is treated as lapsed and shown the day count from
            // daysSince.
            if (!TextUtils.isEmpty(pro.expireDate)) {
                val days = DateUtils.daysSince(DateUtils.parseTimestamp(pro.expireDate))
                tv_pro_2.text = "已过期 $days 天"
                CommonApplication.userStore.setProState(CommonApplication.ssoUserId, 2)
            } else {
                tv_pro_2.text = "获取更多专业性资源"
                CommonApplication.userStore.setProState(CommonApplication.ssoUserId, 0)
            }
        }
    }

    /**
     * Returns an empty string for empty or unparseable input. Calendar.MONTH is zero-based, hence
     * the +1, and %s adds no zero padding, so month index 2 prints as 3 and single-digit days keep
     * one digit.
     */
    private fun formatExpireDate(s: String): String {
        var expireDate = ""
        if (!TextUtils.isEmpty(s)) {
            val date = TextHelper.parseDate(s)
            if (date != null) {
                val time = date.time
                val calendar = Calendar.getInstance()
                calendar.timeInMillis = time
                val y = calendar.get(Calendar.YEAR)
                val m = calendar.get(Calendar.MONTH) + 1
                val d = calendar.get(Calendar.DAY_OF_MONTH)
                expireDate = String.format("%s-%s-%s", y, m, d)
            }
        }
        return expireDate
    }

    private fun loadUserInfo() {
        val userKey = CommonApplication.ssoUserId
        // userKey is captured before the request, so renderUserInfo stores auth data under this id
        // even though it may overwrite ssoUserId.
        val subscribe = DxyApi.getInstance().fetchDxy(userKey, object : ResultCallback<JsonObject>() {
            override fun onSuccess(jsonObject: JsonObject) {
                renderUserInfo(jsonObject, userKey)
            }

            override fun onError(throwable: Throwable) {
                // Any failure falls back to the nickname and auth state cached from earlier runs.
                showLocalUserInfo()
            }
        })
        addDisposable(subscribe)
    }

    private fun renderUserInfo(jsonObject: JsonObject, userKey: String) {
        // A null result or missing items falls back to cached data; otherwise the response
        // overwrites the cached SSO nickname and user id.
        val user: User? = Gson().fromJson(jsonObject, User::class.java)
        if (user == null || user.items == null) {
            showLocalUserInfo()
        } else {
            CommonApplication.ssoNickname = user.items.nickname
            CommonApplication.ssoUserId = user.items.username
            tv_user_name.text = user.items.nickname
            val actived = user.items.actived
            // 0: not certified, 1: doctor, 2: expert
            var authType = 0
            // The condition holds only when the user is activated and is a doctor or an expert;
            // doctor wins when both flags are set.
            if (actived && (!user.items.actived || user.items.doctor || user.items.expert) && user.items.actived && (user.items.doctor || user.items.expert)) {
                authType = if (user.items.doctor) 1 else 2
            }

            renderHcpEntrance(actived, authType)
            val userConfig = CommonApplication.userStore
            // The activation flag and auth type saved here are what showLocalUserInfo and
            // buildCertUrlSuffix read later.
            userConfig.isUserActivate = user.items.actived
            CommonApplication.userStore.setAuthType(userKey, authType)
            CommonApplication.userStore.setAuthSection(userKey, user.items.section)
        }
    }

    /**
     * Renders the header only from cached state, with no network access.
     */
    private fun showLocalUserInfo() {
        val userKey = CommonApplication.ssoUserId
        val nickname = CommonApplication.ssoNickname
        tv_user_name.text = nickname
        val userConfig = CommonApplication.userStore
        renderHcpEntrance(userConfig.isUserActivate, CommonApplication.userStore.getAuthType(userKey))
    }

    /**
     * The entrance prompts activation first, then certification when the auth type is 0; any
     * certified user (auth type 1 or 2) has the entrance and its spacer hidden.
     */
    private fun renderHcpEntrance(actived: Boolean, authType: Int) {
        if (!actived) {
            tv_hcp_into.text = "去激活"
        } else if (authType == 0) {
            tv_hcp_into.text = "去认证"
        } else {
            view_hcp_space.visibility = View.GONE
            cl_hcp_entrance.visibility = View.GONE
        }
    }

    /**
     * Only a positive award replaces claimDay and awardAmount and sets the mention, for example
     * award 30 shows "30 丁当/篇".
     */
    private fun loadRewardInfo() {
        val subscribe = DrugService.getInstance().subscribeRewardInfo(object : ResultCallback<RewardInfo>() {
            override fun onSuccess(rewardInfo: RewardInfo?) {
                if (rewardInfo != null) {
                    if (rewardInfo.award > 0) {
                        claimDay = rewardInfo.claimDay
                        awardAmount = rewardInfo.award
                        val content = String.format(awardAmount.toString() + " 丁当/篇")
                        item_task_upload_instruction.setMention(content)
                    }
                }
                // loadAuditStatus runs on both success and error, so its mention is applied after
                // the reward mention and replaces it.
                loadAuditStatus()
            }

            override fun onError(e: Throwable?) {
                loadAuditStatus()
            }
        })
        addDisposable(subscribe)
    }

    private fun loadAuditStatus() {
        val subscribe = DrugService.getInstance().subscribeAuditStatus(object : ResultCallback<AuditStatus>() {
            override fun onSuccess(auditStatus: AuditStatus?) {
                // A failed audit that has not been read overrides the upload item's mention; other
                // results keep the reward text.
                if (auditStatus != null && auditStatus.failWithOutReadFlag) {
                    item_task_upload_instruction.setMention("审核未通过")
                }
            }

            override fun onError(throwable: Throwable) {}
        })
        addDisposable(subscribe)
    }

    override fun onStart() {
        super.onStart()
        // Registration is paired with onStop, so RefreshEvent is handled only while the fragment
        // is started.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe
    fun onEvent(event: RefreshEvent) {
        loadProState()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * newInstance takes no arguments and returns a plain instance.
     */
    companion object Factory {
        @JvmStatic
        fun newInstance(): MyAccountFragment {
            return MyAccountFragment()
        }
    }
}
