// Stand-in for the outside gallery picker, written for this project.
package com.luck.picture.lib;

import android.app.Activity;
import android.os.Environment;

import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.engine.ImageEngine;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Picks files without a screen: the newest plain files of the asked kind from the shared
 * Pictures and/or Movies folder, handed back on the calling thread.
 */
public class PictureSelector {

    private final Activity activity;
    private int mime = PictureMimeType.ofAll();
    /**
     * Stored here but never read; the real picker draws its preview thumbnails through this
     * engine.
     */
    private ImageEngine imageEngine;
    private int maxSelectNum = 1;

    private PictureSelector(Activity activity) {
        this.activity = activity;
    }

    public static PictureSelector create(Activity activity) {
        return new PictureSelector(activity);
    }

    public PictureSelector openGallery(int mime) {
        this.mime = mime;
        return this;
    }

    public PictureSelector imageEngine(ImageEngine engine) {
        this.imageEngine = engine;
        return this;
    }

    public PictureSelector maxSelectNum(int maxSelectNum) {
        this.maxSelectNum = maxSelectNum;
        return this;
    }

    public void forResult(OnResultCallbackListener<LocalMedia> listener) {
        if (listener == null) {
            return;
        }
        List<File> files = new ArrayList<>();
        if (mime != PictureMimeType.ofVideo()) {
            addFiles(files, Environment.DIRECTORY_PICTURES);
        }
        if (mime == PictureMimeType.ofVideo() || mime == PictureMimeType.ofAll()) {
            addFiles(files, Environment.DIRECTORY_MOVIES);
        }
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        List<LocalMedia> result = new ArrayList<>();
        for (File file : files) {
            if (result.size() >= maxSelectNum) {
                break;
            }
            result.add(new LocalMedia(file.getAbsolutePath()));
        }
        // Cancel here only means no file was found, not that a user backed out of a picker screen,
        // as in the real library.
        if (result.isEmpty()) {
            listener.onCancel();
        } else {
            listener.onResult(result);
        }
    }

    private static void addFiles(List<File> out, String type) {
        File dir = Environment.getExternalStoragePublicDirectory(type);
        File[] list = dir == null ? null : dir.listFiles();
        if (list == null) {
            return;
        }
        for (File file : list) {
            if (file.isFile()) {
                out.add(file);
            }
        }
    }
}
