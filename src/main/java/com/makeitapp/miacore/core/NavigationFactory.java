package com.makeitapp.miacore.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class NavigationFactory {

    private static final NavigationFactory instance = new NavigationFactory();

    public static NavigationFactory getInstance() {
        return instance;
    }

    /**
     * The intent that opens an instance: the settings give, under the instance's name, the page it shows.
     */
    public Intent getIntentByInstance(Context context, String instanceName) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(IPConstants.getKeySafely(instanceName)));
    }

    /**
     * Starts the intent; the app asks for no runtime permission, so there is nothing to request first.
     */
    public void startActivityAfterPermissionRequests(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }
}
