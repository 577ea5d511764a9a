package com.folioreader;

/**
 * Values the app and the reader share while a book is open.
 */
public class Constants {
    /**
     * Server id of the book whose details were last shown.
     */
    public static int bookId;
    /**
     * Set by the reader's Home action; the screen that opened the reader closes itself on resume
     * and clears it.
     */
    public static boolean isHome = false;
    /**
     * Name of the signed-in user, sent with comments.
     */
    public static String userName = "";
}
