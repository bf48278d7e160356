/*
 * Shows two tabs for downloadable drug database packages and keeps a network-type label up to
 * date. On create, it shows a loading view and fetches download info. Every outcome of that fetch,
 * success or failure, ends with setupPager and showContent, which swap the loading view for the
 * pager. On success the shared categories list is filled and the parent category is stored first.
 * Both tab fragments receive that same list. The pager adapter links them so that a change in one
 * tab updates the other. The network receiver is registered only between onStart and onStop.
 */
package cn.sylatec.medicinehelper.exdatamanage

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.sylatec.medicinehelper.R
import cn.sylatec.medicinehelper.common.base.activity.BaseSwipeBackActivity
import cn.sylatec.medicinehelper.common.download.DrugCatRepository
import cn.sylatec.medicinehelper.common.model.CommonResults
import cn.sylatec.medicinehelper.common.model.exdbdownloadinfo.DownloadStatus
import cn.sylatec.medicinehelper.common.model.exdbdownloadinfo.DrugCategory
import cn.sylatec.medicinehelper.common.model.exdbdownloadinfo.DrugCategoryDownloadInfo
import cn.sylatec.medicinehelper.common.model.exdbdownloadinfo.ModelEntityConvertUtil
import cn.sylatec.medicinehelper.common.network.api.ProDrugApi
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback
import cn.sylatec.medicinehelper.common.util.IntentFilterUtils
import cn.sylatec.medicinehelper.common.util.NetworkUtils
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView
import cn.sylatec.medicinehelper.common.widgets.standard.tablayout.DrugsTabLayout
import io.reactivex.functions.Action
import com.alibaba.android.arouter.facade.annotation.Route

@Route(path = "/app/extra_db_mng")
class ExDBPackageActivity : BaseSwipeBackActivity() {



