/*
 * Shows the user's claimed tasks as four ClaimTaskFragment tabs in a ViewPager, opening on the tab
 * given by the "index" extra. After the pager is built, it fetches the audit status and uses its
 * fail and pass flags to mark the failed and passed tabs. A RESULT_OK from any started activity
 * reloads every built fragment. A read event reported by a fragment fetches the audit status
 * again, so the marks follow what the user has seen. TabPagerAdapter records the fragment for each
 * position so they can be reached for the reload.
 */
package cn.sylatec.medicinehelper.user.biz.task.upload;

import com.alibaba.android.arouter.facade.annotation.Route;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;

import cn.sylatec.medicinehelper.common.activity.DrugCommonHtmlActivity;
import cn.sylatec.medicinehelper.common.base.activity.BaseSwipeBackActivity;
import cn.sylatec.medicinehelper.common.model.user.AuditStatus;
import cn.sylatec.medicinehelper.common.network.api.DrugService;
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView.ToolbarButton;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView.ToolbarTarget;
import cn.sylatec.medicinehelper.common.widgets.standard.tablayout.DrugsTabLayout;
import cn.sylatec.medicinehelper.user.R2;

@Route(path = "/user/taskUploadIntro/tab")
public class DrugInstructionTabActivity extends BaseSwipeBackActivity implements
        ClaimTaskFragment.ClaimChangeListener {

    /**
     * Pager position to open on; 0 (进行中) when the extra is absent.
     */
    private int tabIndex = 0;
    private TabPagerAdapter pagerAdapter;
    private DrugsTabLayout tabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R2.Layout.activity_tablayout);
        pageName = "mission_claim";
        if (getIntent() != null) {
            tabIndex = getIntent().getIntExtra("index", 0);
        }
        setupToolbar();
        setupViewPager();
        // Must run after setupViewPager, since the response callback uses tabLayout.
        loadAuditStatus();
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R2.Id.toolbar);
        DrugsToolbarView drugsToolbarView = new DrugsToolbarView(mContext,
                ToolbarButton.TEXT);
        drugsToolbarView.setTitle("我的认领");
        drugsToolbarView.setToolbarText("认领说明");
        initToolbar(toolbar, drugsToolbarView);
    }

    @Override
    public void onToolbarClick(ToolbarTarget target) {
        super.onToolbarClick(target);
        // The right-hand toolbar text opens the local claim explanation page.
        if (target == ToolbarTarget.RIGHT_TEXT_1) {
            DrugCommonHtmlActivity.start(this, "./claimCaption.html",
                    "认领说明");
        }
    }

    private void setupViewPager() {
        tabLayout = (DrugsTabLayout) findViewById(R2.Id.tbl);
        ViewPager pager = (ViewPager) findViewById(R2.Id.pager);
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        tabLayout.setViewPager(pager);
        pager.setCurrentItem(tabIndex);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any request code with RESULT_OK triggers a reload, including the task-detail request
        // started from a fragment.
        if (resultCode == RESULT_OK) {
            // 状态有变化，刷新各 Fragment
            refreshFragments();
        }
    }

    private void refreshFragments() {
        // Only positions the pager has already built hold a fragment; the rest stay null and are
        // skipped. loadFirstPage reloads a list from page 1.
        for (Fragment f : pagerAdapter.fragments) {
            if (f != null) {
                ((ClaimTaskFragment) f).loadFirstPage();
            }
        }
    }

    // 获取审核通过、未通过状态，更新对应 tab
    private void loadAuditStatus() {
        DrugService.getInstance()
                .subscribeAuditStatus(new ResultCallback<AuditStatus>() {
                    @Override
                    public void onSuccess(AuditStatus auditStatus) {
                        // A null status or an error leaves the tab marks unchanged. Otherwise
                        // failFlag decides which DrugsTabLayout call tab 2 (审核未通过) gets, and
                        // passFlag does the same for tab 3 (审核通过).
                        if (auditStatus != null) {
                            if (auditStatus.failFlag) {
                                tabLayout.reselectTab(2);
                            } else {
                                tabLayout.selectTab(2);
                            }
                            if (auditStatus.passFlag) {
                                tabLayout.reselectTab(3);
                            } else {
                                tabLayout.selectTab(3);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }
                });
    }

    @Override
    public void onClaimChanged() {
        // Fired after a fragment marks an audit result as read.
        loadAuditStatus();
    }

    private class TabPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Its length sets the page count, and each index is also passed to newInstance as the
         * fragment's taskType.
         */
        private final String[] titles = {"进行中", "审核中", "审核未通过", "审核通过"};
        /**
         * Holds the fragment the pager currently keeps for each position, so refreshFragments can
         * reach them.
         */
        private Fragment[] fragments = new Fragment[4];

        TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public Fragment getItem(int position) {
            if (position < titles.length) {
                fragments[position] = ClaimTaskFragment.newInstance(position);
                return fragments[position];
            }
            return null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // FragmentStatePagerAdapter can restore a saved fragment without calling getItem, so
            // the entry is recorded here as well.
            Object item = super.instantiateItem(container, position);
            fragments[position] = (Fragment) item;
            return item;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Cleared when the pager drops a page, so refreshFragments skips it.
            fragments[position] = null;
            super.destroyItem(container, position, object);
        }

    }
}
