/*
 * Lists the user's books from the local BookTable in a two-column grid and lets them narrow the
 * list by tags. onResume reloads the list with the current tag filter and tells the host activity,
 * through FragmentListener, how many books are shown. The filter dialog labels each tag from
 * MainActivity.tagList with its book count and keeps its check marks in selectedTags. OK turns
 * those marks into filterListing and reloads. filterListing and selectedTags are the state shared
 * between the dialog and loadData.
 */
package us.dorviro.satsangbooks.screens.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.folioreader.model.Book;
import com.folioreader.model.sqlite.BookMarkTable;
import com.folioreader.model.sqlite.BookTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import us.dorviro.satsangbooks.screens.R;
import us.dorviro.satsangbooks.screens.activity.MainActivity;
import us.dorviro.satsangbooks.screens.adapter.BooksAdapter;
import us.dorviro.satsangbooks.screens.listener.FragmentListener;
import us.dorviro.satsangbooks.screens.listener.RecyclerViewClickListener;

/**
 * Context and listener come from onAttach; the grid view is created in onCreateView.
 */
public class MyBooksFragment extends Fragment {
    private static final String TAG = "MyBooksFragment";
    private RecyclerView rv_my_books;
    private FragmentListener mListener;
    private View view;
    /**
     * Tag names of the active filter; it persists across resumes and is applied again on each
     * reload.
     */
    private ArrayList<String> filterListing = new ArrayList<>();
    private Context context;
    /**
     * Check state for the filter dialog, indexed in parallel with MainActivity.tagList. The
     * AlertDialog writes checks into this array directly, which is why its multi-choice listener
     * is empty.
     */
    private boolean[] selectedTags;
    private BooksAdapter booksAdapter;

    public MyBooksFragment() {
        Log.e(TAG, "Constructor-> ");
    }

    public static MyBooksFragment newInstance() {
        return new MyBooksFragment();
    }

    /**
     * Keeps the context for database loads and the dialog; the listener is set only when the host
     * implements FragmentListener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.e(TAG, "onAttach-> ");
        try {
            this.context = context;
            if (context instanceof FragmentListener) {
                mListener = (FragmentListener) context;
            }
        } catch (ClassCastException e) {
            Log.e(TAG, "Fragment-> Error to set listener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Log.e(TAG, "onCreate-> ");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e(TAG, "onCreateView-> ");
        view = inflater.inflate(R.layout.fragment_my_books, container, false);
        rv_my_books = view.findViewById(R.id.rv_my_books);
        rv_my_books.setLayoutManager(new GridLayoutManager(getActivity(), 2, GridLayoutManager.VERTICAL, false));
        // Sized from the tag list each time the view is created, so it must match
        // MainActivity.tagList when the dialog loops over both.
        selectedTags = new boolean[MainActivity.tagList.size()];
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e(TAG, "onResume-> ");
        // Reloading on every resume picks up database changes made elsewhere, such as books added
        // or removed while another screen was open.
        loadData(filterListing, context);
    }

    /**
     * Queries the books matching the filter, swaps in a new adapter and shows the error text when
     * nothing matches.
     */
    private void loadData(ArrayList<String> filter, Context context) {
        ArrayList<Book> books = BookTable.getFilterBook(MainActivity.email, MainActivity.adminEmail, filter, 1, context);
        Log.e(TAG, "loadData books-> " + books);
        if (books.isEmpty()) {
            view.findViewById(R.id.tv_error).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.tv_error).setVisibility(View.INVISIBLE);
        }
        // A new adapter is built on every load, so the click listener below must be attached again
        // each time.
        booksAdapter = new BooksAdapter(getActivity(), books);
        rv_my_books.setAdapter(booksAdapter);
        // Reports the count shown to the host, for example to label a tab.
        if (mListener != null) {
            mListener.setMyBookCount(books.size());
        }

