/*
 * Hands out one shared instance whose getLocale returns the first locale of the context's resource
 * configuration.
 */
package com.makeitapp.miacore.utils;

import android.content.Context;

import java.util.Locale;

public class LocaleUtils {

    private static final LocaleUtils instance = new LocaleUtils();

    public static LocaleUtils getInstance() {
        return instance;
    }

    /**
     * The locale that the context's resources use.
     */
    public Locale getLocale(Context context) {
        return context.getResources().getConfiguration().getLocales().get(0);
    }
}
