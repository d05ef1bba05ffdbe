/*
 * Starts MainActivity the way the app does, through SplashActivity and the intent it fires, and
 * later ends it. Its idle() advances the main looper's clock, which tests use to let delays and
 * animations run out.
 */
package com.dravonia.chargeup;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * Test helper doing what the host does: starts the launcher activity, lets its 2 s pass and
 * starts the activity it asked for. The io scheduler runs work at once so that a test can wait
 * for results by idling the main looper.
 */
public final class RobolectricHost {

    private RobolectricHost() {
    }

    public static ActivityController<MainActivity> startMain() {
        // Set before any activity is built, so that all io work runs on the calling thread.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // 2000 ms covers the splash's delay, and StartTest shows the intent has not been sent at
        // 1900 ms.
        idle(2000);
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        // Lets work posted during setup run.
        idle(1000);
        return main;
    }

    /** Runs what the main looper has due within ms. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Ends the activity (its fragments leave the event bus) and the scheduler override. */
    public static void stop(ActivityController<MainActivity> main) {
        main.pause().stop().destroy();
        // Removes the io override so the next test starts without it.
        RxJavaPlugins.reset();
    }
}
