/*
 * Callback that receives a BackType when a page is entered or left. Swipe and toolbar exits each
 * have a dark-mode variant, and ENTER does not.
 */
package cn.sylatec.medicinehelper.common.back;

/**
 * Des:返回监听
 */

public interface BackListener {

    void onBack(BackType backType);

    enum BackType {

        /**
         * 进入新页面
         */
        ENTER,
        /**
         * 手势返回
         */
        BACK_SWIPE,
        /**
         * 退出页面
         */
        BACK_TOOLBAR,
        /**
         * 手势返回，暗黑模式
         */
        BACK_SWIPE_FOR_DARK_MODE,
        /**
         * 退出页面，暗黑模式
         */
        BACK_TOOLBAR_FOR_DARK_MODE
    }

}