    /**
     * Created in onCreate, registered in onStart and unregistered in onStop, so each registration
     * is paired with one unregistration.
     */
    private lateinit var receiver: BroadcastReceiver
    /**
     * A flat list: the parent category, then its children, then one footer entry. Both fragments
     * are given this one list.
     */
    val categories = ArrayList<DrugCategory>()
    /**
     * Assigned only in setupPager; the adapter's listeners read it, so they work only after the
     * pager has been set up.
     */
    lateinit var pagerAdapter: ExDBPagerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ex_db_package)
        this.pageName = "package_download_manage"
        val toolbarView = DrugsToolbarView(mContext)
        toolbarView.setTitle(getString(R.string.str_ex_db_manage))
        initToolbar(findViewById<Toolbar>(R.id.toolbar), toolbarView)

        showLoading()
        loadDownloadInfo()
        // The receiver only refreshes the network label. It does not reload the download info.
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                updateNetworkDesc()
            }
        }
    }

    private fun showLoading() {
        findViewById<ViewPager>(R.id.viewpager)!!.visibility = View.GONE
        findViewById<View>(R.id.ll_loading)!!.visibility = View.VISIBLE
    }

    fun showContent() {
        findViewById<View>(R.id.ll_loading)!!.visibility = View.GONE
        findViewById<ViewPager>(R.id.viewpager)!!.visibility = View.VISIBLE
    }

    /**
     * Maps 2G, 3G and 4G to the mobile text and Wi-Fi to the Wi-Fi text. A null type or any other
     * type falls through to the unavailable text.
     */
    private fun updateNetworkDesc() {
        val type = NetworkUtils.getNetworkType(mContext)
        if (type != null) {
            when (type) {
                NetworkUtils.NetworkType.NETWORK_4G, NetworkUtils.NetworkType.NETWORK_3G, NetworkUtils.NetworkType.NETWORK_2G -> {
                    setNetworkDesc(getString(R.string.network_mobile))
                    return
                }
                NetworkUtils.NetworkType.NETWORK_WIFI -> {
                    setNetworkDesc(getString(R.string.network_wifi))
                    return
                }
                else -> {
                }
            }
        }

        setNetworkDesc(getString(R.string.network_unavailable))
    }

    private fun setNetworkDesc(text: String) {
        val tv = findViewById<TextView>(R.id.network_desc)!!
        tv.text = text
    }

    private fun setupPager() {
        val viewpager = findViewById<ViewPager>(R.id.viewpager)!!
        // With only two pages, a limit of 2 keeps both fragments alive. A listener can then reach
        // the other tab even when that tab is off screen.
        viewpager.offscreenPageLimit = 2
        // The adapter builds its fragments in its init block. Creating it here, after categories
        // has been filled, lets the fragments start with the loaded list.
        pagerAdapter = ExDBPagerAdapter(supportFragmentManager)
        findViewById<ViewPager>(R.id.viewpager)!!.adapter = pagerAdapter
        val tabLayout = findViewById<DrugsTabLayout>(R.id.tablayout)!!
        tabLayout.setViewPager(findViewById(R.id.viewpager))
    }

    override fun onStart() {
        super.onStart()
        registerReceiver(receiver, IntentFilterUtils.networkFilter())
    }

    override fun onStop() {
        super.onStop()
        unregisterReceiver(receiver)
    }

    private fun loadDownloadInfo() {
        val api = ProDrugApi.getInstance()
        api.fetchDownloadInfo(object : ResultCallback<CommonResults<DrugCategoryDownloadInfo>>() {
            override fun onSuccess(data: CommonResults<DrugCategoryDownloadInfo>?) {
                // Only the first item of the results is used.
                if (data?.resultsValid()!!) {
                    val result = data.results.items[0]
                    val newEncryptSecret = result.newEncryptSecret
                    val latestVersion = result.latestVersion
                    if (result.hasData()) {
                        // Only the first category is treated as the parent. For example, a parent
                        // with 3 children fills categories with 5 entries: parent, three children,
                        // footer. Each child also receives the item's newEncryptSecret and
                        // latestVersion.
                        val drugCategory = result.category[0]
                        drugCategory.itemType = DrugCategory.TYPE_PARENT
                        drugCategory.updateStatus = DownloadStatus.DOWNLOAD_ALL
                        categories.add(drugCategory)
                        for (category in drugCategory.children) {
                            category.itemType = DrugCategory.TYPE_CHILD
                            category.newEncryptSecret = newEncryptSecret
                            category.latestVersion = latestVersion
                        }
                        categories.addAll(drugCategory.children)
                        // The footer is an empty DrugCategory that carries only its item type.
                        val drugCategoryFooter = DrugCategory()
                        drugCategoryFooter.itemType = DrugCategory.TYPE_FOOT
                        categories.add(drugCategoryFooter)

                        // Here the pager is shown only after the save finishes. In every other
                        // branch it is shown at once, and categories may be empty.
                        DrugCatRepository.saveDrugCategory(ModelEntityConvertUtil.convertParentDrugCategoryModelIntoDBEntity(drugCategory),
                                object : Action {
                                    override fun run() {
                                        setupPager()
                                        showContent()
                                    }
                                })
                    } else {
                        setupPager()
                        showContent()
                    }
                } else {
                    setupPager()
                    showContent()
                }
            }

            // A failed fetch still shows the pager, with an empty category list.
            override fun onError(e: Throwable) {
                setupPager()
                showContent()
            }
        })
    }

    /**
     * An inner class, so it can read the activity's categories list and pagerAdapter.
     */
    inner class ExDBPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        private val fragments: Array<Fragment>

        /**
         * A change reported by the package tab (index 0) resets that category's status in the
         * download tab (index 1). The listener below does the reverse: a change in the download
         * tab removes the category from the package tab. Both listeners reach the other tab
         * through getItem, which returns the array entry that instantiateItem keeps current.
         */
        private val packageListener = object : BaseDownloadFragment.StatusListener {
            override fun onItemChanged(id: Int) {
                val downloadFragment = pagerAdapter.getItem(1) as DrugDownloadFragment
                downloadFragment.resetCategoryStatus(id)
            }
        }

        private val downloadListener = object : BaseDownloadFragment.StatusListener {
            override fun onItemChanged(id: Int) {
                val packageFragment = pagerAdapter.getItem(0) as DrugPackageFragment
                packageFragment.removeCategoryByCateId(id)
            }
        }

        init {
            // each tab notifies the other one when an item changes
            fragments = Array(2) { i ->
                if (i == 0) {
                    val fragment = DrugPackageFragment.newInstance(categories)
                    fragment.setListener(packageListener)
                    fragment
                } else {
                    val fragment = DrugDownloadFragment.newInstance(categories)
                    fragment.setListener(downloadListener)
                    fragment
                }

            }
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // The fragment manager may return an instance it restored; keep that one and give it
            // the listener so both tabs reach the live instances.
            val fragment = super.instantiateItem(container, position) as Fragment
            fragments[position] = fragment
            if (fragment is DrugPackageFragment) fragment.setListener(packageListener)
            else if (fragment is DrugDownloadFragment) fragment.setListener(downloadListener)
            return fragment
        }

        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        override fun getPageTitle(position: Int): CharSequence {
            // Position 0 is the downloaded tab and every other position is the full-list tab.
            return if (position == 0) "已下载" else "全部列表"
        }

        override fun getCount(): Int {
            // Always 2, the fixed size of the fragments array.
            return fragments.size
        }
    }
}
