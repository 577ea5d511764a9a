/*
 * Callbacks for list events: a chosen Book, two position-based removals by adapter index, and an
 * extra string item.
 */
package us.dorviro.satsangbooks.screens.listener;

import com.folioreader.model.Book;

public interface RecyclerViewClickListener {

    void onItemClick(Book book);

    void onItemDelete(int position);

    void onItemRemoveFav(int position);

    void onExtraItem(String item);
}
