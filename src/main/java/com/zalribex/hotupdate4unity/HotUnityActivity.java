/*
 * Unity player activity that calls HotUnity.hotUnity on itself before the base onCreate, so that
 * call runs before the Unity player sets up.
 */
package com.zalribex.hotupdate4unity;

import android.os.Bundle;

import com.github.sisong.HotUnity;
import com.unity3d.player.UnityPlayerActivity;

public class HotUnityActivity extends UnityPlayerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        HotUnity.hotUnity(this);
        super.onCreate(savedInstanceState);
    }
}
