package com.makeitapp.miacore.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class Utils {

    public static void copyBundleValue(String key, boolean value, Intent intent) {
        intent.putExtra(key, value);
    }

    public static void copyBundleValue(String key, String value, Intent intent) {
        intent.putExtra(key, value);
    }

    /**
     * A button's background: the pressed colour while pressed, the normal colour otherwise, with a 1dp border
     * in the border colour.
     *
     * @param cornerRadius  the corners' radius in dp (0: square corners).
     * @param dashWidth     the border's dashes' length in dp (0: a solid border).
     * @param dashGap       the gap between the border's dashes in dp.
     */
    public static Drawable getCustomDrawable(Context context, int normalColor, int pressedColor, int borderColor,
                                             int cornerRadius, int dashWidth, int dashGap) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed},
                buildShape(context, pressedColor, borderColor, cornerRadius, dashWidth, dashGap));
        drawable.addState(new int[]{},
                buildShape(context, normalColor, borderColor, cornerRadius, dashWidth, dashGap));
        return drawable;
    }

    private static GradientDrawable buildShape(Context context, int color, int borderColor,
                                               int cornerRadius, int dashWidth, int dashGap) {
        float density = context.getResources().getDisplayMetrics().density;
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(cornerRadius * density);
        shape.setStroke(Math.max(1, (int) density), borderColor, dashWidth * density, dashGap * density);
        return shape;
    }

    /**
     * The stream's text, read as UTF-8.
     */
    public static String inputStreamToString(InputStream inputStream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read; (read = inputStream.read(buffer)) != -1; ) {
            out.write(buffer, 0, read);
        }
        inputStream.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
