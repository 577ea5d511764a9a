package com.gallelio.util;

import com.gallelio.model.locators.ReadLocator;

/**
 * Told the reader's position when the reader is left.
 */
public interface ReadLocatorListener {
    void saveReadLocator(ReadLocator readLocator);
}
