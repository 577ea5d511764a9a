/*
 * Started service that downloads a book file with PRDownloader into Common.fileDir and passes the
 * file's bytes to ENC_Utils.saveFile under the same path. On success it marks the book as
 * downloaded in BookTable. Each start command reads a Book parcel from the bookItem extra and
 * begins its own download, whose listeners keep that book and file name. Progress, completion and
 * failure go out as implicit broadcasts with the actions progress, result and failed, each
 * carrying the download id and file name. The service stops itself after the download finishes or
 * fails.
 */
package us.dorviro.satsangbooks.screens.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.downloader.OnCancelListener;
import com.downloader.OnDownloadListener;
import com.downloader.OnPauseListener;
import com.downloader.OnProgressListener;
import com.downloader.OnStartOrResumeListener;
import com.downloader.PRDownloader;
import com.downloader.Progress;
import com.folioreader.model.Book;
import com.folioreader.model.sqlite.BookTable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import us.dorviro.satsangbooks.screens.Common;
import us.dorviro.satsangbooks.screens.encrypt_utils.ENC_Utils;

public class MyDownloadService extends Service {

    /**
     * Serves both as the progress broadcast action and as the extra key for the percentage.
     */
    public static final String PROGRESS = "progress";
    public static final String RESULT = "result";
    public static final String FAILED = "failed";
    public static final String ID = "id";
    public static final String FILENAME = "filename";
    /**
     * Id of the latest download; 0 after a cancel. Each new start command overwrites it; the book
     * of each download is kept by its own listeners.
     */
    private int downloadId = 0;
    /**
     * Assigned in onCreate, which the framework runs before any onStartCommand, so later log calls
     * have a tag.
     */
    private String LOG_TAG = null;

    @Override
    public void onCreate() {
        super.onCreate();
        LOG_TAG = getClass().getSimpleName();
        Log.d(LOG_TAG, "In onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(LOG_TAG, "In onStartCommand");

        if (intent != null) {
            // The intent must carry a Book under bookItem, because getBooks_file is called on it
            // without a check.
            Book book = intent.getParcelableExtra("bookItem");
            String fileName = book.getBooks_file();
            // The URL is Common.filePath plus the file name, and the file is saved under that same
            // name in Common.fileDir, so the completion step rebuilds its path from fileName.
            downloadId = PRDownloader.download(Common.filePath + fileName, Common.fileDir.getPath(), fileName)
                    .build()
                    .setOnStartOrResumeListener(new OnStartOrResumeListener() {
                        @Override
                        public void onStartOrResume() {
                            Log.d("Download Service", "onStartOrResume");
                        }
                    })
                    .setOnPauseListener(new OnPauseListener() {
                        @Override
                        public void onPause() {
                            Log.d("Download Service", "onPause");
                        }
                    })
                    .setOnCancelListener(new OnCancelListener() {
                        @Override
                        public void onCancel() {
                            Log.d("Download Service", "onCancel");
                            downloadId = 0;
                        }
                    })
                    .setOnProgressListener(new OnProgressListener() {
                        @Override
                        public void onProgress(Progress progress) {
                            // Integer percentage, e.g. 512 of 2048 bytes gives 25; 0 while the size
                            // is unknown (totalBytes 0 or less).
                            long progressPercent = progress.totalBytes > 0 ? progress.currentBytes * 100 / progress.totalBytes : 0;
                            publishResults((int) progressPercent, fileName);
                        }
                    })
                    .start(new OnDownloadListener() {
                        @Override
                        public void onDownloadComplete() {
                            Log.d("Download Service", "Completed");
                            File file = new File(Common.fileDir + "/" + fileName);
                            if (file.exists()) {
                                // The whole downloaded file is read into memory and handed to
                                // saveFile at its own path. Only a true result counts as success;
                                // a false result broadcasts failure just like a missing file.
                                if (ENC_Utils.saveFile(Common.fileDir + "/" + fileName, get_array(Common.fileDir + "/" + fileName))) {
                                    downloadCompleted(fileName);
                                    // The flags are set before updatedBook so the stored row
                                    // records the book as downloaded with no pending update.
                                    book.setIs_downloaded(1);
                                    book.setIs_update_book(0);
                                    BookTable.updatedBook(book);
                                    // stopSelf(startId) stops the service only if no later start
                                    // command has arrived, whereas the failure paths call
                                    // stopSelf() with no id.
                                    stopSelf(startId);
                                } else {
                                    downloadFailed(fileName);
                                    stopSelf();
                                }
                            } else {
                                downloadFailed(fileName);
                                stopSelf();
                            }
                        }

                        @Override
                        public void onError(com.downloader.Error error) {
                            Log.d("Download Service", "Failed-> " + error.isConnectionError());
                            downloadFailed(fileName);
                            stopSelf();
                        }
                    });
        }
        // If the process is killed before stopSelf for this start id, the system restarts the
        // service with the same intent, which starts that download again.
        return Service.START_REDELIVER_INTENT;
    }

    /**
     * Reads the whole file into an array sized from file.length() with one read call; on an
     * IOException it prints the trace and returns null.
     */
    public byte[] get_array(String filePathName) {
        try {
            File file = new File(filePathName);

            byte[] byteArray = new byte[(int) file.length()];

            FileInputStream fis = new FileInputStream(file);
            fis.read(byteArray);
            fis.close();

            return byteArray;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The intent has no component or package, so any receiver registered for the progress action
     * gets the id, file name and percentage.
     */
    private void publishResults(int progress, String fileName) {
        Intent intent = new Intent();
        intent.setAction(PROGRESS);
        intent.putExtra(ID, downloadId);
        intent.putExtra(FILENAME, fileName);
        intent.putExtra(PROGRESS, progress);
        sendBroadcast(intent);
    }

    private void downloadCompleted(String fileName) {
        Intent intent = new Intent();
        intent.setAction(RESULT);
        intent.putExtra(ID, downloadId);
        intent.putExtra(FILENAME, fileName);
        sendBroadcast(intent);
    }

    /**
     * Carries only the id and file name; the error or reason for the failure is not included.
     */
    private void downloadFailed(String fileName) {
        Intent intent = new Intent();
        intent.setAction(FAILED);
        intent.putExtra(ID, downloadId);
        intent.putExtra(FILENAME, fileName);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Used only in case of bound services.
        Log.d(LOG_TAG, "In onBind");
        // Returning null refuses binding, so the service works only through start commands.
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.d(LOG_TAG, "In onTaskRemoved");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(LOG_TAG, "In onDestroy");
    }

}
