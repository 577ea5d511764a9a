/*
 * Opens the EPUB named by the intent: it unzips the file into the cache, finds the package
 * document through META-INF/container.xml, and uses its manifest to build the spine of chapter
 * hrefs and the list of audio paths. Chapters are shown one at a time by index into the spine. The
 * menu moves between chapters, bookmarks the current one through BookMarkTable, or toggles audio.
 * When audio exists, the activity starts and binds MusicService, which plays the list and reports
 * back through SongListener so the menu can refresh. On pause the chapter goes to FolioReader's
 * ReadLocatorListener; on finishing, its OnClosedListener is told.
 */
package com.folioreader.ui.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.folioreader.Constants;
import com.folioreader.FolioReader;
import com.folioreader.model.BookmarkImpl;
import com.folioreader.model.locators.ReadLocator;
import com.folioreader.model.sqlite.BookMarkTable;
import com.folioreader.service.MusicService;
import com.folioreader.service.SongListener;

import org.readium.r2.shared.Locations;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import us.dorviro.satsangbooks.screens.R;

/**
 * Shows an EPUB chapter by chapter in a WebView and plays its audio items through MusicService.
 */
public class FolioActivity extends AppCompatActivity implements SongListener {
    public static final String EXTRA_PATH = "folioreader.path";
    public static final String EXTRA_SHOW_READ = "folioreader.isShowRead";
    /**
     * Public and static, so any code can reach the bound service. It is set when binding completes
     * and cleared on disconnect or in onDestroy.
     */
    public static MusicService musicSrv;

