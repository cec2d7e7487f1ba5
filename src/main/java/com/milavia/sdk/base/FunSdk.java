/*
 * Static entry points that hand every call, with its arguments unchanged, to the object held in
 * FunSdkInternal.sdk and return its result as is, so this class keeps no state of its own. The
 * host stores its context and activity through the setters and forwards each of its activity's
 * events, from onCreated to onRequestPermissionResult, through the matching method. Lifecycle
 * callbacks and the BI receiver are registered through it the same way.
 */
package com.milavia.sdk.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.milavia.sdk.base.interfaces.BIInterface;
import com.milavia.sdk.base.lifecycle.FunLifecycle;

/**
 * Public face of {@link FunSdkInternal}: the host forwards its activity's events here.
 */
public final class FunSdk {

    /**
     * Private so the class is never instantiated; it only holds static methods.
     */
    private FunSdk() {
    }

    public static void setAppContext(Context context) { FunSdkInternal.sdk.setAppContext(context); }

    public static Context getAppContext() { return FunSdkInternal.sdk.getAppContext(); }

    public static void setActivity(Activity activity) { FunSdkInternal.sdk.setActivity(activity); }

    public static Activity getActivity() { return FunSdkInternal.sdk.getActivity(); }

    /**
     * Boxed Boolean, passed through exactly as FunSdkInternal returns it.
     */
    public static Boolean isAppInForeground() { return FunSdkInternal.sdk.isAppInForeground(); }

    /**
     * The tag is the key that unregisterLifecycleCallback later takes to remove this callback
     * again.
     */
    public static void registerLifecycleCallback(Object tag, FunLifecycle.ILifecycleCallback callback) { FunSdkInternal.sdk.registerLifecycleCallback(tag, callback); }

    public static void unregisterLifecycleCallback(Object tag) { FunSdkInternal.sdk.unregisterLifecycleCallback(tag); }

    /**
     * Unlike ILifecycleCallback.onCreated, this entry point also takes the created activity.
     */
    public static void onCreated(Activity activity, Bundle savedInstanceState) { FunSdkInternal.sdk.onCreated(activity, savedInstanceState); }

    public static void onNewIntent(Intent intent) { FunSdkInternal.sdk.onNewIntent(intent); }

    public static void onStarted() { FunSdkInternal.sdk.onStarted(); }

    public static void onRestarted() { FunSdkInternal.sdk.onRestarted(); }

    public static void onResumed() { FunSdkInternal.sdk.onResumed(); }

    public static void onPaused() { FunSdkInternal.sdk.onPaused(); }

    public static void onStopped() { FunSdkInternal.sdk.onStopped(); }

    public static void onDestroyed() { FunSdkInternal.sdk.onDestroyed(); }

    public static void onConfigurationChanged(Configuration newConfig) { FunSdkInternal.sdk.onConfigurationChanged(newConfig); }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) { FunSdkInternal.sdk.onActivityResult(requestCode, resultCode, data); }

    public static void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) { FunSdkInternal.sdk.onRequestPermissionResult(requestCode, permissions, grantResults); }

    public static void setBiInterface(BIInterface biInterface) { FunSdkInternal.sdk.setBiInterface(biInterface); }

    public static BIInterface getBiInterface() { return FunSdkInternal.sdk.getBiInterface(); }
}
