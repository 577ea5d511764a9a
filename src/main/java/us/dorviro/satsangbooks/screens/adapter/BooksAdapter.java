package us.dorviro.satsangbooks.screens.adapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.gallelio.model.Book;
import java.util.ArrayList;
import us.dorviro.satsangbooks.screens.listener.RecyclerViewClickListener;


// SKELETON: to be written (issue 5)
public class BooksAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public BooksAdapter(Context context, ArrayList<Book> books) {
    }

    public void setListener(RecyclerViewClickListener listener) {
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
    }

    @Override
    public int getItemCount() {
        return 0;
    }
}
