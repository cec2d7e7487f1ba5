/*
 * Holds ILifecycleCallback, the activity events a registered callback receives; its methods mirror
 * FunSdk's lifecycle entry points, minus the Activity argument of onCreated.
 */
package com.milavia.sdk.base.lifecycle;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

public final class FunLifecycle {

    /**
     * Private: the class only serves as a namespace for the interface.
     */
    private FunLifecycle() {
    }

    /** The host activity's events, as FunSdkInternal dispatches them. */
    public interface ILifecycleCallback {
        void onCreated(Bundle savedInstanceState);

        void onNewIntent(Intent intent);

        void onStarted();

        void onRestarted();

        void onResumed();

        void onPaused();

        void onStopped();

        void onDestroyed();

        void onConfigurationChanged(Configuration newConfig);

        void onActivityResult(int requestCode, int resultCode, Intent data);

        void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults);
    }
}
