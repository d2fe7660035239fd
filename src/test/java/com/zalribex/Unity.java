package com.zalribex;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.zalribex.privacypolicy.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: plays the host, starting the app through its gate as Android and Unity would. */
public final class Unity {
    /** Starts the gate with the extras of {@code launch}, taps agree when shown, and starts the Unity activity it asks for. */
    public static ActivityController<? extends Activity> start(Intent launch) {
        ActivityController<MainActivity> gate = Robolectric.buildActivity(MainActivity.class, launch).setup();
        if (!gate.get().isFinishing()) {
            gate.get().findViewById(com.zalribex.privacypolicy.R.id.button_agree).performClick();
        }
        return startNext(gate.get());
    }

    /** Starts, as Android does, the activity that {@code from} asked for last. */
    @SuppressWarnings("unchecked")
    public static ActivityController<? extends Activity> startNext(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            return Robolectric.buildActivity(type, next).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Installs a package at {@code versionCode} on the device, as the package manager would. */
    public static void install(Activity on, String pkg, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        shadowOf(on.getPackageManager()).installPackage(info);
    }

    /** What reached UnitySendMessage so far, one "object.method: message" per line. */
    public static String messages() {
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder sb = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            if (item.type == Log.INFO) sb.append(item.msg).append('\n');
        }
        return sb.toString();
    }

    /** Waits for a message sent from another thread. */
    public static String awaitMessage() throws InterruptedException {
        for (int i = 0; i < 200 && messages().isEmpty(); i++) Thread.sleep(25);
        return messages();
    }
}
