/*
 * Lets the help center pick media from the device gallery and upload the chosen files. openAlbum
 * opens the picture-selector gallery on KGTools.getActivity() with one shared image engine and
 * hands the selection to the caller's listener. uploadFile passes the file strings straight to the
 * upload SDK's singleton along with the caller's listener.
 */
package com.lorlabex.sdk.help_center;

import android.content.Context;
import android.widget.ImageView;

import com.funplus.sdk.upload.FunUploadListener;
import com.funplus.sdk.upload.FunUploadSDK;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.imgloader.ImgLoader;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.engine.ImageEngine;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnImageCompleteCallback;
import com.luck.picture.lib.listener.OnResultCallbackListener;
import com.luck.picture.lib.widget.longimage.SubsamplingScaleImageView;

import java.util.List;

public class KGPictureSelectorHelper {

    /**
     * Shared by every gallery opening. Only the plain, folder and grid loaders fetch images
     * through ImgLoader; the remaining overloads leave the view as the picker gave it.
     */
    private static ImageEngine imageEngine = new ImageEngine() {
        @Override
        public void loadAsGifImage(Context context, String url, ImageView imageView) {
        }

        @Override
        public void loadImage(Context context, String url, ImageView imageView) {
            ImgLoader.load(url).into(imageView);
        }

        @Override
        public void loadImage(Context context, String url, ImageView imageView, SubsamplingScaleImageView longImageView) {
        }

        @Override
        public void loadImage(Context context, String url, ImageView imageView, SubsamplingScaleImageView longImageView, OnImageCompleteCallback callback) {

        }

        @Override
        public void loadFolderImage(Context context, String url, ImageView imageView) {
            ImgLoader.load(url).into(imageView);
        }

        @Override
        public void loadGridImage(Context context, String url, ImageView imageView) {
            ImgLoader.load(url).into(imageView);
        }
    };

    public static void openAlbum(int maxSelectNum, int mediaType, OnResultCallbackListener<LocalMedia> listener) {

        int mime = PictureMimeType.ofImage();
        // Media type 0 selects all media, 2 videos and 1 images. Any other value, such as 5, keeps
        // the image default set above.
        if (mediaType == 0) {
            mime = PictureMimeType.ofAll();
        } else if (mediaType == 2) {
            mime = PictureMimeType.ofVideo();
        } else if (mediaType == 1) {
            mime = PictureMimeType.ofImage();
        }
        // The selection arrives later in listener, and maxSelectNum caps how many items the user
        // can pick.
        PictureSelector.create(KGTools.getActivity())
                .openGallery(mime)
                .imageEngine(imageEngine)//加载图片引擎
                .maxSelectNum(maxSelectNum)
                .forResult(listener);
    }

    public static void uploadFile(List<String> files, FunUploadListener listener) {
        FunUploadSDK.getInstance().uploadFilesByUri(files, listener);
    }
}
