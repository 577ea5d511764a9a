/*
 * Owns one MediaPlayer and a list of audio paths, and plays them from songPosn onward. A bound
 * client reaches the service through LocalBinder, sets a SongListener, then calls playList. Each
 * track is loaded with prepareAsync, and playback and the foreground notification start only in
 * onPrepared. When a track ends, the next one starts unless it was the last. Every state change is
 * reported to the listener, which is called without a null check, so setListener must come before
 * playList or any control call.
 */
package com.folioreader.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.IOException;
import java.util.List;

import us.dorviro.satsangbooks.screens.R;

/**
 * Plays a book's audio files in order and keeps a foreground notification whose actions reach
 * NotificationBroadcast. Next and previous wrap around the list.
 */
public class MusicService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {
    private static final String CHANNEL_ID = "folioreader_audio";
    /**
     * Every startForeground call uses this one id, so each new notification replaces the previous
     * one.
     */
    private static final int NOTIFY_ID = 1;

    private final IBinder binder = new LocalBinder();
    private MediaPlayer player;
    private List<String> songs;
    /**
     * Index into songs of the current track. The modular steps in playNext and playPrev keep it
     * within 0 to size-1.
     */
    private int songPosn;
    private SongListener listener;

    public class LocalBinder extends Binder {
        public MusicService getService() {
            return MusicService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnErrorListener(this);
        player.setOnCompletionListener(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void setListener(SongListener listener) {
        this.listener = listener;
    }

    /**
     * Starts playing the given audio files from the first.
     */
    public void playList(List<String> songs) {
        this.songs = songs;
        songPosn = 0;
        playSong();
    }

    private void playSong() {
        // reset returns the player to its idle state, which setDataSource requires whether or not
        // a track was playing.
        player.reset();
        try {
            player.setDataSource(songs.get(songPosn));
            // Returns at once; onPrepared or onError is called later.
            player.prepareAsync();
        } catch (IOException e) {
            listener.onSongFailed();
        }
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public void playNext() {
        // Wraps to the start: with 3 songs, position 2 becomes (2+1)%3 = 0.
        songPosn = (songPosn + 1) % songs.size();
        playSong();
        listener.onSongPlayNext();
    }

    public void playPrev() {
        // Adding size before subtracting keeps the value non-negative: with 3 songs, position 0
        // becomes (0+3-1)%3 = 2.
        songPosn = (songPosn + songs.size() - 1) % songs.size();
        playSong();
        listener.onSongPlayPrev();
    }

    public void setPlayPause() {
        if (player.isPlaying()) {
            player.pause();
        } else {
            player.start();
        }
        // The notification is rebuilt after the toggle so its play or pause action matches the new
        // state.
        startForeground(NOTIFY_ID, buildNotification());
        listener.onSongPlayPause();
    }

    /**
     * The notification was dismissed: pause and leave the foreground.
     */
    public void stopForegroundNotification() {
        if (player.isPlaying()) {
            player.pause();
        }
        // Passing true also removes the notification.
        stopForeground(true);
        listener.onSongPlayPause();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        // Promotes the service to the foreground with a notification titled by the current file's
        // name.
        startForeground(NOTIFY_ID, buildNotification());
        // Always reports false for paused, because playback has just started.
        listener.onSongPrepared(false);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        listener.onSongFailed();
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Stops at the end instead of wrapping: with 3 songs, finishing index 2 plays nothing
        // more.
        if (songPosn + 1 < songs.size()) {
            playNext();
        }
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        // Frees the native player; the service cannot play after this.
        player.release();
        super.onDestroy();
    }

    private PendingIntent broadcast(String action) {
        Intent intent = new Intent(action).setClass(this, NotificationBroadcast.class);
        // Every action uses request code 0, but the intents differ by action string, so each gets
        // its own PendingIntent. FLAG_UPDATE_CURRENT refreshes an existing one.
        return PendingIntent.getBroadcast(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private Notification buildNotification() {
        // Notification channels exist only from Android O. Creating a channel that already exists
        // changes nothing, so doing it on every build is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.folio_audio), NotificationManager.IMPORTANCE_LOW));
        }
        // Read once so the toggle's icon and label always agree.
        boolean playing = player.isPlaying();
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(new File(songs.get(songPosn)).getName())
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.folio_previous),
                        broadcast("NOTIFY_PREVIOUS"))
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        getString(playing ? R.string.folio_pause : R.string.folio_play),
                        broadcast("NOTIFY_PLAY_TOGGLE"))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.folio_next),
                        broadcast("NOTIFY_NEXT"))
                .setDeleteIntent(broadcast("NOTIFY_DELETE"))
                .build();
    }
}
