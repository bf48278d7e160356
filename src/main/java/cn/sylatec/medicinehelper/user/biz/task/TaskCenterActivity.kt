/*
 * Shows the user's sign-in progress, an animated "ding dang" balance, and lists of daily and
 * newbie tasks that each lead to another screen. onCreate injects the presenter, hides both task
 * sections, wires the click listeners and asks the presenter for sign info, and the overridden
 * view and listener callbacks then render what arrives. Tapping a task sends it through
 * handleTask, which picks a screen by task type and usually starts it for a result. A later
 * onActivityResult with one of those request codes makes the presenter refresh the balance and
 * reload the tasks. The expandState field is toggled by the finish-rate and arrow clicks and
 * handed back through getTaskCount.
 */
package cn.sylatec.medicinehelper.user.biz.task

import com.alibaba.android.arouter.facade.annotation.Route
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.view.View
import cn.sylatec.medicinehelper.common.CommonApplication
import cn.sylatec.medicinehelper.common.Navigator
import cn.sylatec.medicinehelper.common.activity.WebActivity
import cn.sylatec.medicinehelper.common.base.mvp.BaseMvpActivity
import cn.sylatec.medicinehelper.common.event.RefreshEvent
import cn.sylatec.medicinehelper.common.network.ApiUrls
import cn.sylatec.medicinehelper.common.network.model.sign.SignBean
import cn.sylatec.medicinehelper.common.network.model.sign.TaskBean
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils
import cn.sylatec.medicinehelper.common.util.DensityUtil
import cn.sylatec.medicinehelper.common.util.FragmentUtils
import cn.sylatec.medicinehelper.common.util.StatusBarUtil
import cn.sylatec.medicinehelper.common.util.ToastUtil
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView
import cn.sylatec.medicinehelper.user.R2
import cn.sylatec.medicinehelper.user.biz.PhysicianAuthActivity
import cn.sylatec.medicinehelper.user.biz.task.widget.TaskItemView
import kotlinx.android.synthetic.main.activity_task_center.*
import org.greenrobot.eventbus.EventBus

/**
 * Registers the screen with ARouter under this path, so it can be opened by path string without a
 * direct class reference.
 */
@Route(path = "/user/taskCenter")
class TaskCenterActivity : BaseMvpActivity<SignTaskPresenter>(), View.OnClickListener, SignSuccessDialog.OnSignResultListener, TaskContract.TaskView {

  /**
   * Only 0 and 1 are ever assigned here; it starts at 1, and each finish-rate or arrow click flips
   * it.
   */
  private var expandState = 1
  /**
   * Keeps the most recent balance animation so that onStop can cancel it.
   */
  private var countDownTimer: DingDangCountDownTimer? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setRootView(true)
    setContentView(R2.layout.activity_task_center)
    pageName = "task_center"

    StatusBarUtil.setTransparentStatusBar(this)
    StatusBarUtil.setStatusBarLightText(this)

    // Must run before the presenter.loadSignInfo call below, because that call uses the injected
    // presenter.
    initPresenter()

