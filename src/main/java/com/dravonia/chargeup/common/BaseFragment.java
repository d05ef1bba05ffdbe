/*
 * Gives fragments a back-press hook, which BackPressHelper calls from the top fragment down. It
 * also gives them a way to mark a first-use hint as done in HintPreferences and step a visible
 * UserGuideView forward to its next hint.
 */
package com.dravonia.chargeup.common;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;

import com.dravonia.chargeup.common.prefs.HintPreferences;
import com.dravonia.chargeup.common.userguideview.UserGuideView;

/**
 * Common base of the app's fragments: back handling and the first-use guide.
 */
public class BaseFragment extends Fragment {

    /**
     * The guide overlay currently added to this fragment's view, or null.
     */
    protected UserGuideView guideView;

    /**
     * Called by BackPressHelper while this fragment is visible. Return true to consume back.
     */
    public boolean handleBack() {
        return false;
    }

    /**
     * Marks the hint as done, so it is skipped from now on, and moves a visible guide on to its
     * next hint (the guide dismisses itself after the last one). A hint already done is ignored.
     */
    public void showGuideOnce(String key) {
        // getContext() is null once the fragment is detached, so the application stands in;
        // HintPreferences only uses it to reach the application's preferences.
        Context context = getContext() != null ? getContext() : BaseApp.self();
        if (context == null) {
            return;
        }
        HintPreferences preferences = HintPreferences.getInstance(context);
        // Checking first makes a repeat call for the same key do nothing, so the guide moves
        // forward at most once per key.
        if (preferences.getFlag(key)) {
            return;
        }
        preferences.setFlag(key, true);
        // A hidden or absent guide is left alone, but the flag is stored all the same.
        if (guideView != null && guideView.getVisibility() == View.VISIBLE) {
            guideView.advance();
        }
    }
}
