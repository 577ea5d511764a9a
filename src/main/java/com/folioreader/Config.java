package com.folioreader;

/**
 * Reader settings; saved as JSON by AppUtil when FolioReader is told to keep them.
 */
public class Config {

    public enum AllowedDirection {
        ONLY_VERTICAL, ONLY_HORIZONTAL, VERTICAL_AND_HORIZONTAL
    }

    /**
     * Defaults to vertical scrolling. The setter stores any value it is given, including null.
     */
    private AllowedDirection allowedDirection = AllowedDirection.ONLY_VERTICAL;
    /**
     * 1 for a book of verse (kavya), else 0; stored with each bookmark.
     */
    private int is_kavya;

    public AllowedDirection getAllowedDirection() {
        return allowedDirection;
    }

    /**
     * Each setter returns this, so settings can be chained in one expression.
     */
    public Config setAllowedDirection(AllowedDirection allowedDirection) {
        this.allowedDirection = allowedDirection;
        return this;
    }

    public int getIs_kavya() {
        return is_kavya;
    }

    public Config setIs_kavya(int is_kavya) {
        this.is_kavya = is_kavya;
        return this;
    }
}
