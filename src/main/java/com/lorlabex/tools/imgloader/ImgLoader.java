package com.lorlabex.tools.imgloader;

import android.graphics.Bitmap;
import android.util.LruCache;
import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Entry point of the image loader: {@code ImgLoader.load(source)} returns a {@link Request}
 * builder. Sources are {@code android_asset://path}, http(s) URLs, {@code content://} URIs and
 * file paths (optionally {@code file://}).
 */
public class ImgLoader {

    static final String TAG = "[ImgLoader]";

    /** Loads run on a few background threads so a long list does not start one thread per image. */
    private static final ExecutorService WORKERS = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "kg-imgloader");
            thread.setDaemon(true);
            return thread;
        }
    });

    /** Decoded bitmaps keyed by source and size, at most an eighth of the heap. */
    private static final LruCache<String, Bitmap> MEMORY = new LruCache<String, Bitmap>(
            (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    /** The latest request of each target view, so an older load finishing late is dropped. */
    private static final Map<View, Request> TARGETS = new WeakHashMap<>();

    public static Request load(String source) {
        return new Request(source);
    }

    static void execute(Runnable task) {
        WORKERS.execute(task);
    }

    static Bitmap getCached(String key) {
        Bitmap bitmap = MEMORY.get(key);
        if (bitmap != null && bitmap.isRecycled()) {
            MEMORY.remove(key);
            return null;
        }
        return bitmap;
    }

    static void putCached(String key, Bitmap bitmap) {
        MEMORY.put(key, bitmap);
    }

    static void bind(View target, Request request) {
        synchronized (TARGETS) {
            TARGETS.put(target, request);
        }
    }

    /** Forgets the target's request; false when a newer request has taken the target since. */
    static boolean unbind(View target, Request request) {
        synchronized (TARGETS) {
            if (TARGETS.get(target) != request) {
                return false;
            }
            TARGETS.remove(target);
            return true;
        }
    }
}
