/*
 * Privacy-policy gate shown before the Unity activity starts. It reads an integer policy-version
 * from the application meta-data and compares it with the version saved in the "app_config"
 * preferences. If the saved version is at least as high, it goes straight to Unity. Otherwise it
 * shows a full-screen dialog whose text is built from meta-data URLs and a company name. Agree
 * saves the version and starts Unity, disagree ends the process, and back is ignored.
 */
package com.zalribex.privacypolicy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.unity3d.player.UnityPlayerActivity;

import java.util.List;

public class MainActivity extends Activity {

    /**
     * Preferences key holding the highest policy version the user accepted.
     */
    private final String strAgreedPolicyVersion = "agreed-policy-version";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int embedVersion = getEmbedPolicyVersion();
        // For example, embedded 3 with saved 2 shows the dialog, and agreeing saves 3. Raising the
        // embedded version prompts again. If the meta-data key is absent, both sides are
        // Integer.MIN_VALUE, so the comparison passes and the dialog is skipped.
        boolean isAgreed = getIsAgreedPolicyVersion(embedVersion);

        Log.i("Policy", "embed version: " + embedVersion + ", agreed: " + isAgreed);

        if(isAgreed) {
            gotoUnity();
            // Returning here avoids building the layout for an activity that has already finished.
            return;
        }

        View decorView = getWindow().getDecorView();
        // Hides the status and navigation bars and lays content out behind them, so the dialog
        // fills the screen.
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
        setContentView(R.layout.activity_main);

        Bundle bundle = getAppMetaBundle();
        Resources resources = getResources();

        TextView textPolicyTips = findViewById(R.id.text_policy_tips);
        // Without meta-data, both text views keep their layout defaults.
        if(bundle != null) {
            String uaUrl = bundle.getString("policy-user-agreement-url", "");
            String pUrl = bundle.getString("policy-privacy-url", "");
            // The content string takes two anchor tags as format arguments. Html.fromHtml turns
            // them into spans, and a missing URL becomes href="".
            textPolicyTips.setText(Html.fromHtml(resources.getString(R.string.privacy_policy_content,
                    wrapWithUrl(resources.getString(R.string.useragreement_text), uaUrl),
                    wrapWithUrl(resources.getString(R.string.privacy_text), pUrl))));
        }
        // Set even without meta-data; without it, the anchors are not tappable.
        textPolicyTips.setMovementMethod(LinkMovementMethod.getInstance());

        TextView textPolicyTitle = findViewById(R.id.text_policy_title);
        if(bundle != null) {
            String companyName = bundle.getString("policy-company-name", "");
            textPolicyTitle.setText(resources.getString(R.string.privacy_policy_title, companyName));
        }

        Button btnAgree = findViewById(R.id.button_agree);
        Button btnDisagree = findViewById(R.id.button_disagree);

        btnAgree.setOnClickListener(v -> {
            // Saves the embedded version, so later launches with the same or a lower version skip
            // the dialog.
            setAgreedPolicyVersion(embedVersion);
            gotoUnity();
        });

        btnDisagree.setOnClickListener(v -> {
            finish();
            // Ends the whole process after finishing, so Unity is never started.
            System.exit(0);
        });
    }

    /**
     * Ignoring back leaves the two buttons as the only way out of the dialog.
     */
    @Override public void onBackPressed() {
    }

    private Intent getLaunchUnityActivityIntent() {
        Intent it = new Intent(MainActivity.this, this.getLaunchUnityActivityClass());
        // Hands on the launch intent's extras (a notification's or a launching app's).
        it.putExtras(getIntent());
        return it;
    }

    private void gotoUnity() {
        Intent it = this.getLaunchUnityActivityIntent();
        startActivity(it);
        // Finishing removes the gate from the back stack, so back from Unity does not return here.
        finish();
    }

    /**
     * Any failure, including a null metaData when the manifest declares none, is caught and yields
     * Integer.MIN_VALUE.
     */
    private int getEmbedPolicyVersion() {
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = info.metaData;
            return bundle.getInt("policy-version", Integer.MIN_VALUE);
        } catch (Exception e) {
            Log.e("Policy", "get embed version from appinfo failed", e);
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Tries three sources in order: the unity-activity-name meta-data, then a launcher activity of
     * this package flagged unityplayer.UnityActivity, then UnityPlayerActivity.
     */
    private Class getLaunchUnityActivityClass() {
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = info.metaData;
            String className = bundle.getString("unity-activity-name", null);
            if(className != null) {
                Log.d("Policy", "find class from metadata: unity-activity-name");
                return Class.forName(className);
            }
        } catch (Exception e) {
            // A missing key, missing meta-data, or a class that cannot be loaded all fall through
            // to the launcher search.
            e.printStackTrace();
        }

        final String strPackageName = getPackageName();
        PackageManager pm = getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Returns launcher activities of every installed app, so the loop filters by this package
        // name.
        List<ResolveInfo> appList = pm.queryIntentActivities(intent, PackageManager.GET_META_DATA);

        for ( ResolveInfo resolveInfo : appList) {
            ActivityInfo activityInfo = resolveInfo.activityInfo;
            try {
                if(activityInfo.packageName.equals(strPackageName)
                        && activityInfo.metaData != null
                        && activityInfo.metaData.getBoolean("unityplayer.UnityActivity", false)) {
                    Log.d("Policy", "find class from metadata: unityplayer.UnityActivity");
                    return Class.forName(activityInfo.name);
                }
            } catch (Exception e) {
                // A class that fails to load skips that entry and keeps searching.
                e.printStackTrace();
            }
        }

        Log.d("Policy", "find class from default unity player activity");
        return UnityPlayerActivity.class;
    }

    private Bundle getAppMetaBundle() {
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares none; callers check for null before
            // reading it.
            return info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    private boolean getIsAgreedPolicyVersion(int version) {
        // With nothing saved, the default Integer.MIN_VALUE only passes when the embedded version
        // is also Integer.MIN_VALUE.
        return getSharedPreferences().getInt(strAgreedPolicyVersion, Integer.MIN_VALUE) >= version;
    }

    private void setAgreedPolicyVersion(int version) {
        // apply writes to disk in the background; the value is visible to later reads at once.
        getSharedPreferences().edit().putInt(strAgreedPolicyVersion, version).apply();
    }

    private SharedPreferences getSharedPreferences() {
        return getSharedPreferences("app_config", Context.MODE_PRIVATE);
    }

    private String wrapWithUrl(String text, String url) {
        // For example, ("Terms", "u") gives <a href="u">Terms</a>; text and URL are inserted as
        // is.
        return String.format("<a href=\"%s\">%s</a>", url, text);
    }
}
