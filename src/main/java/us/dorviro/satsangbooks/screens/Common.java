package us.dorviro.satsangbooks.screens;

import com.folioreader.model.sqlite.BookTable;

import java.io.File;

/**
 * Folders and server addresses the screens share.
 */
public class Common {
    /**
     * The book folder: downloads are saved and encrypted here.
     */
    public static final File fileDir = BookTable.fileDir;
    /**
     * Favourite copies, beside the book folder.
     */
    public static final File fav_fileDir = new File(fileDir.getParentFile(), ".Favourites");
    /**
     * Base address of the book files; the file name is appended.
     */
    public static final String filePath = "http://books.example/uploads/books/";
    /**
     * Base address of the cover images; a size folder and the image name are appended.
     */
    public static final String imgPath = "http://books.example/uploads/images/";
}
