/*
 * Carries one book record between screens as a Parcelable. It is built field by field, as an
 * all-empty book, or from a Parcel. The Parcel constructor reads the nineteen values in exactly
 * the order writeToParcel writes them, so the two must change together. After construction, only
 * the downloaded, favourite and update flags can change, through their setters; every other field
 * stays as it was built.
 */
package com.folioreader.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One catalogue book as stored in BookTable. Extra fields and tags are kept as the text the
 * catalogue gave; downloaded, favourite and update flags are the device's own.
 */
public class Book implements Parcelable {
    private String id;
    private String added_by;
    private String title;
    private String author;
    private String front_img;
    private String books_file;
    private String description;
    /**
     * Flags are plain ints; nothing in this class checks their range.
     */
    private int is_book_audio;
    private int is_book_kavya;
    private String extra_fields;
    private String status;
    private String book_updated_at;
    private String created_at;
    private String updated_at;
    private String tags;
    /**
     * These three device-side flags are the only fields with setters.
     */
    private int is_downloaded;
    private int is_fav;
    private int is_update_book;
    private int b_order;

    /**
     * An empty book: "" for every text and 0 for every number.
     */
    public Book() {
        // Positions matter: the ints sit at places 8, 9 and 16 to 19 of the argument list,
        // matching the full constructor's parameters.
        this("", "", "", "", "", "", "", 0, 0, "", "", "", "", "", "", 0, 0, 0, 0);
    }

    public Book(String id, String added_by, String title, String author, String front_img,
                String books_file, String description, int is_book_audio, int is_book_kavya,
                String extra_fields, String status, String book_updated_at, String created_at,
                String updated_at, String tags, int is_downloaded, int is_fav, int is_update_book,
                int b_order) {
        this.id = id;
        this.added_by = added_by;
        this.title = title;
        this.author = author;
        this.front_img = front_img;
        this.books_file = books_file;
        this.description = description;
        this.is_book_audio = is_book_audio;
        this.is_book_kavya = is_book_kavya;
        this.extra_fields = extra_fields;
        this.status = status;
        this.book_updated_at = book_updated_at;
        this.created_at = created_at;
        this.updated_at = updated_at;
        this.tags = tags;
        this.is_downloaded = is_downloaded;
        this.is_fav = is_fav;
        this.is_update_book = is_update_book;
        this.b_order = b_order;
    }

    protected Book(Parcel in) {
        // Java evaluates arguments left to right, so the reads happen in declaration order and
        // pair one for one with writeToParcel. Reordering a single read would shift every later
        // value into the wrong field.
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                in.readString(), in.readString(), in.readInt(), in.readInt(), in.readString(),
                in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                in.readInt(), in.readInt(), in.readInt(), in.readInt());
    }

    /**
     * Parcelable requires this static field: the platform finds it by name to rebuild Books from a
     * Parcel.
     */
    public static final Creator<Book> CREATOR = new Creator<Book>() {
        @Override
        public Book createFromParcel(Parcel in) {
            return new Book(in);
        }

        @Override
        public Book[] newArray(int size) {
            return new Book[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null String is written as null and comes back as null through readString.
        dest.writeString(id);
        dest.writeString(added_by);
        dest.writeString(title);
        dest.writeString(author);
        dest.writeString(front_img);
        dest.writeString(books_file);
        dest.writeString(description);
        dest.writeInt(is_book_audio);
        dest.writeInt(is_book_kavya);
        dest.writeString(extra_fields);
        dest.writeString(status);
        dest.writeString(book_updated_at);
        dest.writeString(created_at);
        dest.writeString(updated_at);
        dest.writeString(tags);
        dest.writeInt(is_downloaded);
        dest.writeInt(is_fav);
        dest.writeInt(is_update_book);
        dest.writeInt(b_order);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getId() {
        return id;
    }

    public String getAdded_by() {
        return added_by;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public String getFront_img() {
        return front_img;
    }

    public String getBooks_file() {
        return books_file;
    }

    public String getDescription() {
        return description;
    }

    public int getIs_book_audio() {
        return is_book_audio;
    }

    public int getIs_book_kavya() {
        return is_book_kavya;
    }

    /**
     * The extra_fields text as stored.
     */
    public String getExtraArray() {
        return extra_fields;
    }

    public String getStatus() {
        return status;
    }

    public String getBook_updated_at() {
        return book_updated_at;
    }

    public String getCreated_at() {
        return created_at;
    }

    public String getUpdated_at() {
        return updated_at;
    }

    /**
     * The tags text as stored, each tag followed by a comma.
     */
    public String getTagsArray() {
        return tags;
    }

    public int getIs_downloaded() {
        return is_downloaded;
    }

    /**
     * Changes only this object; the stored database row is not touched here.
     */
    public void setIs_downloaded(int is_downloaded) {
        this.is_downloaded = is_downloaded;
    }

    public int getIs_fav() {
        return is_fav;
    }

    public void setIs_fav(int is_fav) {
        this.is_fav = is_fav;
    }

    public int getIs_update_book() {
        return is_update_book;
    }

    public void setIs_update_book(int is_update_book) {
        this.is_update_book = is_update_book;
    }

    public int getB_order() {
        return b_order;
    }
}
