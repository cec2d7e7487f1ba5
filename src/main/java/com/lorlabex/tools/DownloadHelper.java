/*
 * Fetches one URL into a file on a background thread. The setters fill fields; start() runs the
 * before task on the caller's thread and hands a worker the current url, output and listener;
 * cancel() raises a flag the worker checks between chunks. Data goes to a sibling ".part" file
 * that is renamed to the output only once it is complete.
 */
package com.lorlabex.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Downloads one URL to a file on a worker thread. */
public class DownloadHelper {

    public interface DownloadDoneListener {
        /** On the worker thread; not called after cancel(). */
        void onThreadDownloadDone(boolean success, File output);
    }

    private String url;
    private File output;
    private Runnable before;
    private DownloadDoneListener listener;
    /**
     * Volatile so a cancel from one thread is seen by the worker's copy loop.
     */
    private volatile boolean cancelled;

    public DownloadHelper url(String url) {
        this.url = url;
        return this;
    }

    public DownloadHelper output(File output) {
        this.output = output;
        return this;
    }

    /** Runs on the calling thread just before the download starts. */
    public DownloadHelper before(Runnable before) {
        this.before = before;
        return this;
    }

    public DownloadHelper doneListener(DownloadDoneListener listener) {
        this.listener = listener;
        return this;
    }

    public void start() {
        cancelled = false;
        if (before != null) {
            before.run();
        }
        // Taken as locals so setters called after start() do not change the download already under
        // way.
        final String url = this.url;
        final File output = this.output;
        final DownloadDoneListener listener = this.listener;
        ThreadUtil.start(new Runnable() {
            @Override
            public void run() {
                boolean success = download(url, output);
                // After cancel the listener stays silent, even when the download had finished
                // successfully.
                if (!cancelled && listener != null) {
                    listener.onThreadDownloadDone(success, output);
                }
            }
        });
    }

    public void cancel() {
        cancelled = true;
    }

    private boolean download(String url, File output) {
        File part = new File(output.getPath() + ".part");
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            // Any status outside 200-299 fails: 404 / 100 is 4, and a 302 redirect gives 3.
            if (conn.getResponseCode() / 100 != 2) {
                return false;
            }
            output.getParentFile().mkdirs();
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    if (cancelled) {
                        return false;
                    }
                    out.write(buffer, 0, n);
                }
            }
            return part.renameTo(output);
        } catch (Exception e) {
            KGLog.w("DownloadHelper", "download " + url + " failed", e);
            return false;
        } finally {
            // After a successful rename the part file no longer exists, so this only clears
            // partial data left by a failure or a cancel.
            part.delete();
        }
    }
}
