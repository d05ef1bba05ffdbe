/*
 * Wraps one private SharedPreferences file of boolean flags keyed by hint name, reached through a
 * single cached instance. getInstance resolves the application context and rebuilds the instance
 * when a different one is passed in.
 */
package com.dravonia.chargeup.common.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers which first-use hints are done, in SharedPreferences, so a done hint stays done
 * after a restart.
 */
public class HintPreferences {

    private static final String PREFS_NAME = "hint_preferences";

    private static HintPreferences instance;

    private final Context context;
    private final SharedPreferences preferences;

    private HintPreferences(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The instance for context's application (made again when the application changes).
     */
    public static synchronized HintPreferences getInstance(Context context) {
        // Keeping the application context means the cached instance never holds an activity. The
        // fallback covers a context whose getApplicationContext returns null.
        Context appContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        if (instance == null || instance.context != appContext) {
            instance = new HintPreferences(appContext);
        }
        return instance;
    }

    /**
     * True when the hint is done and must be skipped; false when it has never been stored.
     */
    public boolean getFlag(String key) {
        return preferences.getBoolean(key, false);
    }

    public void setFlag(String key, boolean done) {
        // apply updates the in-memory values at once and writes the file in the background, so a
        // following getFlag already sees the change.
        preferences.edit().putBoolean(key, done).apply();
    }
}
