/*
 * Stand-in for the Gotye instant-messaging service: a singleton whose init keeps and logs the
 * context and app key it is given and returns 0; it connects to nothing.
 */
package com.gotye.api;

import android.content.Context;
import android.util.Log;

public class GotyeAPI {
    public static final String TAG = "GotyeAPI";

    private static final GotyeAPI instance = new GotyeAPI();

    private Context context;
    private String appKey;

    public static GotyeAPI getInstance() {
        return instance;
    }

    public int init(Context context, String appKey, int mode) {
        this.context = context;
        this.appKey = appKey;
        Log.i(TAG, "init appKey=" + appKey + " mode=" + mode + " package=" + context.getPackageName());
        return 0;
    }
}
