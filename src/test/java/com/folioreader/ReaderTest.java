/*
 * Drives DetailActivity and the FolioActivity reader it starts for a downloaded test book under
 * Robolectric. setUp prepares the app, registers the reader's content provider, and creates a
 * MusicService that binding then returns. Helpers open the reader through the detail screen's read
 * button, read the chapter from the WebView's last URL, and click toolbar items, idling the main
 * looper after each step. The tests cover turning chapters at the spine ends, opening from a
 * bookmark, storing the position on exit, the bookmark toggle, the home action and the music
 * notification actions.
 */
package com.folioreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import com.folioreader.model.BookmarkImpl;
import com.folioreader.model.locators.ReadLocator;
import com.folioreader.model.sqlite.BookMarkTable;
import com.folioreader.model.sqlite.ReadLocatorTable;
import com.folioreader.service.MusicService;
import com.folioreader.service.SongListener;
import com.folioreader.ui.activity.FolioActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.readium.r2.shared.Locations;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import us.dorviro.satsangbooks.screens.R;
import us.dorviro.satsangbooks.screens.TestSupport;
import us.dorviro.satsangbooks.screens.activity.DetailActivity;

/**
 * The reader as DetailActivity opens it for the downloaded book1.epub (two chapters, one audio item).
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by openReader so homeClosesReaderAndDetailScreen can pause and resume the detail screen
     * that started the reader.
     */
    private ActivityController<DetailActivity> detail;
    /**
     * Created anew in each setUp; tests compare FolioActivity.musicSrv with it by identity.
     */
    private MusicService service;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUpApp();
        Robolectric.setupContentProvider(FolioReaderProvider.class);
        TestSupport.downloadedBook("1", "Hindi,");
        // The host would create and bind the service; ShadowMediaPlayer needs to know the audio file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        service = Robolectric.buildService(MusicService.class).create().get();
        // Any bind to MusicService now yields this service's binder, so the reader ends up with
        // the instance the tests inspect.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MusicService.class), service.onBind(null));
    }

    private ActivityController<FolioActivity> openReader() {
        detail = Robolectric.buildActivity(DetailActivity.class,
                new Intent(app, DetailActivity.class).putExtra("bookItemId", "1")).setup();
        // Robolectric records the reader intent the click starts instead of launching it, so the
        // reader is built from that recorded intent.
        detail.get().findViewById(R.id.btn_download_read).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        ActivityController<FolioActivity> reader = Robolectric.buildActivity(FolioActivity.class, intent).setup();
        // Idling runs posted work, such as the WebView load and the service connection callback,
        // before the reader is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return reader;
    }

    private static String shown(FolioActivity reader) {
        String url = shadowOf((WebView) reader.findViewById(R.id.folio_web)).getLastLoadedUrl();
        // Keeps the href after the folder, so a URL ending in /OEBPS/Text/chapter1.xhtml gives
        // Text/chapter1.xhtml; 7 is the length of "/OEBPS/".
        return url.substring(url.indexOf("/OEBPS/") + 7);
    }

    private static void click(FolioActivity reader, int id) {
        // The click goes through the reader's options handling; idling afterwards lets any load
        // the click posts reach the WebView.
        shadowOf(reader).clickMenuItem(id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MenuItem item(FolioActivity reader, int id) {
        // Read from the reader's own toolbar, so the checked state and the Play or Pause title are
        // the ones the reader set.
        return ((Toolbar) reader.findViewById(R.id.folio_toolbar)).getMenu().findItem(id);
    }

    private static void send(PendingIntent intent) throws Exception {
        // Idling after the send delivers the intent to its target before the assertions run.
        intent.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensAtStoredPositionAndTurnsChaptersWithinTheSpine() {
        // A stored position at chapter 2 makes the reader open there; next then stays on the last
        // chapter and previous stops at the first, so neither end wraps around.
        ReadLocatorTable.saveReadLocatorIfNotExists("book1.epub",
                new ReadLocator("book1.epub", "Text/chapter2.xhtml", 1L, new Locations()).toJson());
        FolioActivity reader = openReader().get();
        assertEquals("Text/chapter2.xhtml", shown(reader));
        click(reader, R.id.folio_next);
        assertEquals("Text/chapter2.xhtml", shown(reader));
        click(reader, R.id.folio_previous);
        assertEquals("Text/chapter1.xhtml", shown(reader));
        click(reader, R.id.folio_previous);
        assertEquals("Text/chapter1.xhtml", shown(reader));
        click(reader, R.id.folio_next);
        assertEquals("Text/chapter2.xhtml", shown(reader));
    }

    @Test
    public void bookmarkListOpensTheBookAtTheBookmarkedChapter() {
        DetailActivity opener = Robolectric.buildActivity(DetailActivity.class, new Intent(app, DetailActivity.class)
                .putExtra("isBookmark", true).putExtra("book_file", "book1.epub").putExtra("book_isKavya", 1)
                .putExtra("book_href", "Text/chapter2.xhtml")).setup().get();
        // In bookmark mode the detail screen starts the reader and is already finishing when setup
        // returns.
        assertTrue(opener.isFinishing());
        FolioActivity reader = Robolectric.buildActivity(FolioActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals("Text/chapter2.xhtml", shown(reader));
        click(reader, R.id.folio_bookmark);
        // The kavya flag of 1 passed through the bookmark intent is kept in the bookmark made from
        // this reader.
        assertEquals(1, BookMarkTable.getAllBookmark("book1.epub").get(0).getIsKavya());
    }

    @Test
    public void withoutStoredPositionStartsAtFirstChapterAndLeavingStoresPositionAndCloses() {
        ActivityController<FolioActivity> reader = openReader();
        assertEquals("Text/chapter1.xhtml", shown(reader.get()));
        click(reader.get(), R.id.folio_next);
        // A one-element array lets the lambda set the flag.
        boolean[] closed = {false};
        FolioReader.get().setOnClosedListener(() -> closed[0] = true);
        // Leaving through finish and the lifecycle down to destroy must store the current chapter,
        // call the closed listener and clear the static musicSrv.
        reader.get().finish();
        reader.pause().stop().destroy();
        ReadLocator stored = ReadLocator.fromJson(ReadLocatorTable.getReadLocator("book1.epub"));
        assertEquals("book1.epub", stored.getBookId());
        assertEquals("Text/chapter2.xhtml", stored.getHref());
        assertTrue(closed[0]);
        assertEquals(null, FolioActivity.musicSrv);
    }

    @Test
    public void bookmarkToggleAddsThenRemovesRow() {
        FolioActivity reader = openReader().get();
        // The first click adds a row holding the book file, the chapter href and the chapter title
        // as its value, and checks the item; the second click deletes the row and unchecks the
        // item.
        click(reader, R.id.folio_bookmark);
        List<BookmarkImpl> rows = BookMarkTable.getAllBookmark("book1.epub");
        assertEquals(1, rows.size());
        assertEquals("book1.epub", rows.get(0).getBookFile());
        assertEquals("Text/chapter1.xhtml", rows.get(0).getChapterHref());
        assertEquals("Chapter 1", rows.get(0).getValue());
        assertTrue(item(reader, R.id.folio_bookmark).isChecked());
        click(reader, R.id.folio_bookmark);
        assertEquals(0, BookMarkTable.getBookmarkCount("book1.epub"));
        assertFalse(item(reader, R.id.folio_bookmark).isChecked());
    }

    @Test
    public void homeClosesReaderAndDetailScreen() {
        FolioActivity reader = openReader().get();
        // The detail screen is paused while the reader is on top; after home, both the reader and
        // the detail screen must be finishing once it resumes.
        detail.pause();
        click(reader, R.id.folio_home);
        assertTrue(reader.isFinishing());
        detail.resume();
        assertTrue(detail.get().isFinishing());
    }

    @Test
    public void notificationActionsReachServiceAndSongListener() throws Exception {
        FolioActivity reader = openReader().get();
        // Opening the book starts playing its audio item, and the reader holds the bound service
        // in the static musicSrv.
        assertSame(service, FolioActivity.musicSrv);
        assertTrue(service.isPlaying());
        assertEquals("Pause", item(reader, R.id.folio_play).getTitle().toString());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // As asserted below, action 1 toggles play and pause, action 2 moves to the next item and
        // action 0 to the previous one; dismissing the notification stops playback and leaves the
        // foreground.
        send(notification.actions[1].actionIntent);
        assertFalse(service.isPlaying());
        assertEquals("Play", item(reader, R.id.folio_play).getTitle().toString());

        List<String> heard = new ArrayList<>();
        // Records the service callbacks made from here on, after the reader has opened.
        service.setListener(new SongListener() {
            public void onSongPlayPause() { heard.add("toggle"); }
            public void onSongPlayNext() { heard.add("next"); }
            public void onSongPlayPrev() { heard.add("prev"); }
            public void onSongPrepared(boolean paused) { heard.add("prepared"); }
            public void onSongFailed() { heard.add("failed"); }
        });
        send(notification.actions[2].actionIntent);
        assertTrue(service.isPlaying());
        send(notification.actions[0].actionIntent);
        send(notification.deleteIntent);
        assertFalse(service.isPlaying());
        assertTrue(shadowOf(service).isForegroundStopped());
        // Next and previous each prepare the new item, giving next, prepared, prev, prepared; the
        // dismissal then reports one play-pause toggle.
        assertEquals(Arrays.asList("next", "prepared", "prev", "prepared", "toggle"), heard);
    }
}