    /**
     * The stored book file name: the path minus java.io.tmpdir, as DetailActivity builds it.
     */
    private String bookFile;
    /**
     * Folder holding the OPF file; manifest hrefs are resolved against it.
     */
    private File opfDir;
    /**
     * Spine hrefs as the OPF manifest writes them.
     */
    private final List<String> spine = new ArrayList<>();
    /**
     * File paths of manifest items whose media-type starts with "audio/", in manifest order.
     */
    private final List<String> audio = new ArrayList<>();
    /**
     * Index into spine of the chapter on screen.
     */
    private int current;
    private WebView webView;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is a LocalBinder because the service runs in this process. The listener
            // is set before playList so the first callbacks reach this activity.
            musicSrv = ((MusicService.LocalBinder) service).getService();
            musicSrv.setListener(FolioActivity.this);
            // Playback starts as soon as binding completes, from the first audio item.
            musicSrv.playList(audio);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            musicSrv = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.folio_activity);
        setSupportActionBar(findViewById(R.id.folio_toolbar));
        webView = findViewById(R.id.folio_web);

        String path = getIntent().getStringExtra(EXTRA_PATH);
        // Strips the temp-directory prefix by length. Example: with tmpdir "/tmp" and path
        // "/tmp/book.epub", bookFile is "/book.epub".
        bookFile = path.substring(System.getProperty("java.io.tmpdir").length());
        try {
            // Extracted into the app cache under a folder named after bookFile, so each book gets
            // its own copy.
            File dir = unzip(new File(path), new File(getCacheDir(), "folio_" + bookFile));
            // Only the first rootfile is used. Its full-path is relative to the unzipped root.
            Element rootFile = (Element) parse(new File(dir, "META-INF/container.xml"), "rootfile").item(0);
            File opf = new File(dir, rootFile.getAttribute("full-path"));
            opfDir = opf.getParentFile();
            Map<String, String> hrefs = new HashMap<>();
            NodeList items = parse(opf, "item");
            for (int i = 0; i < items.getLength(); i++) {
                Element item = (Element) items.item(i);
                // Maps each manifest id to its href, so that spine itemrefs, which name ids, can
                // be turned into hrefs.
                hrefs.put(item.getAttribute("id"), item.getAttribute("href"));
                if (item.getAttribute("media-type").startsWith("audio/")) {
                    // Audio is collected from the manifest, not the spine, so it plays in manifest
                    // order.
                    audio.add(new File(opfDir, item.getAttribute("href")).getPath());
                }
            }
            NodeList refs = parse(opf, "itemref");
            for (int i = 0; i < refs.getLength(); i++) {
                // An idref with no matching manifest item adds null to the spine.
                spine.add(hrefs.get(((Element) refs.item(i)).getAttribute("idref")));
            }
        } catch (Exception e) {
            // Any unzip or parse failure ends the activity start with this exception, keeping the
            // original cause.
            throw new RuntimeException("Cannot open " + path, e);
        }

        // The stored position's chapter when it is in the spine, else the first one.
        showChapter(Math.max(spine.indexOf(FolioReader.get().getReadLocator().getHref()), 0));

        if (!audio.isEmpty()) {
            Intent intent = new Intent(this, MusicService.class);
            // The service is started as well as bound, so it runs on its own after an unbind;
            // onDestroy stops it explicitly.
            startService(intent);
            // BIND_AUTO_CREATE creates the service if needed; onServiceConnected then starts
            // playback.
            bindService(intent, connection, BIND_AUTO_CREATE);
        }
    }

    private static File unzip(File epub, File dir) throws Exception {
        try (ZipFile zip = new ZipFile(epub)) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                File out = new File(dir, entry.getName());
                // Entries leading out of the folder ("../") are skipped.
                if (entry.isDirectory() || !out.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                    continue;
                }
                // Missing parent folders are created, because a zip file need not list a folder
                // before the files in it.
                out.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry); FileOutputStream os = new FileOutputStream(out)) {
                    byte[] buf = new byte[8192];
                    // read returns -1 at the end of the entry, which ends the loop.
                    for (int n; (n = in.read(buf)) > 0; ) {
                        os.write(buf, 0, n);
                    }
                }
            }
        }
        return dir;
    }

    private static NodeList parse(File xml, String tag) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness plus the "*" wildcard matches elements by local name, whatever
        // namespace the container or OPF file uses.
        factory.setNamespaceAware(true);
        // Parses the whole file on each call, so onCreate parses the OPF twice: once for items and
        // once for itemrefs.
        return factory.newDocumentBuilder().parse(xml).getElementsByTagNameNS("*", tag);
    }

    private void showChapter(int index) {
        current = index;
        // Loads the extracted chapter straight from disk through a file URL.
        webView.loadUrl("file://" + chapterFile().getPath());
        getSupportActionBar().setTitle(chapterTitle());
        // Rebuilding the menu updates the bookmark check for the new chapter.
        invalidateOptionsMenu();
    }

    private File chapterFile() {
        return new File(opfDir, spine.get(current));
    }

    /**
     * The chapter's title element, else its href.
     */
    private String chapterTitle() {
        try (Scanner scanner = new Scanner(chapterFile(), "UTF-8")) {
            // The "\A" delimiter makes next() return the whole file as one token, and DOTALL lets
            // a title span lines. Example: "<title> Part 1 </title>" gives "Part 1".
            Matcher m = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL)
                    .matcher(scanner.useDelimiter("\\A").next());
            return m.find() ? m.group(1).trim() : spine.get(current);
        } catch (Exception e) {
            return spine.get(current);
        }
    }

    private BookmarkImpl bookmark() {
        // bookFile serves as both the book id and the book file. The chapter title becomes the
        // bookmark's value, and the kavya flag comes from the current config.
        return new BookmarkImpl(bookFile, bookFile, spine.get(current), chapterTitle(),
                FolioReader.get().getConfig().getIs_kavya());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_folio, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checked unless getBookmarkId returns -1, which is read as no matching bookmark.
        menu.findItem(R.id.folio_bookmark).setChecked(BookMarkTable.getBookmarkId(bookmark()) != -1);
        menu.findItem(R.id.folio_play).setVisible(!audio.isEmpty())
                .setTitle(musicSrv != null && musicSrv.isPlaying() ? R.string.folio_pause : R.string.folio_play);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // On the first or last chapter, previous or next does nothing, but the item still counts
        // as handled.
        if (id == R.id.folio_previous && current > 0) {
            showChapter(current - 1);
        } else if (id == R.id.folio_next && current < spine.size() - 1) {
            showChapter(current + 1);
        } else if (id == R.id.folio_bookmark) {
            // Saves only when no matching bookmark exists, so pressing twice adds nothing. It
            // never removes a bookmark.
            BookMarkTable.saveBookmarkIfNotExists(bookmark());
            invalidateOptionsMenu();
        } else if (id == R.id.folio_home) {
            Constants.isHome = true;
            finish();
        } else if (id == R.id.folio_play && musicSrv != null) {
            musicSrv.setPlayPause();
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause. The Locations object is empty, so the stored position records the
        // chapter only.
        FolioReader.get().getReadLocatorListener().saveReadLocator(
                new ReadLocator(bookFile, spine.get(current), System.currentTimeMillis(), new Locations()));
    }

    @Override
    protected void onDestroy() {
        // Mirrors onCreate, which started and bound the service only when audio exists; unbinding
        // a service that was never bound would throw.
        if (!audio.isEmpty()) {
            unbindService(connection);
            stopService(new Intent(this, MusicService.class));
            musicSrv = null;
        }
        super.onDestroy();
        // isFinishing tells a real close apart from a destroy caused by, for example, a
        // configuration change, so only a real close is reported.
        if (isFinishing()) {
            FolioReader.get().getOnClosedListener().onFolioReaderClosed();
        }
    }

    @Override
    public void onSongPlayPause() {
        // Each SongListener callback here only rebuilds the menu, so the play item's label follows
        // the player's state.
        invalidateOptionsMenu();
    }

    @Override
    public void onSongPlayNext() {
        invalidateOptionsMenu();
    }

    @Override
    public void onSongPlayPrev() {
        invalidateOptionsMenu();
    }

    @Override
    public void onSongPrepared(boolean paused) {
        invalidateOptionsMenu();
    }

    @Override
    public void onSongFailed() {
        invalidateOptionsMenu();
    }
}
