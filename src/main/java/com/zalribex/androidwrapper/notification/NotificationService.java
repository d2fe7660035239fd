/*
 * Schedules local notifications through AlarmManager and manages their channels. SetNotification
 * packs the text fields into a map, then SetAlarm or SetRepeatAlarm builds an AlarmReceiver intent
 * with reserved extras plus that map. It registers a broadcast PendingIntent keyed by the
 * notification id, and that id later lets Cancel find the alarm. On Android 8.0 and later a
 * channel with the given ID must exist before notifications post to it, which
 * CheckOrCreatNotificationChannel ensures.
 */
package com.zalribex.androidwrapper.notification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

public final class NotificationService {

	public static final String ACTION_NOTIFICATION      = "notification";
	public static final String ACTION_WAKEUP_APP 	    = "wakeup_app";

	/**
	 * An existing channel is left as is, so a new name or importance for the same ID has no
	 * effect.
	 */
	public static void CheckOrCreatNotificationChannel(String ID, String name, int importance){
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
			return;
		}

		NotificationManager manager = (NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		if(manager.getNotificationChannel(ID) != null){
			return;
		}

		NotificationChannel channel = new NotificationChannel(ID, name, importance);
		manager.createNotificationChannel(channel);
	}

	public static void Test()
	{
		NotificationService.CheckOrCreatNotificationChannel("test-noti", "测试通知渠道", NotificationManager.IMPORTANCE_HIGH);
		NotificationService.SetNotification("test-noti", 0, "test", "测试通知标题", "测试通知内容", "someTicker", 5000, 0);
	}

	/**
	 * A positive interval selects a repeating alarm; zero or negative means one shot. For example,
	 * delay 5000 with interval 0 fires once about five seconds after the call.
	 */
	public static void SetNotification(String ChannelID, int id, String type, String title, String message, String ticker,long delay_millisecond, long interval_millisecond){
		Map<String, String> extra_data = new HashMap<>();
		extra_data.put("Type", type);
		extra_data.put("Title", title);
		extra_data.put("Message", message);
		extra_data.put("Ticker", ticker);
		extra_data.put("ChannelID", ChannelID);

		if(interval_millisecond > 0){
			SetRepeatAlarm(id, delay_millisecond, interval_millisecond, extra_data);
		}else{
			SetAlarm(id, delay_millisecond, extra_data);
		}
	}

	public static void SetAlarm(int id, long delay_millisecond, Map<String, String> extra_data){
		final Activity activity = UnityPlayer.currentActivity;
		AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		// The id is the request code, so scheduling again with the same id updates the existing
		// PendingIntent and replaces the earlier alarm.
		Intent intent = makeNotificationIntent(activity, id, extra_data);
		// From API 23, setAndAllowWhileIdle lets the alarm fire during Doze, though not at an
		// exact time; older versions use setExact. RTC_WAKEUP means wall-clock time and wakes the
		// device.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
					System.currentTimeMillis() + delay_millisecond,
					PendingIntent.getBroadcast(activity, id, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		}
		else {
			am.setExact(AlarmManager.RTC_WAKEUP,
					System.currentTimeMillis() + delay_millisecond,
					PendingIntent.getBroadcast(activity, id, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		}
	}

	public static void SetRepeatAlarm(int id, long delay_millisecond, long interval_millisecond, Map<String, String> extra_data){
		final Activity activity = UnityPlayer.currentActivity;
		AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		Intent intent = makeNotificationIntent(activity, id, extra_data);
		// The first firing is at now plus delay, then once per interval; setRepeating is inexact
		// from API 19 on.
		am.setRepeating(AlarmManager.RTC_WAKEUP,
				System.currentTimeMillis() + delay_millisecond,
				interval_millisecond,
				PendingIntent.getBroadcast(activity, id, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT));
	}

	private static Intent makeNotificationIntent(Context context, int id, Map<String, String> extra_data) {
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.putExtra("__id__", id);
		intent.putExtra("__action__", ACTION_NOTIFICATION);
		intent.putExtra("__bundle__", context.getApplicationInfo().packageName);
		intent.putExtra("__small_icon__", context.getApplicationInfo().icon);

		// Map entries are added after the reserved keys, so a map key equal to one would overwrite
		// it. Null values, such as a null ticker, are stored as null strings.
		for (Map.Entry<String, String> entry: extra_data.entrySet()) {
			String key = entry.getKey();
			String val = entry.getValue();
			intent.putExtra(key, val);
		}
		return intent;
	}
	
	/**
	 * Returns the Type of the notification that launched the current activity, which works because
	 * AlarmReceiver copies the alarm extras into the launch intent. Any other launch gives null.
	 */
	public static String GetWakeUp() {
		Intent intent = UnityPlayer.currentActivity.getIntent();
		if(intent == null){
			return null;
		}
		if(ACTION_NOTIFICATION.equals(intent.getStringExtra("__action__"))) {
			return intent.getStringExtra("Type");
		}
		return null;
	}

	/**
	 * Removes every notification the app is showing but leaves scheduled alarms in place.
	 */
	public static void Clear(){
		final Activity activity = UnityPlayer.currentActivity;
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancelAll();
	}

	public static void Cancel(int id){
		final Activity activity = UnityPlayer.currentActivity;
		AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(activity, AlarmReceiver.class);
		// PendingIntent matching ignores extras, so this bare intent with the same component and
		// request code finds the alarm set for id. A notification already shown stays visible.
		am.cancel(PendingIntent.getBroadcast(activity, id, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT));
	}
}
