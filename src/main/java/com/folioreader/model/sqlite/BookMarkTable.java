/*
 * Stores reading bookmarks in a SQLite table and reads them back as BookmarkImpl objects, matching
 * rows by book id and chapter href. Each method builds a SQL string, doubling single quotes inside
 * values, and passes it to DbAdapter to run. Rows come back through a Cursor that the method reads
 * and then closes. SQL_CREATE has to run before the other methods, because all of them use
 * bookmark_table.
 */
package com.folioreader.model.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.folioreader.model.BookmarkImpl;

import java.util.ArrayList;

public class BookMarkTable {
    public static final String TABLE_NAME = "bookmark_table";
    public static final String ID = "_id";
    public static final String COL_BOOK_ID = "bookId";
    public static final String COL_BOOK_FILE = "bookFile";
    public static final String COL_HREF = "href";
    public static final String COL_VALUE = "value";
    public static final String COL_IS_KAVYA = "isKavya";

    /**
     * The _id column is assigned by SQLite and is the row id that the lookup methods return.
     */
    public static final String SQL_CREATE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ( " +
                    ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    COL_BOOK_ID + " TEXT," +
                    COL_BOOK_FILE + " TEXT," +
                    COL_HREF + " TEXT," +
                    COL_VALUE + " TEXT," +
                    COL_IS_KAVYA + " INTEGER" +
                    ")";

    /**
     * Maps a bookmark's five fields onto their columns, leaving _id for SQLite to assign on
     * insert.
     */
    public static ContentValues getBookmarkContentValues(BookmarkImpl bookmark) {
        ContentValues values = new ContentValues();
        values.put(COL_BOOK_ID, bookmark.getBookId());
        values.put(COL_BOOK_FILE, bookmark.getBookFile());
        values.put(COL_HREF, bookmark.getChapterHref());
        values.put(COL_VALUE, bookmark.getValue());
        values.put(COL_IS_KAVYA, bookmark.getIsKavya());
        return values;
    }

    public static void saveBookmarkIfNotExists(BookmarkImpl bookmark) {
        // Doubling quotes keeps a value such as O'Neil a single SQL literal ('O''Neil'), and
        // String.valueOf turns a null id or href into the text "null" rather than throwing.
        String query = "SELECT " + ID + " FROM " + TABLE_NAME + " WHERE " + COL_BOOK_ID + " = '" + String.valueOf(bookmark.getBookId()).replace("'", "''") + "' and " + COL_HREF + " = '" + String.valueOf(bookmark.getChapterHref()).replace("'", "''") + "'";
        int rowId = DbAdapter.getIdForQuery(query);
        // A result of -1 means no bookmark exists yet for this book and href, so one is inserted;
        // otherwise the found row id is passed to removeBookmarkChapter.
        if (rowId == -1) {
            DbAdapter.saveBookmarkChapter(getBookmarkContentValues(bookmark));
        } else {
            DbAdapter.removeBookmarkChapter(getBookmarkContentValues(bookmark), String.valueOf(rowId));
        }
    }

    /**
     * Returns the matching row's _id, or -1 when getIdForQuery finds no row.
     */
    public static int getBookmarkId(BookmarkImpl bookmark) {
        String query = "SELECT " + ID + " FROM " + TABLE_NAME + " WHERE " + COL_BOOK_ID + " = '" + String.valueOf(bookmark.getBookId()).replace("'", "''") + "' and " + COL_HREF + " = '" + String.valueOf(bookmark.getChapterHref()).replace("'", "''") + "'";
        return DbAdapter.getIdForQuery(query);
    }

    /**
     * An empty bookId leaves out the WHERE clause, so bookmarks for every book are returned; a
     * null bookId throws at isEmpty.
     */
    public static ArrayList<BookmarkImpl> getAllBookmark(String bookId) {
        String query = "SELECT * FROM " + TABLE_NAME;
        if (!bookId.isEmpty()) {
            query = query + " where " + COL_BOOK_ID + " = '" + bookId.replace("'", "''") + "'";
        }
        Log.e("Query", query);
        Cursor cursor = DbAdapter.getAllBookmarkChapter(query);
        ArrayList<BookmarkImpl> arrayList = new ArrayList<>();
        // Builds one BookmarkImpl per row in cursor order; an empty table gives an empty list.
        while (cursor.moveToNext()) {
            String book_id = cursor.getString(cursor.getColumnIndexOrThrow(COL_BOOK_ID));
            String book_file = cursor.getString(cursor.getColumnIndexOrThrow(COL_BOOK_FILE));
            String href = cursor.getString(cursor.getColumnIndexOrThrow(COL_HREF));
            String value = cursor.getString(cursor.getColumnIndexOrThrow(COL_VALUE));
            int isKavya = cursor.getInt(cursor.getColumnIndexOrThrow(COL_IS_KAVYA));
            BookmarkImpl bookmark = new BookmarkImpl(book_id, book_file, href, value, isKavya);
            arrayList.add(bookmark);
        }
        cursor.close();
        return arrayList;
    }

    /**
     * Runs the same query as getAllBookmark but only counts rows, returning 0 when DbAdapter gives
     * back no cursor.
     */
    public static int getBookmarkCount(String bookId) {
        String query = "SELECT * FROM " + TABLE_NAME;
        if (!bookId.isEmpty()) {
            query = query + " where " + COL_BOOK_ID + " = '" + bookId.replace("'", "''") + "'";
        }
        Log.e("Query", query);

        Cursor cursor = DbAdapter.getAllBookmarkChapter(query);
        if (cursor == null) {
            return 0;
        }
        int count = cursor.getCount();
        cursor.close();
        return count;
    }
}
