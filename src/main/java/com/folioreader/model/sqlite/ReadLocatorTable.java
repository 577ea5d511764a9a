/*
 * Saves the reader's last reading position for each book as one text value in SQLite and reads it
 * back by book id. Saving looks up the row id for the book first, then inserts or updates through
 * DbAdapter. Reading returns an empty string when nothing was saved.
 */
package com.folioreader.model.sqlite;

import android.content.ContentValues;
import android.database.Cursor;

public class ReadLocatorTable {

    public static final String TABLE_NAME = "read_locator_table";
    public static final String ID = "_id";
    public static final String COL_BOOK_ID = "bookId";
    private static final String COL_CONTENT = "content";

    public static final String SQL_CREATE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ( " +
                    ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    COL_BOOK_ID + " TEXT," +
                    COL_CONTENT + " TEXT" +
                    ")";

    public static ContentValues getReadLocatorContentValues(String bookId, String readlocator) {
        ContentValues values = new ContentValues();
        values.put(COL_BOOK_ID, bookId);
        values.put(COL_CONTENT, readlocator);
        return values;
    }

    /**
     * Makes repeated saves for the same book update one row instead of adding new ones, as long as
     * getIdForQuery returns -1 only when no row matches.
     */
    public static void saveReadLocatorIfNotExists(String bookId, String readlocator) {
        String query = "SELECT " + ID + " FROM " + TABLE_NAME + " WHERE " + COL_BOOK_ID + " = '" + String.valueOf(bookId).replace("'", "''") + "'";
        int rowId = DbAdapter.getIdForQuery(query);
        if (rowId == -1) {
            DbAdapter.saveReadLocator(getReadLocatorContentValues(bookId, readlocator));
        } else {
            // The update targets the found row id and rewrites both the book id and the content.
            DbAdapter.updateReadLocator(getReadLocatorContentValues(bookId, readlocator),String.valueOf(rowId));
        }
    }

    /**
     * Returns the content of the last matching row read, or "" when the book has no saved
     * position.
     */
    public static String  getReadLocator(String bookId) {
        String readlocator = "";
        String query = "SELECT * FROM " + TABLE_NAME + " WHERE " + COL_BOOK_ID + " = '" + String.valueOf(bookId).replace("'", "''") + "'";
        Cursor cursor = DbAdapter.getReadLocatorForQuery(query);
        while (cursor.moveToNext()) {
            readlocator = cursor.getString(cursor.getColumnIndexOrThrow(COL_CONTENT));
        }
        cursor.close();
        return readlocator;
    }
}
