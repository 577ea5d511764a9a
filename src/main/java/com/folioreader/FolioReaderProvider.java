/*
 * Uses a ContentProvider's onCreate, which the system runs before the Application's onCreate, only
 * to store the application Context in FolioReader. Every data method answers with null or 0.
 */
package com.folioreader;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Created by the system at start; hands the application Context to FolioReader. Serves no data.
 */
public class FolioReaderProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        // Storing the application Context keeps the static field from holding on to any single
        // component.
        FolioReader.appContext = getContext().getApplicationContext();
        // Returning true tells the system the provider loaded.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
