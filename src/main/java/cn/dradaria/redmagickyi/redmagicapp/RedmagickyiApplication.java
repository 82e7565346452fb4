/*
 * Sets up process-wide state when the app starts: a debug mode chosen from NetConfig.environment,
 * static references to this instance and its context, event tracking, the database helper, two
 * fonts, and the OkHttp and download managers. Other classes read these through the static
 * getters, which return null until onCreate has run.
 */
package cn.dradaria.redmagickyi.redmagicapp;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;

import cn.dradaria.log.DebugMode;
import cn.dradaria.redmagickyi.R;
import cn.dradaria.redmagickyi.db.DatabaseHelper;
import cn.dradaria.redmagickyi.db.DatabaseManager;
import cn.dradaria.redmagickyi.commonui.tracking.EventTracker;
import cn.dradaria.redmagickyi.network.EnvironmentConfig;
import cn.dradaria.redmagickyi.network.NetConfig;
import cn.dradaria.redmagickyi.network.okhttp.OKHttpConfig;
import cn.dradaria.redmagickyi.network.okhttp.OKHttpManager;
import cn.dradaria.redmagickyi.network.okhttp.download.DownloadManager;
import cn.dradaria.redmagickyi.util.PreferenceHelper;

import java.io.File;
import java.util.ArrayList;

import okhttp3.Cache;
import okhttp3.logging.HttpLoggingInterceptor;

public class RedmagickyiApplication extends Application {

    private static Typeface titleTypeface;
    private static Typeface iconTypeface;

    private static RedmagickyiApplication instance;
    private static Context appContext;
    private static DatabaseHelper components;

    private final String logTag = getClass().getSimpleName();

    public static Typeface getTitleTypeface() {
        return titleTypeface;
    }

    public static Typeface getIconTypeface() {
        return iconTypeface;
    }

    /** The digit and clock texts use the icon font. */
    public static Typeface getDigitTypeface() {
        return iconTypeface;
    }

    /**
     * Returns the same typeface as getIconTypeface and getDigitTypeface.
     */
    public static Typeface getTypeface() {
        return iconTypeface;
    }

    public static RedmagickyiApplication getInstance() {
        return instance;
    }

    /** Stops the downloads and closes the database before the process is restarted. */
    public void releaseResources() {
        DownloadManager downloads = DownloadManager.getInstance();
        // Iterates over a copy of the task ids, so the loop does not walk the live map while tasks
        // are paused.
        for (String id : new ArrayList<>(downloads.getAllDownloadTasks().keySet())) {
            downloads.pause(id);
        }
        components.close();
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static DatabaseHelper getComponents() {
        return components;
    }

    private void initNetwork() {
        File cacheDir = new File(getCacheDir(), "http_cache");
        // 100 * 1024 * 1024 = 104,857,600 bytes, a 100 MiB limit for the HTTP cache under the
        // app's cache directory.
        Cache cache = new Cache(cacheDir, 100 * 1024 * 1024);
        // Release builds log nothing; every other environment logs full request and response
        // bodies.
        HttpLoggingInterceptor.Level logLevel = (NetConfig.environment == EnvironmentConfig.Environment.RELEASE) ? HttpLoggingInterceptor.Level.NONE : HttpLoggingInterceptor.Level.BODY;
        OKHttpConfig okHttpConfig = new OKHttpConfig.Builder()
                .setLogLevel(logLevel)
                .setConnectTimeout(10)
                .setReadTimeout(10)
                .setWriteTimeout(10)
                .setCacheTime(0)
                .setCache(cache)
                .build();
        OKHttpManager.init(this, okHttpConfig);

        DownloadManager.init(this);
    }

    private void loadFonts() {
        titleTypeface = Typeface.createFromAsset(getAssets(), "fonts/YouSheBiaoTiHei-2.ttf");
        iconTypeface = Typeface.createFromAsset(getAssets(), "fonts/redmagicwidget.otf");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Any environment other than these three leaves DebugMode unchanged.
        if (NetConfig.environment == EnvironmentConfig.Environment.RELEASE){
            DebugMode.setMode(DebugMode.Mode.RELEASE);
        }else if(NetConfig.environment == EnvironmentConfig.Environment.TEST){
            DebugMode.setMode(DebugMode.Mode.TEST);
        }else if(NetConfig.environment == EnvironmentConfig.Environment.DEV){
            DebugMode.setMode(DebugMode.Mode.DEV);
        }

        // The statics are set before the tracker and the database helper receive appContext, and
        // before any activity can call the getters.
        instance = this;
        appContext = this;
        EventTracker.getInstance().init(appContext);
        components = new DatabaseHelper(appContext);
        DatabaseManager.initializeInstance(components);

        // Fonts load here, before any activity is created, so getTitleTypeface returns a font when
        // screens such as RedmagicSupport apply it.
        loadFonts();
        initNetwork();

        // Forces the light theme whatever the system night setting is.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        Log.w(logTag, "onCreate appName: " + this.getResources().getString(R.string.app_name)
                + " version: " + PreferenceHelper.getVersionName(false)
                + " code: " + PreferenceHelper.getVersionName(true));
    }
}
