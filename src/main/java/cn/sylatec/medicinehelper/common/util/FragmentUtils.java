/*
 * Wraps support-library fragment transactions: adding a fragment with a tag, a back stack entry or
 * slide animations; replacing a container's content; switching between two fragments by hiding and
 * showing; and finding the last non-null fragment the manager reports. Every transaction is
 * committed with commitAllowingStateLoss, so it may run after the activity has saved its state,
 * but the change can be lost if that state is later restored.
 */
package cn.sylatec.medicinehelper.common.util;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import cn.sylatec.medicinehelper.common.R;

import java.util.Collections;
import java.util.List;

public class FragmentUtils {

    /**
     * Adds the fragment with no container, which suits a dialog fragment that shows its own
     * window.
     */
    public static void addDialogFragment(FragmentActivity fragmentActivity, DialogFragment dialogFragment, String tag) {
        fragmentActivity.getSupportFragmentManager().beginTransaction().add(dialogFragment, tag).commitAllowingStateLoss();
    }

    public static void addFragment(FragmentActivity fragmentActivity, int containerId, Fragment fragment, String tag) {
        fragmentActivity.getSupportFragmentManager().beginTransaction().add(containerId, fragment, tag)
                .commitAllowingStateLoss();
    }

    public static void addFragmentToBackStack(FragmentActivity fragmentActivity, int containerId, Fragment fragment, String tag) {
        // The tag also names the back stack entry, so popping by that name undoes this add.
        fragmentActivity.getSupportFragmentManager().beginTransaction().add(containerId, fragment, tag)
                .addToBackStack(tag).commitAllowingStateLoss();
    }

    public static void addFragmentWithAnimation(FragmentManager fm, int containerId, Fragment fragment, String tag, boolean willBackStack, boolean animate) {
        FragmentTransaction transaction = fm.beginTransaction();
        if (animate) {
            // enter and exit play for this add; popEnter and popExit play when the back stack
            // entry is popped. setCustomAnimations must come before add for them to apply.
            int enter = R.anim.slide_right_in;
            int exit = R.anim.slide_left_out;
            int popEnter = R.anim.slide_left_in;
            int popExit = R.anim.slide_right_out;
            transaction.setCustomAnimations(enter, exit, popEnter, popExit);
        }
        transaction.add(containerId, fragment, tag);
        if (willBackStack) {
            transaction.addToBackStack(tag);
        }
        transaction.commitAllowingStateLoss();
    }

    public static void replaceFragment(FragmentActivity fragmentActivity, int containerId, Fragment fragment) {
        // replace removes every fragment in containerId before adding the new one. No back stack
        // entry is made, so Back cannot bring them back.
        fragmentActivity.getSupportFragmentManager().beginTransaction().replace(containerId, fragment)
                .commitAllowingStateLoss();
    }

    public static void replaceFragmentIn(FragmentManager fragmentManager, int containerId, Fragment fragment) {
        fragmentManager.beginTransaction().replace(containerId, fragment)
                .commitAllowingStateLoss();
    }

    public static void switchFragment(FragmentActivity fragmentActivity, int containerId, Fragment target, Fragment current, String tag) {
        FragmentTransaction transaction = fragmentActivity.getSupportFragmentManager().beginTransaction();
        // current is hidden rather than removed, so its views and state stay alive. target is
        // added on first use only and shown on later calls.
        if (!target.isAdded()) {
            transaction.hide(current).add(containerId, target, tag).commitAllowingStateLoss();
        } else {
            transaction.hide(current).show(target).commitAllowingStateLoss();
        }
    }


    public static Fragment getTopFragment(FragmentManager fragmentManager) {
        return findLastNonNullFragment(fragmentManager);
    }

    private static Fragment findLastNonNullFragment(FragmentManager fragmentManager) {
        List<Fragment> fragments = getActiveFragments(fragmentManager);
        // Walks from the end and skips null slots, taking the last non-null entry as the top; an
        // empty list gives null.
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment fragment = fragments.get(i);
            if (fragment != null) {
                return fragment;
            }
        }
        return null;
    }

    private static List<Fragment> getActiveFragments(FragmentManager fragmentManager) {
        List<Fragment> fragments = fragmentManager.getFragments();
        // A null result from getFragments becomes an empty list, so the caller's loop needs no
        // null check.
        if (fragments == null || fragments.isEmpty()) {
            return Collections.emptyList();
        } else {
            return fragments;
        }
    }

}
