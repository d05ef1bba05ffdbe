/*
 * Animates fragment show and hide with a 0-to-1 ValueAnimator whose value tells how far the view
 * is out of sight. The four public methods only choose the slide and out flags. Entering commits
 * the show transaction before the animation starts. Leaving commits the hide only when the
 * animation ends. Because the update listener reads fragment.getView() on every frame, a view
 * created partway through the animation is picked up on later frames.
 */
package com.dravonia.chargeup.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

/**
 * Shows and hides fragments with a fade or a horizontal slide. The animation touches the
 * fragment's view only while it exists, so the listener runs even when the view is not created
 * yet (a fragment added in the same moment).
 */
public class FragmentAnimator {

    /**
     * Milliseconds for every fade and slide.
     */
    private static final long DURATION = 250;

    /**
     * Commits show, then fades the view in.
     */
    public static void showFragment(FragmentManager fm, Fragment fragment, Animator.AnimatorListener listener) {
        // Commits show before animating, so the view is attached and visible while its alpha
        // rises; commitAllowingStateLoss does not throw when state was already saved.
        fm.beginTransaction().show(fragment).commitAllowingStateLoss();
        animate(fm, fragment, false, false, listener);
    }

    /**
     * Fades the view out, then commits hide and puts alpha back.
     */
    public static void hideFragment(FragmentManager fm, Fragment fragment, Animator.AnimatorListener listener) {
        // No transaction here: the view stays shown until the fade-out ends, then the end listener
        // in animate hides it.
        animate(fm, fragment, false, true, listener);
    }

    /**
     * Commits show, then slides the view in from the right.
     */
    public static void enterFragment(FragmentManager fm, Fragment fragment, Animator.AnimatorListener listener) {
        fm.beginTransaction().show(fragment).commitAllowingStateLoss();
        animate(fm, fragment, true, false, listener);
    }

    /**
     * Slides the view out to the right, then commits hide and puts translation and alpha back.
     */
    public static void exitFragment(FragmentManager fm, Fragment fragment, Animator.AnimatorListener listener) {
        animate(fm, fragment, true, true, listener);
    }

    /**
     * Fade in runs the value from 1 to 0, and fade out runs it from 0 to 1. The flags pick which
     * view property follows the value, and out adds a listener that hides the fragment at the end.
     */
    private static void animate(final FragmentManager fm, final Fragment fragment, final boolean slide,
                                final boolean out, Animator.AnimatorListener listener) {
        // value is how far the view is out of sight: 1 hidden, 0 fully shown.
        ValueAnimator animator = out ? ValueAnimator.ofFloat(0f, 1f) : ValueAnimator.ofFloat(1f, 0f);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                View view = fragment.getView();
                if (view != null) {
                    // Slide: with a 1080-pixel-wide display and a value of 0.5, the view sits 540
                    // pixels to the right.
                    float value = (Float) animation.getAnimatedValue();
                    if (slide) {
                        // Alpha is forced to 1 so that a slide never shows a view left faded by an
                        // earlier fade.
                        view.setAlpha(1f);
                        view.setTranslationX(value * view.getResources().getDisplayMetrics().widthPixels);
                    } else {
                        // Fade: a value of 0.25 gives alpha 0.75.
                        view.setAlpha(1f - value);
                    }
                }
            }
        });
        if (out) {
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Skips the hide transaction when the fragment was removed during the 250 ms
                    // animation.
                    if (fragment.isAdded()) {
                        fm.beginTransaction().hide(fragment).commitAllowingStateLoss();
                    }
                    View view = fragment.getView();
                    if (view != null) {
                        // The resting alpha and translation are restored after hiding, so the next
                        // show starts from a whole, unshifted view.
                        view.setAlpha(1f);
                        view.setTranslationX(0f);
                    }
                }
            });
        }
        if (listener != null) {
            // Added after the hide listener, so the caller's onAnimationEnd runs once the hide
            // commit is already requested.
            animator.addListener(listener);
        }
        animator.start();
    }
}
