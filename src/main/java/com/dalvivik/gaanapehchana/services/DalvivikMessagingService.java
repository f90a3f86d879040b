/*
 * Turns Firebase Cloud Messaging data messages into system notifications. onMessageReceived reads
 * the "title" and "message" keys of the data map and hands them to createNotification. That method
 * builds a notification on a channel named after the package, makes a tap open SplashActivity and
 * posts it under a rising id. A data map that has neither key, or a message with no data, produces
 * no notification.
 */
package com.dalvivik.gaanapehchana.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.dalvivik.gaanapehchana.R;
import com.dalvivik.gaanapehchana.view.SplashActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class DalvivikMessagingService extends FirebaseMessagingService {

    // region: global variables

    private static final String MESSAGE = "message";
    private static final String TITLE = "title";
    private static final String TAG = "MessagingService";
    /**
     * Incremented after each post, so while this service object lives each notification gets its
     * own id (101, then 102, …) and doesn't replace the one before.
     */
    private int id = 101;

    // endregion global variables


    // region: wrapper methods

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            Map<String, String> data = remoteMessage.getData();

            if (data != null && data.size() > 0) {
                // Given data contains title and message handling
                if (data.containsKey(MESSAGE) && !data.containsKey(TITLE)) {
                    // A null title is replaced by the app name in createNotification.
                    createNotification(null, data.get(MESSAGE));
                } else if (data.containsKey(TITLE)) {
                    if (data.containsKey(MESSAGE)) {
                        createNotification(data.get(TITLE), data.get(MESSAGE));
                    } else {
                        // A title with no message still posts, with empty body text.
                        createNotification(data.get(TITLE), "");
                    }
                }
            }
        }
    }

    /**
     * Create and show a notification containing the received FCM message.
     *
     * @param title,   of the notification
     * @param message, the FCM message body received.
     */
    public void createNotification(String title, String message) {
        // The channel id is the package name and matches the channel created below on API 26 and
        // later; older versions ignore the id.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, getPackageName())
                        .setContentTitle(TextUtils.isEmpty(title) ? getString(R.string.app_name) : title)
                        .setContentText(message)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                        .setAutoCancel(true)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(),
                                R.mipmap.ic_launcher))
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent, updated in place, and each tap launches SplashActivity.
        builder.setContentIntent(PendingIntent
                .getActivity(this, 0, new Intent(this, SplashActivity.class),
                        PendingIntent.FLAG_UPDATE_CURRENT));
        NotificationManager notificationManager = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);
        // Creating a channel whose id already exists keeps the importance it was first given, so
        // repeating this call for every message does not reset it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create a notification channel for OREO and beyond devices (26+)
            NotificationChannel notificationChannel = new NotificationChannel(getPackageName(),
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
        if (notificationManager != null) {
            notificationManager.notify(id++, builder.build());
        }

    }


    // endregion wrapper methods

}
