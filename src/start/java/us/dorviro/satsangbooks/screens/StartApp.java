/*
 * Runs the app's start-up under Robolectric with native graphics. A local book server is started,
 * MainActivity is launched, and the main looper is pumped until the catalogue tags arrive or 15
 * seconds pass. It then prints the toolbar title, the menu items, the book count, any empty-list
 * message and the tags. Finally it draws the window into a PNG. Nothing is asserted; the output is
 * only for reading.
 */
package us.dorviro.satsangbooks.screens;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.folioreader.FolioReaderProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import bookserver.BookServer;
import us.dorviro.satsangbooks.screens.activity.MainActivity;

/**
 * The app's start under Robolectric, the Android host here: starts the stand-in book server,
 * routes the app's hosts to it, launches MainActivity, prints what the screen shows and writes a
 * picture of it to target/start-screen.png. Run: see README.md.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        BookServer server = BookServer.start().useAsProxy();
        System.out.println("Book server (stand-in) on 127.0.0.1:" + server.port());
        TestSupport.setUpApp();
        Robolectric.setupContentProvider(FolioReaderProvider.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Retrofit delivers its callback by posting to the main looper, which Robolectric runs
        // only when idled, so the loop idles every 50 ms until saveBooks fills tagList or 15
        // seconds pass.
        long end = System.currentTimeMillis() + 15_000;
        while (MainActivity.tagList.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One more idle runs work the callback posted, such as the fragment replacement from
        // showBooks.
        shadowOf(Looper.getMainLooper()).idle();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        System.out.println("Title: " + toolbar.getTitle());
        Menu menu = toolbar.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("Menu: " + menu.getItem(i).getTitle());
        }
        RecyclerView list = activity.findViewById(R.id.rv_my_books);
        // A list with no adapter yet is printed as zero books.
        int count = list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
        System.out.println("Books listed: " + count);
        TextView empty = activity.findViewById(R.id.tv_error);
        if (empty.getVisibility() == View.VISIBLE) {
            System.out.println("Message: " + empty.getText());
        }
        System.out.println("Tags loaded from the catalogue: " + MainActivity.tagList);

        View root = activity.getWindow().getDecorView();
        // Uses the decor view's laid-out size; in native graphics mode the draw produces real
        // pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen picture: " + png.getAbsolutePath());
        server.stop();
    }
}
