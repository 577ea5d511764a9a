/*
 * Binds each Book of a list shared with its owner to a row with a cover loaded by Picasso, the
 * title, a favourite check box, and delete and extra-fields buttons. Taps are forwarded to a
 * RecyclerViewClickListener. Favourite toggles and deletions are written to BookTable before the
 * listener is told. A deletion also removes the downloaded file, and the listener must take the
 * book out of the shared list before the adapter reports the removal.
 */
package us.dorviro.satsangbooks.screens.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.folioreader.model.Book;
import com.folioreader.model.sqlite.BookTable;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

import us.dorviro.satsangbooks.screens.Common;
import us.dorviro.satsangbooks.screens.R;
import us.dorviro.satsangbooks.screens.listener.RecyclerViewClickListener;

/**
 * Book rows: cover, title, delete, favourite and extra-fields actions. The list is shared with the
 * caller, which removes a deleted book from it in onItemDelete.
 */
public class BooksAdapter extends RecyclerView.Adapter<BooksAdapter.BookHolder> {
    private final Context context;
    private final ArrayList<Book> books;
    /**
     * Not set by the constructor; setListener must be called before any row is tapped, since each
     * click handler calls it.
     */
    private RecyclerViewClickListener listener;

    public BooksAdapter(Context context, ArrayList<Book> books) {
        this.context = context;
        this.books = books;
    }

    public void setListener(RecyclerViewClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public BookHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new BookHolder(LayoutInflater.from(context).inflate(R.layout.item_book, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull BookHolder holder, int position) {
        Book book = books.get(position);
        // Covers come from the 320x420 size folder, so front_img "a.jpg" loads imgPath +
        // "320x420/a.jpg"; the white placeholder shows until it arrives, also on recycled rows.
        Picasso.get().load(Common.imgPath + "320x420/" + book.getFront_img())
                .placeholder(R.drawable.white_bg).into(holder.cover);
        holder.title.setText(book.getTitle());
        holder.fav.setChecked(book.getIs_fav() == 1);
        // The extra button is hidden when the book has no extra-field text.
        holder.extra.setVisibility(TextUtils.isEmpty(book.getExtraArray()) ? View.GONE : View.VISIBLE);

        // Handlers are set again on each bind so they capture this row's book, not the one a
        // recycled holder showed before.
        holder.itemView.setOnClickListener(v -> listener.onItemClick(book));
        holder.extra.setOnClickListener(v -> listener.onExtraItem(book.getId()));
        holder.fav.setOnClickListener(v -> {
            // By the time the click handler runs, the check box has already toggled, so its new
            // state is what gets stored.
            book.setIs_fav(holder.fav.isChecked() ? 1 : 0);
            BookTable.updatedBook(book);
            // Only unchecking notifies the listener, with the current adapter position so that
            // rows shifted by earlier removals still report the right index.
            if (!holder.fav.isChecked()) {
                listener.onItemRemoveFav(holder.getAdapterPosition());
            }
        });
        holder.delete.setOnClickListener(v -> {
            // The position is read before the listener changes the shared list, because
            // notifyItemRemoved needs the index the book had.
            int pos = holder.getAdapterPosition();
            // The result of the delete is ignored, so the book is marked as not downloaded even
            // when no file was there.
            new File(Common.fileDir, book.getBooks_file()).delete();
            book.setIs_downloaded(0);
            BookTable.updatedBook(book);
            // onItemDelete must remove the book from the shared list before notifyItemRemoved, or
            // the item count would no longer match the rows.
            listener.onItemDelete(pos);
            notifyItemRemoved(pos);
        });
    }

    @Override
    public int getItemCount() {
        return books.size();
    }

    static class BookHolder extends RecyclerView.ViewHolder {
        final ImageView cover;
        final TextView title;
        final CheckBox fav;
        final View delete, extra;

        BookHolder(View view) {
            super(view);
            cover = view.findViewById(R.id.iv_cover);
            title = view.findViewById(R.id.tv_title);
            fav = view.findViewById(R.id.cb_fav);
            delete = view.findViewById(R.id.btn_delete);
            extra = view.findViewById(R.id.btn_extra);
        }
    }
}
