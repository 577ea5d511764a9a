/*
 * Keeps the local catalogue of books in SQLite and turns its rows back into Book objects. Book
 * records enter through saveBookIfNotExists. It inserts unknown ids, and for known ids it keeps
 * the stored downloaded and fav flags and decides whether a content update is pending. The filter,
 * favourite and lookup methods get Cursors from DbAdapter. getMyBooks and getBook also check
 * fileDir for the book file, and getMyBooks writes a cleared downloaded flag back through
 * updatedBook. Cursors are closed by the method that reads them.
 */
package com.folioreader.model.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;

import com.folioreader.model.Book;

import java.io.File;
import java.util.ArrayList;

public class BookTable {
    public static final String TABLE_NAME = "book_table";
    /**
     * Book files are looked up under this hidden folder inside the public Downloads directory; the
     * path is fixed once, when the class loads.
     */
    public static final File fileDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + "/Satsang Books/.Books" );
    public static final String ID = "_id";
    /**
     * The book's own id is stored in the column named id, apart from the _id row key, and every
     * lookup here matches on it.
     */
    public static final String COL_BOOK_ID = "id";
    private static final String COL_ADDED_BY = "added_by";
    private static final String COL_TITLE = "title";
    private static final String COL_AUTHOR = "author";
    private static final String COL_FRONT_IMG = "front_img";
    private static final String COL_BOOK_FILE = "books_file";
    public static final String BOOK_FILE = "book_file";
    private static final String COL_DESCRIPTION = "description";
    private static final String COL_IS_BOOK_AUDIO = "is_book_audio";
    private static final String COL_IS_BOOK_KAVYA = "is_book_kavya";
    private static final String COL_EXTRA_FIELDS = "extra_fields";
    public static final String COL_STATUS = "status";
    public static final String COL_BOOK_UPDATED_AT = "book_updated_at";
    private static final String COL_CREATED_AT = "created_at";
    public static final String COL_UPDATED_AT = "updated_at";
    public static final String COL_TAGS = "tags";
    public static final String COL_DOWNLOADED = "downloaded";
    public static final String COL_FAV = "fav";
    private static final String COL_UPDATE_BOOK = "is_update_book";
    public static final String COL_B_ORDER = "b_order";

    /**
     * All flag columns are INTEGER and every timestamp, tag and extra-field value is stored as
     * TEXT, so timestamps are compared as strings.
     */
    public static final String SQL_CREATE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ( " +
                    ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    COL_BOOK_ID + " TEXT," +
                    COL_ADDED_BY + " TEXT," +
                    COL_TITLE + " TEXT," +
                    COL_AUTHOR + " TEXT," +
                    COL_FRONT_IMG + " TEXT," +
                    COL_BOOK_FILE + " TEXT," +
                    COL_DESCRIPTION + " TEXT," +
                    COL_IS_BOOK_AUDIO + " INTEGER," +
                    COL_IS_BOOK_KAVYA + " INTEGER," +
                    COL_EXTRA_FIELDS + " TEXT," +
                    COL_STATUS + " TEXT," +
                    COL_BOOK_UPDATED_AT + " TEXT," +
                    COL_CREATED_AT + " TEXT," +
                    COL_UPDATED_AT + " TEXT," +
                    COL_TAGS + " TEXT," +
                    BOOK_FILE + " TEXT," +
                    COL_DOWNLOADED + " INTEGER," +
                    COL_FAV + " INTEGER," +
                    COL_UPDATE_BOOK + " INTEGER," +
                    COL_B_ORDER + " INTEGER" +
                    ")";

    /**
     * Builds the column values for an insert or a full update, one put per Book getter; _id is
     * left to SQLite.
     */
    public static ContentValues getBookContentValues(Book book) {
        ContentValues values = new ContentValues();
        values.put(COL_BOOK_ID, book.getId());
        values.put(COL_ADDED_BY, book.getAdded_by());
        values.put(COL_TITLE, book.getTitle());
        values.put(COL_AUTHOR, book.getAuthor());
        values.put(COL_FRONT_IMG, book.getFront_img());
        values.put(COL_BOOK_FILE, book.getBooks_file());
        values.put(COL_DESCRIPTION, book.getDescription());
        values.put(COL_IS_BOOK_AUDIO, book.getIs_book_audio());
        values.put(COL_IS_BOOK_KAVYA, book.getIs_book_kavya());
        values.put(COL_EXTRA_FIELDS, book.getExtraArray());
        values.put(COL_STATUS, book.getStatus());
        values.put(COL_BOOK_UPDATED_AT, book.getBook_updated_at());
        values.put(COL_CREATED_AT, book.getCreated_at());
        values.put(COL_UPDATED_AT, book.getUpdated_at());
        values.put(COL_TAGS, book.getTagsArray());
        values.put(COL_DOWNLOADED, book.getIs_downloaded());
        values.put(COL_FAV, book.getIs_fav());
        values.put(COL_UPDATE_BOOK, book.getIs_update_book());
        values.put(COL_B_ORDER, book.getB_order());
        return values;
    }

    /**
     * Looks up the stored row for this book id and inserts the book, or updates it only when its
     * updated_at value changed.
     */
    public static void saveBookIfNotExists(Book book) {
        String query = "SELECT * FROM " + TABLE_NAME + " WHERE " + COL_BOOK_ID + " = '" + String.valueOf(book.getId()).replace("'", "''") + "'";
        Cursor cursor = DbAdapter.getIdForBookData(query);
        // Empty defaults mark that no row was found, because a stored row supplies the id it
        // matched on.
        String bookId = "", bookUpdate = "", bookContentUpdate = "";
        int downloaded = 0, fav = 0;
        // If several rows share the id, the loop keeps the values of the last row read.
        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                do {
                    bookId = cursor.getString(cursor.getColumnIndexOrThrow(COL_BOOK_ID));
                    bookUpdate = cursor.getString(cursor.getColumnIndexOrThrow(COL_UPDATED_AT));
                    bookContentUpdate = cursor.getString(cursor.getColumnIndexOrThrow(COL_BOOK_UPDATED_AT));
                    downloaded = cursor.getInt(cursor.getColumnIndexOrThrow(COL_DOWNLOADED));
                    fav = cursor.getInt(cursor.getColumnIndexOrThrow(COL_FAV));
                } while (cursor.moveToNext());
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        // An empty bookId means no stored row, so the incoming book is inserted exactly as
        // received, flags included.
        if (bookId.equals("")) {
            DbAdapter.saveBook(getBookContentValues(book));
        } else {
            // Different book_updated_at strings mark new content: stored "A" and incoming "B" set
            // is_update_book to 1, while equal strings reset it to 0. A null incoming value throws
            // here.
            if (!book.getBook_updated_at().equals(bookContentUpdate)){
                book.setIs_update_book(1);
            }else {
                book.setIs_update_book(0);
            }
            // The stored downloaded and fav values are copied onto the incoming book, so the
            // update below keeps what the device already holds.
            book.setIs_downloaded(downloaded);
            book.setIs_fav(fav);
            // The row is rewritten only when updated_at differs. With equal updated_at values, a
            // changed is_update_book flag is not saved.
            if (!book.getUpdated_at().equals(bookUpdate)) {
                DbAdapter.updateBook(getBookContentValues(book),bookId);
            }
        }


    }

    /**
     * Overwrites every mapped column of the row whose id column equals the book's id.
     */
    public static void updatedBook(Book book){
        DbAdapter.updateBook(getBookContentValues(book),book.getId());
    }

    /**
     * With downloadedOnly 0 the rows are returned as stored. Otherwise each row's downloaded flag is
     * checked against the file on disk.
     */
    public static ArrayList<Book> getFilterBook(String myEmail, String contact_email, ArrayList<String> tagList, int downloadedOnly, Context mContext) {
        Cursor cursor = DbAdapter.getFilterBooks(myEmail, contact_email, tagList, downloadedOnly);
        // A nonzero downloadedOnly sends the rows through getMyBooks, which also rewrites rows
        // whose file is missing and drops them from the result.
        if (downloadedOnly == 0) {
            return getBooks(cursor);
        } else {
            return getMyBooks(cursor, mContext);
        }
    }

    /**
     * Counts the rows of the same filtered query without checking files on disk. With
     * downloadedOnly set, the count can be larger than the list from getFilterBook when stored
     * files are missing.
     */
    public static int getCountBookTag(String myEmail, String contact_email, ArrayList<String> tagList, int downloadedOnly) {
        Cursor cursor = DbAdapter.getFilterBooks(myEmail, contact_email, tagList, downloadedOnly);
        if (cursor == null) {
            return 0;
        }
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Returns the rows DbAdapter selects for the two emails, with flags exactly as stored.
     */
    public static ArrayList<Book> getAllBooks(String email, String contact_email) {
        Cursor cursor = DbAdapter.getAllBooks(email, contact_email);
        return getBooks(cursor);
    }

    /**
     * Returns only the rows whose stored downloaded flag is 1 and whose file exists in fileDir.
     */
    public static ArrayList<Book> getMyBooks(Cursor cursor, Context context) {
        ArrayList<Book> books = new ArrayList<>();
        while (cursor.moveToNext()) {
            int isDownloaded;
            // The books_file value is the file name joined to fileDir for the existence check.
            String booksFile = cursor.getString(cursor.getColumnIndexOrThrow(COL_BOOK_FILE));
            // Checks the book folder in fileDir, where downloads are saved.
            // A null books_file makes new File(dir, null) throw.
            if (cursor.getInt(cursor.getColumnIndexOrThrow(COL_DOWNLOADED)) == 1 && new File(fileDir, booksFile).exists()) {
                isDownloaded = 1;
            } else {
                isDownloaded = 0;
            }
            // The Book is built with the recomputed isDownloaded flag in place of the stored one;
            // every other field is copied from the row.
            Book book = new Book(
                    cursor.getString(cursor.getColumnIndexOrThrow(COL_BOOK_ID)),
                    cursor.getString(cursor.getColumnIndexOrThrow(COL_ADDED_BY)),
                    cursor.getString(cursor.getColumnIndexOrThrow(COL_TITLE)),
                    cursor.getString(cursor.getColumnIndexOrThrow(COL_AUTHOR)),
                    cursor.getString(cursor.getColumnIndexOrThrow(COL_FRONT_IMG)),
                    cursor.getString(cursor.getColumnIndexOrThrow(COL_BOOK_FILE)),
                    cursor.getString(cursor.getColumnIndexOrThrow(COL_DESCRIPTION)),
                    cursor.getInt(cursor.getColumnIndexOrThrow(COL_IS_BOOK_AUDIO)),
                    cursor.getInt(cursor.getColumnIndexOrThrow(COL_IS_BOOK_KAVYA)),
                    cursor.getString(cursor.getColumnIndexOrThrow(COL_EXTRA_FIELDS)),
                    cursor.getString(cursor.getColumnIndexOrThrow(COL_STATUS)),
                    cursor.getString(cursor.getColumnIndexOrThrow(COL_BOOK_UPDATED_AT)),
                    cursor.getString(cursor.getColumnIndexOrThrow(COL_CREATED_AT)),
                    cursor.getString(cursor.getColumnIndexOrThrow(COL_UPDATED_AT)),
                    cursor.getString(cursor.getColumnIndexOrThrow(COL_TAGS)),
                    isDownloaded,
                    cursor.getInt(cursor.getColumnIndexOrThrow(COL_FAV)),
                    cursor.getInt(cursor.getColumnIndexOrThrow(COL_UPDATE_BOOK)),
                    cursor.getInt(cursor.getColumnIndexOrThrow(COL_B_ORDER))
            );
            // A row marked downloaded whose file has gone is saved back with downloaded 0 and left
            // out. For example, stored 1 with no file gives 0, so the next call already finds 0
            // stored.
            if (isDownloaded == 0) {
                updatedBook(book);
            } else {
                books.add(book);
            }
        }
        cursor.close();
        return books;
    }

    /**
     * Returns the rows DbAdapter selects as favourites, with flags as stored.
     */
    public static ArrayList<Book> getFavBooks() {
        Cursor cursor = DbAdapter.getFavBooks();
        return getBooks(cursor);
    }

    /**
     * Counts the favourite rows, giving 0 when DbAdapter returns no cursor.
     */
    public static int getFavBookCount(){
        Cursor cursor = DbAdapter.getFavBooks();
        if (cursor == null) {
            return 0;
        }
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Copies each row into a Book with its stored flags and checks nothing on disk. The cursor is
     * closed after the last row, so it cannot be reused by the caller.
     */
    private static ArrayList<Book> getBooks(Cursor cursor){
        ArrayList<Book> books = new ArrayList<>();
        while (cursor.moveToNext()) {
            Book book = new Book(
                    cursor.getString(cursor.getColumnIndexOrThrow(COL_BOOK_ID)),
                    cursor.getString(cursor.getColumnIndexOrThrow(COL_ADDED_BY)),
                    cursor.getString(cursor.getColumnIndexOrThrow(COL_TITLE)),
                    cursor.getString(cursor.getColumnIndexOrThrow(COL_AUTHOR)),
                    cursor.getString(cursor.getColumnIndexOrThrow(COL_FRONT_IMG)),
                    cursor.getString(cursor.getColumnIndexOrThrow(COL_BOOK_FILE)),
                    cursor.getString(cursor.getColumnIndexOrThrow(COL_DESCRIPTION)),
                    cursor.getInt(cursor.getColumnIndexOrThrow(COL_IS_BOOK_AUDIO)),
                    cursor.getInt(cursor.getColumnIndexOrThrow(COL_IS_BOOK_KAVYA)),
                    cursor.getString(cursor.getColumnIndexOrThrow(COL_EXTRA_FIELDS)),
                    cursor.getString(cursor.getColumnIndexOrThrow(COL_STATUS)),
                    cursor.getString(cursor.getColumnIndexOrThrow(COL_BOOK_UPDATED_AT)),
                    cursor.getString(cursor.getColumnIndexOrThrow(COL_CREATED_AT)),
                    cursor.getString(cursor.getColumnIndexOrThrow(COL_UPDATED_AT)),
                    cursor.getString(cursor.getColumnIndexOrThrow(COL_TAGS)),
                    cursor.getInt(cursor.getColumnIndexOrThrow(COL_DOWNLOADED)),
                    cursor.getInt(cursor.getColumnIndexOrThrow(COL_FAV)),
                    cursor.getInt(cursor.getColumnIndexOrThrow(COL_UPDATE_BOOK)),
                    cursor.getInt(cursor.getColumnIndexOrThrow(COL_B_ORDER))
            );
            books.add(book);
        }
        cursor.close();
        return books;
    }

    public static Book getBook(int book_id, Context context) {
        // The int id is joined straight into the quoted literal, since its digits need no
        // escaping.
        String query = "SELECT * FROM " + TABLE_NAME + " WHERE " + COL_BOOK_ID + " = '" + book_id + "'";
        Cursor cursor = DbAdapter.getIdForBookData(query);
        // Only the first matching row is read; any further rows with the same id are ignored.
        if (cursor.moveToNext()) {
            int isDownloaded;
            String booksFile = cursor.getString(cursor.getColumnIndexOrThrow(COL_BOOK_FILE));
            // As in getMyBooks, the book counts as downloaded only when the flag is 1 and the file
            // exists, but the corrected flag is not written back here.
            if (cursor.getInt(cursor.getColumnIndexOrThrow(COL_DOWNLOADED)) == 1 && new File(fileDir, booksFile).exists()) {
                isDownloaded = 1;
            } else {
                isDownloaded = 0;
            }
            Book book = new Book(
                    cursor.getString(cursor.getColumnIndexOrThrow(COL_BOOK_ID)),
                    cursor.getString(cursor.getColumnIndexOrThrow(COL_ADDED_BY)),
                    cursor.getString(cursor.getColumnIndexOrThrow(COL_TITLE)),
                    cursor.getString(cursor.getColumnIndexOrThrow(COL_AUTHOR)),
                    cursor.getString(cursor.getColumnIndexOrThrow(COL_FRONT_IMG)),
                    cursor.getString(cursor.getColumnIndexOrThrow(COL_BOOK_FILE)),
                    cursor.getString(cursor.getColumnIndexOrThrow(COL_DESCRIPTION)),
                    cursor.getInt(cursor.getColumnIndexOrThrow(COL_IS_BOOK_AUDIO)),
                    cursor.getInt(cursor.getColumnIndexOrThrow(COL_IS_BOOK_KAVYA)),
                    cursor.getString(cursor.getColumnIndexOrThrow(COL_EXTRA_FIELDS)),
                    cursor.getString(cursor.getColumnIndexOrThrow(COL_STATUS)),
                    cursor.getString(cursor.getColumnIndexOrThrow(COL_BOOK_UPDATED_AT)),
                    cursor.getString(cursor.getColumnIndexOrThrow(COL_CREATED_AT)),
                    cursor.getString(cursor.getColumnIndexOrThrow(COL_UPDATED_AT)),
                    cursor.getString(cursor.getColumnIndexOrThrow(COL_TAGS)),
                    isDownloaded,
                    cursor.getInt(cursor.getColumnIndexOrThrow(COL_FAV)),
                    cursor.getInt(cursor.getColumnIndexOrThrow(COL_UPDATE_BOOK)),
                    cursor.getInt(cursor.getColumnIndexOrThrow(COL_B_ORDER))
            );
            // The cursor is closed before returning the found book.
            cursor.close();
            return book;
        }
        cursor.close();
        // When no row matches, the caller gets a Book from the no-argument constructor instead of
        // null.
        return new Book();
    }

}
