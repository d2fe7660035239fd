/*
 * Stand-in for Unity's native player activity: like UnityPlayerActivity, starting it makes it
 * UnityPlayer.currentActivity; no engine runs.
 */
package com.unity3d.player;

public class UnityPlayerNativeActivity extends UnityPlayerActivity {
}
