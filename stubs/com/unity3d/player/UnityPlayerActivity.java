/*
 * Stand-in for Unity's player activity: starting it makes it UnityPlayer.currentActivity, as the
 * engine's player does; no engine runs.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
