/*
 * Keeps a static reference to the application once onCreate runs, so helpers such as BaseFragment
 * and DateUtil can fall back to it when they have no Context.
 */
package com.dravonia.chargeup.common;

import android.app.Application;

/**
 * Base application. Keeps the running instance so code without a Context can reach one.
 */
public class BaseApp extends Application {

    private static BaseApp self;

    /**
     * The running application; null before onCreate.
     */
    public static BaseApp self() {
        return self;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        self = this;
    }
}
