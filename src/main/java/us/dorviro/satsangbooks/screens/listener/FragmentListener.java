/*
 * Callbacks for reporting a selected Book, two separate book counts and an extra string to
 * whatever implements them.
 */
package us.dorviro.satsangbooks.screens.listener;

import com.folioreader.model.Book;

public interface FragmentListener {

    void setOnClickItem(Book book);

    void setAllBookCount(int count);

    void setMyBookCount(int count);

    void setExtraField(String from);
}
