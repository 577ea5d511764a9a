/*
 * Stand-in for PRDownloader's Progress (PRDownloader is not served by any registry here): bytes
 * received so far and the size the server announced.
 */
package com.downloader;

public class Progress {
    public final long currentBytes;
    public final long totalBytes;

    public Progress(long currentBytes, long totalBytes) {
        this.currentBytes = currentBytes;
        this.totalBytes = totalBytes;
    }
}
