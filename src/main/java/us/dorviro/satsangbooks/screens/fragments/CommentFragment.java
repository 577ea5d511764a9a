/*
 * Shows a paged list of comments for one book and lets the user post a new one. onCreateView sets
 * up the list, builds the Retrofit client and fetches the first page at offset 0. A scroll
 * listener then requests further pages, passing the current item count as the offset, and every
 * result is appended to the same PaginationAdapter. The isLoading flag is shared by the scroll
 * listener and the page callbacks so that one next-page request runs at a time. Posting goes
 * through a dialog that asks for a mobile number only when none is stored in preferences, and a
 * successful post triggers one more next-page fetch.
 */
package us.dorviro.satsangbooks.screens.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.folioreader.Constants;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import us.dorviro.satsangbooks.screens.R;
import us.dorviro.satsangbooks.screens.activity.MainActivity;
import us.dorviro.satsangbooks.screens.adapter.PaginationAdapter;
import us.dorviro.satsangbooks.screens.listener.RetrofitInterface;
import us.dorviro.satsangbooks.screens.model.Comment;
import us.dorviro.satsangbooks.screens.model.Data;

public class CommentFragment extends Fragment {

    /**
     * Bundle key under which newInstance stores the book id and onCreateView reads it back.
     */
    private static final String ARG_BOOK_ID = "bookId";
    private RecyclerView rv_comment;
    private LinearLayoutManager linearLayoutManager;
    private PaginationAdapter adapter;
    /**
     * Page size sent with every comment request, so each fetch asks for at most 10 rows after the
     * given offset.
     */
    private int item_count = 10;
    /**
     * True while a next-page request is pending. It is set before loadNextPage or the post-comment
     * reload, and cleared by their callbacks or when the scroll listener sees the item count grow.
     */
    private boolean isLoading = false;
    /**
     * Number of rows left below the visible ones at which the next page is requested; with 0 the
     * fetch starts only once the last loaded row is on screen.
     */
    private int visibleThreshold = 0;
    /**
     * Item count recorded when a page was last seen to arrive, so the scroll listener can tell
     * that the list has grown since the request went out.
     */
    private int previous_total = 0;
    private String bookId;
    private ProgressBar progressBar;
    private ProgressBar bottomProgressBar;
    /**
     * Holds the first page's rows; onFailure checks it to decide whether to show the empty
     * message.
     */
    private List<Comment> rowsArrayList = new ArrayList<>();
    private TextView noCommentMsg;
    private RetrofitInterface retrofitInterface;

    public CommentFragment() {
    }

