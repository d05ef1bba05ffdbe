// Stand-in for outside code that can't be had: replaces Tencent Bugly's CrashReport, the client of
// a remote crash-report service. It sends nothing anywhere. Only the member the app calls.
package com.tencent.bugly.crashreport;

import android.content.Context;

/**
 * No crash handler is installed, unlike Bugly, which catches and reports uncaught exceptions.
 */
public final class CrashReport {

    private CrashReport() {
    }

    /** Would register the app with the crash-report service; here it does nothing. */
    public static void initCrashReport(Context context, String appId, boolean debug) {
    }
}
