/*
 * Checks two things. Starting through the gate lands in HotUnityActivity, which logs its hotUnity
 * step and becomes UnityPlayer.currentActivity. HJDActivity, when created, logs an init line with
 * its app key under the GotyeAPI tag.
 */
package com.zalribex;

import android.app.Activity;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;
import com.zalribex.hotupdate4unity.HotUnityActivity;
import com.zalribex.pdk3D.HJDActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class UnityActivitiesTest {

    @Test
    public void hotUnityRunsThenTheUnityPlayerStarts() {
        Activity unity = Unity.start(new Intent()).get();
        assertTrue(unity instanceof HotUnityActivity);
        // The first log under the HotUnity tag names the activity class, so this also fails if
        // another entry logged there first.
        assertEquals("hotUnity ran for " + HotUnityActivity.class.getName(), ShadowLog.getLogsForTag("HotUnity").get(0).msg);
        assertSame(unity, UnityPlayer.currentActivity);
    }

    @Test
    public void hjdActivityInitialisesGotyeWithItsAppKey() {
        HJDActivity activity = Robolectric.buildActivity(HJDActivity.class).setup().get();
        assertSame(activity, UnityPlayer.currentActivity);
        assertTrue(ShadowLog.getLogsForTag("GotyeAPI").get(0).msg.startsWith("init appKey=gotye-demo-appkey "));
    }
}
