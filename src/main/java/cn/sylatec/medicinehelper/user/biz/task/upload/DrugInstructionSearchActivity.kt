/*
 * Searches drug tasks by keyword and lists them with paging, and lets the user open a task's
 * detail screen. A keyword typed in the toolbar search view goes to the injected presenter, which
 * calls back into this view to show loading, tasks, errors or empty states. Results go into a
 * lazily built ClaimTaskAdapter on rl_result, and a status controller wrapping that list switches
 * between loading, content, no-result and no-network views. Claiming a task opens its detail for a
 * result, and an OK result reloads the list with the presenter's stored keyword.
 */
package cn.sylatec.medicinehelper.user.biz.task.upload

import com.alibaba.android.arouter.facade.annotation.Route
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v4.app.ActivityOptionsCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.inputmethod.InputMethodManager
import cn.sylatec.medicinehelper.common.Navigator
import cn.sylatec.medicinehelper.common.base.mvp.BaseMvpActivity
import cn.sylatec.medicinehelper.common.model.user.DrugTaskBean
import cn.sylatec.medicinehelper.common.statelayout.StatusController
import cn.sylatec.medicinehelper.common.util.NetworkUtils
import cn.sylatec.medicinehelper.common.widgets.DrugsSearchView
import cn.sylatec.medicinehelper.user.R
import com.chad.library.adapter.base.BaseQuickAdapter
import kotlinx.android.synthetic.main.activity_drug_instruction_search.*
import kotlinx.android.synthetic.main.drug_toolbar_search_style.view.*

@Route(path = "/user/taskUploadIntro/search")
class DrugInstructionSearchActivity : BaseMvpActivity<UploadTaskPresenter>(), TaskContract.UploadTaskView {
    private var mStateHelper: StatusController? = null
    private var mNum = 0
    private var mCount = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupFadeTransition()
        setContentView(R.layout.activity_drug_instruction_search)
        // Injection must precede initRecyclerView, whose search, scroll and paging callbacks call
        // presenter.
        initPresenter()
        readIntentExtras()
        initRecyclerView()
        // Wrapped only after initRecyclerView has set up rl_result, so every state callback before
        // this point finds mStateHelper null and does nothing.
        mStateHelper = StatusController.wrap(rl_result)
    }

    private fun readIntentExtras() {
        if (intent != null) {
            // Defaults apply when an extra is absent, for example a plain start with no extras
            // gives mNum 2 and mCount 20.
            mNum = intent.getIntExtra("num", 2)
            mCount = intent.getIntExtra("cnt", 20)
        }

    }

    private fun initPresenter() {
        DaggerDrugInstructionComponent.builder()
                .setAppComponent(createAppComponent())
                .setModule(UploadModule(this))
                .build().injectSearch(this)
    }

    private fun initRecyclerView() {
        // Runs first so the toolbar back button and search listener are wired before the list
        // exists.
        initSearchView()
        rl_result.layoutManager = LinearLayoutManager(this)
        rl_result.adapter = adapter
        rl_result.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                hideSoftKeyboard()
            }
        })
        // Each load-more request asks the presenter for the next page and then hides the keyboard.
        adapter.setOnLoadMoreListener(BaseQuickAdapter.RequestLoadMoreListener { presenter.loadNextPage(); hideKeyboard() }, rl_result)
    }

    private fun hideKeyboard() {
        val currentFocus = this.currentFocus
        // Without a focused view there is no window token to pass, so the keyboard is left alone.
        if (currentFocus != null) {
            (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                    .hideSoftInputFromWindow(currentFocus.windowToken, 0)
        }
    }

    override fun createToolbarView(): View {
        return layoutInflater.inflate(R.layout.drug_toolbar_search_style, null, false)
    }

    private fun initSearchView() {
        // On Lollipop and later finishAfterTransition plays the shared-element transition in
        // reverse; older versions simply finish.
        toolbarView.iv_back.setOnClickListener { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) finishAfterTransition() else finish() }
        mSearchView = toolbarView.findViewById<View>(R.id.search) as DrugsSearchView
        mSearchView.hint = "搜商品名/通用名/批准文号"
        mSearchView.defaultKeyWord = "搜商品名/通用名/批准文号"
        mSearchView.setSearchListener(object : DrugsSearchView.OnSearchListener {
            override fun onSearch(keyword: String, isAuto: Boolean) {
                // A keyword of only spaces, such as "  ", trims to empty and clears the list
                // without any request; isAuto is not consulted.
                if (keyword.trim().length > 0)
                    presenter.loadTasks(keyword, false)
                else
                    adapter.setNewData(ArrayList<DrugTaskBean>())
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 返回成功后按当前关键词重新加载
        if (resultCode == Activity.RESULT_OK) {
            // Reloads whenever the result is OK, whatever the request code, reusing the keyword
            // the presenter last searched.
            presenter.loadTasks(presenter.keyword, false)
        }
    }

    private lateinit var mSearchView: DrugsSearchView

    override fun showLoading() {
        mStateHelper?.showLoading()
    }

    override fun showEmptyState() {
        // Only refreshes the adapter; the status view is not changed here.
        adapter.notifyDataSetChanged()
    }

    override fun showError() {
        adapter.loadMoreEnd()
    }

    override fun showTasks(data: ArrayList<DrugTaskBean>) {
        adapter.setNewData(data)
        adapter.notifyDataSetChanged()
        mStateHelper?.showContent()
    }

    override fun hideLoading() {
        // The empty view depends on connectivity at the moment loading ends: a no-result view when
        // the network is up, otherwise a no-network view.
        if (NetworkUtils.isNetworkAvailable(this)) {
            mStateHelper?.showNoSearchResult()
        } else {
            mStateHelper?.showNoNetwork()
        }
    }

    private fun createAdapter(): ClaimTaskAdapter {
        val adapter = ClaimTaskAdapter(ClaimTaskAdapter.TaskState.ORIGINAL)
        adapter.setClaimListener(object : ClaimTaskAdapter.ClaimListener {
            override fun onClaimed(position: Int) {
                // Request code 13057 opens the detail for the tapped position; its OK result comes
                // back through onActivityResult.
                Navigator.openTaskDetailForResult(mContext as Activity,13057,position,"mission")
            }
        })
        return adapter
    }

    private val adapter: ClaimTaskAdapter by lazy { createAdapter() }


    companion object {
        @JvmStatic
        fun startWithTransition(activity: Activity?, searchView: View, num: Int, count: Int) {
            // A null activity makes the call do nothing; "search" must match the transition name
            // of the shared search view.
            if (null != activity) {
                val intent = Intent(activity,
                        DrugInstructionSearchActivity::class.java)
                intent.putExtra("num", num)
                intent.putExtra("cnt", count)
                activity.startActivity(intent, ActivityOptionsCompat.makeSceneTransitionAnimation(activity, searchView, "search").toBundle())
            }
        }
    }
}
