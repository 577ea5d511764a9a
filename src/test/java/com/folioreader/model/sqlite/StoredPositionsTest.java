/*
 * Checks the per-book read-position and bookmark tables under Robolectric, starting each test from
 * the fresh state TestSupport.setUpApp builds. Read positions are keyed by book file name, and a
 * later save for the same name replaces the earlier one, even when the name holds an apostrophe.
 * Bookmarks are saved, counted and listed per book file, or across all books when given an empty
 * string, and saving the same book and chapter again removes the row.
 */
package com.folioreader.model.sqlite;

import static org.junit.Assert.assertEquals;

import com.folioreader.model.BookmarkImpl;
import com.folioreader.model.locators.ReadLocator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.readium.r2.shared.Locations;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import us.dorviro.satsangbooks.screens.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class StoredPositionsTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.setUpApp();
    }

    @Test
    public void onePositionPerBook() {
        // Before any save the lookup returns an empty string rather than null.
        assertEquals("", ReadLocatorTable.getReadLocator("book1.epub"));
        ReadLocatorTable.saveReadLocatorIfNotExists("book1.epub", new ReadLocator("book1.epub", "Text/chapter1.xhtml", 1L, new Locations()).toJson());
        ReadLocatorTable.saveReadLocatorIfNotExists("book1.epub", new ReadLocator("book1.epub", "Text/chapter2.xhtml", 2L, new Locations()).toJson());
        // The apostrophe in the file name must survive the SQL the table builds.
        ReadLocatorTable.saveReadLocatorIfNotExists("it's.epub", new ReadLocator("it's.epub", "a.xhtml", 3L, new Locations()).toJson());

        assertEquals("Text/chapter2.xhtml", ReadLocator.fromJson(ReadLocatorTable.getReadLocator("book1.epub")).getHref());
        assertEquals("a.xhtml", ReadLocator.fromJson(ReadLocatorTable.getReadLocator("it's.epub")).getHref());
        // Two rows for three saves, because the second save for book1.epub replaced the first.
        assertEquals(2, DbAdapter.getIdForQuery("SELECT COUNT(*) FROM " + ReadLocatorTable.TABLE_NAME));
    }

    @Test
    public void bookmarkTogglesAndLists() {
        BookmarkImpl chapter1 = new BookmarkImpl("book1.epub", "book1.epub", "Text/chapter1.xhtml", "Chapter 1", 0);
        BookmarkImpl chapter2 = new BookmarkImpl("book1.epub", "book1.epub", "Text/chapter2.xhtml", "Chapter 2", 0);
        BookmarkImpl other = new BookmarkImpl("book2.epub", "book2.epub", "Text/chapter1.xhtml", "Chapter 1", 1);
        BookMarkTable.saveBookmarkIfNotExists(chapter1);
        BookMarkTable.saveBookmarkIfNotExists(chapter2);
        BookMarkTable.saveBookmarkIfNotExists(other);

        // An empty string counts bookmarks across all books.
        assertEquals(3, BookMarkTable.getBookmarkCount(""));
        assertEquals(2, BookMarkTable.getBookmarkCount("book1.epub"));
        ArrayList<BookmarkImpl> listed = BookMarkTable.getAllBookmark("book2.epub");
        assertEquals("Text/chapter1.xhtml", listed.get(0).getChapterHref());
        // The last constructor argument comes back as the isKavya flag.
        assertEquals(1, listed.get(0).getIsKavya());

        // the same book and chapter again removes it
        BookMarkTable.saveBookmarkIfNotExists(chapter1);
        // getBookmarkId returns -1 once no row matches.
        assertEquals(-1, BookMarkTable.getBookmarkId(chapter1));
        assertEquals(1, BookMarkTable.getBookmarkCount("book1.epub"));
        assertEquals(2, BookMarkTable.getAllBookmark("").size());
    }
}
