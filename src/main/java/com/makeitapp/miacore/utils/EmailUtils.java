package com.makeitapp.miacore.utils;

import android.util.Patterns;

public class EmailUtils {

    /**
     * Tells whether the text is an e-mail address.
     */
    public static boolean isValidAddress(String address) {
        return address != null && Patterns.EMAIL_ADDRESS.matcher(address).matches();
    }
}
