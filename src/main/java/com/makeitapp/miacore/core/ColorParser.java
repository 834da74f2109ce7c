package com.makeitapp.miacore.core;

import android.graphics.Color;

public class ColorParser {

    /**
     * The colour that the style's text names ("#RRGGBB", "#AARRGGBB" or a colour name), black where it names none.
     */
    public static int parseColor(String color) {
        return parseColor(color, Color.BLACK);
    }

    /**
     * The colour that the style's text names, the fallback where it names none.
     */
    public static int parseColor(String color, int fallback) {
        try {
            return Color.parseColor(color);
        } catch (RuntimeException e) {
            return fallback;
        }
    }
}
