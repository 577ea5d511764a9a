/*
 * Stand-in for PRDownloader's OnCancelListener (PRDownloader is not served by any registry here).
 */
package com.downloader;

public interface OnCancelListener {
    void onCancel();
}
