/*
 * Lets the guide pages' host react when the final page's button is clicked.
 */
package cn.sylatec.medicinehelper.guide;

/**
 * 引导页宿主：最后一页的“立即体验”按钮点击时回调
 */
public interface GuideListener {
    void onRightNowClick();
}
