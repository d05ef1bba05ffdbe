/*
 * Holds constant switches as static final fields; the class cannot be instantiated.
 */
package com.dravonia.chargeup.common.prefs;

/**
 * Build switches.
 */
public class Flags {

    /**
     * Gates the debug logs.
     */
    public static final boolean ENABLED = false;

    private Flags() {
    }
}
