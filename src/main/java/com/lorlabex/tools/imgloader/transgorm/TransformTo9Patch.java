package com.lorlabex.tools.imgloader.transgorm;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Turns a decoded bitmap, scaled by {@code scale}, into a {@link NinePatchDrawable}. The
 * stretchable ranges come from {@link #getDivX(int)} and {@link #getDivY(int)} as pairs of
 * [start, end) in pixels of the unscaled bitmap.
 */
public abstract class TransformTo9Patch {

    private static final int NO_COLOR = 0x00000001;

    private final float scale;

    public TransformTo9Patch(float scale) {
        this.scale = scale;
    }

    public abstract int[] getDivX(int sourceWidth);

    public abstract int[] getDivY(int sourceHeight);

    public NinePatchDrawable transform(Resources res, Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        float s = scale > 0 ? scale : 1f;
        Bitmap bitmap = source;
        if (s != 1f) {
            bitmap = Bitmap.createScaledBitmap(source, Math.max(1, Math.round(width * s)),
                    Math.max(1, Math.round(height * s)), true);
        }
        int[] xDivs = scaleDivs(getDivX(width), s, bitmap.getWidth());
        int[] yDivs = scaleDivs(getDivY(height), s, bitmap.getHeight());
        return new NinePatchDrawable(res, bitmap, buildChunk(xDivs, yDivs), new Rect(), null);
    }

    /** Scales each [start, end) pair to the scaled bitmap, keeping at least one stretchable pixel. */
    private static int[] scaleDivs(int[] divs, float scale, int limit) {
        if (divs == null) {
            return new int[0];
        }
        int[] out = new int[divs.length & ~1];
        for (int i = 0; i < out.length; i += 2) {
            int start = Math.min(Math.max(Math.round(divs[i] * scale), 0), limit);
            int end = Math.min(Math.max(Math.round(divs[i + 1] * scale), start), limit);
            if (end == start && divs[i + 1] > divs[i]) {
                if (end < limit) {
                    end++;
                } else if (start > 0) {
                    start--;
                }
            }
            out[i] = start;
            out[i + 1] = end;
        }
        return out;
    }

    /** The serialized Res_png_9patch chunk; the native side fills in the offsets. */
    private static byte[] buildChunk(int[] xDivs, int[] yDivs) {
        int numColors = (xDivs.length + 1) * (yDivs.length + 1);
        ByteBuffer buffer = ByteBuffer.allocate(32 + (xDivs.length + yDivs.length + numColors) * 4)
                .order(ByteOrder.nativeOrder());
        buffer.put((byte) 1); // wasDeserialized
        buffer.put((byte) xDivs.length);
        buffer.put((byte) yDivs.length);
        buffer.put((byte) numColors);
        buffer.putInt(0); // xDivsOffset
        buffer.putInt(0); // yDivsOffset
        buffer.putInt(0); // paddingLeft
        buffer.putInt(0); // paddingRight
        buffer.putInt(0); // paddingTop
        buffer.putInt(0); // paddingBottom
        buffer.putInt(0); // colorsOffset
        for (int x : xDivs) {
            buffer.putInt(x);
        }
        for (int y : yDivs) {
            buffer.putInt(y);
        }
        for (int i = 0; i < numColors; i++) {
            buffer.putInt(NO_COLOR);
        }
        return buffer.array();
    }
}
