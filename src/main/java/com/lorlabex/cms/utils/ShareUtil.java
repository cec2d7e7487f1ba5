package com.lorlabex.cms.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

public final class ShareUtil {

    /** The installed apps that take a shared picture (image true) or text (image false). */
    public static List<ResolveInfo> getShareTargetInfo(Activity activity, boolean image) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType(image ? "image/*" : "text/plain");
        return activity.getPackageManager().queryIntentActivities(intent, 0);
    }
}
