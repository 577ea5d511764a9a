package com.gallelio;

import android.content.Context;
import android.content.Intent;

import com.gallelio.model.locators.ReadLocator;
import com.gallelio.ui.activity.FolioActivity;
import com.gallelio.util.AppUtil;
import com.gallelio.util.ReadLocatorListener;

/**
 * Entry point of the reader: holds what the next opened book uses and starts FolioActivity.
 */
public class GalleLio {
    private static GalleLio singleton;
    /**
     * Set by GalleLioProvider when the app starts.
     */
    static Context appContext;

    private ReadLocatorListener readLocatorListener;
    private OnClosedListener onClosedListener;
    private ReadLocator readLocator;
    private Config config;

    public interface OnClosedListener {
        void onGalleLioClosed();
    }

    public static GalleLio get() {
        if (singleton == null) singleton = new GalleLio();
        return singleton;
    }

    public GalleLio setReadLocatorListener(ReadLocatorListener listener) {
        readLocatorListener = listener;
        return this;
    }

    public GalleLio setOnClosedListener(OnClosedListener listener) {
        onClosedListener = listener;
        return this;
    }

    public GalleLio setReadLocator(ReadLocator readLocator) {
        this.readLocator = readLocator;
        return this;
    }

    /**
     * With overrideConfig the given config is used and saved; otherwise a saved one wins.
     */
    public GalleLio setConfig(Config config, boolean overrideConfig) {
        if (overrideConfig) {
            this.config = config;
            AppUtil.saveConfig(appContext, config);
        } else {
            Config saved = AppUtil.getSavedConfig(appContext);
            this.config = saved == null ? config : saved;
        }
        return this;
    }

    public GalleLio openBook(String path, boolean isShowRead) {
        Intent intent = new Intent(appContext, FolioActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(FolioActivity.EXTRA_PATH, path)
                .putExtra(FolioActivity.EXTRA_SHOW_READ, isShowRead);
        appContext.startActivity(intent);
        return this;
    }

    public ReadLocatorListener getReadLocatorListener() {
        return readLocatorListener;
    }

    public OnClosedListener getOnClosedListener() {
        return onClosedListener;
    }

    public ReadLocator getReadLocator() {
        return readLocator;
    }

    public Config getConfig() {
        return config;
    }
}
