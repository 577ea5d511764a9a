/*
 * Drives the launcher screen against a local BookServer used as proxy. It checks the catalogue
 * load, the My Books list, the tag filter dialog, the bookmark menu, and row actions for details,
 * favourite, extra fields and delete. setUp resets MainActivity's static tag list and admin
 * address and removes both sample files, so only books a test downloads appear. launch waits until
 * three tags arrive from the catalogue, then lays out the list by hand until the expected number
 * of rows is both in the adapter and created as views. Later assertions read these rows through
 * RecyclerView.getChildAt.
 */
package us.dorviro.satsangbooks.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.folioreader.model.BookmarkImpl;
import com.folioreader.model.sqlite.BookMarkTable;
import com.folioreader.model.sqlite.BookTable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;

import bookserver.BookServer;
import us.dorviro.satsangbooks.screens.activity.DetailActivity;
import us.dorviro.satsangbooks.screens.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private BookServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = BookServer.start().useAsProxy();
        TestSupport.setUpApp();
        // These are static fields, so they keep their values across tests unless reset here.
        MainActivity.tagList.clear();
        MainActivity.adminEmail = "";
        new File(Common.fileDir, "book1.epub").delete();
        new File(Common.fileDir, "book2.pdf").delete();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts the launcher and waits until the catalogue is in and My Books shows `rows` rows. */
    private RecyclerView launch(int rows) throws Exception {
        // Three tags in tagList mean the catalogue has been loaded.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitUntil(() -> MainActivity.tagList.size() == 3);
        RecyclerView[] rv = new RecyclerView[1];
        TestSupport.waitUntil(() -> {
            rv[0] = activity.findViewById(R.id.rv_my_books);
            // Measuring and laying out with fixed bounds is what creates row views; without it
            // getChildCount stays 0.
            rv[0].measure(0, 0);
            rv[0].layout(0, 0, 1000, 4000);
            return rv[0].getAdapter().getItemCount() == rows && rv[0].getChildCount() == rows;
        });
        return rv[0];
    }

    private boolean emptyShown() {
        return activity.findViewById(R.id.tv_error).getVisibility() == View.VISIBLE;
    }

    @Test
    public void launcherLoadsCatalogueAndListsDownloadedBooksOnDisk() throws Exception {
        TestSupport.downloadedBook("1", "Hindi,");
        TestSupport.downloadedBook("2", "English,");
        // Book 2's file is removed, so only one row is listed.
        new File(Common.fileDir, "book2.pdf").delete();

        launch(1);
        // Tags come back in order of first appearance across the catalogue.
        assertEquals(Arrays.asList("Hindi", "Bhajan", "English"), MainActivity.tagList);
        assertEquals("admin@books.example", MainActivity.adminEmail);
        assertEquals(2, BookTable.getAllBooks("", "admin@books.example").size());
        // The catalogue row replaced the locally saved tags "Hindi,".
        assertEquals("Hindi,Bhajan,", BookTable.getBook(1, activity).getTagsArray());
        assertFalse(emptyShown());
        assertEquals("My Books (1)", activity.getSupportActionBar().getTitle().toString());
    }

    private AlertDialog openFilter() {
        shadowOf(activity).clickMenuItem(R.id.action_filter);
        shadowOf(Looper.getMainLooper()).idle(); // runs the dialog's OnShowListener
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void tagFilterDialogCountsAppliesResetsAndSelectsAll() throws Exception {
        TestSupport.downloadedBook("1", "Hindi,");
        RecyclerView rv = launch(1);

        AlertDialog dialog = openFilter();
        ListView list = dialog.getListView();
        // Counts cover My Books only: book 1 is downloaded and tagged Hindi and Bhajan, and no
        // downloaded book has English.
        assertEquals(Arrays.asList("Hindi (1)", "Bhajan (1)", "English (0)"),
                Arrays.asList(shadowOf(dialog).getItems()).stream().map(Object::toString).toList());
        // Selecting English alone and applying leaves no rows, so the empty message shows.
        list.performItemClick(null, 2, 2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        rv = activity.findViewById(R.id.rv_my_books);
        assertEquals(0, rv.getAdapter().getItemCount());
        assertTrue(emptyShown());

        dialog = openFilter();
        list = dialog.getListView();
        // The previous selection is kept when the dialog reopens.
        assertTrue(list.isItemChecked(2));
        // The neutral button checks all three tags and the negative clears them; applying with
        // none checked shows the row again, so an empty selection means no tag filter.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals(3, list.getCheckedItemCount());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(0, list.getCheckedItemCount());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.rv_my_books)).getAdapter().getItemCount());
        assertFalse(emptyShown());
    }

    @Test
    public void bookmarkMenuCountsAndOpensTheBookmark() throws Exception {
        // The bookmark exists before launch with isKavya 1, while no book is downloaded.
        BookMarkTable.saveBookmarkIfNotExists(new BookmarkImpl("1", "book1.epub", "OEBPS/Text/chapter2.xhtml", "Chapter 2", 1));
        launch(0);
        assertTrue(emptyShown());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The menu title carries the bookmark count.
        assertEquals("Bookmark List (1)", toolbar.getMenu().findItem(R.id.action_bookmark).getTitle().toString());

        shadowOf(activity).clickMenuItem(R.id.action_bookmark);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Chapter 2", shadowOf(dialog).getItems()[0].toString());
        shadowOf(dialog).clickOnItem(0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
        // The started intent carries the bookmark's file, kavya flag and chapter href.
        assertTrue(intent.getBooleanExtra("isBookmark", false));
        assertEquals("book1.epub", intent.getStringExtra("book_file"));
        assertEquals(1, intent.getIntExtra("book_isKavya", 0));
        assertEquals("OEBPS/Text/chapter2.xhtml", intent.getStringExtra("book_href"));
    }

    @Test
    public void rowOpensDetailsTogglesFavouriteAndShowsExtraFields() throws Exception {
        TestSupport.downloadedBook("1", "Hindi,");
        TestSupport.downloadedBook("2", "English,");
        RecyclerView rv = launch(2);
        View row1 = rv.getChildAt(0), row2 = rv.getChildAt(1);

        row1.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("1", intent.getStringExtra("bookItemId"));

        // Each click on the favourite box writes the new state to the database.
        row1.findViewById(R.id.cb_fav).performClick();
        assertEquals(1, BookTable.getBook(1, activity).getIs_fav());
        row1.findViewById(R.id.cb_fav).performClick();
        assertEquals(0, BookTable.getBook(1, activity).getIs_fav());

        // The extra button shows only on row 1, whose dialog shows the publisher.
        assertEquals(View.GONE, row2.findViewById(R.id.btn_extra).getVisibility());
        assertEquals(View.VISIBLE, row1.findViewById(R.id.btn_extra).getVisibility());
        row1.findViewById(R.id.btn_extra).performClick();
        assertEquals("Publisher: Satsang Press", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void deleteRemovesFileAndRowThenShowsEmptyMessage() throws Exception {
        TestSupport.downloadedBook("1", "Hindi,");
        RecyclerView rv = launch(1);

        // Delete removes the file and resets the downloaded flag, but the catalogue row stays, as
        // getAllBooks still returns it.
        rv.getChildAt(0).findViewById(R.id.btn_delete).performClick();
        assertFalse(new File(Common.fileDir, "book1.epub").exists());
        assertEquals(0, rv.getAdapter().getItemCount());
        assertEquals(0, BookTable.getAllBooks("", "admin@books.example").get(0).getIs_downloaded());
        assertTrue(emptyShown());
    }
}
