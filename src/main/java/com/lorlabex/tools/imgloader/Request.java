/*
 * Loads an image from an asset, content URI, local path or http(s) URL and puts it on a view, or
 * only prepares it. into binds the view in ImgLoader and queues load on the worker pool. load
 * picks up the activity context, then either ensures a local file or gets a bitmap through the
 * memory cache or decode. It applies the optional transforms and calls deliver, which on the main
 * thread drops the result if a newer request has taken the view. decode opens the source twice:
 * once to read its bounds and pick a power-of-two sample size, then to decode before scaling
 * exactly. URLs are downloaded once into a cache file named after the source's MD5.
 */
package com.lorlabex.tools.imgloader;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.lorlabex.tools.FileUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.ThreadUtil;
import com.lorlabex.tools.imgloader.transgorm.TransformBitmap;
import com.lorlabex.tools.imgloader.transgorm.TransformTo9Patch;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * One load, built with {@link ImgLoader#load(String)} and started with {@link #into(View)} or
 * {@link #submit()}. Loading runs on a background thread, the result is set on the main thread.
 * A failed load is logged and leaves the target unchanged.
 */
public class Request {

    private static final String TAG = ImgLoader.TAG;
    private static final String ASSET = "android_asset://";
    private static final String CACHE_DIR = "imgloader";

    private static final int TYPE_BITMAP = 0;
    private static final int TYPE_DRAWABLE = 1;
    private static final int TYPE_FILE = 2;

    private final String source;
    private boolean skipMemoryCache;
    /**
     * Zero or negative leaves the decoded image at its sampled-free original size.
     */
    private int size;
    private int type = TYPE_BITMAP;
    private TransformBitmap transformBitmap;
    private TransformTo9Patch transformDrawable;

    Request(String source) {
        // A null source becomes "", which matches no prefix and fails later as a missing file,
        // logged by load.
        this.source = source == null ? "" : source.trim();
    }

    /** Neither reads nor fills the in-memory cache. */
    public Request skipMemoryCache() {
        skipMemoryCache = true;
        return this;
    }

    /** Scales the image so its larger side is {@code size} pixels. */
    public Request size(int size) {
        this.size = size;
        return this;
    }

    public Request asBitmap() {
        type = TYPE_BITMAP;
        return this;
    }

    public Request asDrawable() {
        type = TYPE_DRAWABLE;
        return this;
    }

    /** With {@link #submit()}, only makes sure the image is a local file (downloads a URL). */
    public Request asFile() {
        type = TYPE_FILE;
        return this;
    }

    public Request transformBitmap(TransformBitmap transform) {
        transformBitmap = transform;
        return this;
    }

    /** Used with {@link #asDrawable()}: the drawable set is the nine-patch it builds. */
    public Request transformDrawable(TransformTo9Patch transform) {
        transformDrawable = transform;
        return this;
    }

    /** An ImageView gets the image as its content, any other view as its background. */
    public void into(final View target) {
        if (target == null) {
            KGLog.w(TAG, "into: no target for ", source);
            return;
        }
        // Binding before queueing means a later into() on the same view replaces this request, and
        // this load's deliver then finds it no longer owns the view.
        ImgLoader.bind(target, this);
        ImgLoader.execute(new Runnable() {
            @Override
            public void run() {
                load(target);
            }
        });
    }

    /** Loads without a target: downloads to the file cache, or decodes into the memory cache. */
    public void submit() {
        ImgLoader.execute(new Runnable() {
            @Override
            public void run() {
                // With no target, a decoded bitmap only ends up in the memory cache, and only when
                // caching is allowed.
                load(null);
            }
        });
    }

    private void load(View target) {
        try {
            Context context = KGTools.getActivity();
            if (context == null) {
                KGLog.w(TAG, "no activity to load ", source);
                return;
            }
            // asFile combined with into() still decodes and sets the image; only submit stops once
            // the file is ready.
            if (type == TYPE_FILE && target == null) {
                File file = getFile(context);
                KGLog.d(TAG, "file ready: ", file, " for ", source);
                return;
            }
            Bitmap bitmap = getBitmap(context);
            if (target == null) {
                return;
            }
            if (transformBitmap != null) {
                bitmap = transformBitmap.transform(this, bitmap);
                if (bitmap == null) {
                    KGLog.w(TAG, "transform gave no bitmap for ", source);
                    return;
                }
            }
            Resources res = context.getResources();
            Drawable drawable = null;
            // For the bitmap and file types the drawable stays null, and deliver sets the bitmap
            // itself.
            if (type == TYPE_DRAWABLE) {
                drawable = transformDrawable != null
                        ? transformDrawable.transform(res, bitmap)
                        : new BitmapDrawable(res, bitmap);
            }
            deliver(target, bitmap, drawable);
        } catch (Throwable e) {
            KGLog.w(TAG, "load failed: " + source, e);
        }
    }

    private void deliver(final View target, final Bitmap bitmap, final Drawable drawable) {
        ThreadUtil.runOnUI(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread just before the view is touched, so a stale load that
                // finishes after a newer one is dropped.
                if (!ImgLoader.unbind(target, Request.this)) {
                    return; // a newer request owns the target
                }
                if (target instanceof ImageView) {
                    if (drawable != null) {
                        ((ImageView) target).setImageDrawable(drawable);
                    } else {
                        ((ImageView) target).setImageBitmap(bitmap);
                    }
                } else {
                    target.setBackground(drawable != null
                            ? drawable : new BitmapDrawable(target.getResources(), bitmap));
                }
            }
        });
    }

    /**
     * The decoded bitmap, from memory when allowed. Bitmaps meant for a transform are neither
     * read from nor put in the cache, as a transform may recycle its input.
     */
    private Bitmap getBitmap(Context context) throws IOException {
        // The size is part of the key, so "a.png@100" and "a.png@200" are separate entries; an
        // unset size gives "a.png@0".
        boolean useCache = !skipMemoryCache && transformBitmap == null;
        String key = source + "@" + size;
        if (useCache) {
            Bitmap cached = ImgLoader.getCached(key);
            if (cached != null) {
                return cached;
            }
        }
        Bitmap bitmap = decode(context);
        if (useCache) {
            ImgLoader.putCached(key, bitmap);
        }
        return bitmap;
    }

    private Bitmap decode(Context context) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // The first pass reads only dimensions, without allocating pixels. The stream is used up
        // afterwards, which is why it is opened again for the real decode.
        bounds.inJustDecodeBounds = true;
        InputStream in = open(context);
        try {
            BitmapFactory.decodeStream(in, null, bounds);
        } finally {
            in.close();
        }
        // Data the decoder cannot read leaves the dimensions non-positive.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("not an image: " + source);
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        if (size > 0) {
            int larger = Math.max(bounds.outWidth, bounds.outHeight);
            int sample = 1;
            // Example: 1000x800 at size 300. 1000/2 = 500 is at least 300, so sample is 2. 1000/4
            // = 250 is below 300, so it stops. About 500x400 is decoded, and the step below scales
            // it to 300x240. The sample never takes the larger side below size.
            while (larger / (sample * 2) >= size) {
                sample *= 2;
            }
            options.inSampleSize = sample;
        }
        Bitmap bitmap;
        in = open(context);
        try {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
        if (bitmap == null) {
            throw new IOException("cannot decode " + source);
        }

        if (size > 0) {
            int larger = Math.max(bitmap.getWidth(), bitmap.getHeight());
            // Also scales up. A larger side of 100 with size 300 gives a factor of 3.
            if (larger != size) {
                float factor = size / (float) larger;
                // The minimum of 1 keeps a thin side from rounding to 0. For example, 2000x1 at
                // size 300 would otherwise get a height of 0.15.
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                        Math.max(1, Math.round(bitmap.getWidth() * factor)),
                        Math.max(1, Math.round(bitmap.getHeight() * factor)), true);
                // createScaledBitmap can return its input unchanged, which must not be recycled.
                if (scaled != bitmap) {
                    bitmap.recycle();
                }
                bitmap = scaled;
            }
        }
        return bitmap;
    }

    private InputStream open(Context context) throws IOException {
        if (source.startsWith(ASSET)) {
            // Assets are checked first, then content URIs. Everything else goes through getFile,
            // so an http source is downloaded before it is decoded from the cached file.
            return context.getAssets().open(source.substring(ASSET.length()));
        }
        if (source.startsWith("content://")) {
            InputStream in = context.getContentResolver().openInputStream(Uri.parse(source));
            // ContentResolver.openInputStream can return null instead of throwing.
            if (in == null) {
                throw new FileNotFoundException(source);
            }
            return in;
        }
        return new FileInputStream(getFile(context));
    }

    /** The local file of a file source, or the cached download of a URL. */
    private File getFile(Context context) throws IOException {
        if (isHttp()) {
            // The file name is the MD5 of the whole source string, so URLs differing only in their
            // query get separate files. An existing file is reused as it is.
            File file = new File(new File(context.getCacheDir(), CACHE_DIR), KGTools.md5(source));
            if (!file.exists()) {
                download(file);
            }
            return file;
        }
        // Assets and content URIs have no file, so asFile with submit fails for them.
        if (source.startsWith(ASSET) || source.startsWith("content://")) {
            throw new IOException("not a file: " + source);
        }
        File file = new File(source.startsWith("file://") ? Uri.parse(source).getPath() : source);
        if (!file.isFile()) {
            throw new FileNotFoundException(source);
        }
        return file;
    }

    private boolean isHttp() {
        String lower = source.toLowerCase(Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** Downloads to a temporary file first, so the cache file only ever appears complete. */
    private void download(File file) throws IOException {
        File dir = file.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(source).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        try {
            int code = conn.getResponseCode();
            // Any status but 200 throws before a temporary file exists.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + source);
            }
            // Creating the temporary file in the same directory keeps the rename on one
            // filesystem. Its unique name stops two loads of the same URL from writing into one
            // file.
            File tmp = File.createTempFile(file.getName(), ".tmp", dir);
            try {
                InputStream in = conn.getInputStream();
                OutputStream out = new FileOutputStream(tmp);
                try {
                    FileUtil.copy(in, out);
                } finally {
                    out.close();
                    in.close();
                }
                // A failed rename is accepted when the target exists, which covers another load of
                // the same URL having saved it first.
                if (!tmp.renameTo(file) && !file.exists()) {
                    throw new IOException("cannot save " + file);
                }
            } finally {
                // After a successful rename this deletes nothing; otherwise it removes the partial
                // download.
                tmp.delete();
            }
            KGLog.d(TAG, "downloaded ", source, " to ", file);
        } finally {
            conn.disconnect();
        }
    }
}
