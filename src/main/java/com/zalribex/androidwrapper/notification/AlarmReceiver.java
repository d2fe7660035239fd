/*
 * Handles the alarm broadcasts that NotificationService schedules. onReceive reads the reserved
 * extras __action__ and __id__, then either posts a notification or relaunches the app. A
 * notification is posted only while the game activity lacks window focus. Tapping it opens the
 * launch activity with all the alarm's extras copied in, which NotificationService.GetWakeUp reads
 * back. The wake-up path cancels the notification with the same id and restarts the app in a
 * cleared task.
 */
package com.zalribex.androidwrapper.notification;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.unity3d.player.UnityPlayer;

public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getStringExtra("__action__");
		// __id__ defaults to 0 and is also the notification id, so a later alarm with the same id
		// replaces the notification shown.
		int id = intent.getIntExtra("__id__", 0);

		if (action.equals(NotificationService.ACTION_NOTIFICATION)) {
			NewNotification(context, intent, id);
		} else if (action.equals(NotificationService.ACTION_WAKEUP_APP)) {
			WakeupApp(context, intent, id);
		}
	}

	/**
	 * Counts the app as in front only when the Unity activity exists, is not finishing and holds
	 * window focus. The notification shade or a dialog taking focus therefore counts as
	 * background.
	 */
	private static boolean IsAppInForeground()
	{
		Activity activity = UnityPlayer.currentActivity;
		if(activity == null)
		{
			return false;
		}

		return !activity.isFinishing() && activity.hasWindowFocus();
	}

	private static void NewNotification(Context context, Intent intent, int id){
		// app is in foreground, ignore
		if(IsAppInForeground()) {
			Log.w("AlarmReceiver", "app is in foreground, ignore notification!");
			return;
		}

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		String ChannelID = intent.getStringExtra("ChannelID");
		String ticker = intent.getStringExtra("Ticker");
		String title = intent.getStringExtra("Title");
		String message = intent.getStringExtra("Message");

		String packageName = intent.getStringExtra("__bundle__");
		int smallIcon = intent.getIntExtra("__small_icon__", 0);
		Intent mainIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		mainIntent.putExtras(intent);

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addNextIntent(mainIntent);

		PendingIntent pendingIntent;
		// Every notification uses request code 0 with FLAG_UPDATE_CURRENT, so the newest extras
		// replace those in an earlier notification's tap intent.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
		{
			ActivityOptions options = ActivityOptions.makeBasic();
			options.setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
			pendingIntent = PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE, options.toBundle());
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			pendingIntent = PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		} else {
			pendingIntent = PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, ChannelID);
		builder.setContentIntent(pendingIntent)
				.setAutoCancel(true)
				.setContentTitle(title)
				.setSmallIcon(smallIcon)
				.setContentText(message)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
				.setDefaults(Notification.DEFAULT_ALL);

		if(ticker != null && ticker.length() > 0){
			builder.setTicker(ticker);
		}

		Notification notification = builder.build();

		manager.notify(id, notification);

		Log.i("AlarmReceiver", "NewNotification:" + notification.toString());
	}

	private static void WakeupApp(Context context, Intent intent, int id) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(id);
		String packageName = intent.getStringExtra("__bundle__");
		Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		// CLEAR_TASK with NEW_TASK discards the existing task and starts the launch activity
		// fresh. NEW_TASK is needed because the receiver's context is not an activity.
		launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(launchIntent);
	}
}
