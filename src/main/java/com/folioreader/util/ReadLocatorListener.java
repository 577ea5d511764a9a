package com.folioreader.util;

import com.folioreader.model.locators.ReadLocator;

/**
 * Told the reader's position when the reader is left.
 */
public interface ReadLocatorListener {
    /**
     * FolioActivity calls this from onPause, so on every pause and not only on close.
     */
    void saveReadLocator(ReadLocator readLocator);
}
