/*
 * Checks NotificationService against the alarm and notification managers. It covers channel
 * creation, scheduling and cancelling alarms that target AlarmReceiver, and posting the
 * notification when the alarm fires and the game window lacks focus. It also covers the wakeup
 * path that restarts the app. Alarms carry their data as extras such as __action__, __id__ and
 * __bundle__, which AlarmReceiver reads when it runs.
 */
package com.zalribex.androidwrapper.notification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.zalribex.Unity;
import com.zalribex.privacypolicy.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
    private ActivityController<? extends Activity> controller;
    private Activity unity;
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void startUnity() {
        // The controller is kept so tests can change window focus, which decides whether a fired
        // alarm posts anything.
        controller = Unity.start(new Intent());
        unity = controller.get();
        alarms = shadowOf((AlarmManager) unity.getSystemService(Context.ALARM_SERVICE));
        notifications = (NotificationManager) unity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void channelIsCreatedOnce() {
        NotificationService.CheckOrCreatNotificationChannel("daily", "每日", NotificationManager.IMPORTANCE_HIGH);
        // A second call for an existing channel id changes neither its name nor its importance.
        NotificationService.CheckOrCreatNotificationChannel("daily", "改名", NotificationManager.IMPORTANCE_LOW);
        assertEquals("每日", notifications.getNotificationChannel("daily").getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannel("daily").getImportance());
    }

    @Test
    public void oneShotAndRepeatingAlarmsAreSetAndCancelled() {
        // Arguments: channel, id, type, title, content, ticker, delay in ms and repeat interval in
        // ms; an interval of 0 means one shot.
        NotificationService.SetNotification("daily", 1, "gift", "标题", "内容", "tick", 5000, 0);
        NotificationService.SetNotification("daily", 2, "energy", "体力", "满了", "", 1000, 60000);
        assertEquals(2, alarms.getScheduledAlarms().size());
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent sent = shadowOf(alarm.operation).getSavedIntent();
            assertEquals(AlarmReceiver.class.getName(), sent.getComponent().getClassName());
            assertEquals(NotificationService.ACTION_NOTIFICATION, sent.getStringExtra("__action__"));
            assertEquals(unity.getPackageName(), sent.getStringExtra("__bundle__"));
            if (sent.getIntExtra("__id__", 0) == 1) {
                assertEquals("gift", sent.getStringExtra("Type"));
                assertEquals(0, alarm.interval);
                // The one-shot alarm may fire while the device idles, and the repeating one keeps
                // its 60000 ms interval.
                assertTrue(alarm.allowWhileIdle);
            } else {
                assertEquals(60000, alarm.interval);
            }
        }
        // Cancel matches alarms by notification id, leaving alarm 2 in place.
        NotificationService.Cancel(1);
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(2, shadowOf(alarms.getScheduledAlarms().get(0).operation).getSavedIntent().getIntExtra("__id__", 0));

        NotificationService.Cancel(2);
        NotificationService.Test();
        // With both cancelled, the only alarm left is the sample one that Test schedules.
        assertEquals("测试通知标题", shadowOf(alarms.getScheduledAlarms().get(0).operation).getSavedIntent().getStringExtra("Title"));
    }

    @Test
    public void alarmPostsTheNotificationOnlyWithoutFocusAndClearRemovesIt() throws Exception {
        NotificationService.SetNotification("daily", 3, "gift", "礼包", "领取礼包", "tick", 0, 0);
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();

        controller.windowFocusChanged(true);
        // With focus, the fired alarm posts nothing; Unity.messages idles the main looper so the
        // broadcast is delivered before the check.
        alarm.operation.send();
        Unity.messages();
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        controller.windowFocusChanged(false);
        alarm.operation.send();
        Unity.messages();
        Notification posted = shadowOf(notifications).getNotification(3);
        assertEquals("礼包", shadowOf(posted).getContentTitle().toString());
        assertEquals("领取礼包", shadowOf(posted).getContentText().toString());
        assertEquals("tick", posted.tickerText.toString());
        // The small icon is the app's own icon. Tapping opens MainActivity with the Type extra, so
        // the tap goes through the gate like a launch.
        assertEquals(unity.getApplicationInfo().icon, posted.getSmallIcon().getResId());
        Intent tap = shadowOf(posted.contentIntent).getSavedIntents()[0];
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("gift", tap.getStringExtra("Type"));

        NotificationService.Clear();
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void wakeupAlarmCancelsTheNotificationAndRestartsTheApp() {
        // A notification with id 4 is posted first so the test can see the wakeup action cancel it
        // through the __id__ extra.
        notifications.notify(4, new Notification());
        Intent wakeup = new Intent(unity, AlarmReceiver.class).putExtra("__action__", NotificationService.ACTION_WAKEUP_APP)
                .putExtra("__id__", 4).putExtra("__bundle__", unity.getPackageName());
        new AlarmReceiver().onReceive(unity.getApplication(), wakeup);
        assertNull(shadowOf(notifications).getNotification(4));
        Intent started = shadowOf(unity.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The receiver restarts the app at the gate in a fresh task, with exactly these two flags.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
    }
}
