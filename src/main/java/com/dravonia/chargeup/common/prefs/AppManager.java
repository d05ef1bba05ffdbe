/*
 * Holds one AppManager, made on the first getInstance call with double-checked locking. The
 * volatile field makes the fully built object visible to every thread.
 */
package com.dravonia.chargeup.common.prefs;

/**
 * App-wide manager, created once at startup by App.onCreate.
 */
public class AppManager {

    private static volatile AppManager instance;

    private AppManager() {
    }

    public static AppManager getInstance() {
        if (instance == null) {
            synchronized (AppManager.class) {
                if (instance == null) {
                    instance = new AppManager();
                }
            }
        }
        return instance;
    }
}
