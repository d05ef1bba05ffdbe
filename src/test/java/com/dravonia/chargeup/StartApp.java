/*
 * Prints, rather than asserts, what the splash and then the main screen show, so it passes
 * whatever is displayed. It builds the activities by hand, without RobolectricHost's scheduler
 * override or any teardown.
 */
package com.dravonia.chargeup;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Starts the app the way its host does (Robolectric is the host here): the manifest's launcher
 * activity, its 2 s, then the activity it asked for, and prints what the main screen shows.
 * Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        System.out.println(((TextView) splash.findViewById(R.id.cr)).getText());

        // The splash sends its intent within 2 s, and idling the looper for that long runs it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // idle() runs only what is due now and leaves the clock where it is.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println(((TextView) main.findViewById(R.id.b9)).getText() + "  "
                + ((TextView) main.findViewById(R.id.dt)).getText() + "  "
                + ((TextView) main.findViewById(R.id.du)).getText());
        // Only rows the RecyclerView has laid out are its children, so a long list prints just its
        // visible rows.
        RecyclerView list = main.findViewById(R.id.dw);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Each row prints d9, cs and d_ in that order, two spaces apart.
            System.out.println(((TextView) row.findViewById(R.id.d9)).getText() + "  "
                    + ((TextView) row.findViewById(R.id.cs)).getText() + "  "
                    + ((TextView) row.findViewById(R.id.d_)).getText());
        }
    }
}