    /**
     * The book id travels in the arguments bundle, so the fragment can be recreated by the system
     * with its default constructor and still read it.
     */
    public static CommentFragment newInstance(String bookId) {
        CommentFragment fragment = new CommentFragment();
        Bundle args = new Bundle();
        args.putString(ARG_BOOK_ID, bookId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_comment, container, false);

        // With no arguments bookId stays null and is sent as null to both API calls.
        if (getArguments() != null) {
            if (getArguments().containsKey(ARG_BOOK_ID)) {
                bookId = getArguments().getString(ARG_BOOK_ID);
            }
        }

        rv_comment = view.findViewById(R.id.rv_comment);
        progressBar = view.findViewById(R.id.main_progress);
        bottomProgressBar = view.findViewById(R.id.bottom_progress);
        noCommentMsg = view.findViewById(R.id.no_cooment_msg);

        adapter = new PaginationAdapter(getActivity());
        linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        rv_comment.setLayoutManager(linearLayoutManager);
        rv_comment.setItemAnimator(new DefaultItemAnimator());
        rv_comment.setAdapter(adapter);

        // The client is built before loadFirstPage and the scroll listener, because both reach
        // retrofitInterface through callCommentApi.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://api.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        retrofitInterface = retrofit.create(RetrofitInterface.class);

        loadFirstPage();

        rv_comment.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int visibleItemCount = linearLayoutManager.getChildCount();
                int totalItemCount = linearLayoutManager.getItemCount();
                int firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();

                // Only downward scrolls (positive dy) can trigger a fetch; scrolling up never
                // loads more.
                if (dy > 0) {
                    // A larger total than the one last recorded means the pending page has
                    // arrived, so loading is released and the new total becomes the baseline.
                    if (isLoading && totalItemCount > previous_total) {
                        isLoading = false;
                        previous_total = totalItemCount;
                    }
                    // Example: 10 rows loaded, 5 visible, first visible at position 5: 10 - 5 = 5
                    // <= 5 + 0, so the next page is requested with offset 10.
                    if (!isLoading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
                        isLoading = true;
                        loadNextPage(totalItemCount);
                        Log.e("TAG", "loadNextPage: " + totalItemCount);
                    }
                }
            }
        });

        FloatingActionButton add_comment_fab = view.findViewById(R.id.add_comment);
        add_comment_fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddCommentDialog(getActivity());
            }
        });

        return view;
    }

    private void loadFirstPage() {
        Log.e("TAG", "loadFirstPage: " + 0);
        // The first page always starts at offset 0; the main progress bar is hidden only once a
        // response with a body or a failure arrives.
        callCommentApi(0).enqueue(new Callback<Data>() {
            @Override
            public void onResponse(Call<Data> call, Response<Data> response) {
                if (response != null) {
                    if (response.body() == null) {
                        return;
                    }
                    Log.e("TAG", "loadFirstPage-> " + response.body().getSuccess().toString());
                    progressBar.setVisibility(View.GONE);
                    // The first page replaces the field's list rather than adding to it; an empty
                    // page shows the no-comment message instead of adding rows.
                    rowsArrayList = response.body().getComments();
                    if (rowsArrayList.size() > 0) {
                        adapter.addAll(rowsArrayList);
                    } else {
                        noCommentMsg.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onFailure(Call<Data> call, Throwable t) {
                t.printStackTrace();
                progressBar.setVisibility(View.GONE);
                // On failure the empty message appears only when no rows are held from an earlier
                // successful first page.
                if (rowsArrayList.size() > 0) {

                } else {
                    noCommentMsg.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void loadNextPage(int off_set) {
        Log.e("TAG", "loadNextPage: " + off_set);
        // The bottom spinner shows for the duration of the request and is hidden in both
        // callbacks.
        bottomProgressBar.setVisibility(View.VISIBLE);
        callCommentApi(off_set).enqueue(new Callback<Data>() {
            @Override
            public void onResponse(Call<Data> call, Response<Data> response) {
                if (response != null) {
                    if (response.body() == null) {
                        return;
                    }
                    Log.e("Comment onResponse", response.body().getSuccess().toString());
                    // Clearing isLoading here lets the next scroll fetch again even if the page
                    // came back empty and the item count never grew.
                    isLoading = false;
                    bottomProgressBar.setVisibility(View.INVISIBLE);
                    List<Comment> rowsArrayListNext = response.body().getComments();
                    if (rowsArrayListNext.size() > 0) {
                        adapter.addAll(rowsArrayListNext);
                    }

                }
            }

            @Override
            public void onFailure(Call<Data> call, Throwable t) {
                t.printStackTrace();
                isLoading = false;
                bottomProgressBar.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Offset-based paging: the offset is the number of rows already shown and item_count is the
     * page size.
     */
    private Call<Data> callCommentApi(int off_set) {
        return retrofitInterface.getComments(MainActivity.email, bookId, off_set, item_count);
    }

    /**
     * Builds and shows the add-comment dialog and sends the comment when its add button is
     * pressed; the dialog closes as soon as the request is queued.
     */
    private void showAddCommentDialog(final Context context) {
        TextInputEditText mobileEditText;
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setTitle("Add comment");
        dialog.setContentView(R.layout.dialog_input_layout);
        mobileEditText = dialog.findViewById(R.id.mobile_number);

        // A stored mobile number means the user has posted before, so the number field is hidden
        // and the stored value is reused.
        SharedPreferences pref = context.getSharedPreferences("SatsangBook", Context.MODE_PRIVATE);
        if (Objects.requireNonNull(pref.getString("mobile", "")).equals("")) {
            mobileEditText.setVisibility(View.VISIBLE);
        } else {
            mobileEditText.setVisibility(View.GONE);
        }
        // The dialog is shown only while the host activity is not finishing, so no window is
        // opened for an activity that is going away.
        if (!Objects.requireNonNull(getActivity()).isFinishing()) {
            dialog.show();
        }
        dialog.findViewById(R.id.add_comment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                TextInputEditText commentEditText = dialog.findViewById(R.id.commentEditText);
                // The number is checked only when its field is visible; a number shorter than 10
                // characters is refused with a toast and nothing is sent.
                if (mobileEditText.getVisibility() == View.VISIBLE) {
                    if (Objects.requireNonNull(mobileEditText.getText()).toString().isEmpty()) {
                        Toast.makeText(getActivity(), "Please Enter mobile number", Toast.LENGTH_LONG).show();
                        return;
                    } else if (mobileEditText.getText().length() < 10) {
                        Toast.makeText(getActivity(), "Please Enter valid mobile number", Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                if (Objects.requireNonNull(commentEditText.getText()).toString().isEmpty()) {
                    Toast.makeText(getActivity(), "Please Enter your comment", Toast.LENGTH_LONG).show();
                    return;
                }

                // Takes the stored number when one exists and otherwise the typed one, so a
                // hidden, empty field is never sent.
                String mobile = pref.getString("mobile", mobileEditText.getText().toString());
                String comment = commentEditText.getText().toString();

                callCommentApi(mobile, comment).enqueue(new Callback<Data>() {
                    @Override
                    public void onResponse(Call<Data> call, Response<Data> response) {
                        Log.e("TAG", "callCommentApi-> ");
                        if (response.body() == null || !response.body().getSuccess()) {
                            Toast.makeText(context, "Comment not added, please try again...", Toast.LENGTH_LONG).show();
                        } else {
                            // The typed number is saved only after the server reports success, so
                            // a failed first post asks for it again next time.
                            if (Objects.requireNonNull(pref.getString("mobile", "")).equals("")) {
                                pref.edit().putString("mobile", mobileEditText.getText().toString()).apply();
                            }
                            Toast.makeText(context, response.body().getMessage(), Toast.LENGTH_LONG).show();
                            // Marking loading first keeps the scroll listener from starting a
                            // second request while this one fetches rows after the current count,
                            // the same way a scroll would.
                            isLoading = true;
                            loadNextPage(linearLayoutManager.getItemCount());
                        }
                    }

                    @Override
                    public void onFailure(Call<Data> call, Throwable t) {
                        Log.e("TAG", "callCommentApi-> " + t.getMessage());
                        Toast.makeText(context, t.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
                // Dismissed right after queueing. The callbacks still use the captured context,
                // preferences and edit text to report the result and save the number.
                dialog.dismiss();
            }
        });
    }

    /**
     * Sends the book id, the user's email, the mobile number, the user name and the comment text
     * in one call to addComment.
     */
    private Call<Data> callCommentApi(String mobile, String comment) {
        Log.e("TAG", "callCommentApi: " + bookId + " - " + MainActivity.email + " - " + mobile + " - " + Constants.userName + " - " + comment);
        return retrofitInterface.addComment(bookId, MainActivity.email, mobile, Constants.userName, comment);
    }

}