    // Both task sections start hidden and only appear once renderDailyTasks or renderNewbieTasks
    // receives a non-empty list.
    setDailyTaskVisible(false)
    updateNewbieSection(false, 0, 0)
    bindClickListeners()
    presenter.loadSignInfo()
  }

  private fun initPresenter() {
    TaskComponentImpl.builder()
      .appComponent(createAppComponent())
      .taskModule(TaskModule(this))
      .build()
      .inject(this)
  }

  /**
   * The toolbar starts transparent with a white title and back icon, so it sits over the page
   * header; setToolbarStyle later swaps this look while scrolling.
   */
  override fun createToolbarView(): View {
    return DrugsToolbarView(this).apply {
      setTitle(getString(R2.string.task_center))
      setToolbarBackground(Color.TRANSPARENT)
      setUnderlineVisible(false)
      setTitleTextColor(Color.WHITE)
      setBackIcon(R2.drawable.arrow_back_w)
    }
  }

  private fun bindClickListeners() {
    tv_shop.setOnClickListener(this)
    tv_lottery.setOnClickListener(this)
    tv_record.setOnClickListener(this)
    tv_sign_rule.setOnClickListener(this)
    tv_finish_rate.setOnClickListener(this)
    iv_task_arrow_up.setOnClickListener(this)

    // The switch point is 210dp converted to pixels, for example 630px at a density of 3;
    // scrolling below it turns the toolbar white.
    val toolbarH = DensityUtil.dp2px(mContext, 210f).toFloat()
    // This runs on every scroll change and reapplies the full style each time, even when the side
    // of the threshold has not changed.
    scrollView.viewTreeObserver.addOnScrollChangedListener {
      if (scrollView.scrollY > toolbarH) {
        setToolbarStyle(true)
      } else {
        setToolbarStyle(false)
      }
    }
  }

  /**
   * True gives a white bar and status bar with dark text and icons; false restores the transparent
   * look with white text and icons set in createToolbarView.
   */
  private fun setToolbarStyle(isDark: Boolean) {
    if (isDark) {
      mDrugsToolbarView.setToolbarBackground(Color.WHITE)
      mDrugsToolbarView.setTitleTextColor(Color.parseColor("#333333"))
      mDrugsToolbarView.setBackIcon(R2.drawable.arrow_back)
      mDrugsToolbarView.setUnderlineVisible(true)
      status_bar.setBackgroundColor(ContextCompat.getColor(mContext, R2.color.white))
      StatusBarUtil.setStatusBarDarkText(this)
    } else {
      mDrugsToolbarView.setToolbarBackground(Color.TRANSPARENT)
      mDrugsToolbarView.setTitleTextColor(Color.WHITE)
      mDrugsToolbarView.setBackIcon(R2.drawable.arrow_back_w)
      mDrugsToolbarView.setUnderlineVisible(false)
      status_bar.setBackgroundColor(Color.TRANSPARENT)
      StatusBarUtil.setStatusBarLightText(this)
    }
  }

  private fun setDailyTaskVisible(visible: Boolean) {
    if (visible) {
      tv_task_daily.visibility = View.VISIBLE
    } else {
      tv_task_daily.visibility = View.GONE
    }
  }

  /**
   * The completed and total counts are only used when visible is true, where they fill the
   * finish_rate format string, for example 2 and 5.
   */
  private fun updateNewbieSection(visible: Boolean, completed: Int, total: Int) {
    if (visible) {
      tv_task_new.visibility = View.VISIBLE
      iv_task_arrow_up.visibility = View.VISIBLE
      tv_finish_rate.visibility = View.VISIBLE
      tv_finish_rate.text = getString(R2.string.finish_rate, completed, total)
    } else {
      tv_task_new.visibility = View.GONE
      iv_task_arrow_up.visibility = View.GONE
      tv_finish_rate.visibility = View.GONE
    }
  }

  override fun onStop() {
    super.onStop()
    // Cancelling stops any pending ticks from writing to tv_ding_dang_sum after the activity
    // stops; the animation is not restarted when the screen comes back.
    if (countDownTimer != null) {
      countDownTimer!!.cancel()
    }
  }

  override fun showSignResult(signBean: SignBean) {
    FragmentUtils.addDialogFragment(
      this,
      SignSuccessDialog.newInstance(1, signBean),
      "SignSuccessDialog"
    )
  }

  override fun onSignSuccess(signBean: SignBean) {
    FragmentUtils.addDialogFragment(
      this,
      SignSuccessDialog.newInstance(3, signBean),
      "SignSuccessDialog"
    )
  }

  /**
   * Unlike the two other dialog callbacks, this one also posts RefreshEvent(true) on the default
   * EventBus after showing the dialog.
   */
  override fun onSignFailed(signBean: SignBean) {
    FragmentUtils.addDialogFragment(
      this,
      SignSuccessDialog.newInstance(7, signBean),
      "SignSuccessDialog"
    )
    EventBus.getDefault().post(RefreshEvent(true))
  }

  override fun onSignUpdated(signBean: SignBean) {
    updateSignProgress(signBean)
  }

  override fun showProgress(lastValue: Double, addCount: Int, isAdded: Boolean) {
    startDingDangCountDown(lastValue, addCount, isAdded)
  }

  override fun showTasks(dailyTasks: List<TaskBean>) {
    renderDailyTasks(dailyTasks)
  }

  override fun showTaskPage(newTasks: List<TaskBean>, completed: Int, total: Int) {
    renderNewbieTasks(newTasks, completed, total)
  }

  /**
   * Returns the expand flag (0 or 1), not a number of tasks.
   */
  override fun getTaskCount(): Int {
    return expandState
  }

  /**
   * Passing isRecommend as true skips the per-type click analytics in handleTask, so only this
   * "guess_interested" event is logged, with the position as "day".
   */
  override fun onRecommendClicked(taskBean: TaskBean, position: Int) {
    handleTask(taskBean, true, false)
    val extra = HashMap<String, Any>().apply {
      put("day", position)
    }
    AnalyticsUtils.trackEventWithIdsAndExtra(mContext, pageName, "guess_interested", "",
      taskBean.name, extra)
  }

  override fun onDingDangUpdated(dingDangSum: Double, dingDangAdd: Int) {
    startDingDangCountDown(dingDangSum, dingDangAdd, true)
  }

  private fun updateSignProgress(signBean: SignBean) {
    // Before today's sign-in the reward is subtracted, so a count of 120 with an add of 5 shows
    // "115"; after signing in the full 120 is shown.
    if (signBean.haveSign) {
      tv_ding_dang_sum.text = signBean.dingDangCount.toString() + ""
    } else {
      tv_ding_dang_sum.text = (signBean.dingDangCount - signBean.dingDangAdd).toString()
    }
    taskSignProgressView.setTaskSignProgress(signBean.signDayList)
  }

  /**
   * 启动定时器计算钉当数量最终应该显示的数值.
   *
   * @param lastValue 最终数量
   * @param addCount 增加钉当数量
   * @param isAdded true to count up.
   */
  private fun startDingDangCountDown(lastValue: Double, addCount: Int,
                                     isAdded: Boolean) {
    // 1000ms in total at 100ms per tick gives about ten ticks, which matches the step of one tenth
    // used in onTick; onFinish then writes the exact final value.
    countDownTimer = DingDangCountDownTimer(lastValue, addCount.toFloat(), isAdded, 1000, 100)
    countDownTimer!!.start()
  }

  private fun renderDailyTasks(dailyTasks: List<TaskBean>) {
    if (dailyTasks.isEmpty()) {
      setDailyTaskVisible(false)
      return
    }

    setDailyTaskVisible(true)
    // Old rows are cleared first, so each reload after onActivityResult replaces the list instead
    // of adding to it.
    if (ll_task_daily_container.childCount > 0) {
      ll_task_daily_container.removeAllViews()
    }
    for (bean in dailyTasks) {
      val taskItemView = TaskItemView(mContext)
      taskItemView.bindTask(bean, true)
      // Only tasks with status 1, or of type 1102, get a click handler; all other rows are shown
      // but cannot be tapped.
      if (bean.status == 1 || bean.type == 1102) {
        taskItemView.setOnClickListener(object : View.OnClickListener {
          override fun onClick(v: View) {
            handleTask(bean, false, true)
          }
        })
      }
      ll_task_daily_container.addView(taskItemView)
    }
  }

  private fun renderNewbieTasks(newTasks: List<TaskBean>, completed: Int, total: Int) {
    // An empty list hides the whole newbie header, arrow and finish rate, and drops the old rows.
    if (newTasks.isEmpty()) {
      // The total is passed along, but it is ignored because visible is false.
      updateNewbieSection(false, 0, total)
      ll_task_newbie_container.removeAllViews()
      return
    }
    updateNewbieSection(true, completed, total)
    if (ll_task_newbie_container.childCount > 0) {
      ll_task_newbie_container.removeAllViews()
    }
    for (bean in newTasks) {
      val taskItemView = TaskItemView(mContext)
      taskItemView.bindTask(bean, false)
      // Newbie rows respond to taps only when their status is 1, and they are always handled as
      // non-daily.
      if (bean.status == 1) {
        taskItemView.setOnClickListener(object : View.OnClickListener {
          override fun onClick(v: View) {
            handleTask(bean, false, false)
          }
        })
      }
      ll_task_newbie_container.addView(taskItemView)
    }
  }

  /**
   * Chooses the action by taskBean.type, and any type not listed opens taskBean.url as an ad page
   * with request code 49374. Each listed branch logs its click event only when isRecommend is
   * false, and isDailyTask only changes the "type" extra for type 2.
   */
  private fun handleTask(taskBean: TaskBean, isRecommend: Boolean, isDailyTask: Boolean) {
    when (taskBean.type) {
      2 -> {
        val appConfig = CommonApplication.configStore
        val articleId = appConfig.firstQaArticleId
        // A cached article id of zero or less shows a toast instead of opening anything, but the
        // click is still logged.
        if (articleId > 0) {
          Navigator.openArticleDetailForResult(this@TaskCenterActivity,
            49361, articleId, "task_center")
        } else {
          ToastUtil.showToast(mContext, "暂无缓存问答文章，请稍后重试")
        }
        if (!isRecommend) {
          val eventExtra = HashMap<String, Any>()
          eventExtra["type"] = if (isDailyTask) "daily" else "new"
          AnalyticsUtils.trackEventWithExtra(mContext, pageName, "click_join_qa", eventExtra)
        }
      }
      3 -> {
        val appConfig = CommonApplication.configStore
        val articleId = appConfig.firstNewArticleId
        if (articleId > 0) {
          Navigator.openArticleDetailForResult(this@TaskCenterActivity,
            49361, articleId, "task_center")
        } else {
          ToastUtil.showToast(mContext, "暂无缓存文章，请稍后重试")
        }
        if (!isRecommend) {
          AnalyticsUtils.trackEvent(mContext, pageName, "click_share_news")
        }
      }
      5 -> {
        //专业用户认证
        val starter = Intent(mContext, PhysicianAuthActivity::class.java)
        starter.putExtra("chg_stt_clr", true)
        var doctorAuthUrl: String
        // The task's own URL takes priority; otherwise an activated user goes to the identify page
        // with apppos=7 and the encryption key as "ac", and a user who is not activated goes to
        // the activation page with apppos=10.
        doctorAuthUrl = if (!TextUtils.isEmpty(taskBean.url)) {
          taskBean.url
        } else {
          val userConfig = CommonApplication.userStore
          if (userConfig.isUserActivate) {
            ApiUrls.getDoctorIdentifyUrl() + "?apppos=7&ac=" + CommonApplication.encryptionKey
          } else {
            ApiUrls.getActivateInfoUrl() + "?apppos=10"
          }
        }
        starter.putExtra("url", doctorAuthUrl)
        startActivityForResult(starter, 49362)
        if (!isRecommend) {
          AnalyticsUtils.trackEvent(mContext, pageName, "click_doctor_auth")
        }
      }
      6 -> {
        var doctorAuthUrl: String
        // The same rule applies here: use the task URL if present, otherwise the settings redirect
        // for activated users or the activation page with apppos=11.
        doctorAuthUrl = if (!TextUtils.isEmpty(taskBean.url)) {
          taskBean.url
        } else {
          val dingdangUserConfig = CommonApplication.userStore
          if (dingdangUserConfig.isUserActivate) {
            ApiUrls.getSettingRedirectUrl()
          } else {
            ApiUrls.getActivateInfoUrl() + "?apppos=11"
          }
        }
        val starter = WebActivity.intentForPageType(mContext, 2)
        starter.putExtra("chg_stt_clr", true)
        starter.putExtra("url", doctorAuthUrl)
        starter.putExtra("title", "完善个人信息")
        startActivityForResult(starter, 49363)
        if (!isRecommend) {
          AnalyticsUtils.trackEvent(mContext, pageName, "click_user_profile")
        }
      }
      7 -> {
        weChatBindForResult(this@TaskCenterActivity, 49364)
        if (!isRecommend) {
          AnalyticsUtils.trackEvent(mContext, pageName, "click_wechat_bind")
        }
      }
      8 -> {
        backToHomePage(3)
        if (!isRecommend) {
          AnalyticsUtils.trackEvent(mContext, pageName, "click_fav_drug")
        }
      }
      9 -> {
        Navigator.openTaskSearchForResult(this@TaskCenterActivity,
          49365, 0, 0)
        if (!isRecommend) {
          AnalyticsUtils.trackEvent(mContext, pageName, "click_upload_instruction")
        }
      }
      // Types 1101 and 1102 open taskBean.url as the CV create page (page type 11) or the CV
      // update page (page type 12), each with its own request code.
      1101 -> {
        startActivityForResult(WebActivity.intentForPage(mContext, "新建个人简历",
          taskBean.url, 11),
          49367)
        if (!isRecommend) {
          AnalyticsUtils.trackEventFull(mContext, pageName, "click_cv", "",
            "", "create", null)
        }
      }
      1102 -> {
        startActivityForResult(WebActivity.intentForPage(mContext, "更新个人简历",
          taskBean.url, 12),
          49368)
        if (!isRecommend) {
          AnalyticsUtils.trackEventFull(mContext, pageName, "click_cv", "",
            "", "update", null)
        }
      }
      else -> startActivityForResult(WebActivity.intentForAdPage(mContext, taskBean.url),
        49374)
    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // These are every request code used by handleTask and by the shop and lottery pages. The
    // resultCode is not checked, so simply returning from any of those screens triggers a refresh.
    // The record page uses plain startActivity and so never triggers one.
    if (requestCode == 49361
      || requestCode == 49362
      || requestCode == 49363
      || requestCode == 49364
      || requestCode == 49365
      || requestCode == 49367
      || requestCode == 49368
      || requestCode == 49374) {
      presenter.refreshDingDangCount()
      presenter.loadTaskList()
    }
  }

  override fun onClick(v: View) {
    when (v.id) {
      R2.id.tv_shop -> {
        Navigator.openWeb(this, 49374, "丁当商城",
          ApiUrls.getJumpUrl(), 1)
        AnalyticsUtils.trackEvent(mContext, pageName, "click_ding_dang_mall")
      }
      R2.id.tv_lottery -> {
        Navigator.openWeb(this, 49374, "丁当抽奖",
          ApiUrls.getLotteryUrl(), 101)
        AnalyticsUtils.trackEvent(mContext, pageName, "click_ding_dang_lottery")
      }
      R2.id.tv_record -> {
        startActivity(WebActivity.intentForPage(mContext, "丁当记录",
          ApiUrls.getMoneyLogsUrl(), 102))
        AnalyticsUtils.trackEvent(mContext, pageName, "click_ding_dang_record")
      }
      R2.id.tv_sign_rule -> {
        FragmentUtils.addDialogFragment(this,
          SignIntroDialog.newInstance(), "SignIntroDialog")
        AnalyticsUtils.trackEvent(mContext, pageName, "click_description")
      }
      R2.id.tv_finish_rate, R2.id.iv_task_arrow_up -> {

        // Flips expandState between 0 and 1 and swaps the arrow image. After that,
        // presenter.notifyTaskCounts is called, so the presenter reads the new value through
        // getTaskCount.
        if (expandState == 0) {
          expandState = 1
          iv_task_arrow_up.setImageResource(R2.drawable.task_arrow_down)
        } else if (expandState == 1) {
          expandState = 0
          iv_task_arrow_up.setImageResource(R2.drawable.task_arrow_up)
        }
        presenter.notifyTaskCounts()
        AnalyticsUtils.trackEvent(mContext, pageName, "click_done")
      }
    }
  }

  /**
   * 丁当数量跑动
   */
  private inner class DingDangCountDownTimer(private var dingDangSum: Double,
                                             private var dingDangAdd: Float,
                                             private var isAdded: Boolean,
                                             millisInFuture: Long, countDownInterval: Long)
    : CountDownTimer(millisInFuture, countDownInterval) {

    /**
     * Counts the ticks delivered so far; it is incremented before the value is computed, so the
     * very first tick already moves one step.
     */
    private var count: Int = 0

    override fun onFinish() {
      // Writes the exact target as a Double string, for example "120.0", so any rounding drift or
      // missed ticks end on the true value.
      tv_ding_dang_sum.text = dingDangSum.toString() + ""
    }

    /**
     * With a sum of 120 and an add of 5, the step is round(5/10*10)/10 = 0.5. When counting up,
     * tick 1 shows 120-(5-0.5) = 115.5 and tick 10 shows 120.0. When counting down, the display
     * starts near 125 and falls toward 120. Scaling by precision before rounding keeps one decimal
     * place.
     */
    override fun onTick(millisUntilFinished: Long) {
      val precision = 10f
      val step: Float
      val newValue: Float
      //每次跳动前进增加值的十分之一
      step = Math.round(dingDangAdd / 10 * precision) / precision / 1f
      count++
      if (isAdded) {
        newValue = Math.round((dingDangSum - (dingDangAdd - step * count)) * precision) / precision * 1f
      } else {
        newValue = Math.round((dingDangSum + (dingDangAdd - step * count)) * precision) / precision * 1f
      }
      tv_ding_dang_sum.text = newValue.toString() + ""
    }
  }

}
