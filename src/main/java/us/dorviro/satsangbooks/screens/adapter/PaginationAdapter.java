/*
 * Keeps its own growing list of comments and appends each loaded page at the end. It tells the
 * RecyclerView only about the inserted range, so rows already shown are not rebound. Each row
 * shows the commenter's name, the text and the creation time as the server sent them.
 */
package us.dorviro.satsangbooks.screens.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import us.dorviro.satsangbooks.screens.R;
import us.dorviro.satsangbooks.screens.model.Comment;

/**
 * The comments of a book, page after page as they are loaded.
 */
public class PaginationAdapter extends RecyclerView.Adapter<PaginationAdapter.CommentHolder> {
    private final Context context;
    /**
     * Owned by the adapter and only appended to by addAll; callers hand pages in and never get
     * this list back.
     */
    private final List<Comment> comments = new ArrayList<>();

    public PaginationAdapter(Context context) {
        this.context = context;
    }

    public void addAll(List<Comment> page) {
        // The start index is taken before adding; for example, 20 comments followed by a page of
        // 10 report positions 20 to 29 as inserted, and an empty page reports an empty range.
        int start = comments.size();
        comments.addAll(page);
        notifyItemRangeInserted(start, page.size());
    }

    @NonNull
    @Override
    public CommentHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new CommentHolder(LayoutInflater.from(context).inflate(R.layout.item_comment, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull CommentHolder holder, int position) {
        Comment comment = comments.get(position);
        // Fields are shown as received; a null text leaves the view empty.
        holder.userName.setText(comment.getUserName());
        holder.commentText.setText(comment.getCommentText());
        holder.createdAt.setText(comment.getCreatedAt());
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    static class CommentHolder extends RecyclerView.ViewHolder {
        final TextView userName;
        final TextView commentText;
        final TextView createdAt;

        CommentHolder(View view) {
            super(view);
            userName = view.findViewById(R.id.user_name);
            commentText = view.findViewById(R.id.comment_text);
            createdAt = view.findViewById(R.id.created_at);
        }
    }
}
