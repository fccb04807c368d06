/*
 * Holds the ad calls that screens make when showing and resuming; both return at once and do
 * nothing.
 */
package com.obvavik.samiyusuf;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: it lets the screens' calls run and shows no ad.
 */
public class AdManager {

    public static void show(Activity activity, LinearLayout adLayout) {
    }

    public static void resume() {
    }
}
