/*
 * Exercises the SQLite book catalogue under Robolectric, with TestSupport.setUpApp giving each
 * test a fresh app state. Tests store rows with saveBookIfNotExists and read them back by id. They
 * check three things: how a catalogue upsert treats rows the user has flagged locally, how the My
 * Books query reconciles the downloaded flag with files on disk, and how tag, address and download
 * filters count and order rows.
 */
package com.folioreader.model.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.folioreader.model.Book;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import us.dorviro.satsangbooks.screens.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class BookTableTest {
    /**
     * Passed as the admin argument to the listing and counting queries; rows added by this address
     * are listed alongside rows added by the user address passed first.
     */
    private static final String ADMIN = "admin@books.example";

    @Before
    public void setUp() throws Exception {
        TestSupport.setUpApp();
    }

    /**
     * Reads a row by numeric id; Integer.parseInt throws on a non-numeric id, so callers pass
     * digits only.
     */
    private static Book stored(String id) {
        return BookTable.getBook(Integer.parseInt(id), RuntimeEnvironment.getApplication());
    }

    /**
     * Builds a catalogue copy of book id with the title changed to "New title" and the two
     * timestamps varied, so a test can tell a rewrite from a skipped write by the title alone.
     */
    private static Book edition(String id, String bookUpdatedAt, String updatedAt) {
        Book b = TestSupport.book(id, "Hindi,", 0);
        return new Book(b.getId(), b.getAdded_by(), "New title", b.getAuthor(), b.getFront_img(), b.getBooks_file(),
                b.getDescription(), 0, 0, "", "1", bookUpdatedAt, "2026-01-01", updatedAt, "Hindi,", 0, 0, 0, 1);
    }

    @Test
    public void catalogueUpsertKeepsLocalFlagsAndMarksUpdates() {
        // The row is then flagged downloaded and favourite locally, and the later catalogue
        // upserts must keep both flags.
        BookTable.saveBookIfNotExists(TestSupport.book("1", "Hindi,", 0));
        Book local = stored("1");
        local.setIs_downloaded(1);
        local.setIs_fav(1);
        BookTable.updatedBook(local);

        // same updated_at: the row is not rewritten
        BookTable.saveBookIfNotExists(edition("1", "2026-05-05", "2026-01-01"));
        assertEquals("Sample Epub", stored("1").getTitle());
        assertEquals(0, stored("1").getIs_update_book());

        // new updated_at and new content: rewritten, flags kept, update flag set
        BookTable.saveBookIfNotExists(edition("1", "2026-05-05", "2026-05-05"));
        Book updated = stored("1");
        assertEquals("New title", updated.getTitle());
        assertEquals(1, updated.getIs_update_book());
        assertEquals(1, updated.getIs_fav());
        // Only one favourite exists, and the rewrite added no second row, as the next line
        // confirms.
        assertEquals(1, BookTable.getFavBookCount());
        assertEquals(1, BookTable.getAllBooks("", ADMIN).size());

        // new updated_at, same content: update flag cleared
        BookTable.saveBookIfNotExists(edition("1", "2026-05-05", "2026-06-06"));
        assertEquals(0, stored("1").getIs_update_book());
    }

    @Test
    public void myBooksListsOnlyBooksWhoseFileIsInTheBookFolder() throws Exception {
        // Both rows end up marked downloaded, but book 2's file is deleted next, so only book 1
        // has its file.
        TestSupport.downloadedBook("1", "Hindi,Bhajan,");
        TestSupport.downloadedBook("2", "English,");
        new File(BookTable.fileDir, "book2.pdf").delete();

        // Passing 1 as the last argument asks for downloaded books only; the call also writes the
        // downloaded flag back to 0 for rows whose file is missing.
        ArrayList<Book> mine = BookTable.getFilterBook("", ADMIN, new ArrayList<>(), 1, RuntimeEnvironment.getApplication());
        assertEquals(1, mine.size());
        assertEquals("1", mine.get(0).getId());
        assertEquals(1, stored("1").getIs_downloaded());
        // the book whose file is gone is reset to not downloaded
        assertEquals(0, stored("2").getIs_downloaded());
        // The count query with the same download filter agrees with the list after the reset.
        assertEquals(1, BookTable.getCountBookTag("", ADMIN, new ArrayList<>(), 1));
    }

    @Test
    public void filtersByTagAddressAndDownloadAndOrders() {
        // Books 1 and 2 are downloaded and added by the admin; book 3 is added by another address,
        // and book 4 by the admin but not downloaded.
        BookTable.saveBookIfNotExists(TestSupport.book("2", "English,", 1));
        BookTable.saveBookIfNotExists(TestSupport.book("1", "Hindi,Bhajan,", 1));
        BookTable.saveBookIfNotExists(new Book("3", "someone@else.example", "Other", "", "", "book3.epub", "", 0, 0,
                "", "1", "", "", "", "Hindi,", 1, 0, 0, 3));
        BookTable.saveBookIfNotExists(new Book("4", ADMIN, "Not downloaded", "", "", "book4.epub", "", 0, 0,
                "", "1", "", "", "", "Hindi,", 0, 0, 0, 4));

        // "Hindi" matches books 1 and 4; book 3 is left out because its address is neither the
        // admin nor the user address "". With download filter 1 only book 1 remains.
        assertEquals(2, BookTable.getCountBookTag("", ADMIN, new ArrayList<>(Arrays.asList("Hindi")), 0));
        assertEquals(1, BookTable.getCountBookTag("", ADMIN, new ArrayList<>(Arrays.asList("Hindi")), 1));
        // Tags match whole, not by prefix, so "Hin" finds nothing.
        assertEquals(0, BookTable.getCountBookTag("", ADMIN, new ArrayList<>(Arrays.asList("Hin")), 0));
        // Several tags match if any one matches: Bhajan finds book 1 and English finds book 2.
        assertEquals(2, BookTable.getCountBookTag("", ADMIN, new ArrayList<>(Arrays.asList("Bhajan", "English")), 1));
        // books added by the user's own address are listed beside the admin's
        assertEquals(4, BookTable.getCountBookTag("someone@else.example", ADMIN, new ArrayList<>(), 0));
        // Rows come back as 1, 2, 4 although book 2 was saved first, so the order is not insertion
        // order; book 3 is excluded by its address.
        ArrayList<Book> all = BookTable.getAllBooks("", ADMIN);
        assertEquals(Arrays.asList("1", "2", "4"), Arrays.asList(all.get(0).getId(), all.get(1).getId(), all.get(2).getId()));
        // no row: an empty book
        assertTrue(stored("99").getId().isEmpty());
    }
}
