/*
 * Records a reading position and converts it to and from JSON with Gson, so it can be stored as
 * text and rebuilt later.
 */
package com.folioreader.model.locators;

import com.google.gson.Gson;

import org.readium.r2.shared.Locations;

/**
 * A reading position: the book, the chapter href, when it was taken and where in the chapter.
 */
public class ReadLocator {
    private String bookId;
    private String href;
    /**
     * FolioActivity fills this from System.currentTimeMillis.
     */
    private long created;
    private Locations locations;

    public ReadLocator(String bookId, String href, long created, Locations locations) {
        this.bookId = bookId;
        this.href = href;
        this.created = created;
        this.locations = locations;
    }

    public String getBookId() {
        return bookId;
    }

    public String getHref() {
        return href;
    }

    public long getCreated() {
        return created;
    }

    public Locations getLocations() {
        return locations;
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    public static ReadLocator fromJson(String json) {
        // Gson sets fields by reflection rather than through the constructor. Keys missing from
        // the JSON leave their fields null or 0.
        return new Gson().fromJson(json, ReadLocator.class);
    }
}
