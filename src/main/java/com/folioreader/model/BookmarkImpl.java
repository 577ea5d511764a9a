/*
 * Holds one chapter bookmark as five fixed values and moves it either as a Parcel, through the
 * Parcel constructor and writeToParcel, or as JSON through Gson. The Parcel read order must match
 * the write order field for field.
 */
package com.folioreader.model;

import android.os.Parcel;

import com.google.gson.Gson;

/**
 * A bookmark on one chapter of a book.
 */
public class BookmarkImpl implements Bookmark {
    private String bookId;
    private String bookFile;
    private String href;
    private String value;
    private int isKavya;

    public BookmarkImpl(String bookId, String bookFile, String href, String value, int isKavya) {
        this.bookId = bookId;
        this.bookFile = bookFile;
        this.href = href;
        this.value = value;
        this.isKavya = isKavya;
    }

    protected BookmarkImpl(Parcel in) {
        // Arguments are read left to right: bookId, bookFile, href, value, then the int flag,
        // which is the order writeToParcel uses.
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readInt());
    }

    public static final Creator<BookmarkImpl> CREATOR = new Creator<BookmarkImpl>() {
        @Override
        public BookmarkImpl createFromParcel(Parcel in) {
            return new BookmarkImpl(in);
        }

        @Override
        public BookmarkImpl[] newArray(int size) {
            return new BookmarkImpl[size];
        }
    };

    @Override
    public String getBookId() {
        return bookId;
    }

    @Override
    public String getBookFile() {
        return bookFile;
    }

    @Override
    public String getChapterHref() {
        return href;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public int getIsKavya() {
        return isKavya;
    }

    @Override
    public String toJson() {
        // Gson reads the private fields by reflection, so the JSON keys are the field names, such
        // as "href". Static fields like CREATOR are left out.
        return new Gson().toJson(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(bookId);
        dest.writeString(bookFile);
        dest.writeString(href);
        dest.writeString(value);
        dest.writeInt(isKavya);
    }
}
