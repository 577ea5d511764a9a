/*
 * Stand-in for PRDownloader's Status (PRDownloader is not served by any registry here).
 */
package com.downloader;

public enum Status {
    RUNNING, COMPLETED, CANCELLED, FAILED, UNKNOWN
}
