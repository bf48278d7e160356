package cn.sylatec.sso.v2.activity;

/**
 * A WeChat page asks its activity for the other page: 0 registration, anything else binding.
 */
public interface FragmentSwitchListener {
    void showFragment(int fragState);
}
