/*
 * Runs FunSdk's lifecycle relays under Robolectric against callbacks built as dynamic proxies,
 * each of which records every call it receives as "name:method" in one shared list. Two callbacks
 * are registered under the same tag, every relay is driven once in lifecycle order, and then the
 * tag is unregistered. The recorded list, the foreground flag and the stored activity and context
 * are then checked.
 */
package com.milavia.sdk.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import com.milavia.sdk.base.lifecycle.FunLifecycle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FunSdkTest {

    /**
     * Every interface method, whatever its arguments, appends exactly one entry. The handler
     * returns the boolean from List.add, which a proxy discards for methods declared void.
     */
    private static FunLifecycle.ILifecycleCallback recorder(List<String> events, String name) {
        return (FunLifecycle.ILifecycleCallback) Proxy.newProxyInstance(FunSdkTest.class.getClassLoader(),
                new Class<?>[]{FunLifecycle.ILifecycleCallback.class},
                (proxy, method, args) -> events.add(name + ":" + method.getName()));
    }

    @Test
    public void relaysEachLifecycleEventToRegisteredCallbacks() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        List<String> events = new ArrayList<>();
        // The context is cleared first, so the check at the end shows that the relays themselves
        // set it from the activity.
        FunSdk.setAppContext(null);
        FunSdk.registerLifecycleCallback("tag", recorder(events, "old"));
        // A second registration under the same tag must replace the first. The expected list holds
        // only "new:" entries, so an "old:" entry would fail the test.
        FunSdk.registerLifecycleCallback("tag", recorder(events, "new"));

        FunSdk.onCreated(activity, null);
        FunSdk.onStarted();
        FunSdk.onResumed();
        // The flag must turn true on resume and false on pause, with no other relay in between.
        assertTrue(FunSdk.isAppInForeground());
        FunSdk.onPaused();
        assertFalse(FunSdk.isAppInForeground());
        FunSdk.onStopped();
        FunSdk.onRestarted();
        FunSdk.onNewIntent(new Intent());
        FunSdk.onActivityResult(1, 2, null);
        FunSdk.onRequestPermissionResult(3, new String[0], new int[0]);
        FunSdk.onConfigurationChanged(new Configuration());
        FunSdk.onDestroyed();
        FunSdk.unregisterLifecycleCallback("tag");
        // This resume comes after unregistering, so it must add nothing: the expected list ends at
        // onDestroyed, 11 entries in all.
        FunSdk.onResumed();

        assertEquals(Arrays.asList("new:onCreated", "new:onStarted", "new:onResumed", "new:onPaused",
                "new:onStopped", "new:onRestarted", "new:onNewIntent", "new:onActivityResult",
                "new:onRequestPermissionResult", "new:onConfigurationChanged", "new:onDestroyed"), events);
        // The activity passed to onCreated must still be returned after onDestroyed.
        assertSame(activity, FunSdk.getActivity());
        assertSame(activity.getApplicationContext(), FunSdk.getAppContext());
    }
}
