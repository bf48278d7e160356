/*
 * Runs a login flow made of fragments inside the window's content view, starting with a
 * LoginFragment built from two intent flags, while the hosted fragments push, replace and pop
 * screens on one back stack. The back key and the action-bar up button follow the same rule. In
 * WeChat-binding mode they finish with 40000. Otherwise they pop one screen, or at the first
 * screen finish with 10000, which also records a cancel event. Each add or replace commits
 * allowing state loss.
 */
package cn.sylatec.sso.v2.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.WindowManager;

import cn.sylatec.sso.v2.R;
import cn.sylatec.sso.v2.fragment.LoginFragment;
import cn.sylatec.sso.v2.util.EventTracker;
import cn.sylatec.sso.v2.util.KeyboardUtil;

public class SSOActivity extends AppCompatActivity {

    private boolean bindWechat = false;
    private boolean temporarilyLogin = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        bindWechat = getIntent().getBooleanExtra("bind_wechat", false);
        temporarilyLogin = getIntent().getBooleanExtra("temporarily_login", false);
        // Only on a fresh start. After recreation the fragment manager restores its own stack, so
        // adding again would stack a second login screen.
        if (savedInstanceState == null) {
            addFragment(LoginFragment.newInstance(bindWechat, temporarilyLogin), "LoginFragment");
        }
    }

    /**
     * This goes onto the back stack too, so the first login screen is entry 0. That is why the
     * back logic compares the count with 1 rather than 0.
     */
    public void addFragment(Fragment fragment, String tag) {
        getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment, tag)
                .addToBackStack(tag).commitAllowingStateLoss();
    }

    public void replaceFragment(Fragment fragment, String tag) {
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment, tag)
                .addToBackStack(tag).commitAllowingStateLoss();
    }

    public void replaceFragmentWithSlide(Fragment fragment, String tag) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        int entryCount = fragmentManager.getBackStackEntryCount();
        // With an empty stack the first screen appears without sliding in. Later replacements
        // slide, and the pop animations reverse them on back.
        if (entryCount > 0) {
            fragmentTransaction.setCustomAnimations(R.anim.slide_enter, R.anim.slide_exit, R.anim.pop_slide_enter, R.anim.pop_slide_exit);
        }
        fragmentTransaction.replace(android.R.id.content, fragment, tag).addToBackStack(tag).commitAllowingStateLoss();
    }

    public void popFragment() {
        getSupportFragmentManager().popBackStack();
    }

    /**
     * 跳转至 承载的第一个 Fragment
     *
     * @return true:跳转 到第一个Fragment;false:就在第一个Fragment内
     */
    public boolean popToFirstFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 1) {
            // Popping inclusively from index 1 removes every entry above the first. For example, a
            // stack of 3 entries drops to 1, leaving the initial fragment showing.
            FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(1);
            fragmentManager.popBackStack(entry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            return false;
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = true;
        if (id == android.R.id.home) {
            KeyboardUtil.hideKeyboard(this);
            if (bindWechat) {
                finishWithCode(40000);
            } else {
                // A count above 1 means a screen beyond the login one is showing, so the up button
                // steps back instead of closing.
                if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                    popFragment();
                } else {
                    finishWithCode(10000);
                }
            }
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        KeyboardUtil.hideKeyboard(this);
        if (bindWechat) {
            finishWithCode(40000);
        } else {
            if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                popFragment();
            } else {
                finishWithCode(10000);
            }
        }
    }

    public void finishWithCode(int resultCode) {
        // 10000: login cancelled by the user
        if (resultCode == 10000) {
            // Only the cancel code is tracked. The 40000 result from binding mode records no
            // event.
            EventTracker.onEvent(this, EventTracker.PAGE_ID, EventTracker.EVENT_CANCEL);
        }
        setResult(resultCode);
        finish();
    }
}
