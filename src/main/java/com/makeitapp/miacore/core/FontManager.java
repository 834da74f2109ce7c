package com.makeitapp.miacore.core;

import android.content.Context;
import android.graphics.Typeface;

public class FontManager {

    private static FontManager instance;

    public static synchronized FontManager getInstance(Context context) {
        if (instance == null) {
            instance = new FontManager();
        }
        return instance;
    }

    /**
     * The system's font family of that name ("sans-serif", "serif", ...), the default typeface for "".
     */
    public Typeface getFont(String name) {
        return (name == null || name.isEmpty()) ? Typeface.DEFAULT : Typeface.create(name, Typeface.NORMAL);
    }
}
