package com.gallelio;

import com.gallelio.model.locators.ReadLocator;
import com.gallelio.util.ReadLocatorListener;

// SKELETON: to be written (issue 4)
public class GalleLio {
    private static GalleLio singleton;

    public interface OnClosedListener {
        void onGalleLioClosed();
    }

    public static GalleLio get() {
        if (singleton == null) singleton = new GalleLio();
        return singleton;
    }

    public GalleLio setReadLocatorListener(ReadLocatorListener listener) {
        return this;
    }

    public GalleLio setOnClosedListener(OnClosedListener listener) {
        return this;
    }

    public GalleLio setReadLocator(ReadLocator readLocator) {
        return this;
    }

    public GalleLio setConfig(Config config, boolean overrideConfig) {
        return this;
    }

    public GalleLio openBook(String path, boolean isShowRead) {
        return this;
    }
}
