/*
 * Holds one shared SDK state: the application context, the current activity, a BI interface, a
 * foreground flag and a tag-keyed table of lifecycle callbacks. The host's lifecycle events enter
 * through the on* methods, and each one takes the current callback set and forwards the event to
 * every non-null callback. onResumed and onPaused also flip the foreground flag, and onCreated
 * records the activity first. Registration and removal are posted to the UI thread through
 * ThreadUtil.runOnUI, so they take effect only when that queued work runs.
 */
package com.milavia.sdk.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.milavia.sdk.base.interfaces.BIInterface;
import com.milavia.sdk.base.lifecycle.FunLifecycle;
import com.milavia.sdk.base.utils.thread.ThreadUtil;

import java.util.Collection;
import java.util.HashMap;

final class FunSdkInternal {
    
    /**
     * Single shared instance; every field below lives on it, so all callers in the package see the
     * same context, activity and callbacks.
     */
    static final FunSdkInternal sdk = new FunSdkInternal();
    
    private Context mAppContext;
    private Activity mActivity;
    private BIInterface mBiInterface;

    void setAppContext(Context context) {
        mAppContext = context;
    }
    
    /**
     * Falls back lazily: when no context was set but an activity is known, the activity's
     * application context is cached and returned; with neither set it returns null.
     */
    Context getAppContext() {
        if (mAppContext == null) {
            if (mActivity != null) {
                mAppContext = mActivity.getApplicationContext();
            }
        }
        return mAppContext;
    }
    
    /**
     * False until the first onResumed; after that it is true between onResumed and onPaused.
     */
    private boolean isAppInForeground;
    Boolean isAppInForeground() {
        return isAppInForeground;
    }
    
    void setActivity(Activity activity) {
        mActivity = activity;
    }
    
    Activity getActivity() {
        return mActivity;
    }
    
    /**
     * Keyed by the caller's tag, so registering again with the same tag replaces the earlier
     * callback, and unregistering needs only that tag. HashMap permits null keys and values, hence
     * the null checks when dispatching. Delivery follows HashMap iteration order, not registration
     * order.
     */
    private final HashMap<Object, FunLifecycle.ILifecycleCallback> mLifecycleCallbacks = new HashMap<Object, FunLifecycle.ILifecycleCallback>();
    
    /**
     * The put runs inside ThreadUtil.runOnUI, so a registration made just before an event may not
     * be seen by that event's dispatch.
     */
    void registerLifecycleCallback(final Object tag, final FunLifecycle.ILifecycleCallback callback) {
        ThreadUtil.runOnUI(() -> mLifecycleCallbacks.put(tag, callback));
    }
    
    void unregisterLifecycleCallback(final Object tag) {
        ThreadUtil.runOnUI(() -> mLifecycleCallbacks.remove(tag));
    }
    
    void onCreated(Activity activity, Bundle savedInstanceState) {
        // Stored before callbacks run so that getActivity already returns the new activity inside
        // their onCreated.
        mActivity = activity;
        Collection<FunLifecycle.ILifecycleCallback> callbacks = collectLifecycleCallbacks();
        if (callbacks != null) {
            for (FunLifecycle.ILifecycleCallback callback : callbacks) {
                if (callback != null) {
                    callback.onCreated(savedInstanceState);
                }
            }
        }
    }
    
    void onNewIntent(Intent intent) {
        Collection<FunLifecycle.ILifecycleCallback> callbacks = collectLifecycleCallbacks();
        if (callbacks != null) {
            for (FunLifecycle.ILifecycleCallback callback : callbacks) {
                if (callback != null) {
                    callback.onNewIntent(intent);
                }
            }
        }
    }
    
    void onStarted() {
        Collection<FunLifecycle.ILifecycleCallback> callbacks = collectLifecycleCallbacks();
        if (callbacks != null) {
            for (FunLifecycle.ILifecycleCallback callback : callbacks) {
                if (callback != null) {
                    callback.onStarted();
                }
            }
        }
    }
    
    void onRestarted() {
        Collection<FunLifecycle.ILifecycleCallback> callbacks = collectLifecycleCallbacks();
        if (callbacks != null) {
            for (FunLifecycle.ILifecycleCallback callback : callbacks) {
                if (callback != null) {
                    callback.onRestarted();
                }
            }
        }
    }
    
    void onResumed() {
        // Set before notifying, so callbacks that read isAppInForeground see true.
        isAppInForeground = true;
        Collection<FunLifecycle.ILifecycleCallback> callbacks = collectLifecycleCallbacks();
        if (callbacks != null) {
            for (FunLifecycle.ILifecycleCallback callback : callbacks) {
                if (callback != null) {
                    callback.onResumed();
                }
            }
        }
    }
    
    void onPaused() {
        // Cleared before notifying, so callbacks see false.
        isAppInForeground = false;
        Collection<FunLifecycle.ILifecycleCallback> callbacks = collectLifecycleCallbacks();
        if (callbacks != null) {
            for (FunLifecycle.ILifecycleCallback callback : callbacks) {
                if (callback != null) {
                    callback.onPaused();
                }
            }
        }
    }
    
    void onStopped() {
        Collection<FunLifecycle.ILifecycleCallback> callbacks = collectLifecycleCallbacks();
        if (callbacks != null) {
            for (FunLifecycle.ILifecycleCallback callback : callbacks) {
                if (callback != null) {
                    callback.onStopped();
                }
            }
        }
    }
    
    void onDestroyed() {
        Collection<FunLifecycle.ILifecycleCallback> callbacks = collectLifecycleCallbacks();
        if (callbacks != null) {
            for (FunLifecycle.ILifecycleCallback callback : callbacks) {
                if (callback != null) {
                    callback.onDestroyed();
                }
            }
        }
    }
    
    void onConfigurationChanged(Configuration newConfig) {
        Collection<FunLifecycle.ILifecycleCallback> callbacks = collectLifecycleCallbacks();
        if (callbacks != null) {
            for (FunLifecycle.ILifecycleCallback callback : callbacks) {
                if (callback != null) {
                    callback.onConfigurationChanged(newConfig);
                }
            }
        }
    }
    
    void onActivityResult(int requestCode, int resultCode, Intent data) {
        Collection<FunLifecycle.ILifecycleCallback> callbacks = collectLifecycleCallbacks();
        if (callbacks != null) {
            for (FunLifecycle.ILifecycleCallback callback : callbacks) {
                if (callback != null) {
                    callback.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }
    
    
    void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        Collection<FunLifecycle.ILifecycleCallback> callbacks = collectLifecycleCallbacks();
        if (callbacks != null) {
            for (FunLifecycle.ILifecycleCallback callback : callbacks) {
                if (callback != null) {
                    callback.onRequestPermissionResult(requestCode, permissions, grantResults);
                }
            }
        }
    }
    
    /**
     * Returns null rather than an empty collection when nothing is registered, which is why each
     * dispatcher checks for null; otherwise it hands back the map's live values view, not a copy.
     */
    private Collection<FunLifecycle.ILifecycleCallback> collectLifecycleCallbacks () {
        if (mLifecycleCallbacks.size() > 0) {
            return mLifecycleCallbacks.values();
        }
        return null;
    }
    
    public void setBiInterface(BIInterface biInterface) {
        mBiInterface = biInterface;
    }
    
    public BIInterface getBiInterface() {
        return mBiInterface;
    }
    
}
