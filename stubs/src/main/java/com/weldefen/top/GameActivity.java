package com.weldefen.top;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.lorlabex.cms.KGCMS;
import com.lorlabex.sdk.help_center.KGHelpCenter;
import com.lorlabex.sdk_community.KGCommunity;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGTools;
import com.milavia.sdk.base.FunSdk;

/**
 * Stand-in for the Unity game: it keeps no game, only hands its activity and lifecycle to the
 * SDKs, prints what their callbacks report, and runs script lines "<sdk> init|send <json>".
 */
public class GameActivity extends Activity {

    static void print(String from, Object what) {
        System.out.println("[" + from + "] " + what);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new FrameLayout(this));
        KGTools.init(this);
        FunSdk.onCreated(this, savedInstanceState);
        FunSdk.setBiInterface((event, json) -> print("bi " + event, json));
    }

    /** Runs one script line: sdk (community, help or cms), verb (init or send), then the JSON. */
    public void run(String line) {
        String[] parts = line.trim().split("\\s+", 3);
        String json = parts.length > 2 ? parts[2] : "{}";
        switch (parts[0] + " " + parts[1]) {
            case "community init":
                KGCommunity.Instance().initWithConfig(json, result -> print("community", result));
                break;
            case "community send":
                KGCommunity.Instance().sendMessageToSdk(json);
                break;
            case "cms init":
                KGCMS.getInstance().initWithConfig(this, json, result -> print("cms", result));
                break;
            case "cms send":
                KGCMS.getInstance().sendMessageToCmsSdk(this, JsonUtil.buildJSONObject(json));
                break;
            case "help init":
                KGHelpCenter.Instance().initWithConfig(json, result -> print("help", result));
                break;
            case "help send":
                KGHelpCenter.Instance().sendMessageToSdk(json);
                break;
            default:
                print("game", "unknown line: " + line);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        FunSdk.onNewIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        FunSdk.onStarted();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        FunSdk.onRestarted();
    }

    @Override
    protected void onResume() {
        super.onResume();
        FunSdk.onResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        FunSdk.onPaused();
    }

    @Override
    protected void onStop() {
        super.onStop();
        FunSdk.onStopped();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        FunSdk.onDestroyed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        FunSdk.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        FunSdk.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        FunSdk.onRequestPermissionResult(requestCode, permissions, grantResults);
    }
}
