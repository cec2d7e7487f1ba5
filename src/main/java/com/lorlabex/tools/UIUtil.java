package com.lorlabex.tools;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/** Screen sizes, design-size scaling and resources looked up by name. */
public class UIUtil {

    private static DisplayMetrics metrics() {
        return KGTools.getActivity().getResources().getDisplayMetrics();
    }

    /** Screen width in pixels, the longer side in landscape. */
    public static int scWidth() {
        return metrics().widthPixels;
    }

    public static int scHeight() {
        return metrics().heightPixels;
    }

    /**
     * The scale that fits a landscape design size (width, height) inside the screen: the smaller
     * of the two ratios, so the whole design stays visible.
     */
    public static float calculateScale(int[] designSize) {
        int width = Math.max(scWidth(), scHeight());
        int height = Math.min(scWidth(), scHeight());
        return Math.min((float) width / designSize[0], (float) height / designSize[1]);
    }

    public static int dp2px(Context context, float dp) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()) + 0.5f);
    }

    public static int sp2px(Context context, float sp) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics()) + 0.5f);
    }

    private static int getId(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /** The string of that resource name, or "" when there is none. */
    public static String getString(Context context, String name) {
        int id = getId(context, name, "string");
        return id == 0 ? "" : context.getString(id);
    }

    public static String getString(Context context, int id) {
        return context.getString(id);
    }

    public static CharSequence getText(Context context, int id) {
        return context.getText(id);
    }

    /** The drawable id of that name, 0 when there is none. */
    public static int getDrawableId(Context context, String name) {
        return getId(context, name, "drawable");
    }

    public static Drawable getDrawable(Context context, String name) {
        int id = getDrawableId(context, name);
        return id == 0 ? null : context.getResources().getDrawable(id, context.getTheme());
    }

    public static int getColor(Context context, String name) {
        return context.getResources().getColor(getId(context, name, "color"), context.getTheme());
    }

    /** The width the drawable takes at that height, keeping its aspect ratio. */
    public static int getRatioWidth(Drawable drawable, int height) {
        if (drawable == null || drawable.getIntrinsicHeight() <= 0) {
            return height;
        }
        return height * drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight();
    }

    /** The largest {width, height} of the ratio width/height that fits inside maxWidth x maxHeight. */
    public static int[] calculateViewSize(int maxWidth, int maxHeight, float ratio) {
        if (maxWidth / ratio <= maxHeight) {
            return new int[]{maxWidth, (int) (maxWidth / ratio)};
        }
        return new int[]{(int) (maxHeight * ratio), maxHeight};
    }
}
