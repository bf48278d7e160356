/*
 * Two-tab selector for account and phone login: clicking a tab or calling setCurrentItem swaps the
 * selected state and indicator visibility of both tabs, then reports the index to an optional
 * listener.
 */
package cn.sylatec.sso.v2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sylatec.sso.v2.R;

public class LoginTabView extends RelativeLayout {

    private TextView accountTab, phoneTab;
    private ImageView accountIndicator, phoneIndicator;
    /**
     * Notified on every setCurrentItem call, including clicks on the tab already selected.
     */
    private OnTabSelectedListener tabClickListener;
    
    public LoginTabView(Context context) {
        this(context, null);
    }

    public LoginTabView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoginTabView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        inflate(context, R.layout.sso_custom_view_login_tab, this);
        accountTab = (TextView) findViewById(R.id.tab_account);
        accountIndicator = (ImageView) findViewById(R.id.tab_account_indicator);
        phoneTab = (TextView) findViewById(R.id.tab_phone);
        phoneIndicator = (ImageView) findViewById(R.id.tab_phone_indicator);

        accountTab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setCurrentItem(0);
            }
        });
        phoneTab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setCurrentItem(1);
            }
        });

        // The first tab is selected during construction, before any listener can be attached, so
        // this initial choice is never reported.
        setCurrentItem(0);
    }

    public void setTabClickListener(OnTabSelectedListener tabClickListener) {
        this.tabClickListener = tabClickListener;
    }

    /**
     * @param index 0, 1
     */
    public void setCurrentItem(int index) {
        // Index 0 selects the account tab and every other value selects the phone tab; hidden
        // indicators are INVISIBLE rather than GONE, so they keep their space in the layout.
        if (index == 0) {
            accountTab.setSelected(true);
            accountIndicator.setVisibility(VISIBLE);
            phoneTab.setSelected(false);
            phoneIndicator.setVisibility(INVISIBLE);
        } else {
            accountTab.setSelected(false);
            accountIndicator.setVisibility(INVISIBLE);
            phoneTab.setSelected(true);
            phoneIndicator.setVisibility(VISIBLE);
        }
        if (tabClickListener != null) {
            tabClickListener.onTabSelected(index);
        }
    }

    /**
     * Receives 0 when the account tab is clicked and 1 for the phone tab.
     */
    public interface OnTabSelectedListener {
        void onTabSelected(int index);
    }

}
