/*
 * Lets the player send a picture to one installed app. setShareData fills a centred row with one
 * text button per target, and a tap on one calls share. share copies the file into the media store
 * and starts that exact activity. Every path, a pick, a failed start or a tap on the mask, ends in
 * closeCurrentWindow. pickedTarget carries the outcome to getClosedResult.
 */
package com.lorlabex.cms.views;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlabex.cms.KGCMS;
import com.lorlabex.tools.FileUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.widget.KGViewGroup;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.List;

/**
 * The share picker: one button per installed app that takes a picture. A pick sends the picture,
 * the title and the page link to that app and closes the picker; the closed listener then gets
 * the app's package name (null when the picker closed without a pick).
 */
public class KGShareView extends KGViewGroup {
    private final Activity activity;
    private final LinearLayout targetsRow;
    /**
     * Set only after startActivity returns without throwing, so it stays null on a dismissal or a
     * failed start.
     */
    private String pickedTarget;

    public KGShareView(Activity activity) {
        super(activity);
        this.activity = activity;
        setBackgroundColor(Color.argb(160, 0, 0, 0));
        // a tap beside the buttons closes the picker
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeCurrentWindow();
            }
        });
        // A LinearLayout is horizontal by default, so the buttons line up left to right in the
        // order of the targets list.
        targetsRow = new LinearLayout(activity);
        targetsRow.setBackgroundColor(Color.parseColor("#FF2B2F36"));
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(CENTER_IN_PARENT);
        addView(targetsRow, lp);
    }

    public static void showShareView(Activity activity, KGShareView shareView) {
        KGTools.showKGView(activity, shareView);
    }

    /**
     * Each call appends buttons to the row, so calling it twice with the same list shows every app
     * twice; an empty list leaves only the mask, whose tap closes the picker.
     */
    public void setShareData(final String title, final String page, final File image, List<ResolveInfo> targets) {
        int pad = UIUtil.dp2px(activity, 12);
        for (final ResolveInfo target : targets) {
            TextView button = new TextView(activity);
            button.setText(target.loadLabel(activity.getPackageManager()));
            button.setTextColor(Color.WHITE);
            button.setPadding(pad, pad, pad, pad);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    share(target, title, page, image);
                }
            });
            targetsRow.addView(button);
        }
    }

    private void share(ResolveInfo target, String title, String page, File image) {
        try {
            // setClassName aims the intent at that one activity, with no system chooser. The
            // read-grant flag lets the app open the media store URI. toMediaStore runs while the
            // intent is built, so its IOException lands in the catch below.
            Intent intent = new Intent(Intent.ACTION_SEND).setType("image/*")
                    .setClassName(target.activityInfo.packageName, target.activityInfo.name)
                    .putExtra(Intent.EXTRA_SUBJECT, title)
                    .putExtra(Intent.EXTRA_TEXT, page)
                    .putExtra(Intent.EXTRA_STREAM, toMediaStore(image))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
            // Recorded after startActivity, so a missing activity or a copy failure leaves the
            // closed result null.
            pickedTarget = target.activityInfo.packageName;
        } catch (Exception e) {
            KGLog.w(KGCMS._TAG, "[KGShareView|share]==> share failed", e);
        }
        // Outside the try, so the picker closes whether or not the share started.
        closeCurrentWindow();
    }

    /** A copy of the picture in the media store, which the picked app may read. */
    private Uri toMediaStore(File image) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, image.getName());
        // The type is guessed from the file's extension, for example "a.png" gives "image/png"; an
        // unknown extension gives null.
        values.put(MediaStore.Images.Media.MIME_TYPE, URLConnection.guessContentTypeFromName(image.getName()));
        Uri picture = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // try-with-resources closes both streams even when the copy throws; the IOException then
        // propagates to share's catch.
        try (InputStream in = new FileInputStream(image); OutputStream out = activity.getContentResolver().openOutputStream(picture)) {
            FileUtil.copy(in, out);
        }
        return picture;
    }

    @Override
    protected Object getClosedResult() {
        return pickedTarget;
    }
}
