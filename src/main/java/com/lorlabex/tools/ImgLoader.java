package com.lorlabex.tools;

import android.widget.ImageView;

/** Loads an image from the app's assets into a view, through imgloader.ImgLoader. */
public class ImgLoader {

    public static void loadAsset(String path, ImageView view) {
        com.lorlabex.tools.imgloader.ImgLoader.load("android_asset://" + path).into(view);
    }
}
