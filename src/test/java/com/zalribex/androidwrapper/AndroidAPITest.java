/*
 * Drives AndroidAPI's static entry points from a started Unity activity and checks them through
 * Robolectric shadows: apk installs by session and by intent, storage and device facts, downloads,
 * the clipboard and permission requests. Each test starts through the gate first, and the effects
 * are read back from that activity and its application.
 */
package com.zalribex.androidwrapper;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import com.zalribex.Unity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AndroidAPITest {
    private Activity unity;

    @Before
    public void startUnity() {
        unity = Unity.start(new Intent()).get();
    }

    /**
     * Writes 20000 zero bytes to game.apk in external storage; the install calls are given a
     * readable file, not a real archive.
     */
    private File apk() throws Exception {
        File apk = new File(Environment.getExternalStorageDirectory(), "game.apk");
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), new byte[20000]);
        return apk;
    }

    @Test
    public void installApkWritesASessionAndCommitsIt() throws Exception {
        AndroidAPI.InstallApk(apk().getPath());
        PackageInstaller installer = unity.getPackageManager().getPackageInstaller();
        // InstallApk opens a package installer session; the first session is the one it wrote the
        // apk into.
        int session = installer.getAllSessions().get(0).getSessionId();
        // No log line under AndroidAPI.TAG may mention an exception, so a failure caught inside
        // InstallApk still fails the test.
        assertTrue(ShadowLog.getLogsForTag(AndroidAPI.TAG).stream().noneMatch(l -> l.msg.contains("Exception")));
        // Marking the session successful makes the shadow installer fire the status receiver given
        // at commit, which here starts an activity.
        shadowOf(installer).setSessionSucceeds(session);
        Intent result = shadowOf(unity.getApplication()).getNextStartedActivity();
        assertEquals(AndroidAPI.PACKAGE_INSTALLED_ACTION, result.getAction());
        // The status intent carries PACKAGE_INSTALLED_ACTION and targets the Unity activity's own
        // class, so the result comes back to the running game.
        assertEquals(unity.getClass().getName(), result.getComponent().getClassName());
        // The installer adds its status to the committed intent, e.g. when the user must confirm.
        PendingIntent.getActivity(unity, 0, result, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE)
                .send(unity, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION));
        Intent pending = shadowOf(unity.getApplication()).getNextStartedActivity();
        // The status added through send arrives in the started intent, so fill-in extras reach the
        // activity.
        assertEquals(PackageInstaller.STATUS_PENDING_USER_ACTION, pending.getIntExtra(PackageInstaller.EXTRA_STATUS, -1));
    }

    @Test
    public void installerIntentsGrantAFileProviderUri() throws Exception {
        AndroidAPI.InstallApkNew(apk().getPath());
        Intent install = shadowOf(unity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertFileProviderGrant(install);

        // Forcing SDK_INT to P sends InstallApk down its ACTION_VIEW branch instead of the session
        // one; the finally restores it so later tests see the real level.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            AndroidAPI.InstallApk(apk().getPath());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        Intent view = shadowOf(unity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertFileProviderGrant(view);
    }

    private static void assertFileProviderGrant(Intent install) {
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.zalribex.pdk3D.fileProvider", install.getData().getAuthority());
        // Masking keeps any other flags the intent carries from affecting the check.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @Test
    public void storagePackageAndDeviceFacts() {
        assertEquals(Environment.getExternalStorageDirectory().getFreeSpace(), AndroidAPI.GetSDFreeSize());
        assertEquals(unity.getApplicationInfo().sourceDir, AndroidAPI.GetApplicationApkPath());
        // GetIMEI returns the ANDROID_ID setting, and GetMEID is null in this environment.
        Settings.Secure.putString(unity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", AndroidAPI.GetIMEI());
        assertNull(AndroidAPI.GetMEID());
    }

    @Test
    public void downloadIsEnqueuedUnderARelativePathAndQueried() {
        String root = Environment.getExternalStorageDirectory().getPath();
        // The destination is given as an absolute folder under external storage; the request ends
        // up pointing at Download/game.apk there.
        long id = AndroidAPI.StartDownload("http://127.0.0.1/game.apk", root + "/Download", "game.apk", "游戏", "下载中");
        DownloadManager dm = (DownloadManager) unity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals("游戏", shadowOf(shadowOf(dm).getRequest(id)).getTitle());
        assertTrue(shadowOf(shadowOf(dm).getRequest(id)).getDestination().getPath().endsWith("/Download/game.apk"));
        shadowOf(shadowOf(dm).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // A successful request reads as SUCCESS, and an id that no request has reads as NONE.
        assertEquals("SUCCESS", AndroidAPI.QueryDownloadStatus(String.valueOf(id)));
        assertEquals("NONE", AndroidAPI.QueryDownloadStatus(String.valueOf(id + 100)));
    }

    @Test
    public void clipboardGivesBackTheTextOrEmpty() {
        // An empty clipboard gives an empty string rather than null.
        assertEquals("", AndroidAPI.GetClipboardText());
        AndroidAPI.SetClipboardText("邀请码 42");
        assertEquals("邀请码 42", AndroidAPI.GetClipboardText());
    }

    @Test
    public void onlyAMissingPermissionIsRequested() {
        shadowOf(unity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // RECORD_AUDIO is already granted, so nothing is requested; CAMERA is not, so exactly that
        // one permission is requested.
        AndroidAPI.RequirePermissionWithoutCallback(Manifest.permission.RECORD_AUDIO);
        assertNull(shadowOf(unity).getLastRequestedPermission());
        AndroidAPI.RequirePermissionWithoutCallback(Manifest.permission.CAMERA);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(unity).getLastRequestedPermission().requestedPermissions);
    }
}
