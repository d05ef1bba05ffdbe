/*
 * Wraps InputMethodManager to show or hide the soft keyboard for a given view. It returns quietly
 * when the context, view, service or window token is missing.
 */
package com.dravonia.chargeup.common.prefs;

import android.content.Context;
import android.os.IBinder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Shows and hides the soft keyboard.
 */
public class KeyboardUtils {

    private KeyboardUtils() {
    }

    /**
     * Hides the keyboard shown for view's window. flags are InputMethodManager's hide flags.
     * Does nothing without a context, a view or a window token.
     */
    public static void hideKeyboard(Context context, View view, int flags) {
        if (context == null || view == null) {
            return;
        }
        // Hiding is addressed to the window token, so any view in the same window works. A view
        // not yet attached has no token.
        IBinder token = view.getWindowToken();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (token == null || imm == null) {
            return;
        }
        imm.hideSoftInputFromWindow(token, flags);
    }

    /**
     * Focuses view and shows the keyboard for it. flags are InputMethodManager's show flags.
     */
    public static void showKeyboard(Context context, View view, int flags) {
        if (context == null || view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        // Focus is requested first because showSoftInput acts on the view that holds input focus.
        view.requestFocus();
        imm.showSoftInput(view, flags);
    }
}
