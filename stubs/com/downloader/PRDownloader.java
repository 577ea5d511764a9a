/*
 * Stand-in for PRDownloader (not served by any registry here): downloads a URL into a folder with
 * OkHttp on a background thread and reports to the listeners on the main thread.
 */
package com.downloader;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PRDownloader {
    static final Map<Integer, Status> statuses = new ConcurrentHashMap<>();

    public static void initialize(Context context) {
    }

    public static DownloadRequestBuilder download(String url, String dirPath, String fileName) {
        return new DownloadRequestBuilder(url, dirPath, fileName);
    }

    /**
     * RUNNING while the download with this id goes on; UNKNOWN for an id never started.
     */
    public static Status getStatus(int downloadId) {
        Status status = statuses.get(downloadId);
        return status == null ? Status.UNKNOWN : status;
    }
}
