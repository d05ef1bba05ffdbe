/*
 * Lets an activity offer a back press to its fragments before handling it itself. It walks the
 * FragmentManager's fragment list from the end and stops at the first BaseFragment that claims the
 * press.
 */
package com.dravonia.chargeup.common.back;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.dravonia.chargeup.common.BaseFragment;

import java.util.List;

/**
 * Gives the visible fragments the first chance to handle back.
 */
public class BackPressHelper {

    private BackPressHelper() {
    }

    /**
     * Asks each added, visible BaseFragment of fm, the last added first (the one on top), and
     * returns true as soon as one handles back.
     */
    public static boolean isBackHandled(FragmentManager fm) {
        if (fm == null) {
            return false;
        }
        List<Fragment> fragments = fm.getFragments();
        if (fragments == null) {
            return false;
        }
        // Walking backwards asks the most recently added fragment first. For example, with [list,
        // detail], the detail fragment answers first, and the list is asked only if detail returns
        // false.
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment fragment = fragments.get(i);
            // Hidden or detached fragments are skipped, so a fragment kept in the back stack but
            // not shown cannot swallow back.
            if (fragment instanceof BaseFragment && fragment.isAdded() && !fragment.isHidden()
                    && fragment.isVisible()) {
                if (((BaseFragment) fragment).handleBack()) {
                    return true;
                }
            }
        }
        return false;
    }
}