        booksAdapter.setListener(new RecyclerViewClickListener() {
            @Override
            public void onItemClick(Book book) {
                mListener.setOnClickItem(book);
            }

            @Override
            public void onItemRemoveFav(int pos) {
                Log.e(TAG, "onItemRemoveFav-> ");
            }

            @Override
            public void onItemDelete(int pos) {
                // Drops the row from the list loaded here and switches the empty message according
                // to what is left.
                books.remove(pos);
                if (books.isEmpty()) {
                    view.findViewById(R.id.tv_error).setVisibility(View.VISIBLE);
                } else {
                    view.findViewById(R.id.tv_error).setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onExtraItem(String bookId) {
                mListener.setExtraField(bookId);
            }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            Log.e(TAG, "setUserVisibleHint-> ");
            // Detaching and reattaching rebuilds the view, which runs onCreateView and onResume
            // again and so reloads the list each time the page becomes visible.
            getFragmentManager().beginTransaction().detach(this).attach(this).commit();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The title is rebuilt each time the menu is prepared, so the count shown stays current.
        int bookmarkCount = BookMarkTable.getBookmarkCount("");
        menu.findItem(R.id.action_bookmark).setTitle(String.format(Locale.US, "Bookmark List (%d)", bookmarkCount));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_all_book, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_filter:
                showDialogSortMyBook();
                return true;

            default:
                // Returning false leaves other menu items to be handled elsewhere.
                return false;
        }
    }

    private void showDialogSortMyBook() {
        CharSequence items[] = new CharSequence[MainActivity.tagList.size()];
        // plain tag names, parallel to the labelled items
        String[] tagNames = new String[MainActivity.tagList.size()];
        int i = 0;

        // For a tag "poems" with 4 matching books the label becomes "poems (4)". tagNames keeps
        // the bare name for filtering, and each check box starts from whether that tag is already
        // in the filter.
        for (String tag : MainActivity.tagList) {
            ArrayList<String> tagFilter = new ArrayList<>();
            tagFilter.add(tag);
            int count = BookTable.getCountBookTag(MainActivity.email, MainActivity.adminEmail, tagFilter, 1);
            items[i] = tag + " (" + count + ")";
            tagNames[i] = tag;
            selectedTags[i] = filterListing.contains(tag);
            i++;
            tagFilter.clear();
        }
        Log.e(TAG, "showDialogSortMyBook-> " + Arrays.toString(items));
        // Null button listeners here, replaced in onShow, stop the dialog from closing by itself;
        // Reset and Select All can then change checks while it stays open.
        AlertDialog dialog = new AlertDialog.Builder(context, R.style.StyledDialog).setTitle(getResources().getString(R.string.text_title_dialog_sort_by_book))
                .setPositiveButton(android.R.string.ok, null) //Set to null. We override the onclick
                .setNegativeButton("Reset", null)
                .setNeutralButton("Select All", null)
                .setMultiChoiceItems(items, selectedTags, new DialogInterface.OnMultiChoiceClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int position, boolean checked) {
                    }
                }).create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialogInterface) {
                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Rebuilds the filter from scratch out of the checked flags; with nothing
                        // checked the filter is empty.
                        filterListing.clear();
                        for (int i = 0; i < MainActivity.tagList.size(); i++) {
                            if (selectedTags[i]) {
                                filterListing.add(tagNames[i]);
                            }
                        }
                        loadData(filterListing, context);
                        dialog.dismiss();
                    }
                });

                Button e = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                e.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Checking rows in code does not update the array, so each row's view and
                        // its selectedTags entry are set together to stay in step.
                        for (int i = 0; i < items.length; i++) {
                            dialog.getListView().setItemChecked(i, false);
                            selectedTags[i] = false;
                        }
                    }
                });

                Button n = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                n.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        for (int i = 0; i < items.length; i++) {
                            dialog.getListView().setItemChecked(i, true);
                            selectedTags[i] = true;
                        }
                    }
                });
            }
        });

        dialog.show();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener stops later count updates from reaching a detached host; loadData
        // checks it for null before reporting.
        mListener = null;
    }
}
