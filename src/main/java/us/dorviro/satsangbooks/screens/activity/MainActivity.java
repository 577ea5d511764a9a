/*
 * Starts the app by reading the saved email and user name, showing the My Books fragment, then
 * fetching the book catalogue with Retrofit. saveBooks turns the reply back into a JSON string,
 * walks it with org.json, and hands each book to BookTable.saveBookIfNotExists. It also collects
 * the distinct tags into the static tagList. When that tag list changes, the fragment is replaced
 * so it is built again with the new tags. The activity is also the fragment's FragmentListener: it
 * opens DetailActivity for a chosen book and shows the bookmark and extra-field dialogs.
 */
package us.dorviro.satsangbooks.screens.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.folioreader.Constants;
import com.folioreader.model.Book;
import com.folioreader.model.BookmarkImpl;
import com.folioreader.model.sqlite.BookMarkTable;
import com.folioreader.model.sqlite.BookTable;
import com.folioreader.model.sqlite.DbAdapter;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import us.dorviro.satsangbooks.screens.R;
import us.dorviro.satsangbooks.screens.fragments.MyBooksFragment;
import us.dorviro.satsangbooks.screens.listener.FragmentListener;
import us.dorviro.satsangbooks.screens.listener.RetrofitInterface;

/**
 * Launcher: hosts My Books and refreshes the local catalogue from the server.
 */
public class MainActivity extends AppCompatActivity implements FragmentListener {
    private static final String TAG = "MainActivity";
    /**
     * Static and filled later: email from preferences in onCreate, adminEmail from the catalogue
     * reply; both read as empty strings until then.
     */
    public static String email = "", adminEmail = "";
    /**
     * Distinct tags over all catalogue books in first-seen order; empty until a successful reply
     * is parsed, then replaced as a whole list by saveBooks.
     */
    public static ArrayList<String> tagList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Initialised before the fragment is added and before any table call in this class.
        DbAdapter.initialize(this);
        setSupportActionBar(findViewById(R.id.toolbar));

        // Missing keys fall back to empty strings, so a user with nothing saved gets an empty
        // email and an empty user name.
        SharedPreferences prefs = getSharedPreferences("SatsangBook", MODE_PRIVATE);
        email = prefs.getString("email", "");
        Constants.userName = prefs.getString("name", "");

