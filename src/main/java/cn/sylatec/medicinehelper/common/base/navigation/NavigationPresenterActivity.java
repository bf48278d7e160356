/*
 * MVP base activity, with presenter type T, that provides the same header navigation as the
 * swipe-back variant: a font-size slider, an option menu and a back-to-home button. initViews
 * finds the views, sets the slider to the cached font index, hides the panels, and binds listeners
 * for the size button, the home button, the slider and the cover. The panels slide vertically with
 * 200 ms TranslateAnimations instead of fading. The same two flags gate showing and hiding: each
 * turns true when a show animation starts and false when a hide animation ends. The option menu
 * opens only after a subclass sets optionMenuViewButton and calls bindOptionMenuToggle; it closes
 * on the next touch-down anywhere.
 */
package cn.sylatec.medicinehelper.common.base.navigation;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import cn.sylatec.medicinehelper.common.CommonApplication.CacheUtil;
import cn.sylatec.medicinehelper.common.R;
import cn.sylatec.medicinehelper.common.base.mvp.BaseMvpActivity;
import cn.sylatec.medicinehelper.common.base.mvp.BasePresenter;
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.common.widgets.standard.TextSizeToggleView;

public abstract class NavigationPresenterActivity<T extends BasePresenter> extends BaseMvpActivity<T> {
    protected TextSizeToggleView sizeToggleView;
    /**
     * initViews never sets this field, so it must hold a view before bindOptionMenuToggle runs.
     */
    protected View optionMenuViewButton;
    protected View optionMenuView;
    protected View textSizeButton;
    protected View backHomeButton;
    protected View coverView;
    protected boolean sizeMenuShown = false;
    protected boolean optionMenuShown = false;

    protected void initViews() {
        int fontSizeIndex = CacheUtil.getFontSize();
        sizeToggleView = (TextSizeToggleView) findViewById(R.id.textSizeAdjustView);
        optionMenuView = findViewById(R.id.optionMenuView);
        textSizeButton = findViewById(R.id.textSize);
        // The home button here is the view with id textBackHome; there is no separate icon button.
        backHomeButton = findViewById(R.id.textBackHome);
        coverView = findViewById(R.id.coverView);
        sizeToggleView.setSeekIndex(fontSizeIndex);
        sizeToggleView.setVisibility(View.INVISIBLE);
        optionMenuView.setVisibility(View.INVISIBLE);
        // The cover starts hidden and is shown only after the slider finishes sliding in.
        coverView.setVisibility(View.INVISIBLE);
        bindListeners();
    }

    protected void bindListeners() {
        textSizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSizeMenu();
                AnalyticsUtils.trackEvent(mContext, pageName, "click_head_navigator_font_size");
            }
        });
        backHomeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backToHomePage();
                AnalyticsUtils.trackEvent(mContext, pageName, "click_head_navigator_back_homepage");
            }
        });

        sizeToggleView.setOnRangBarChangedListener(new TextSizeToggleView.OnRangeBarChangedListener() {
            @Override
            public void onIndexChanged(int index) {
                applyFontSize(index);
            }
        });

        coverView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSizeMenu();
            }
        });
    }

    private void applyFontSize(int index) {
        CacheUtil.setFontSize(index);
        float scale = 1.0f;

        // Same mapping as the fade variant; for example, index 0 saves 0 and passes 0.875 to
        // onFontScaleChanged, and index 1 keeps 1.0.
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
     * Called after each slider change with the new scale; the subclass applies it to its own text.
     */
    protected abstract void onFontScaleChanged(float scale);

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Closes the menu on any touch-down but still dispatches the event, so the tap also
        // reaches its target.
        if (optionMenuShown && ev.getAction() == MotionEvent.ACTION_DOWN) {
            hideOptionMenu();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onBackPressed() {
        // An open size slider is closed first; only a back press with the slider closed leaves the
        // page, using the push_up_out exit animation.
        if (!sizeMenuShown) {
            super.onBackPressed();
            overridePendingTransition(0, R.anim.push_up_out);
        } else {
            hideSizeMenu();
        }
    }

    /**
     * This only opens the menu; dispatchTouchEvent closes it on the next touch-down.
     */
    protected void bindOptionMenuToggle() {
        optionMenuViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showOptionMenu();
            }
        });
    }

    protected void showOptionMenu() {
        if (optionMenuShown)
            return;
        // Slides down from half the menu's height above its position; with integer division a
        // height of 401 starts at -200 px. If the view has not been laid out yet, its height is 0
        // and nothing moves.
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, -(optionMenuView.getHeight() / 2), 0);
        translateAnimation.setDuration(200);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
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
        optionMenuView.startAnimation(translateAnimation);
        AnalyticsUtils.trackEvent(mContext, pageName, "click_head_navigator");

    }

    protected void hideOptionMenu() {
        if (!optionMenuShown) {
            return;
        }
        // Reverse of the show slide. The view stays visible and the flag stays true until the
        // animation ends.
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, -(optionMenuView.getHeight() / 2));
        translateAnimation.setDuration(200);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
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
        optionMenuView.startAnimation(translateAnimation);
    }

    protected void showSizeMenu() {
        if (sizeMenuShown) {
            return;
        }
        // The slider enters from one full height above, so with a height of 120 it starts at -120
        // px and ends at 0.
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, -sizeToggleView.getHeight(), 0);
        translateAnimation.setDuration(200);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                sizeToggleView.setVisibility(View.VISIBLE);
                sizeMenuShown = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The cover is shown only once the slide ends, so it cannot close the slider while
                // the slider is still entering.
                coverView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        sizeToggleView.startAnimation(translateAnimation);
    }

    protected void hideSizeMenu() {
        if (!sizeMenuShown) {
            return;
        }
        // The cover is hidden when the slide-out starts; the slider view and the flag are reset
        // only when it ends.
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, -sizeToggleView.getHeight());
        translateAnimation.setDuration(200);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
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
        sizeToggleView.startAnimation(translateAnimation);
    }


}
