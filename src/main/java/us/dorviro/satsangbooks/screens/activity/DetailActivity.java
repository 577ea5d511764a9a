/*
 * Shows one book's detail screen and lets the user download, update or read it, in one of three
 * modes chosen from the launching intent's extras. A bookmark launch decrypts the stored file and
 * opens it straight in the reader, then finishes. A notification launch fetches the remote book
 * list, picks the entry whose id matches the intent, syncs it into the local book table and then
 * builds the screen. Any other launch loads the book from the local table by id. Downloads run in
 * MyDownloadService, which reports back through broadcasts; the receiver for them is registered in
 * onResume and unregistered in onPause, so updates arrive only while the screen is in the
 * foreground.
 */
package us.dorviro.satsangbooks.screens.activity;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.downloader.PRDownloader;
import com.downloader.Status;
import com.folioreader.Config;
import com.folioreader.Constants;
import com.folioreader.FolioReader;
import com.folioreader.model.Book;
import com.folioreader.model.locators.ReadLocator;
import com.folioreader.model.sqlite.BookTable;
import com.folioreader.model.sqlite.DbAdapter;
import com.folioreader.model.sqlite.ReadLocatorTable;
import com.folioreader.util.AppUtil;
import com.folioreader.util.ReadLocatorListener;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.readium.r2.shared.Locations;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import us.dorviro.satsangbooks.screens.Common;
import us.dorviro.satsangbooks.screens.NetworkHelper;
import us.dorviro.satsangbooks.screens.R;
import us.dorviro.satsangbooks.screens.adapter.ViewPagerAdapter;
import us.dorviro.satsangbooks.screens.encrypt_utils.ENC_Utils;
import us.dorviro.satsangbooks.screens.fragments.CommentFragment;
import us.dorviro.satsangbooks.screens.fragments.IntroductionFragment;
import us.dorviro.satsangbooks.screens.listener.RetrofitInterface;
import us.dorviro.satsangbooks.screens.service.MyDownloadService;

/**
 * Also acts as the reader's locator listener and close listener, and as the permission callback
 * target for the storage permission request.
 */