        // The local list is shown first and the catalogue is fetched in the background; saveBooks
        // may rebuild the fragment once new tags arrive.
        showBooks();
        loadCatalogue();
    }

    @Override
    protected void onResume() {
        super.onResume();
        invalidateOptionsMenu(); // the bookmark count may have changed in the reader
    }

    private void showBooks() {
        // commitAllowingStateLoss lets this also run from the network callback after the activity
        // state has been saved, accepting that the transaction may then be lost.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, MyBooksFragment.newInstance()).commitAllowingStateLoss();
    }

    private void loadCatalogue() {
        // A new Retrofit instance is built on each call; Retrofit requires the base address to end
        // with a slash.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://books.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        // On Android, Retrofit runs the request off the main thread and delivers onResponse and
        // onFailure on the main thread, so saveBooks may replace the fragment directly.
        retrofit.create(RetrofitInterface.class).getBookData().enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                // A null body, as with an error status, is dropped without a log; the body is
                // re-serialised with Gson because the interface returns a plain Object.
                if (response.body() != null) {
                    saveBooks(new Gson().toJson(response.body()));
                }
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                Log.e(TAG, "books list-> " + t.getMessage());
            }
        });
    }

    private void saveBooks(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            // A reply whose success flag is false leaves the database and tagList untouched; a
            // missing flag throws and is logged below.
            if (!jsonObject.getBoolean("success")) {
                return;
            }
            // Reading "data" with getString also yields the JSON text of a nested object, so this
            // parses whether the server nests the object or sends it as a string.
            JSONObject jObjData = new JSONObject(jsonObject.getString("data"));
            adminEmail = jObjData.getString("contact_email");
            JSONArray jsonArray = jObjData.getJSONArray("books");
            ArrayList<String> tags = new ArrayList<>();
            // Example: two books tagged [A, B] and [A] store the tag strings "A,B," and "A," and
            // give the tag list [A, B].
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonBook = jsonArray.getJSONObject(i);
                JSONArray array = jsonBook.getJSONArray("tags");
                // Each tag is followed by a comma, the last one included; a book with an empty
                // tags array stores an empty string.
                StringBuilder Tags = new StringBuilder();
                for (int x = 0; x < array.length(); x++) {
                    Tags.append(array.getString(x)).append(",");
                    if (!tags.contains(array.getString(x))) {
                        tags.add(array.getString(x));
                    }
                }
                // A null author or description becomes an empty string, and a missing
                // is_book_audio or is_kavya reads as 0 through optInt. Any other missing key
                // throws and abandons the rest of the list, while books handled before it stay
                // saved.
                BookTable.saveBookIfNotExists(new Book(
                        jsonBook.getString("id"),
                        jsonBook.getString("added_by"),
                        jsonBook.getString("title"),
                        jsonBook.isNull("author") ? "" : jsonBook.getString("author"),
                        jsonBook.getString("front_img"),
                        jsonBook.getString("books_file"),
                        jsonBook.isNull("description") ? "" : jsonBook.getString("description"),
                        jsonBook.optInt("is_book_audio"),
                        jsonBook.optInt("is_kavya"),
                        jsonBook.getString("extra_fields"),
                        jsonBook.getString("status"),
                        jsonBook.getString("book_updated_at"),
                        jsonBook.getString("created_at"),
                        jsonBook.getString("updated_at"),
                        Tags.toString(),
                        0,
                        0,
                        0,
                        jsonBook.getInt("border")));
            }
            // ArrayList.equals compares element by element in order, so the same tags in a new
            // order also count as a change and rebuild the fragment.
            if (!tags.equals(tagList)) {
                tagList = tags;
                showBooks(); // the fragment sizes its tag choices from tagList
            }
        } catch (JSONException e) {
            // A parse error stops the loop part way; books already saved remain, and tagList keeps
            // its previous value.
            Log.e(TAG, "books list-> " + e.getMessage());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the bookmark item is handled here; every other item falls through to the default
        // handling.
        if (item.getItemId() != R.id.action_bookmark) {
            return super.onOptionsItemSelected(item);
        }
        // The names array follows the list's order, so the index passed to the click handler maps
        // straight back to the bookmark that was tapped.
        ArrayList<BookmarkImpl> bookmarks = BookMarkTable.getAllBookmark("");
        String[] names = new String[bookmarks.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = bookmarks.get(i).getValue();
        }
        new AlertDialog.Builder(this).setTitle(R.string.action_bookmark).setItems(names, (dialog, which) -> {
            BookmarkImpl bookmark = bookmarks.get(which);
            // Opens DetailActivity in bookmark mode with the book file, its kavya flag and the
            // chapter href; as ReaderTest shows, that screen then starts the reader at the chapter
            // and finishes itself.
            startActivity(new Intent(this, DetailActivity.class)
                    .putExtra("isBookmark", true)
                    .putExtra("book_file", bookmark.getBookFile())
                    .putExtra("book_isKavya", bookmark.getIsKavya())
                    .putExtra("book_href", bookmark.getChapterHref()));
        }).show();
        return true;
    }

    @Override
    public void setOnClickItem(Book book) {
        startActivity(new Intent(this, DetailActivity.class).putExtra("bookItemId", book.getId()));
    }

    @Override
    public void setAllBookCount(int count) {
        // only My Books is hosted here
    }

    @Override
    public void setMyBookCount(int count) {
        // The fragment reports its count, which fills the placeholder of the my_books string; for
        // example, a count of 3 puts 3 into the title.
        getSupportActionBar().setTitle(getString(R.string.my_books, count));
    }

    @Override
    public void setExtraField(String bookId) {
        // The string id is parsed as an int for the lookup, so a non-numeric id throws
        // NumberFormatException.
        Book book = BookTable.getBook(Integer.parseInt(bookId), this);
        new AlertDialog.Builder(this).setTitle(book.getTitle()).setMessage(book.getExtraArray())
                .setPositiveButton(android.R.string.ok, null).show();
    }
}
