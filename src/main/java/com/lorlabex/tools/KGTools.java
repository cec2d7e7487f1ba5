package com.lorlabex.tools;

import android.app.Activity;
import android.app.Application;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.lorlabex.tools.widget.KGViewGroup;
import com.lorlabex.tools.widget.KGWebView;

import org.json.JSONObject;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Keeps the game's activity and shows the SDK windows over it. */
public class KGTools {

    private static Activity sActivity;
    private static final Map<String, JSONObject> PROPERTIES = new HashMap<>();

    private static final Application.ActivityLifecycleCallbacks PAUSE_RELAY = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityPaused(Activity activity) {
            if (activity == sActivity) {
                for (KGViewGroup window : KGWindowManager.getWindows()) {
                    window.dispatchPause();
                }
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (activity == sActivity) {
                sActivity = null;
            }
        }
    };

    /** Keeps the game's activity; the open windows hear of its pause. */
    public static void init(Activity activity) {
        sActivity = activity;
        activity.getApplication().unregisterActivityLifecycleCallbacks(PAUSE_RELAY);
        activity.getApplication().registerActivityLifecycleCallbacks(PAUSE_RELAY);
    }

    public static Activity getActivity() {
        return sActivity;
    }

    public static ViewGroup getActivityContentView(Activity activity) {
        return activity.findViewById(android.R.id.content);
    }

    public static void showKGView(KGViewGroup view) {
        showKGView(sActivity, view);
    }

    /**
     * Adds the window over the game, full screen unless it has LayoutParams of its own; it is
     * registered with KGWindowManager once attached. A window already shown stays as it is.
     */
    public static void showKGView(Activity activity, KGViewGroup view) {
        if (view == null || view.getParent() != null) {
            return;
        }
        ViewGroup content = getActivityContentView(activity);
        if (view.getLayoutParams() == null) {
            content.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            content.addView(view);
        }
    }

    /** Removes the web view from its parent and destroys it; returns null for the caller's field. */
    public static KGWebView destroyWebView(ViewGroup parent, KGWebView webView) {
        if (webView != null) {
            if (parent != null) {
                parent.removeView(webView);
            }
            webView.stopLoading();
            webView.destroy();
        }
        return null;
    }

    /** Switches the activity's resources to the game's language, so SDK texts follow it. */
    public static void setLang(String lang) {
        if (sActivity == null || TextUtils.isEmpty(lang)) {
            return;
        }
        Resources res = sActivity.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(Locale.forLanguageTag(lang.replace('_', '-')));
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    /** A static field read by reflection, or null when the class or field is absent. */
    public static Object getField(String className, String fieldName) {
        try {
            return Class.forName(className).getField(fieldName).get(null);
        } catch (Exception e) {
            return null;
        }
    }

    /** The lower-case hex MD5 of the UTF-8 text. */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            return "";
        }
    }

    /** Keeps the parameters a window was opened with, by window key. */
    public static void setProperties(String key, JSONObject properties) {
        PROPERTIES.put(key, properties);
    }
}
