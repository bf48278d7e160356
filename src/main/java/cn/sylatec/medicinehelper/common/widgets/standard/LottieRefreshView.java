/*
 * Header view for the pull-to-refresh layout, driven by its callbacks. Pulling scales and fades
 * the spinner with the pull fraction, startAnim shows it at full size while refreshing, onFinish
 * hides it, and reset makes it transparent again for the next pull.
 */
package cn.sylatec.medicinehelper.common.widgets.standard;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.lcodecore.tkrefreshlayout.IHeaderView;
import com.lcodecore.tkrefreshlayout.OnAnimEndListener;

/**
 * Pull-to-refresh header: a spinner that grows in with the pull, turns while refreshing and goes
 * away when the refresh ends.
 */
public class LottieRefreshView extends FrameLayout implements IHeaderView {

    private final ProgressBar spinner;

    public LottieRefreshView(Context context) {
        super(context);
        spinner = new ProgressBar(context);
        // 32 dp in pixels, used for both sides.
        int size = (int) (32 * getResources().getDisplayMetrics().density);
        addView(spinner, new LayoutParams(size, size, Gravity.CENTER));
        // Starts transparent so nothing shows until a pull begins.
        reset();
    }

    @Override public View getView() {
        return this;
    }

    @Override public void onPullingDown(float fraction, float maxHeadHeight, float headHeight) {
        // The fraction is capped at 1: 0.5 gives half size and half opacity, while 1.5 gives full
        // size.
        float visible = Math.min(1f, fraction);
        spinner.setAlpha(visible);
        spinner.setScaleX(visible);
        spinner.setScaleY(visible);
    }

    @Override public void onPullReleasing(float fraction, float maxHeadHeight, float headHeight) {
        // Releasing follows the same curve as pulling, so the spinner shrinks as the header goes
        // back up.
        onPullingDown(fraction, maxHeadHeight, headHeight);
    }

    @Override public void startAnim(float maxHeadHeight, float headHeight) {
        spinner.setAlpha(1f);
        spinner.setScaleX(1f);
        spinner.setScaleY(1f);
        spinner.setVisibility(VISIBLE);
    }

    @Override public void onFinish(OnAnimEndListener animEndListener) {
        // The listener is called straight away, since there is no closing animation to wait for.
        spinner.setVisibility(INVISIBLE);
        if (animEndListener != null) {
            animEndListener.onAnimEnd();
        }
    }

    @Override public void reset() {
        // Only the alpha is reset; onPullingDown sets the scale again on the next pull.
        spinner.setAlpha(0f);
        spinner.setVisibility(VISIBLE);
    }
}
