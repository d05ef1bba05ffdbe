/*
 * Steps the splash by hand rather than through RobolectricHost, so that the exact delay can be
 * checked. It then builds MainActivity from the intent the splash fired and checks the opening
 * state.
 */
package com.dravonia.chargeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

/** The splash, then the main screen with the list shown and the panels hidden. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashShowsVersionThenMainShowsListOnly() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals("Version 1.0.2", ((TextView) splash.findViewById(R.id.cr)).getText().toString());

        RobolectricHost.idle(1900);
        // Not sent at 1900 ms but sent by 2000 ms, so the delay lies in (1900, 2000].
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        RobolectricHost.idle(100);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The splash finishes itself once it has started the next activity.
        assertTrue(splash.isFinishing());

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        MainActivity main = controller.get();
        FragmentManager fm = main.getSupportFragmentManager();
        // Only the list is visible at first, while the add panel aa and cp are already added but
        // hidden.
        assertTrue(fm.findFragmentById(R.id.cq).isVisible());
        assertTrue(fm.findFragmentById(R.id.aa).isHidden());
        assertTrue(fm.findFragmentById(R.id.cp).isHidden());
        assertEquals("Today", ((TextView) main.findViewById(R.id.b9)).getText().toString());

        // RoboMenu lets the options menu be built and an item picked without a real toolbar.
        // Picking ea is reported as handled and leaves the activity open.
        RoboMenu menu = new RoboMenu(main);
        assertTrue(main.onCreateOptionsMenu(menu));
        assertTrue(main.onOptionsItemSelected(menu.findItem(R.id.ea)));
        assertFalse(main.isFinishing());
        // Ended here because this test does not go through RobolectricHost.stop.
        controller.pause().stop().destroy();
    }
}
