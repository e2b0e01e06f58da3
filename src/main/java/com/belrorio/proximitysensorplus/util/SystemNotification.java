/*
 * Builds the ongoing notification a foreground service must show. On Android O and later it first
 * creates a low-importance channel named after the title. Tapping the notification opens
 * MainActivity.
 */
package com.belrorio.proximitysensorplus.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.belrorio.proximitysensorplus.MainActivity;
import com.belrorio.proximitysensorplus.R;

public class SystemNotification {

    /**
     * The ongoing notification of a foreground service; a tap opens the main screen.
     */
    public static Notification getForegroundServiceNotification(Context context, String title, String text, int id, String channelId) {
        // Channels exist only from API 26. Creating one with an existing id again does not add a
        // second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_LOW);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }

        Intent intent = new Intent(context, MainActivity.class);
        // The request code is the caller's id. FLAG_UPDATE_CURRENT reuses a matching PendingIntent
        // and replaces its extras.
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        return new NotificationCompat.Builder(context, channelId)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_power_settings_new_white_18dp)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();
    }

}
