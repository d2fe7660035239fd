/*
 * Checks version handling against a local HTTP server that serves an XML version list. It covers
 * Import's Unity-facing calls, VersionManager's caching keyed on the source and its Last-Modified
 * header, XmlPullParserHandler's parsing, apk inspection and starting other apps. The server
 * handler reads body, lastModified and cutOff on each request, so a test changes what the next
 * VersionManager sees by assigning them.
 */
package com.zalribex.versionManager;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.sun.net.httpserver.HttpServer;
import com.zalribex.Unity;
import com.zalribex.hotupdate4unity.HotUnityActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VersionManagerTest {
    private Activity unity;
    private HttpServer server;
    /**
     * Volatile because the server's handler thread reads these while the test thread changes them.
     */
    private volatile String body;
    private volatile String lastModified = "Tue, 01 Dec 2026 08:00:00 GMT";
    private volatile boolean cutOff;

    /**
     * Builds one app entry whose version is "1." plus the code, whose message uses ## as line
     * separator and whose iconVersion is 3.
     */
    private static String app(String pkg, String apkType, int versionCode) {
        return "<app><version>1." + versionCode + "</version><downloadURL>http://127.0.0.1/" + pkg + ".apk</downloadURL>"
                + "<displayMessage>new##fixes</displayMessage><apkName>" + pkg + ".apk</apkName><apkType>" + apkType + "</apkType>"
                + "<versionCode>" + versionCode + "</versionCode><packageName>" + pkg + "</packageName><name>" + pkg + "</name>"
                + "<icon>http://127.0.0.1/" + pkg + ".png</icon><iconVersion>3</iconVersion></app>";
    }

    private static String versions(String... apps) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><versions>" + String.join("", apps) + "</versions>";
    }

    private String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/version.xml";
    }

    @Before
    public void startUnityAndServer() throws Exception {
        unity = Unity.start(new Intent()).get();
        body = versions(app("com.game.a", "1", 10), app("com.game.b", "1", 20), app("com.tool.c", "2", 5));
        // Port 0 lets the system pick a free port, which url reads back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/version.xml", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Last-Modified", lastModified);
            if (cutOff) {
                // The connection drops halfway through the body.
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(bytes, 0, bytes.length / 2);
                exchange.getResponseBody().flush();
                throw new IOException("connection lost");
            }
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void unityReadsTheVersionListAndUpdateStates() throws Exception {
        Import lib = new Import();
        assertEquals("", lib.GetGameVersions());
        Unity.install(unity, "com.game.b", 19);
        Unity.install(unity, "com.tool.c", 5);
        // b is installed at 19, below its remote 20, and c at 5, equal to its remote; a is not
        // installed.
        assertTrue(lib.RequireAllVersions(url()));

        JSONArray games = new JSONArray(lib.GetGameVersions());
        // Only the two apkType 1 entries are listed; com.tool.c with apkType 2 is not.
        assertEquals(2, games.length());
        for (int i = 0; i < 2; i++) {
            JSONObject game = games.getJSONObject(i);
            assertTrue(game.getString("identifer").startsWith("com.game."));
            assertEquals("http://127.0.0.1/" + game.getString("identifer") + ".png", game.getString("iconUrl"));
            assertEquals(3, game.getInt("iconVersion"));
        }
        assertEquals(1, lib.CheckUpdate("com.game.a"));
        // COM.GAME.B still finds com.game.b, so lookup ignores case; an unknown package gives 0.
        assertEquals(2, lib.CheckUpdate("COM.GAME.B"));
        assertEquals(0, lib.CheckUpdate("com.tool.c"));
        assertEquals(0, lib.CheckUpdate("com.unknown"));
    }

    @Test
    public void versionListIsCachedBySourceAndLastModified() {
        Unity.install(unity, "com.game.b", 20);
        // The constructor loads the list from the URL; b installed at 20 equals its remote code.
        VersionManager first = new VersionManager(unity, url());
        assertEquals(VersionManager.INSTALL_SUGGEST, first.checkVersionCode("com.game.a"));
        assertEquals(VersionManager.NONE_SUGGEST, first.checkVersionCode("com.game.b"));
        assertEquals(VersionManager.NONE_SUGGEST, first.checkVersionCode("com.unknown"));
        assertEquals(20, first.getRemoteVersionInfo("com.game.b").getVersionCode());

        body = versions(app("com.game.b", "1", 21));
        // The body changed but Last-Modified did not, so the cached list with b at 20 is used and
        // nothing is suggested.
        assertEquals(VersionManager.NONE_SUGGEST, new VersionManager(unity, url()).checkVersionCode("com.game.b"));

        lastModified = "Wed, 02 Dec 2026 08:00:00 GMT";
        VersionManager changed = new VersionManager(unity, url());
        // A new Last-Modified makes the list reload. b is now 21 against installed 20, and a, no
        // longer listed, has no entry.
        assertEquals(VersionManager.UPDATE_SUGGEST, changed.checkVersionCode("com.game.b"));
        assertNull(changed.getRemoteVersionInfo("com.game.a"));

        body = "   ";
        lastModified = "Thu, 03 Dec 2026 08:00:00 GMT";
        // A blank body under a new stamp leaves the cached list in place, still 21.
        assertEquals(21, new VersionManager(unity, url()).getRemoteVersionInfo("com.game.b").getVersionCode());

        body = versions(app("com.game.b", "1", 22), app("com.game.a", "1", 11));
        cutOff = true;
        // A body cut off halfway also keeps the cached 21; once the full body arrives, the cache
        // takes 22.
        assertEquals(21, new VersionManager(unity, url()).getRemoteVersionInfo("com.game.b").getVersionCode());
        cutOff = false;
        assertEquals(22, new VersionManager(unity, url()).getRemoteVersionInfo("com.game.b").getVersionCode());

        server.stop(0);
        // With the server down, the cached list still answers: 22 against installed 20 suggests an
        // update.
        assertEquals(VersionManager.UPDATE_SUGGEST, new VersionManager(unity, url()).checkVersionCode("com.game.b"));
    }

    @Test
    public void parsingStopsAtANonNumberKeepingTheEntriesReadSoFar() {
        String xml = versions(app("com.game.a", "1", 10), app("com.game.b", "one", 20), app("com.game.c", "1", 30));
        List<VersionInfo> parsed = XmlPullParserHandler.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        // apkType "one" stops parsing inside b. a and the half-filled b are kept, and b's
        // versionCode stays 0 because that tag comes after apkType. c is dropped.
        assertEquals(2, parsed.size());
        assertEquals("com.game.a", parsed.get(0).getPackageName());
        assertEquals(0, parsed.get(1).getVersionCode());
        // parseTxtFormat turns each ## into a line break and ends the text with one.
        assertEquals("new\nfixes\n", XmlPullParserHandler.parseTxtFormat("new##fixes", "##"));
    }

    @Test
    public void apkInfoIsReadFromAnArchiveAndNullForAMissingFile() {
        VersionManager manager = new VersionManager(unity, null);
        // The build's resources archive has a manifest, so its package name and version code can
        // be read; a missing file gives null.
        PackageInfo apk = manager.getApkInfo("target/resources.ap_");
        assertEquals("com.zalribex.pdk3D", apk.packageName);
        assertEquals(4135001, apk.versionCode);
        assertNull(manager.getApkInfo("target/missing.apk"));
    }

    @Test
    public void otherAppsStartWithTheUserAndTheDownloaderWithTheLink() throws Exception {
        Import lib = new Import();
        // Arguments: package and activity to start, the app to start next, user name and sso
        // string; all three values reach the started activity's startup parameters.
        assertTrue(lib.StartApplication(unity.getPackageName(), HotUnityActivity.class.getName(), "com.game.hall", "bob", "sso-9"));
        Unity.startNext(unity);
        JSONObject params = new JSONObject(new Import().GetStartupParameters());
        assertEquals("bob", params.getString("user_name"));
        assertEquals("sso-9", params.getString("sso_string"));
        assertEquals("com.game.hall", params.getString("next_app_start"));

        assertTrue(lib.StartDownloadApplication(unity.getPackageName(), "com.game.a"));
        // StartDownloadApplication starts the given package's launcher with the target as
        // packageName, and returns false when that package has no launcher.
        assertEquals("com.game.a", shadowOf(unity).getNextStartedActivity().getStringExtra("packageName"));
        assertFalse(lib.StartDownloadApplication("com.no.launcher", "com.game.a"));

        // checkActivities makes starting an unresolvable activity fail, so StartApplication
        // returns false and records error code 3 with a message.
        shadowOf(unity.getApplication()).checkActivities(true);
        assertFalse(lib.StartApplication("com.absent", "com.absent.Main", "", "bob", "sso-9"));
        assertEquals(3, Import.GetLastErrorCode());
        assertFalse(Import.GetLastError().isEmpty());
    }

    @Test
    public void libraryFacts() {
        assertEquals("0.9.0", Import.GetVersion());
        // The device identifier is the ro.serialno property, or "unknown" when it is unset.
        ShadowSystemProperties.override("ro.serialno", "SN-42");
        assertEquals("SN-42", Import.GetDeviceIdentifer());
        ShadowSystemProperties.override("ro.serialno", null);
        assertEquals("unknown", Import.GetDeviceIdentifer());
    }
}
