/*
 * Checks the privacy gate. The first start shows the policy, and only agreeing moves on. The
 * agreed policy version is stored in app_config, so later starts go straight to HotUnityActivity.
 * Launch extras reach Unity through NotificationService.GetWakeUp and Import.GetStartupParameters.
 */
package com.zalribex.privacypolicy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;
import com.zalribex.Unity;
import com.zalribex.androidwrapper.notification.NotificationService;
import com.zalribex.hotupdate4unity.HotUnityActivity;
import com.zalribex.versionManager.Import;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void firstStartShowsPolicyAndAgreeOpensUnityUntilVersionRises() {
        ActivityController<MainActivity> gate = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = gate.get();
        assertTrue(((TextView) activity.findViewById(R.id.text_policy_title)).getText().toString().contains("扎里贝克斯游戏"));
        // getSpans over 0 to 1000 collects the links in text order: user agreement first, privacy
        // policy second.
        URLSpan[] links = ((Spanned) ((TextView) activity.findViewById(R.id.text_policy_tips)).getText()).getSpans(0, 1000, URLSpan.class);
        assertEquals("https://example.com/user-agreement.html", links[0].getURL());
        assertEquals("https://example.com/privacy.html", links[1].getURL());

        // Back neither closes the gate nor starts anything before the user agrees.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.findViewById(R.id.button_agree).performClick();
        assertTrue(activity.isFinishing());
        // Agreeing stores policy version 1 under agreed-policy-version.
        assertEquals(1, RuntimeEnvironment.getApplication().getSharedPreferences("app_config", Context.MODE_PRIVATE).getInt("agreed-policy-version", 0));
        assertEquals(HotUnityActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // With version 1 stored, a new gate finishes at once and forwards to HotUnityActivity.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(again.isFinishing());
        assertEquals(HotUnityActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());

        // Lowering the stored version to 0 makes the gate show the policy again, so a stored
        // version below the current one counts as not agreed.
        RuntimeEnvironment.getApplication().getSharedPreferences("app_config", Context.MODE_PRIVATE).edit().putInt("agreed-policy-version", 0).commit();
        assertFalse(Robolectric.buildActivity(MainActivity.class).setup().get().isFinishing());
    }

    @Test
    public void launchExtrasReachTheUnityActivity() throws Exception {
        Intent tap = new Intent().putExtra("__action__", NotificationService.ACTION_NOTIFICATION).putExtra("Type", "daily");
        Activity unity = Unity.start(tap).get();
        assertSame(unity, UnityPlayer.currentActivity);
        // The Type extra of a notification tap becomes the wake-up value Unity reads.
        assertEquals("daily", NotificationService.GetWakeUp());

        // A later start skips the dialog and still hands the extras on.
        Unity.start(new Intent().putExtra("user_name", "alice").putExtra("sso_string", "token-1"));
        // GetStartupParameters returns the user_name and sso_string extras as a JSON object.
        JSONObject params = new JSONObject(new Import().GetStartupParameters());
        assertEquals("alice", params.getString("user_name"));
        assertEquals("token-1", params.getString("sso_string"));

        // A start without extras clears both: GetWakeUp gives null and GetStartupParameters an
        // empty string.
        Unity.start(new Intent());
        assertNull(NotificationService.GetWakeUp());
        assertEquals("", new Import().GetStartupParameters());
    }
}
