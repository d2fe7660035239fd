package com.zalribex.androidwrapper;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AndroidAPI {
	public static final String TAG = "AndroidAPI";
	public static final String FILE_PROVIDER_AUTHORITY = "com.zalribex.androidwrapper.installapkprovider";
	public static final String PACKAGE_INSTALLED_ACTION = "com.zalribex.androidwrapper.SESSION_API_PACKAGE_INSTALLED";

	public static void InstallApk(String apkPath)
	{
		Log.i(TAG, "InstallApk: " + apkPath);
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
		{
			InstallApkSession(apkPath);
		}
		else
		{
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(getApkUri(apkPath, UnityPlayer.currentActivity), "application/vnd.android.package-archive");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			UnityPlayer.currentActivity.startActivity(intent);
		}
	}

	public static void InstallApkNew(String apkPath)
	{
		Log.i(TAG, "InstallApkNew: " + apkPath);
		Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
		// On API 24 and above the data is a FileProvider content URI, and
		// FLAG_GRANT_READ_URI_PERMISSION lets the installer read it.
		intent.setData(getApkUri(apkPath, UnityPlayer.currentActivity));
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		UnityPlayer.currentActivity.startActivity(intent);
	}
	private static Uri getApkUri(String apkPath, Context context) {
		// Starting from Android 7.0, a FileProvider is required to share the install packages.
		boolean useFileProvider = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
		Uri apkUri = null;
		if (useFileProvider) {
			apkUri = FileProvider.getUriForFile(context, UnityPlayer.currentActivity.getPackageName() + ".fileProvider", new File(apkPath));
		} else {
			apkUri = Uri.parse("file://" + apkPath);
		}
		return apkUri;
	}

	/**
	 * Creates a full-install session, streams the APK into it, then commits with an IntentSender.
	 * The install result is sent as an activity intent for the current Unity activity carrying
	 * PACKAGE_INSTALLED_ACTION.
	 */
	public static void InstallApkSession(String apkPath) {
		Log.i(TAG, "InstallApkSession " + apkPath);
		PackageInstaller.Session session = null;
		Activity activity = UnityPlayer.currentActivity;
		try {
			PackageInstaller packageInstaller = activity.getPackageManager().getPackageInstaller();
			PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
					PackageInstaller.SessionParams.MODE_FULL_INSTALL);

			// The session id is only needed to open the session; after that, the Session object
			// carries the rest of the work.
			int sessionId = packageInstaller.createSession(params);
			session = packageInstaller.openSession(sessionId);

			// Add apk file to session
			Context context = activity.getApplicationContext();
			// Writing must finish before commit, because commit seals the session and installs
			// what was written.
			addApkToInstallSession(context, apkPath, session);
			Log.i(TAG, "InstallApkSession - apk added to session");

			// Create an install status receiver.
			Intent intent = new Intent(context, activity.getClass());
			intent.setAction(PACKAGE_INSTALLED_ACTION);
			PendingIntent pendingIntent;
			// On API 34 and later the PendingIntent allows background activity starts, so the
			// status activity can launch while the app is not in front. It is mutable so that the
			// installer can add the status and the confirmation intent.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
				ActivityOptions options = ActivityOptions.makeBasic();
				options.setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
				pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_MUTABLE, options.toBundle());
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				pendingIntent = PendingIntent.getActivity(context, 0, intent,
						PendingIntent.FLAG_MUTABLE);
			} else {
				pendingIntent = PendingIntent.getActivity(context, 0, intent,
						0);
			}

			// Commit the session
			session.commit(pendingIntent.getIntentSender());
			Log.i(TAG, "InstallApkSession - commited");

		} catch (IOException e) {
			throw new RuntimeException("Couldn't install package", e);
		} catch (RuntimeException e) {
			// A runtime failure after the session opens abandons it so no half-written session is
			// left, then the original exception propagates.
			if (session != null) {
				session.abandon();
			}
			throw e;
		}
	}

	/**
	 * Streams the APK into the session under the entry name "package" in 16 KiB chunks; a length
	 * of -1 tells the installer the size is unknown. Both streams close automatically, and a
	 * failure is logged and thrown, so the caller abandons the session instead of committing it.
	 */
	private static void addApkToInstallSession(
			Context context, String apkPath, PackageInstaller.Session session) {
		Log.i(TAG, "addApkToInstallSession " + apkPath);
		try (
				OutputStream packageInSession = session.openWrite("package", 0, -1);
				InputStream is = new FileInputStream(apkPath);
		) {
			byte[] buffer = new byte[16384];
			int n;
			// read returns -1 at end of file, which ends the loop.
			while ((n = is.read(buffer)) >= 0) {
				packageInSession.write(buffer, 0, n);
			}
		} catch (Exception e) {
			Log.i(TAG, "addApkToInstallSession Exception: " + e.toString());
			throw new RuntimeException("Couldn't add apk to session", e);
		}
	}

	/**
	 * 获取外部存储器剩余容量
	 */
	public static long GetSDFreeSize()
	{
		// Free bytes on the volume holding the external storage root, as reported by
		// File.getFreeSpace.
		File path = Environment.getExternalStorageDirectory();
		return path.getFreeSpace();
	}

	/**
	 * 获取安装的包目录
	 */
	public static String GetApplicationApkPath()
	{
		// sourceDir is the absolute path of the installed base APK.
		Context context = UnityPlayer.currentActivity.getApplicationContext();
		return context.getApplicationInfo().sourceDir;
	}

	/**
	 * 开始下载文件
	 */
	public static long StartDownload(String uri, String path, String name, String title, String desc)
	{
		DownloadManager.Request req = new DownloadManager.Request(Uri.parse(uri));

		req.setTitle(title);
		req.setDescription(desc);
		req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);

		// This call replaces the Wi-Fi-only setting above, so both mobile data and Wi-Fi are
		// allowed.
		req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
		req.setAllowedOverRoaming(true);

		final String externalPath = Environment.getExternalStorageDirectory().getPath();
		// setDestinationInExternalPublicDir takes a directory relative to the external storage
		// root, so an absolute path under that root is cut down. With root /storage/emulated/0,
		// "/storage/emulated/0/Download" becomes "Download".
		if(path.startsWith(externalPath + "/"))
			path = path.substring(externalPath.length() + 1);

		req.setDestinationInExternalPublicDir(path, name);

		DownloadManager dm = (DownloadManager) UnityPlayer.currentActivity.getSystemService(Context.DOWNLOAD_SERVICE);
		// The id returned by enqueue is what QueryDownloadStatus expects back as a decimal string.
		return dm.enqueue(req);
	}

	public static String QueryDownloadStatus(String downloadId)
	{
		// Long.parseLong throws NumberFormatException if the string is not a decimal number.
		long id = Long.parseLong(downloadId);

		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(id);

		DownloadManager dm = (DownloadManager) UnityPlayer.currentActivity.getSystemService(Context.DOWNLOAD_SERVICE);
		try (Cursor cursor = dm.query(query)) {
			// An empty cursor means DownloadManager does not know the id. That case, and any status
			// outside the four listed such as a failure, falls through to "NONE".
			if(cursor.moveToFirst())
			{
				int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

				switch(status)
				{
					case DownloadManager.STATUS_PAUSED:

						return "PAUSED";
					case DownloadManager.STATUS_PENDING:

						return "PENDING";
					case DownloadManager.STATUS_RUNNING:

						return "RUNNING";
					case DownloadManager.STATUS_SUCCESSFUL:

						return "SUCCESS";
				}
			}

			return "NONE";
		}
	}

	/**
	 * 获取设备的imei
	 */
	public static String GetIMEI()
	{
		// From API 29 the ANDROID_ID from secure settings is returned instead of a hardware
		// identifier.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
		{
			return android.provider.Settings.Secure.getString(UnityPlayer.currentActivity.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		}


		TelephonyManager tm = (TelephonyManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = null;
		if(tm != null)
		{
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
				deviceId = tm.getImei(); // Android 8.0以上必须调用这个函数
			else
				deviceId = tm.getDeviceId();
		}

		// A missing telephony service or a null or empty identifier falls back to ANDROID_ID.
		if(deviceId == null || deviceId.length() == 0)
		{
			deviceId = android.provider.Settings.Secure.getString(UnityPlayer.currentActivity.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		}

		return deviceId;
	}

	public static String GetMEID()
	{
		// Returns null from API 29 on and when the telephony service is absent; below API 26
		// getDeviceId is used instead of getMeid.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
		{
			return null;
		}

		TelephonyManager phoneManager = (TelephonyManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
		if (phoneManager != null)
		{
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
				return phoneManager.getMeid(); // Android 8.0以上必须调用这个函数
			else
				return phoneManager.getDeviceId();
		}

		return null;
	}

	/**
     * 获取剪切板文本
     */
    public static String GetClipboardText()
    {
        try
        {
            ClipboardManager cm = (ClipboardManager) UnityPlayer.currentActivity.getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm == null)
            {
                return "";
            }

            // getPrimaryClipDescription is null when the clipboard is empty, and the resulting
            // exception is caught below. An empty clipboard, non-plain-text content and any
            // failure therefore all yield "".
            if (!cm.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN))
            {
                return "";
            }

            // Only the first item is read; a null text also lands in the catch.
            ClipData.Item item = cm.getPrimaryClip().getItemAt(0);
            return item.getText().toString();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return "";
        }
    }

    /**
     * 设置剪切板文本
     */
    public static void SetClipboardText(String strInfo)
    {
        try
        {
            ClipboardManager cm = (ClipboardManager) UnityPlayer.currentActivity.getSystemService(Context.CLIPBOARD_SERVICE);

            if (cm != null)
            {
                // Replaces the current primary clip with strInfo. A missing clipboard service or
                // an exception leaves the clip unchanged.
                cm.setPrimaryClip(ClipData.newPlainText("hjd", strInfo));
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

	public static void RequirePermissionWithoutCallback(String permName)
	{
		Activity activity = UnityPlayer.currentActivity;

		// Requests only when not yet granted, with request code 0. The result goes to the
		// activity's onRequestPermissionsResult, which this class does not handle.
		if(ActivityCompat.checkSelfPermission(activity, permName) != PackageManager.PERMISSION_GRANTED)
		{
			ActivityCompat.requestPermissions(activity, new String[]{permName}, 0);
		}
	}
}
