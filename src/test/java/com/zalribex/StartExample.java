package com.zalribex;

import android.app.Activity;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;
import com.zalribex.androidwrapper.AndroidAPI;
import com.zalribex.androidwrapper.notification.NotificationService;
import com.zalribex.privacypolicy.MainActivity;
import com.zalribex.privacypolicy.R;
import com.zalribex.versionManager.Import;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): plays the host. Android starts the launcher activity, the user taps agree,
 * Android starts the Unity activity the gate asked for, and the game's scripts call a few entry
 * points. Left out of the test run by its name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        MainActivity gate = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("gate: " + ((TextView) gate.findViewById(R.id.text_policy_title)).getText());
        System.out.println("gate: " + ((TextView) gate.findViewById(R.id.text_policy_tips)).getText());
        gate.findViewById(R.id.button_agree).performClick();
        System.out.println("tapped agree");

        Activity unity = Unity.startNext(gate).get();
        System.out.println("Unity activity: " + unity.getClass().getName() + ", current: " + (UnityPlayer.currentActivity == unity));

        System.out.println("Import.GetVersion() = " + Import.GetVersion());
        AndroidAPI.SetClipboardText("hello from Unity");
        System.out.println("AndroidAPI.GetClipboardText() = " + AndroidAPI.GetClipboardText());
        NotificationService.CheckOrCreatNotificationChannel("daily", "每日提醒", 4);
        NotificationService.SetNotification("daily", 1, "gift", "礼包", "快来领取", "ticker", 5000, 0);
        System.out.println("NotificationService.SetNotification(...) set an alarm in 5 s");
        String messages = Unity.messages();
        System.out.print("UnitySendMessage received: " + (messages.isEmpty() ? "nothing, none of these calls answers through it\n" : "\n" + messages));
    }
}
