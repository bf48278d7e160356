/*
 * Adds swipe-back to every subclass through a SwipeBackActivityHelper that the activity creates in
 * onCreate and advances in onPostCreate. View lookups first search the activity's own hierarchy
 * and then the helper's. Subclasses that call addSwipeListener get onSwipeBackClosed whenever the
 * swipe gesture starts settling.
 */
package cn.sylatec.medicinehelper.common.base.activity;

import android.os.Bundle;
import android.view.View;

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.app.SwipeBackActivityHelper;

/**
 * 滑动返回
 */
public abstract class BaseSwipeBackActivity extends BaseActivity {

       private SwipeBackActivityHelper mHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The helper is created only after super.onCreate returns, so onPostCreate,
        // getSwipeBackLayout and the findViewById fallback rely on onCreate having run first.
        mHelper = new SwipeBackActivityHelper(this);
        mHelper.onActivityCreate();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mHelper.onPostCreate();
    }


    @Override
    @SuppressWarnings("unchecked")
    public <T extends View> T findViewById(int id) {
        View v = super.findViewById(id);
        if (v != null) {
            return (T) v;
        }
        // A view is searched in the helper only when the activity's own lookup returns null. If
        // neither finds it, the result is null.
        return (T) mHelper.findViewById(id);
    }

    public SwipeBackLayout getSwipeBackLayout() {
        return mHelper.getSwipeBackLayout();
    }


    /**
     * Each call registers one more listener, so calling it twice makes onSwipeBackClosed run twice
     * per settle.
     */
    public void addSwipeListener() {
        getSwipeBackLayout().addSwipeListener(new SwipeBackLayout.SwipeListener() {
            @Override
            public void onScrollStateChange(int state, float scrollPercent) {
                // onSwipeBackClosed runs only when state is STATE_SETTLING. Other states are ignored.
                if (state == SwipeBackLayout.STATE_SETTLING){
                    BaseSwipeBackActivity.this.onSwipeBackClosed();
                }
            }

            @Override
            public void onScrollOverThreshold() {
                // leave empty
            }

            @Override
            public void onEdgeTouch(int state) {
                // leave empty
            }
        });
    }

    /**
     * Hook for subclasses. The default does nothing, so an unoverridden swipe only closes the page
     * through the library.
     */
    protected void onSwipeBackClosed(){
        // Leave empty.
    }


}
