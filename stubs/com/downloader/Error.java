/*
 * Stand-in for PRDownloader's Error (PRDownloader is not served by any registry here): a failed
 * download, either the connection failed or the server answered with an error status.
 */
package com.downloader;

public class Error {
    private final boolean connectionError;

    public Error(boolean connectionError) {
        this.connectionError = connectionError;
    }

    public boolean isConnectionError() {
        return connectionError;
    }
}