public class DetailActivity extends AppCompatActivity implements ReadLocatorListener,
        FolioReader.OnClosedListener, EasyPermissions.PermissionCallbacks {

    private static final String LOG_TAG = "DetailActivity";
    /**
     * Name of the book file inside Common.fileDir; every mode sets it before it is used for the
     * read/download check, decryption and saving the reading position.
     */
    private String bookFileName;
    private Button btn_download;
    private Button btn_update;
    private ProgressBar progressBar;

    private FolioReader folioReader;
    private Book item;
    /**
     * Starts at 0 and is overwritten by the "id" extra of every download broadcast; the download
     * button checks it to refuse a second download while one is running.
     */
    private int downloadId = 0;

    //For service
    private IntentFilter mIntentFilter;
    public static int REQ_HOME = 100;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_detail);

        // The database and downloader are set up before any table query or download status check
        // below can run.
        DbAdapter.initialize(this);
        PRDownloader.initialize(getApplicationContext());
        // The reader is a shared instance; registering this activity here is what routes
        // saveReadLocator calls back to this screen.
        folioReader = FolioReader.get()
                .setReadLocatorListener(this)
                .setOnClosedListener(this);
        // For service
        mIntentFilter = new IntentFilter();
        // These three actions match the three branches handled by the broadcast receiver.
        mIntentFilter.addAction("progress");
        mIntentFilter.addAction("result");
        mIntentFilter.addAction("failed");

        //For Open Book Directly
        if (getIntent().getBooleanExtra("isBookmark", false)) {
            bookFileName = getIntent().getStringExtra("book_file");
            int is_Kavya = getIntent().getIntExtra("book_isKavya", 0);

            // The key is derived from this password and a salt from ENC_Utils, then used to
            // decrypt the stored file into bytes that are written to a temp file for the reader.
            char[] password = "PASSWORD_PLACEHOLDER".toCharArray();
            try {
                byte[] keyEnc = ENC_Utils.generateKey(password, ENC_Utils.generateSalt());
                byte[] BooksFile = ENC_Utils.decodeFile(keyEnc, Common.fileDir + "/" + bookFileName);
                File bookPath = temp_file(bookFileName, BooksFile);
                openEpubBook(bookPath, true, is_Kavya);

            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, "Book could not be opened, please try again...", Toast.LENGTH_SHORT).show();
            }
            finish();
        } else if (getIntent().getBooleanExtra("isNotify", false)) {
            initActionBar(getIntent().getStringExtra("bookTitle"));
            findViewById(R.id.openProgressBar).setVisibility(View.VISIBLE);

            initDownload();
        } else {
            try {
                // A missing or non-numeric "bookItemId" extra makes parseInt throw
                // NumberFormatException, which leads to the blocking dialog below.
                int bookItemId = Integer.parseInt(getIntent().getStringExtra("bookItemId"));
                Log.e(LOG_TAG, "bookItemId-> " + bookItemId);
                item = BookTable.getBook(bookItemId, getApplicationContext());
            } catch (NumberFormatException e) {
                // The dialog cannot be cancelled, so its only way out is the button that finishes
                // the activity.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setCancelable(false);
                builder.setTitle("Warning Book!!!");
                builder.setMessage("Book is Empty or Invalid book");
                builder.setPositiveButton("close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                AlertDialog alert = builder.create();
                if (!isFinishing()) {
                    alert.show();
                }
                // Returning here leaves item null; onResume checks for that before touching the
                // book.
                return;
            }
            bookFileName = item.getBooks_file();

            // The shared book id is set only when the id string is non-empty.
            if (!item.getId().isEmpty()) {
                Constants.bookId = Integer.parseInt(item.getId());
            }
            Log.e("TAG", "bookFileName-> " + bookFileName);

            initActionBar(item.getTitle());
            initControll(item);
        }
    }

    public void initActionBar(String title) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(title);
        }
    }

    /**
     * Requests the book list asynchronously; on Android, Retrofit runs the callbacks on the main
     * thread, so they can touch views directly.
     */
    private void initDownload() {
        String baseUrl = "http://books.example/";

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        RetrofitInterface retrofitInterface = retrofit.create(RetrofitInterface.class);

        Call<Object> call_api = retrofitInterface.getBookData();
        call_api.enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                findViewById(R.id.openProgressBar).setVisibility(View.INVISIBLE);

                if (response.body() != null) {
                    Gson gson = new Gson();
                    // The body arrives as a generic object, so it is turned back into JSON text
                    // for the org.json parsing in getBookFromNotify.
                    String respString = gson.toJson(response.body());
                    getBookFromNotify(respString);
                } else {
                    Log.e("Response", "null");
                    Toast.makeText(DetailActivity.this, "Data not Found...", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                Log.e("onFailure", "apiData-> " + t.getMessage());
                findViewById(R.id.openProgressBar).setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Expects an object with "success" and "data", where data holds a "books" array; every entry
     * whose id equals the intent's "bookItemId" replaces item and rebuilds the screen. A missing
     * required field throws JSONException, which shows a toast and finishes the activity.
     */
    private void getBookFromNotify(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            // A false success flag also shows a toast and finishes the activity.
            boolean success = jsonObject.getBoolean("success");
            if (success) {
                // The data value is read as text and parsed again as an object.
                String sData = jsonObject.getString("data");
                JSONObject jObjData = new JSONObject(sData);
                JSONArray jsonArray = jObjData.getJSONArray("books");
                if (jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonBook = jsonArray.getJSONObject(i);
                        String tBook_id = jsonBook.getString("id");
                        if (tBook_id.equals(getIntent().getStringExtra("bookItemId"))) {

                            JSONArray array = jsonBook.getJSONArray("tags");
                            // Tags are joined with a comma after each one, so ["a","b"] becomes
                            // "a,b,".
                            StringBuilder Tags = new StringBuilder();
                            for (int x = 0; x < array.length(); x++) {
                                Tags.append(array.getString(x)).append(",");
                            }
                            // Author, description and both audio/kavya flags go through the
                            // lenient helpers and fall back to empty or 0; all other fields are
                            // required.
                            Book book = new Book(
                                    tBook_id,
                                    jsonBook.getString("added_by"),//added_by
                                    jsonBook.getString("title"), //title
                                    getJsonString(jsonBook, "author"), //author
                                    jsonBook.getString("front_img"), //front_img
                                    jsonBook.getString("books_file"), //books_file
                                    getJsonString(jsonBook, "description"), //description
                                    getJsonInt(jsonBook, "is_book_audio"), //is_book_audio
                                    getJsonInt(jsonBook, "is_kavya"), //is_kavya
                                    jsonBook.getString("extra_fields"),//extra_fields
                                    jsonBook.getString("status"),//status
                                    jsonBook.getString("book_updated_at"),//book_updated_at
                                    jsonBook.getString("created_at"),//created_at
                                    jsonBook.getString("updated_at"),//updated_at
                                    Tags.toString(),//Get tags as a String
                                    0,
                                    0,
                                    0,
                                    jsonBook.getInt("border")

                            );
                            Log.e("JSONObject", ""+book);
                            this.item = book;

                            // Looks up the local row for this id, with the id escaped as an SQL
                            // literal; if several rows match, the last row's values win.
                            Cursor cursor = DbAdapter.getIdForBookData("SELECT * FROM book_table WHERE id = " + DatabaseUtils.sqlEscapeString(book.getId()));
                            String bId = "";
                            String mItemUpdateAt = "";
                            String mBook_updated_at = "";
                            int mDownloaded = 0;
                            int mFav = 0;
                            while (cursor.moveToNext()) {
                                bId = cursor.getString(cursor.getColumnIndexOrThrow("id"));
                                mItemUpdateAt = cursor.getString(cursor.getColumnIndexOrThrow("updated_at"));
                                mBook_updated_at = cursor.getString(cursor.getColumnIndexOrThrow("book_updated_at"));
                                mDownloaded = cursor.getInt(cursor.getColumnIndexOrThrow("downloaded"));
                                mFav = cursor.getInt(cursor.getColumnIndexOrThrow("fav"));
                            }
                            cursor.close();
                            // A book with no local row is inserted as received.
                            if (bId.isEmpty()) {
                                DbAdapter.saveBook(BookTable.getBookContentValues(book));
                            } else {
                                Log.e("TAG", "Book_updated_at-> " + book.getBook_updated_at());
                                Log.e("TAG", "Book_updated_at-> " + mBook_updated_at);
                                // A different book_updated_at marks a newer file as available,
                                // which makes initControll show the update button.
                                if (!item.getBook_updated_at().equals(mBook_updated_at))
                                    item.setIs_update_book(1);
                                else item.setIs_update_book(0);

                                // Downloaded and favourite flags come from the local row, because
                                // the server response has no per-device state.
                                item.setIs_downloaded(mDownloaded);
                                item.setIs_fav(mFav);
                                // The local row is rewritten only when the record's updated_at
                                // changed.
                                if (!item.getUpdated_at().equals(mItemUpdateAt)) {
                                    DbAdapter.updateBook(BookTable.getBookContentValues(item), bId);
                                }
                            }
                            bookFileName = book.getBooks_file();
                            Log.e("TAG", "bookFileName-> " + bookFileName);
                            initControll(book);
                        }
                    }
                }
            } else {
                Log.e("onFailure", "true");
                Toast.makeText(this, "Data not found, please try again...", Toast.LENGTH_SHORT).show();
                finish();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, "Missing data, please try again...", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Returns "" for a missing or JSON-null field; null is returned only when reading the value
     * throws.
     */
    public String getJsonString(JSONObject jso, String field) {
        if (jso.isNull(field)) {
            return "";
        }
        try {
            return jso.getString(field);
        } catch (Exception e) {
            Log.e("model", "Error parsing value");
        }
        return null;
    }

    /**
     * Returns 0 for a missing, JSON-null or unreadable field; getInt also accepts a numeric string
     * such as "1".
     */
    public int getJsonInt(JSONObject jso, String field) {
        if (jso.isNull(field)) {
            return 0;
        }
        try {
            return jso.getInt(field);
        } catch (Exception e) {
            Log.e("model", "Error parsing value");
        }
        return 0;

    }

    @SuppressLint("DefaultLocale")
    private void initControll(final Book item) {
        btn_update = findViewById(R.id.btn_update_book);
        // The update button appears only for a book that is flagged as having a newer version and
        // is already downloaded and present.
        if (item.getIs_update_book() == 1) { // A newer version of the book is available.
            if ((item.getIs_downloaded() == 1) && new File(Common.fileDir, bookFileName).exists()) {
                btn_update.setVisibility(View.VISIBLE);
                btn_update.setOnClickListener(new View.OnClickListener() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onClick(View v) {
                        if (NetworkHelper.isOnline(DetailActivity.this)) {
                            bookUpdatedAlert(item);
                        } else {
                            Toast.makeText(DetailActivity.this, "No Internet Connection.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }
        TextView authorName = findViewById(R.id.writer_name);
        authorName.setText(item.getAuthor());

        TabLayout tabLayout = findViewById(R.id.tabLayout);
        ViewPager viewPager = findViewById(R.id.pager);
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        // The two tabs get the description and the book id; the adapter keeps the order in which
        // they are added.
        adapter.addFragment(IntroductionFragment.newInstance(item.getDescription()), "Introduction");
        adapter.addFragment(CommentFragment.newInstance(item.getId()), "Comments");
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);

        //== Picasso ==
        progressBar = findViewById(R.id.progressBar);
        Picasso.get()
                .load(Common.imgPath + "320x420/" + item.getFront_img())
                .placeholder(R.drawable.white_bg)
                .into(findViewById(R.id.book_image), new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        Log.e("TAG", "onSuccess");
                    }

                    @Override
                    public void onError(Exception e) {
                        Log.e("TAG", "onError->" + e.getMessage());
                        // On a failed cover load, the same request is tried once more, without a
                        // callback, so a second failure is not retried.
                        Picasso.get()
                                .load(Common.imgPath + "320x420/" + item.getFront_img())
                                .placeholder(R.drawable.white_bg)
                                .into((ImageView) findViewById(R.id.book_image));
                    }
                });

        // == Action For Read or Download Button ==
        btn_download = findViewById(R.id.btn_download_read);
        if ((item.getIs_downloaded() == 1) && new File(Common.fileDir, bookFileName).exists()) {
            btn_download.setText(R.string.label_read);
        } else {
            btn_download.setText(R.string.label_download);
        }

        btn_download.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onClick(View v) {
                if ((item.getIs_downloaded() == 1) && new File(Common.fileDir, bookFileName).exists()) {
                    char[] password = "PASSWORD_PLACEHOLDER".toCharArray();
                    try {
                        byte[] keyEnc = ENC_Utils.generateKey(password, ENC_Utils.generateSalt());
                        byte[] BooksFile = ENC_Utils.decodeFile(keyEnc, Common.fileDir + "/" + bookFileName);
                        File bookPath = temp_file(bookFileName, BooksFile);
                        // The extension is everything from the last dot; a name with no dot makes
                        // substring(-1) throw, which the catch below turns into the "could not be
                        // opened" toast.
                        String extension = bookFileName.substring(bookFileName.lastIndexOf("."));
                        if (extension.equals(".pdf")) {
                            openPDFBook(bookPath);
                            return;
                        } else {
                            Log.e("DetailActivity", "openEpubBook-> " + bookPath);
                            findViewById(R.id.openProgressBar).setVisibility(View.VISIBLE);
                            // The button stays disabled while the reader opens; onResume enables
                            // it again when the user comes back.
                            btn_download.setEnabled(false);
                            openEpubBook(bookPath, false, item.getIs_book_kavya());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(DetailActivity.this, "Book could not be opened, please try again...", Toast.LENGTH_SHORT).show();
                    }
                    Log.d("openEpubBook", "-> 2");
                } else {
                    // == Condition if network is not available then we show No Internet Connection toast ==
                    if (NetworkHelper.isOnline(DetailActivity.this)) {
                        if (Common.fileDir.exists()) {

                            // Only one download at a time is allowed; the check uses the id from
                            // the latest broadcast.
                            if (PRDownloader.getStatus(downloadId) == Status.RUNNING) {
                                Toast.makeText(DetailActivity.this, "Already Book is downloading, please wait sometime.", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            File file = new File(Common.fileDir, bookFileName);
                            // A leftover partial file is deleted before downloading, but only when
                            // the name has no ".." segment.
                            if (!hasParentSegment(bookFileName) && file.exists()) {
                                Log.e("TAG", "file: " + file);
                                if (file.delete()) {
                                    Log.e("TAG", "File API file deleted");
                                } else {
                                    Log.e("TAG", "File API file not deleted");
                                }
                            }
                            btn_download.setEnabled(false);
                            btn_download.setText(R.string.label_downloading);
                            progressBar.setIndeterminate(true);
                            progressBar.setVisibility(View.VISIBLE);
                            downloadFile();

                        } else {
                            // When the books folder is missing, this tap only asks for storage
                            // permission and creates the folder; the user must tap again to start
                            // the download.
                            Log.e("File", "Dir dose not exists");
                            isPermissionGranted();
                            boolean mkdir = Common.fileDir.mkdirs();
                            if (mkdir) {
                                Log.e("File", "Dir mkdir");
                            } else {
                                Log.e("File", "Dir dose not mkdir");
                            }
                        }
                        Log.e("TAG", "fileDir: " + Common.fileDir);
                    } else {
                        Toast.makeText(DetailActivity.this, "No Internet Connection.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    //= Update Book before Show this Alert =
    private void bookUpdatedAlert(final Book book) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("Do you want to update this Book?");
        alertDialog.setMessage("if yes, your favourite, bookmark and highlight data will be deleted.");
        // The negative button carries the "Yes" label and runs the update; the positive one,
        // labelled "No", only dismisses the dialog.
        alertDialog.setNegativeButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                if (NetworkHelper.isOnline(DetailActivity.this)) {
                    if (Common.fileDir.exists()) {
                        // == Check book file name exists if exists then delete book file. ==
                        File file = new File(Common.fileDir, book.getBooks_file());
                        File fav_file = new File(Common.fav_fileDir, book.getBooks_file());
                        // Both deletions below are skipped for a name containing a ".." segment.
                        boolean isPlainName = !hasParentSegment(book.getBooks_file());
                        if (isPlainName && fav_file.exists()) {
                            if (fav_file.delete()) {
                                Log.e("TAG", "deleted file");
                            } else {
                                Log.e("TAG", "can not delete file");
                            }
                        }
                        if (isPlainName && file.exists()) {
                            if (file.delete()) {
                                Log.e("TAG", "file deleted");
                            } else {
                                Log.e("TAG", "file not deleted");
                            }
                        }
                        // == Remove selected book id from Bookmark, CurrentChapter Seen, Read Locator, High Light then Download Book from URl ==
                        DbAdapter.removeAllBookmarkChapter(book.getBooks_file());
                        DbAdapter.removeAllSeenChapter(book.getBooks_file());
                        DbAdapter.removeAllReadLocator(book.getBooks_file());
                        String name = file.getName();
                        int pos = name.lastIndexOf(".");
                        // For example, "book.epub" gives "book", while ".hidden" (dot at position
                        // 0) and "book." (dot at the end) are kept whole.
                        String fileName = (pos > 0 && pos < (name.length() - 1)) // If '.' is found.
                                ? name.substring(0, pos)
                                : name;
                        DbAdapter.removeAllHighLight(fileName);
                        // Hides the update button before starting the download; it stays hidden
                        // until the screen is rebuilt.
                        btn_update.setVisibility(View.INVISIBLE);

                        btn_download.setEnabled(false);
                        btn_download.setText(R.string.label_downloading);
                        progressBar.setIndeterminate(true);
                        progressBar.setVisibility(View.VISIBLE);
                        downloadFile();
                    } else {
                        Log.e("File", "Dir dose not exists");
                        isPermissionGranted();
                        boolean mkdir = Common.fileDir.mkdirs();
                        if (mkdir) {
                            Log.e("File", "Dir mkdir");
                        } else {
                            Log.e("File", "Dir dose not mkdir");
                        }
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
                }
            }
        });
        alertDialog.setPositiveButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    private void isPermissionGranted() {
        // Asks for write storage with request code 111 when it is not already granted; results
        // come back through the EasyPermissions callbacks below.
        String[] perms = {WRITE_EXTERNAL_STORAGE};
        if (!EasyPermissions.hasPermissions(this, perms)) {
            Log.e("Permission", "Don't All granted");
            EasyPermissions.requestPermissions(this, getString(R.string.app_name) + " " + getString(R.string.rationale_storage),
                    111, perms);
        } else {
            Log.e("Permission", "All granted");
        }
    }

    /**
     * Writes the decrypted bytes to a path made by appending the name directly to java.io.tmpdir.
     * A null name, a name with a ".." segment or a write error gives null; the callers' next use
     * of the null value then throws, and their catch blocks show the "could not be opened" toast.
     */
    public File temp_file(String file_name, byte[] BooksFile) {
        try {
            File file;
            if (file_name == null || hasParentSegment(file_name)) {
                throw new IOException("Invalid book file name: " + file_name);
            }
            String tempDir = System.getProperty("java.io.tmpdir");
            file = new File(tempDir + file_name);
            FileOutputStream out = new FileOutputStream(file);
            out.write(BooksFile);
            out.close();
            return file;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }


    private boolean hasStoragePermission() {
        return EasyPermissions.hasPermissions(this, WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Splits on both slash kinds and reports true only when a segment is exactly "..": "a/../b" is
     * true, "..book.epub" is false, and null is false.
     */
    private static boolean hasParentSegment(String name) {
        if (name == null) {
            return false;
        }
        for (String part : name.split("[/\\\\]")) {
            if (part.equals("..")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing if the temp file is missing; otherwise passes its path and the book title to
     * WebViewActivity. It reads item, so it is only reached when item is set.
     */
    private void openPDFBook(File bookPath) {
        if (bookPath.exists()) {
            Log.e("TAG", "file-> " + bookPath);
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("file", bookPath.toString());
            intent.putExtra("title", item.getTitle());
            startActivity(intent);
        }
    }

    public void openEpubBook(File bookPath, boolean isShowRead, int is_kavya) {
        // The locator lookup key is the temp file's name with its first five characters removed.
        String fileName = bookPath.getName().substring(5);

        ReadLocator readLocator = getLastReadPosition(fileName);
        Log.e("DetailActivity", "-> ReadPosition = " + readLocator.toJson());
        Log.e("openEpubBook", "-> " + bookPath.getName().substring(5));

        Config config = AppUtil.getSavedConfig(getApplicationContext());

        // Falls back to a fresh Config when none has been saved.
        if (config == null) config = new Config();

        config.setAllowedDirection(Config.AllowedDirection.VERTICAL_AND_HORIZONTAL);
        Log.d("openEpubBook", "-> 4");
        // In bookmark mode the stored position is replaced by a locator pointing at the intent's
        // "book_href" extra.
        if (isShowRead) {
            String bookPosition = getIntent().getStringExtra("book_href");
            readLocator = new ReadLocator("", bookPosition, 0L, new Locations());
        }
        config.setIs_kavya(is_kavya);
        folioReader.setReadLocator(readLocator)
                .setConfig(config, true)
                .openBook(bookPath.getPath(), isShowRead);

        Log.d("openEpubBook", "-> 6");
    }

    /**
     * Uses the position stored for this file name, or the bundled default locator JSON when the
     * stored value is empty.
     */
    private ReadLocator getLastReadPosition(String fileName) {
        String Assets_locator = "Locators/LastReadLocators/last_read_locator_1.json";
        String lastReadLocator = loadAssetTextAsString(Assets_locator);
        String DB_locator = ReadLocatorTable.getReadLocator(fileName);
        ReadLocator readLocator;
        if (DB_locator.equals("")) {
            readLocator = ReadLocator.fromJson(lastReadLocator);
        } else {
            readLocator = ReadLocator.fromJson(DB_locator);
        }
        return readLocator;
    }

    @Nullable
    private String loadAssetTextAsString(String name) {
        BufferedReader in = null;
        try {
            StringBuilder buf = new StringBuilder();
            InputStream is = getAssets().open(name);
            in = new BufferedReader(new InputStreamReader(is));

            String str;
            boolean isFirst = true;
            while ((str = in.readLine()) != null) {
                if (isFirst)
                    isFirst = false;
                else
                    buf.append('\n');

                buf.append(str);
            }
            return buf.toString();
        } catch (IOException e) {
            Log.e("HomeActivity", "Error opening asset " + name);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e("HomeActivity", "Error closing asset " + name);
                }
            }
        }

        return null;
    }

    //Download File by Service
    private void downloadFile() {
        //For service
        try {
            // The whole book is passed to the service, which then reports progress, completion or
            // failure through the broadcasts handled by the receiver.
            Intent intent = new Intent(DetailActivity.this, MyDownloadService.class);
            intent.putExtra("bookItem", item);
            startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //==For Run Time Permission ==
    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        Log.e("Permission", "onPermissionsGranted:" + requestCode + ":" + perms.size());
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        Log.e("Permission", "onPermissionsDenied:" + requestCode + ":" + perms.size());

        // Check whether the user denied any permissions and checked "NEVER ASK AGAIN."
        // This will display a dialog directing them to enable the permission in app settings.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            Log.e("Permission", "onPermissionsDenied: " + perms.get(0));
            new AppSettingsDialog.Builder(this)
                    .setRationale(getString(R.string.app_name) + " " + getString(R.string.rationale_storage))
                    .build()
                    .show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Returning from the settings screen shows whether storage permission is now held.
        if (requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {
            // User returned from the app settings screen.
            String yes = getString(R.string.yes);
            String no = getString(R.string.no);

            Toast.makeText(this,
                    getString(R.string.returned_from_app_settings_to_activity,
                            hasStoragePermission() ? yes : no), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A shared flag set elsewhere asks this screen to close; it is cleared here so it fires
        // only once.
        if (Constants.isHome) {
            Constants.isHome = false;
            finish();
        }

        Log.e(LOG_TAG, "-> onResume -> ");
        // Registered on every resume and paired with the unregister in onPause, so each register
        // is matched by one unregister.
        registerReceiver(receiver, mIntentFilter);
        findViewById(R.id.openProgressBar).setVisibility(View.INVISIBLE);
        // Re-enables the button that was disabled while the reader opened.
        findViewById(R.id.btn_download_read).setEnabled(true);

        // The label is refreshed only once a book is loaded, which in notification mode happens
        // only after the response arrives.
        if (item != null) {
            if ((item.getIs_downloaded() == 1) && new File(Common.fileDir, bookFileName).exists()) {
                btn_download.setText(R.string.label_read);
            } else {
                btn_download.setText(R.string.label_download);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e(LOG_TAG, "-> onPause -> ");
        unregisterReceiver(receiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e(LOG_TAG, "-> onDestroy -> ");
    }

    // Receives download progress, completion and failure from the download service
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle b = intent.getExtras();
            if (b != null) {
                // Every broadcast updates downloadId, even when it is for another file.
                downloadId = b.getInt("id");
                String fileName = b.getString("filename");
                // Broadcasts for other books' files are ignored.
                if (fileName != null && fileName.equals(item.getBooks_file())) {
                    if (intent.getAction().equals("progress")) {
                        if (Status.RUNNING == PRDownloader.getStatus(downloadId)) {
                            int status = intent.getIntExtra("progress", 0);
                            // Progress switches the bar from indeterminate to a real value only
                            // when the downloader reports the download as running and the value is
                            // above 0.
                            if (status > 0) {
                                progressBar.setVisibility(View.VISIBLE);
                                btn_download.setText(R.string.label_downloading);
                                progressBar.setIndeterminate(false);
                                progressBar.setProgress(status);
                            }
                        }
                    } else if (intent.getAction().equals("result")) {
                        // download is completed
                        Log.d("Download", "Completed");
                        btn_download.setEnabled(true);
                        progressBar.setVisibility(View.INVISIBLE);
                        btn_download.setText(R.string.label_read);
                        // Marks the book downloaded in memory, so the next tap takes the read
                        // branch.
                        item.setIs_downloaded(1);
                    } else if (intent.getAction().equals("failed")) {
                        Log.d("DetailActivity", "Download->  Failed");
                        btn_download.setEnabled(true);
                        btn_download.setText(R.string.label_download);
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This method is called whenever an item in your options menu is selected.
        onBackPressed();
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onFolioReaderClosed() {
    }

    @Override
    public void saveReadLocator(ReadLocator readLocator) {
        Log.e(LOG_TAG, "-> saveReadLocator -> " + readLocator.toJson());
        // Passes bookFileName and the locator JSON to the table; the lookup in openEpubBook uses
        // the key derived from the temp file's name instead.
        ReadLocatorTable.saveReadLocatorIfNotExists(bookFileName, readLocator.toJson());
    }
}
