package cn.sylatec.sso.v2.activity;

/**
 * A login page asks its activity to show the other page: 1 the account page, anything else the
 * phone page.
 */
public interface OnSwitchFragmentListener {
    void onSwitchFragment(int index);
}
