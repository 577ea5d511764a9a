package us.dorviro.satsangbooks.screens.adapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import us.dorviro.satsangbooks.screens.model.Comment;

// SKELETON: to be written (issue 5)
public class PaginationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public PaginationAdapter(Context context) {
    }

    public void addAll(List<Comment> comments) {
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
