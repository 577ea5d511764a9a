package com.folioreader.model.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The library's one SQLite database: books, bookmarks, read positions, highlights and seen
 * chapters. The table classes build their queries; this class runs them.
 */
public class DbAdapter {
    /**
     * Both fields are static, so every caller shares one open database.
     */
    private static final String DATABASE_NAME = "folioreader_db";
    private static final int DATABASE_VERSION = 1;
    public static final String HIGHLIGHT_TABLE = "highlight_table";
    public static final String SEEN_CHAPTER_TABLE = "seen_chapter_table";
    private static final String COL_ADDED_BY = "added_by";

    private static Context appContext;
    private static SQLiteDatabase mDatabase;

    /**
     * Opens the database, creating the tables on first use. Calling it again with the same
     * application keeps the open database.
     */
    public static void initialize(Context context) {
        Context app = context.getApplicationContext();
        // The open handle is kept only for the same application context while it is still open. A
        // closed database or a different context opens it again.
        if (mDatabase != null && app == appContext && mDatabase.isOpen()) {
            return;
        }
        appContext = app;
        // getWritableDatabase runs DbHelper.onCreate on first use, so every table exists before
        // any query below runs.
        mDatabase = new DbHelper(app).getWritableDatabase();
    }

    /**
     * Null until initialize has run, and every method here dereferences it, so initialize must
     * come first.
     */
    public static SQLiteDatabase getDatabase() {
        return mDatabase;
    }

    /**
     * The first column of the first row, or -1 when the query finds no row.
     */
    public static int getIdForQuery(String query) {
        Cursor cursor = mDatabase.rawQuery(query, null);
        int id = -1;
        if (cursor.moveToFirst()) {
            id = cursor.getInt(0);
        }
        // The cursor is closed here. The methods below that return a cursor leave closing it to
        // the caller.
        cursor.close();
        return id;
    }

    public static Cursor getIdForBookData(String query) {
        return mDatabase.rawQuery(query, null);
    }

    public static long saveBook(ContentValues values) {
        return mDatabase.insert(BookTable.TABLE_NAME, null, values);
    }

    /**
     * Rewrites the rows of the book with this server id.
     */
    public static boolean updateBook(ContentValues values, String bookId) {
        // Matches the book id column, not the row id. Returns false when no row has that id.
        return mDatabase.update(BookTable.TABLE_NAME, values, BookTable.COL_BOOK_ID + " = ?", new String[]{bookId}) > 0;
    }

    /**
     * Books added by either address, ordered by b_order. A non-empty tag list keeps the books
     * holding any of those tags; a positive downloadedOnly keeps only downloaded books.
     */
    public static Cursor getFilterBooks(String email, String contactEmail, ArrayList<String> tags, int downloadedOnly) {
        // Both addresses are bound arguments. String.valueOf turns a null address into the text
        // "null".
        StringBuilder where = new StringBuilder("(" + COL_ADDED_BY + " = ? OR " + COL_ADDED_BY + " = ?)");
        ArrayList<String> args = new ArrayList<>();
        args.add(String.valueOf(email));
        args.add(String.valueOf(contactEmail));
        if (tags != null && !tags.isEmpty()) {
            where.append(" AND (");
            for (int i = 0; i < tags.size(); i++) {
                // tags are stored as "a,b,": a leading comma makes every tag ",tag,"
                where.append(i == 0 ? "" : " OR ").append("(',' || " + BookTable.COL_TAGS + ") LIKE ?");
                // Example: a stored "story,kids," is compared as ",story,kids," and matches
                // "%,kids,%", while the tag "kid" does not.
                args.add("%," + tags.get(i) + ",%");
            }
            where.append(")");
        }
        // Zero or a negative value leaves downloaded and not downloaded books alike.
        if (downloadedOnly > 0) {
            where.append(" AND " + BookTable.COL_DOWNLOADED + " = 1");
        }
        // A null column list selects every column. The caller closes the cursor.
        return mDatabase.query(BookTable.TABLE_NAME, null, where.toString(), args.toArray(new String[0]), null, null, BookTable.COL_B_ORDER);
    }

    public static Cursor getAllBooks(String email, String contactEmail) {
        // Null tags and 0 switch off both optional filters.
        return getFilterBooks(email, contactEmail, null, 0);
    }

    public static Cursor getFavBooks() {
        // Not limited by address, unlike getAllBooks.
        return mDatabase.query(BookTable.TABLE_NAME, null, BookTable.COL_FAV + " = 1", null, null, null, BookTable.COL_B_ORDER);
    }

    public static long saveBookmarkChapter(ContentValues values) {
        return mDatabase.insert(BookMarkTable.TABLE_NAME, null, values);
    }

    public static boolean removeBookmarkChapter(ContentValues values, String id) {
        return mDatabase.delete(BookMarkTable.TABLE_NAME, BookMarkTable.ID + " = ?", new String[]{id}) > 0;
    }

    public static Cursor getAllBookmarkChapter(String query) {
        return mDatabase.rawQuery(query, null);
    }

    public static long saveReadLocator(ContentValues values) {
        return mDatabase.insert(ReadLocatorTable.TABLE_NAME, null, values);
    }

    public static boolean updateReadLocator(ContentValues values, String id) {
        return mDatabase.update(ReadLocatorTable.TABLE_NAME, values, ReadLocatorTable.ID + " = ?", new String[]{id}) > 0;
    }

    public static Cursor getReadLocatorForQuery(String query) {
        return mDatabase.rawQuery(query, null);
    }

    public static void removeAllBookmarkChapter(String bookFile) {
        mDatabase.delete(BookMarkTable.TABLE_NAME, BookMarkTable.COL_BOOK_FILE + " = ?", new String[]{bookFile});
    }

    public static void removeAllSeenChapter(String bookFile) {
        // Seen chapters use the book file as their bookId.
        mDatabase.delete(SEEN_CHAPTER_TABLE, "bookId = ?", new String[]{bookFile});
    }

    public static void removeAllReadLocator(String bookFile) {
        mDatabase.delete(ReadLocatorTable.TABLE_NAME, ReadLocatorTable.COL_BOOK_ID + " = ?", new String[]{bookFile});
    }

    /**
     * Highlights are kept under the book file's name without its extension.
     */
    public static void removeAllHighLight(String bookName) {
        mDatabase.delete(HIGHLIGHT_TABLE, "bookId = ?", new String[]{bookName});
    }

    private static class DbHelper extends SQLiteOpenHelper {
        DbHelper(Context context) {
            // SQLiteOpenHelper calls onUpgrade only when this version is higher than the one
            // stored in the file.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when the database file does not yet exist; installs that already have it
            // never run these statements again.
            db.execSQL(BookTable.SQL_CREATE);
            db.execSQL(BookMarkTable.SQL_CREATE);
            db.execSQL(ReadLocatorTable.SQL_CREATE);
            db.execSQL("CREATE TABLE IF NOT EXISTS " + HIGHLIGHT_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, bookId TEXT, content TEXT)");
            db.execSQL("CREATE TABLE IF NOT EXISTS " + SEEN_CHAPTER_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, bookId TEXT, href TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
