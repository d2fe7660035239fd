/*
 * Stand-in for the HotUnity hot-update loader: it patches nothing and only logs that it ran for
 * the activity it is given.
 */
package com.github.sisong;

import android.app.Activity;
import android.util.Log;

public class HotUnity {
    public static final String TAG = "HotUnity";

    public static void hotUnity(Activity activity) {
        Log.i(TAG, "hotUnity ran for " + activity.getClass().getName());
    }
}
