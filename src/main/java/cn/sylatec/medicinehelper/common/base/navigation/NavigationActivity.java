/*
 * Base activity for a header navigation bar that offers a font-size slider, an option menu and
 * back-to-home buttons. initViews looks up the views by id, sets the slider to the cached font
 * index, hides the slider, the menu and the cover, and then binds the listeners, so the layout
 * holding these ids must already be set when it runs. Moving the slider saves the index and turns
 * it into a scale that is passed to the subclass through onFontScaleChanged. The two flags track
 * whether each panel is open: they turn true when a fade-in starts and false when a fade-out ends.
 * Show and hide check the flags, and back presses and touch-downs use them to close the open
 * panel.
 */
package cn.sylatec.medicinehelper.common.base.navigation;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;

import cn.sylatec.medicinehelper.common.CommonApplication.CacheUtil;
import cn.sylatec.medicinehelper.common.R;
import cn.sylatec.medicinehelper.common.base.activity.BaseSwipeBackActivity;
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.common.util.FadeAnimationHelper;
import cn.sylatec.medicinehelper.common.widgets.standard.TextSizeToggleView;

public abstract class NavigationActivity extends BaseSwipeBackActivity {
    protected TextSizeToggleView sizeToggleView;
    protected View optionMenuView;
    protected View textSizeButton;
    protected View backHomeTextButton;
    protected View textIcon;
    protected View backHomeButton;
    /**
     * Full-screen overlay that is visible only while the size slider is open; a click on it closes
     * the slider.
     */
    protected View coverView;
    /**
     * True from the start of the slider's fade-in until the end of its fade-out; onBackPressed
     * checks it to decide whether to close the slider or leave the page.
     */
    protected boolean sizeMenuShown = false;
    protected boolean optionMenuShown = false;

    protected void initViews() {
        // The index is read before the views so the slider opens at the size the user last chose.
        int fontSizeIndex = CacheUtil.getFontSize();
        sizeToggleView = (TextSizeToggleView) findViewById(R.id.textSizeAdjustView);
        optionMenuView = findViewById(R.id.optionMenuView);
        textSizeButton = findViewById(R.id.textSize);
        backHomeTextButton = findViewById(R.id.textBackHome);
        textIcon = findViewById(R.id.textIcon);
        backHomeButton = findViewById(R.id.backHome);
        coverView = findViewById(R.id.coverView);
        sizeToggleView.setSeekIndex(fontSizeIndex);
        sizeToggleView.setVisibility(View.INVISIBLE);
        optionMenuView.setVisibility(View.INVISIBLE);
        coverView.setVisibility(View.INVISIBLE);
        // Bound last, because every listener uses the view fields assigned above.
        bindListeners();
    }

    protected void bindListeners() {
        // textSizeButton and textIcon behave the same: both open the slider and log the same
        // event.
        textSizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSizeToggle();
                AnalyticsUtils.trackEvent(mContext, pageName, "click_head_navigator_font_size");
            }
        });

        textIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSizeToggle();
                AnalyticsUtils.trackEvent(mContext, pageName, "click_head_navigator_font_size");
            }
        });
        backHomeTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backToHomePage();
                AnalyticsUtils.trackEvent(mContext, pageName, "click_head_navigator_back_homepage");
            }
        });
        backHomeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backToHomePage();
                AnalyticsUtils.trackEvent(mContext, pageName, "click_head_navigator_back_homepage");
            }
        });

        // Each index change is applied and saved at once, with no confirm step.
        sizeToggleView.setOnRangBarChangedListener(new TextSizeToggleView.OnRangeBarChangedListener() {
            @Override
            public void onIndexChanged(int index) {
                applyFontSize(index);
            }
        });

        coverView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSizeToggle();
            }
        });
    }

    /**
     * Saves the index before mapping it to a scale: 0 gives 0.875, 2 gives 1.125 and 3 gives 1.25,
     * while 1 or any other value keeps 1.0. For example, index 3 saves 3 and passes 1.25 to
     * onFontScaleChanged.
     */
    private void applyFontSize(int index) {
        CacheUtil.setFontSize(index);
        float scale = 1.0f;

        switch (index) {
            case 0:
                scale = 0.875f;
                break;
            case 2:
                scale = 1.125f;
                break;
            case 3:
                scale = 1.25f;
                break;
        }
        onFontScaleChanged(scale);
    }

    /**
     * Subclasses rescale their own text here; they receive only the scale factor and not the
     * index.
     */
    protected abstract void onFontScaleChanged(float scale);

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN closes the menu, so a gesture closes it once. The event is still passed
        // on, so the touched view also receives it.
        if (optionMenuShown && ev.getAction() == MotionEvent.ACTION_DOWN) {
            hideOptionMenu();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onBackPressed() {
        // An open slider takes the back press; otherwise the page closes with no enter animation
        // and push_up_out as the exit animation.
        if (!sizeMenuShown) {
            super.onBackPressed();
            overridePendingTransition(0, R.anim.push_up_out);
        } else {
            hideSizeToggle();
        }
    }

    protected void showOptionMenu() {
        if (optionMenuShown)
            return;
        // Fades in over 300 ms. The view becomes visible when the animation starts, and the event
        // is logged on each call that gets past the guard.
        FadeAnimationHelper.fadeIn(optionMenuView, 300L, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                optionMenuView.setVisibility(View.VISIBLE);
                optionMenuShown = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        AnalyticsUtils.trackEvent(mContext, pageName, "click_head_navigator");
    }

    protected void hideOptionMenu() {
        if (!optionMenuShown) {
            return;
        }
        // Uses the helper's default fade-out duration; the view is hidden and the flag cleared
        // only when the animation ends.
        FadeAnimationHelper.fadeOut(optionMenuView, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                optionMenuView.setVisibility(View.INVISIBLE);
                optionMenuShown = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    protected void showSizeToggle() {
        if (sizeMenuShown) {
            return;
        }
        // The cover appears only after the fade-in ends, so a tap on it cannot close the slider
        // while the slider is still appearing.
        FadeAnimationHelper.fadeIn(sizeToggleView, 300L, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                sizeToggleView.setVisibility(View.VISIBLE);
                sizeMenuShown = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                coverView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    protected void hideSizeToggle() {
        if (!sizeMenuShown) {
            return;
        }
        FadeAnimationHelper.fadeOut(sizeToggleView, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The cover goes away as soon as the fade-out starts, so touches reach the page
                // while the slider disappears.
                coverView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                sizeToggleView.setVisibility(View.INVISIBLE);
                sizeMenuShown = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }
}
