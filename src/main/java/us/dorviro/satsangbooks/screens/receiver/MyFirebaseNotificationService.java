/*
 * Receives Firebase Cloud Messaging data messages and turns each one with a non-empty payload into
 * a system notification that opens DetailActivity. onMessageReceived drops messages without data,
 * and showNotification reads the title, message and rec_id keys. It packs them into the activity
 * intent and wraps that intent in a PendingIntent. On Android O and later the channel is created
 * before every post, because the builder always targets the same channel id.
 */
package us.dorviro.satsangbooks.screens.receiver;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Date;
import java.util.Map;
import java.util.Random;

import us.dorviro.satsangbooks.screens.R;
import us.dorviro.satsangbooks.screens.activity.DetailActivity;

public class MyFirebaseNotificationService extends FirebaseMessagingService {


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Notification-only messages arrive with an empty data map and are skipped here, so only
        // data payloads reach showNotification.
        if (remoteMessage != null && remoteMessage.getData().size() > 0) {
            showNotification(remoteMessage.getData());
        }
    }

    private void showNotification(Map<String, String> data) {
        Log.e("showNotification", "data->" + data);
        String title = data.get("title");
        String message = data.get("message");

        Intent intent = new Intent(this, DetailActivity.class);
        String bookItemId = data.get("rec_id");
        Log.e("showNotification", "bookId->" + bookItemId);
        intent.putExtra("bookItemId", bookItemId);
        intent.putExtra("bookTitle", message);
        intent.putExtra("isBookmark", false);
        intent.putExtra("isNotify", true);

        Random r = new Random();
        // nextInt(29999) gives 0 to 29998, so the code lies in 1 to 29999. A different request
        // code keeps each notification's PendingIntent separate instead of reusing an earlier one
        // with its old extras, though two draws can still match by chance.
        int requestCode = r.nextInt(29999) + 1;

        PendingIntent pendingIntent;
        // From API 31 a PendingIntent must declare its mutability, so the immutable flag is used
        // there, and older versions take the mutable flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(getApplicationContext(), requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(getApplicationContext(), requestCode, intent, PendingIntent.FLAG_MUTABLE);
        }

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists only updates its name, so repeating this
            // per message keeps one channel, named after the latest title.
            NotificationChannel notificationChannel = new NotificationChannel("CHANNEL_ID", data.get("title"), NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        long nowMillis = new Date().getTime();
        // Seconds since the epoch, reduced to fit an int, used below as the notification id; the
        // shown time takes the milliseconds.
        int notificationId = (int) (nowMillis / 1000 % Integer.MAX_VALUE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "CHANNEL_ID")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setWhen(nowMillis)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        // Because the id changes every second, earlier notifications stay visible; two messages
        // within the same second share an id, and the later one replaces the earlier.
        notificationManager.notify(notificationId, builder.build());
    }
}
