/*
 * Tests the book detail screen under Robolectric against a local BookServer used as proxy, with
 * the book folder present and book1.epub removed before each test. They cover several paths:
 * showing a book or rejecting a bad id; downloading through MyDownloadService into an encrypted
 * file; opening a downloaded PDF in the viewer; updating a book; and the storage permission flow.
 * Push messages are delivered through MyFirebaseNotificationService, and the screen is opened from
 * the posted notification. runDownload and pushAndOpen hold the shared steps, and results are
 * checked through BookTable, the other tables and the files on disk.
 */
package us.dorviro.satsangbooks.screens;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.folioreader.model.Book;
import com.folioreader.model.BookmarkImpl;
import com.folioreader.model.sqlite.BookMarkTable;
import com.folioreader.model.sqlite.BookTable;
import com.folioreader.model.sqlite.DbAdapter;
import com.folioreader.model.sqlite.ReadLocatorTable;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import bookserver.BookServer;
import pub.devrel.easypermissions.AppSettingsDialog;
import us.dorviro.satsangbooks.screens.activity.DetailActivity;
import us.dorviro.satsangbooks.screens.activity.WebViewActivity;
import us.dorviro.satsangbooks.screens.encrypt_utils.ENC_Utils;
import us.dorviro.satsangbooks.screens.receiver.MyFirebaseNotificationService;
import us.dorviro.satsangbooks.screens.service.MyDownloadService;

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {
    private BookServer server;

    @Before
    public void setUp() throws Exception {
        server = BookServer.start().useAsProxy();
        TestSupport.setUpApp();
        Common.fileDir.mkdirs();
        new File(Common.fileDir, "book1.epub").delete();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds and runs the detail screen through setup for the given id extra.
     */
    private static DetailActivity open(String bookItemId) {
        return Robolectric.buildActivity(DetailActivity.class, new Intent().putExtra("bookItemId", bookItemId)).setup().get();
    }

    /**
     * Reads the plain copy of a book kept under stubs/data, which is compared with what the app
     * writes or decrypts.
     */
    private static byte[] original(String name) throws Exception {
        return Files.readAllBytes(new File("stubs/data", name).toPath());
    }

    /** Runs the service the screen started until the button reads Read. */
    private static void runDownload(DetailActivity activity) throws Exception {
        // The screen only records the service intent; the test builds MyDownloadService with it
        // and calls startCommand itself.
        Intent intent = shadowOf(activity).getNextStartedService();
        assertEquals(MyDownloadService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(MyDownloadService.class, intent).create().startCommand(0, 1);
        TextView button = activity.findViewById(R.id.btn_download_read);
        TestSupport.waitUntil(() -> button.getText().toString().equals("Read") && button.isEnabled());
    }

    @Test
    public void detailsShowTheBookOrWarnOfAnInvalidId() throws Exception {
        BookTable.saveBookIfNotExists(TestSupport.book("1", "Hindi,", 0));
        DetailActivity activity = open("1");
        assertEquals("Sample Epub", activity.getSupportActionBar().getTitle());
        assertEquals("Author", ((TextView) activity.findViewById(R.id.writer_name)).getText().toString());
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        assertEquals("Introduction", tabs.getTabAt(0).getText());
        assertEquals("Comments", tabs.getTabAt(1).getText());
        // The description is loaded as HTML with its angle brackets escaped.
        String html = shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("About &lt;this&gt; book"));

        // A non-numeric id shows an alert, and its positive button finishes the screen.
        DetailActivity invalid = open("abc");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Book is Empty or Invalid book", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(invalid::isFinishing);
    }

    @Test
    public void downloadStoresTheBookEncryptedThenShowsRead() throws Exception {
        BookTable.saveBookIfNotExists(TestSupport.book("1", "Hindi,", 0));
        DetailActivity activity = open("1");
        activity.findViewById(R.id.btn_download_read).performClick();
        runDownload(activity);

        File file = new File(Common.fileDir, "book1.epub");
        // The stored bytes differ from the original, so the file on disk is encrypted.
        assertFalse(Arrays.equals(original("book1.epub"), Files.readAllBytes(file.toPath())));
        byte[] key = ENC_Utils.generateKey("PASSWORD_PLACEHOLDER".toCharArray(), ENC_Utils.generateSalt());
        // Decoding with the key ENC_Utils derives gives back the original bytes.
        assertArrayEquals(original("book1.epub"), ENC_Utils.decodeFile(key, file.getPath()));
        assertEquals(1, BookTable.getBook(1, activity).getIs_downloaded());
    }

    @Test
    public void twoDownloadsAtOnceEachMarkTheirOwnBook() throws Exception {
        Book first = TestSupport.book("1", "Hindi,", 0), second = TestSupport.book("2", "English,", 0);
        BookTable.saveBookIfNotExists(first);
        BookTable.saveBookIfNotExists(second);
        // One service instance gets two start commands with start ids 1 and 2, and each download
        // must still mark its own book.
        ServiceController<MyDownloadService> service = Robolectric.buildService(MyDownloadService.class).create();
        service.withIntent(new Intent().putExtra("bookItem", first)).startCommand(0, 1);
        service.withIntent(new Intent().putExtra("bookItem", second)).startCommand(0, 2);
        TestSupport.waitUntil(() -> BookTable.getBook(1, service.get()).getIs_downloaded() == 1
                && BookTable.getBook(2, service.get()).getIs_downloaded() == 1);
    }

    @Test
    public void readingAPdfOpensTheViewerWithTheDecryptedFile() throws Exception {
        TestSupport.downloadedBook("2", "English,");
        // The book is already downloaded, so the button reads Read.
        open("2").findViewById(R.id.btn_download_read).performClick(); // Read

        Intent viewer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals("Sample Pdf", viewer.getStringExtra("title"));
        // The viewer is given a path to a decrypted copy whose bytes equal the original PDF.
        assertArrayEquals(original("book2.pdf"), Files.readAllBytes(new File(viewer.getStringExtra("file")).toPath()));
        WebView pages = Robolectric.buildActivity(WebViewActivity.class, viewer).setup().get().findViewById(R.id.webView);
        String html = shadowOf(pages).getLastLoadDataWithBaseURL().data;
        // split with limit -1 keeps trailing empty pieces, so pieces minus one equals the number
        // of "<img " tags; one page gives one image.
        assertEquals(1, html.split("<img ", -1).length - 1); // book2.pdf has one page
    }

    @Test
    public void updateClearsTheBooksDataAndDownloadsAgain() throws Exception {
        TestSupport.downloadedBook("1", "Hindi,");
        // Book 1 is given data in each table an update must clear: a bookmark, a read position, a
        // highlight and a seen chapter.
        BookMarkTable.saveBookmarkIfNotExists(new BookmarkImpl("1", "book1.epub", "OEBPS/Text/chapter1.xhtml", "Chapter 1", 0));
        ReadLocatorTable.saveReadLocatorIfNotExists("book1.epub", "{}");
        DbAdapter.getDatabase().execSQL("INSERT INTO highlight_table (bookId) VALUES ('book1')");
        DbAdapter.getDatabase().execSQL("INSERT INTO seen_chapter_table (bookId) VALUES ('book1.epub')");
        // the catalogue has a newer file
        BookTable.saveBookIfNotExists(new Book("1", "admin@books.example", "Sample Epub", "Author", "cover.png", "book1.epub",
                "About", 1, 0, "", "1", "2026-03-01", "2026-01-01", "2026-03-01", "Hindi,", 0, 0, 0, 1));

        // The newer updated_at sets the update flag, which makes the update button visible.
        DetailActivity activity = open("1");
        View update = activity.findViewById(R.id.btn_update_book);
        assertEquals(View.VISIBLE, update.getVisibility());
        update.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // "Yes"
        // A queued service means clearing finished and the new download has started.
        TestSupport.waitUntil(() -> shadowOf(activity).peekNextStartedService() != null);

        assertFalse(new File(Common.fileDir, "book1.epub").exists());
        // Bookmarks are looked up by book id and the read position by file name, matching how each
        // was saved.
        assertEquals(0, BookMarkTable.getBookmarkCount("1"));
        assertEquals("", ReadLocatorTable.getReadLocator("book1.epub"));
        assertEquals(0, DatabaseUtils.queryNumEntries(DbAdapter.getDatabase(), DbAdapter.HIGHLIGHT_TABLE));
        assertEquals(0, DatabaseUtils.queryNumEntries(DbAdapter.getDatabase(), DbAdapter.SEEN_CHAPTER_TABLE));
        runDownload(activity);
        // The fresh download clears the update flag.
        assertEquals(0, BookTable.getBook(1, activity).getIs_update_book());
    }

    @Test
    public void storagePermissionIsAskedForAndReportedAfterSettings() throws Exception {
        BookTable.saveBookIfNotExists(TestSupport.book("1", "Hindi,", 0));
        // The folder's files go first because File.delete removes only an empty directory; the
        // download must then recreate the folder.
        for (File f : Common.fileDir.listFiles()) f.delete();
        Common.fileDir.delete();
        DetailActivity activity = open("1");
        activity.findViewById(R.id.btn_download_read).performClick();
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(Common.fileDir.exists());

        // Returning from app settings with this request code toasts the current grant state: No
        // first, then Yes after the permission is granted.
        activity.onActivityResult(AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE, 0, null);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("granted: No"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        activity.onActivityResult(AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE, 0, null);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("granted: Yes"));
    }

    /** Delivers a push message and opens the notification it posts. */
    private static DetailActivity pushAndOpen(String recId) {
        // rec_id carries the id of the book the push is about.
        Intent push = new Intent().putExtra("title", "New book").putExtra("message", "Sample").putExtra("rec_id", recId);
        Robolectric.buildService(MyFirebaseNotificationService.class, push).create().startCommand(0, 1);
        Notification notification = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class))
                .getAllNotifications().get(0);
        // The notification's time is within the last minute.
        assertTrue(notification.when > System.currentTimeMillis() - 60_000); // shown as now
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(DetailActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("isNotify", false));
        return Robolectric.buildActivity(DetailActivity.class, open).setup().get();
    }

    @Test
    public void pushOpensTheNewBookStoresItAndDownloads() throws Exception {
        // Book 2 is not stored before the push; the screen fetches it, stores it and shows its
        // author once loaded.
        DetailActivity activity = pushAndOpen("2");
        TextView author = activity.findViewById(R.id.writer_name);
        TestSupport.waitUntil(() -> author.getText().toString().equals("Second Author"));
        assertEquals("Sample Pdf", BookTable.getBook(2, activity).getTitle());
        activity.findViewById(R.id.btn_download_read).performClick();
        runDownload(activity); // the download's broadcasts reach this screen too
    }

    @Test
    public void pushForADownloadedBookUpdatesItsRowAndOffersUpdate() throws Exception {
        // Book 1 is downloaded before the push; the pushed data refreshes its author, keeps the
        // downloaded flag and sets the update flag.
        TestSupport.downloadedBook("1", "Hindi,");
        DetailActivity activity = pushAndOpen("1");
        View update = activity.findViewById(R.id.btn_update_book);
        TestSupport.waitUntil(() -> update.getVisibility() == View.VISIBLE);
        Book stored = BookTable.getBook(1, activity);
        assertEquals("First Author", stored.getAuthor());
        assertEquals(1, stored.getIs_downloaded());
        assertEquals(1, stored.getIs_update_book());
    }
}
