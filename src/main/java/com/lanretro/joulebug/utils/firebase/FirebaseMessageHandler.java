/*
 * Handles Firebase Cloud Messaging for the app. Each incoming message that has a notification
 * payload becomes a maximum-priority system notification that opens NotificationActivity. A
 * refreshed token is sent to the server through the request manager and stored in shared
 * preferences under "fcm_token".
 */
package com.lanretro.joulebug.utils.firebase;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.activity.NotificationActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import api.ApiRequests;
import app.main.AppState;

public class FirebaseMessageHandler extends FirebaseMessagingService
{
    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage)
    {
        if (remoteMessage!=null )
        {
            Log.e("Firebase Push", "Getting the message>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
            // Data-only messages without a notification payload post nothing.
            if (remoteMessage.getData() != null && remoteMessage.getNotification() != null)
            {
                Intent intent = new Intent(getApplicationContext(), NotificationActivity.class);
                // This flag pair brings an existing top NotificationActivity forward instead of
                // stacking another; no message data is put in the intent.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                // Request code 0 with the same intent means every notification shares one
                // PendingIntent; FLAG_IMMUTABLE stops the receiver from altering it.
                PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                String CHANNEL_ID = "101";
                // Channels exist only from Android O; recreating an existing ID updates its name
                // and description but not its importance or vibration.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "Notification", NotificationManager.IMPORTANCE_MAX);
                    notificationChannel.setDescription("Game Notifications");
                    notificationChannel.enableLights(true);
                    // Pattern in milliseconds: wait 0, vibrate 1000, pause 500, vibrate 1000.
                    notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
                    notificationChannel.enableVibration(true);
                    notificationManager.createNotificationChannel(notificationChannel);
                }

                // setPriority applies only below Android O; from O on, the channel's importance is
                // used.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(FirebaseMessageHandler.this, CHANNEL_ID)
                        .setSmallIcon(R.drawable.app_notification)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.app_icon))
                        .setContentTitle(remoteMessage.getNotification().getTitle())
                        .setAutoCancel(true)
                        .setContentText(remoteMessage.getNotification().getBody())
                        .setContentIntent(pendingIntent)
                        .setWhen(System.currentTimeMillis())
                        .setPriority(NotificationCompat.PRIORITY_MAX);

                Notification notification = builder.build();

                // The fixed ID 0 makes each new message replace the previous notification rather
                // than add another.
                notificationManager.notify(0, notification);
            }

        }
    }

    @Override
    public void onNewToken(@NonNull String s)
    {
        super.onNewToken(s);
        Log.d("MyRefreshedToken",s);
        AppState.getRequestManager().postQuietly(ApiRequests.updateFirebaseToken(s));
        // apply() writes the token asynchronously, so a read straight after may not yet see it on
        // disk.
        SharedPreferences.Editor editor = AppState.getPrefs().edit();
        editor.putString("fcm_token",s);
        editor.apply();
    }


}
