/*
 * Tests MainActivity's back handling by driving onBackPressed after opening each page in turn. The
 * loop starts the activity twice. On the first run the list's guide is still active, and the final
 * back press does not finish the activity. Between runs the four hint flags are set in
 * HintPreferences, so on the second run the same back press finishes the activity.
 */
package com.dravonia.chargeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;

import com.dravonia.chargeup.common.prefs.HintPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Back closes the open page first; a guide on the list holds it; then the app leaves. */
@RunWith(RobolectricTestRunner.class)
public class BackTest {

    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        RobolectricHost.stop(controller);
    }

    @Test
    public void backClosesPagesThenGuideHoldsItThenActivityLeaves() {
        // start 0 runs with the hints unset and start 1 with them set; the assertion at the end
        // depends on which run it is.
        for (int start = 0; start < 2; start++) {
            // The previous run's controller is stopped before a new one starts; tearDown stops the
            // last.
            if (controller != null) {
                RobolectricHost.stop(controller);
            }
            controller = RobolectricHost.startMain();
            MainActivity main = controller.get();
            FragmentManager fm = main.getSupportFragmentManager();

            main.findViewById(R.id.dq).performClick();
            RobolectricHost.idle(1000);
            back(main);
            assertTrue(fm.findFragmentById(R.id.aa).isHidden());
            assertTrue(fm.findFragmentById(R.id.cq).isVisible());

            main.findViewById(R.id.dq).performClick();
            RobolectricHost.idle(1000);
            RecyclerView keypad = main.findViewById(R.id.dj);
            // Taps keypad child 6 and then df; afterwards the fragment at aa is hidden and the one
            // at co is open.
            keypad.getChildAt(6).performClick();
            main.findViewById(R.id.df).performClick();
            RobolectricHost.idle(1000);
            assertTrue(fm.findFragmentById(R.id.aa).isHidden());
            back(main);
            // Back removes the fragment at co and shows the fragment at aa again.
            assertNull(fm.findFragmentById(R.id.co));
            assertTrue(fm.findFragmentById(R.id.aa).isVisible());
            // The translation on dh and the alpha on the keypad are back at their resting values.
            assertEquals(0f, main.findViewById(R.id.dh).getTranslationY(), 0f);
            assertEquals(1f, keypad.getAlpha(), 0f);
            back(main);
            assertTrue(fm.findFragmentById(R.id.aa).isHidden());

            main.findViewById(R.id.dr).performClick();
            RobolectricHost.idle(1000);
            assertTrue(fm.findFragmentById(R.id.cp).isVisible());
            back(main);
            assertTrue(fm.findFragmentById(R.id.cp).isHidden());
            assertTrue(fm.findFragmentById(R.id.cq).isVisible());

            // On the first start the list's guide is still up and holds back; once its hints
            // are done, back leaves.
            back(main);
            assertEquals(start == 1, main.isFinishing());
            // The flags are set after the assertion, so they take effect only from the next start.
            for (String key : new String[]{"time_switch_hint", "long_click_time_switch_hint",
                    "down_slide_2_event_hint", "double_backup_hint"}) {
                HintPreferences.getInstance(main).setFlag(key, true);
            }
        }
    }

    private static void back(MainActivity main) {
        main.onBackPressed();
        RobolectricHost.idle(1000);
    }
}
