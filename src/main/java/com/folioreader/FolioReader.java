/*
 * Holds, in one shared instance, what the reader needs for the next book: the listeners it calls
 * back, the stored reading position and the config. openBook then starts FolioActivity, which
 * reads these values back through get(). setConfig and openBook both use appContext, so
 * FolioReaderProvider must have set it before either runs. Each setter returns the instance, so
 * calls can be chained before openBook.
 */
package com.folioreader;

import android.content.Context;
import android.content.Intent;

import com.folioreader.model.locators.ReadLocator;
import com.folioreader.ui.activity.FolioActivity;
import com.folioreader.util.AppUtil;
import com.folioreader.util.ReadLocatorListener;

/**
 * Entry point of the reader: holds what the next opened book uses and starts FolioActivity.
 */
public class FolioReader {
    /**
     * Created on the first get() call and then kept for the life of the process.
     */
    private static FolioReader singleton;
    /**
     * Set by FolioReaderProvider when the app starts.
     */
    static Context appContext;

    private ReadLocatorListener readLocatorListener;
    private OnClosedListener onClosedListener;
    private ReadLocator readLocator;
    private Config config;

    public interface OnClosedListener {
        void onFolioReaderClosed();
    }

    public static FolioReader get() {
        if (singleton == null) singleton = new FolioReader();
        return singleton;
    }

    public FolioReader setReadLocatorListener(ReadLocatorListener listener) {
        readLocatorListener = listener;
        return this;
    }

    public FolioReader setOnClosedListener(OnClosedListener listener) {
        onClosedListener = listener;
        return this;
    }

    public FolioReader setReadLocator(ReadLocator readLocator) {
        this.readLocator = readLocator;
        return this;
    }

    /**
     * With overrideConfig the given config is used and saved; otherwise a saved one wins.
     */
    public FolioReader setConfig(Config config, boolean overrideConfig) {
        // Example: with overrideConfig false and a saved config present, the argument is ignored.
        // With no saved config, the argument is used but is not saved.
        if (overrideConfig) {
            this.config = config;
            AppUtil.saveConfig(appContext, config);
        } else {
            Config saved = AppUtil.getSavedConfig(appContext);
            this.config = saved == null ? config : saved;
        }
        return this;
    }

    public FolioReader openBook(String path, boolean isShowRead) {
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
        // Context, not from an Activity.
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

    /**
     * FolioActivity reads this locator's href at start to choose the first chapter it shows.
     */
    public ReadLocator getReadLocator() {
        return readLocator;
    }

    public Config getConfig() {
        return config;
    }
}
