/*
 * Reports whether the default locale's language is English, which DateUtil uses to order its
 * year-month labels.
 */
package com.dravonia.chargeup.common.prefs;

import java.util.Locale;

public class LocaleUtils {

    private LocaleUtils() {
    }

    /**
     * True when the default locale's language is English.
     */
    public static boolean isEnglish() {
        return "en".equals(Locale.getDefault().getLanguage());
    }
}
