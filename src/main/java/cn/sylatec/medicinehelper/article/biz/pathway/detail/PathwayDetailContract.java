/*
 * Presenter-to-view contract: the presenter calls disableSecondTab when the pathway has no
 * category 2 body.
 */
package cn.sylatec.medicinehelper.article.biz.pathway.detail;

import cn.sylatec.medicinehelper.common.base.mvp.MvpView;

/**
 * 路径详情契约部分
 */
public interface PathwayDetailContract {

    interface PathwayDetailView extends MvpView {

        /**
         * 禁用第二个tab
         */
        void disableSecondTab();
    }
}
