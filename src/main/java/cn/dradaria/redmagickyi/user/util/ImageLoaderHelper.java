/*
 * Wraps the library's process-wide ImageLoader, initialising it once with the default
 * configuration on the application context; displayImage forwards straight to it.
 */
package cn.dradaria.redmagickyi.user.util;

import android.widget.ImageView;

import cn.dradaria.redmagickyi.redmagicapp.RedmagickyiApplication;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Holds universal-image-loader's ImageLoader, set up with the default configuration on the
 * application context when the helper is first used.
 */
public class ImageLoaderHelper {
    private static ImageLoaderHelper instance;
    private final ImageLoader imageLoader;

    private ImageLoaderHelper() {
        imageLoader = ImageLoader.getInstance();
        // Skipped when the shared loader is already initialised, so a configuration set up
        // elsewhere is kept.
        if (!imageLoader.isInited()) {
            imageLoader.init(ImageLoaderConfiguration.createDefault(RedmagickyiApplication.getAppContext()));
        }
    }

    public static ImageLoaderHelper getInstance() {
        // Created on the first call, which also runs the loader initialisation in the constructor.
        if (instance == null) {
            instance = new ImageLoaderHelper();
        }
        return instance;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public void displayImage(String url, ImageView view, DisplayImageOptions options) {
        imageLoader.displayImage(url, view, options);
    }
}
