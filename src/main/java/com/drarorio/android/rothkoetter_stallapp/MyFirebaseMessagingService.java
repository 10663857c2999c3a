/*
 * Turns incoming Firebase Cloud Messaging messages into a system notification that opens
 * MainActivity. The message's "custom" data travels along as an intent extra. A message gets a
 * notification only if it has a notification payload. Every message, with or without one, has its
 * data logged.
 */
package com.drarorio.android.rothkoetter_stallapp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Objects;

/**
 * The class manages push notifications with integration of the firebase cloud messaging app of google.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {


    /**
     * Static tag string.
     */
    private static final String TAG = "MyFirebaseMsgService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Messages with only a data payload end here without any notification.
        if (remoteMessage.getNotification() != null) {
            //Calling method to generate notification
            sendNotification(remoteMessage.getNotification().getBody(), remoteMessage.getData().get("custom"));

        }
        Log.i("_data","onMessageReceived: " + remoteMessage.getData());
        Log.i("_custom", "onMessageReceived: " + remoteMessage.getData().get("custom"));
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String messageBody , String data) {

        Bundle extras = new Bundle();
        // The "custom" value may be null when the message has no such key; the extra is then set
        // to null.
        extras.putString("custom", data);

        Intent intent = new Intent(this, MainActivity.class);

        intent.putExtras(extras);


        // CLEAR_TOP brings back a MainActivity already in the task and closes anything above it,
        // so no second copy is started.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With request code 0 and FLAG_UPDATE_CURRENT, each new notification replaces the extras
        // of the same PendingIntent. ONE_SHOT lets that PendingIntent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // This channel id must match the one created below; Android 8 and later will not show a
        // notification whose channel does not exist.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "my_channel_id_01")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel with an id that already exists does not create a second one, so
            // this can run for every message.
            Objects.requireNonNull(notificationManager).createNotificationChannel(new NotificationChannel("my_channel_id_01", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // All notifications use the fixed id 0, so each new one replaces the one shown before.
        Objects.requireNonNull(notificationManager).notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
