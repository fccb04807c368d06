/*
 * Gives the string id of the app name and turns an id into its text through the context.
 */
package com.obvavik.samiyusuf;

import android.content.Context;

/**
 * The app's name, shared when there is nothing else to share.
 */
public class AppInfo {

    public static int getNameId(Context context) {
        return R.string.app_name;
    }

    public static String getAppName(Context context, int nameId) {
        return context.getString(nameId);
    }
}
