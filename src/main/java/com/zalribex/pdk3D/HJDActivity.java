/*
 * Extends Unity's native player activity so that, on creation, it reads an app key from its own
 * manifest meta-data and hands it to the GotyeAPI singleton. Both steps swallow failures.
 */
package com.zalribex.pdk3D;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.gotye.api.GotyeAPI;
import com.unity3d.player.UnityPlayerNativeActivity;

public class HJDActivity extends UnityPlayerNativeActivity{

	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		Log.d("HJDActivity", "onCreate");
		
		String appkey = GetMetaData(this, "gotye.appkey");
        InitGotyeApi(this, appkey);
        
	}
	
	/**
	 * Looks up this activity's own manifest entry, not the application's. Any failure, such as an
	 * absent meta-data bundle, returns null.
	 */
	public static String GetMetaData(Activity activity, String name) {
        String msg = null;

        try {
            ActivityInfo info = activity.getPackageManager()
                    .getActivityInfo(activity.getComponentName(),
                            PackageManager.GET_META_DATA);
            msg = info.metaData.getString(name);
        } catch (Exception e) {
        }

        return msg;
    }
	
	/**
	 * Init errors are only logged, so the activity keeps starting even with a null or rejected
	 * key.
	 */
	public static void InitGotyeApi(Activity activity, String appKey) {
        Log.d("HJDActivity", "InitGotyeApi");
        try {
            GotyeAPI.getInstance().init(activity.getApplicationContext(), appKey, 2);
        } catch (Exception e) {
            Log.e("gotye", "InitGotyeApi Error: " + e.getMessage());
        }
    }

}
