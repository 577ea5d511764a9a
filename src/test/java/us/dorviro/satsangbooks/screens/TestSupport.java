package us.dorviro.satsangbooks.screens;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.folioreader.model.Book;
import com.folioreader.model.sqlite.BookTable;
import com.folioreader.model.sqlite.DbAdapter;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import us.dorviro.satsangbooks.screens.encrypt_utils.ENC_Utils;

/**
 * What the tests share: the database and providers the host would set up, downloaded books, and
 * waiting for work that finishes on other threads.
 */
public class TestSupport {

    /**
     * Opens the database and creates Picasso's provider, as the host does at start. Retrofit calls
     * back on the main thread only when it first loads on "Dalvik" (robolectric.properties loads it
     * in the sandbox), so it is loaded here as on Android.
     */
    public static void setUpApp() throws ClassNotFoundException {
        // The real VM name is put back right after, so only Retrofit's platform check sees
        // "Dalvik".
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        // Class.forName initializes the class, so its platform is chosen now, under the "Dalvik"
        // name.
        Class.forName("retrofit2.Platform");
        System.setProperty("java.vm.name", vm);
        DbAdapter.initialize(RuntimeEnvironment.getApplication());
        // Picasso's provider is created here so that screens can load cover images.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /**
     * A catalogue book like the stand-in server's, by its server id: "1" is the EPUB, "2" the PDF.
     */
    public static Book book(String id, String tags, int downloaded) {
        // Any id other than "1" gives the PDF.
        boolean epub = id.equals("1");
        return new Book(id, "admin@books.example", epub ? "Sample Epub" : "Sample Pdf", "Author", "cover.png",
                epub ? "book1.epub" : "book2.pdf", "About <this> book", epub ? 1 : 0, 0,
                epub ? "Publisher: Satsang Press" : "", "1", "2026-01-01", "2026-01-01", "2026-01-01", tags,
                downloaded, 0, 0, Integer.parseInt(id));
    }

    /**
     * Saves the book as downloaded, its file encrypted in the book folder as a download leaves it.
     */
    public static Book downloadedBook(String id, String tags) throws Exception {
        Book book = book(id, tags, 1);
        Common.fileDir.mkdirs();
        byte[] data = Files.readAllBytes(new File("stubs/data", book.getBooks_file()).toPath());
        // The file is written through ENC_Utils, so the app decrypts it as it would a downloaded
        // file.
        assertTrue(ENC_Utils.saveFile(new File(Common.fileDir, book.getBooks_file()).getPath(), data));
        BookTable.saveBookIfNotExists(book);
        return book;
    }

    /**
     * Runs the main looper until the condition holds; fails after ten seconds.
     */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time because background threads really run while the main
        // looper is driven.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Idling first lets posted callbacks run before each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The short sleep gives other threads time before the looper is idled again.
            Thread.sleep(20);
        }
    }
}
