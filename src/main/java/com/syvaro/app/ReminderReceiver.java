/*
 * Turns a reminder broadcast into a high-priority notification that opens the app at its splash
 * screen. The broadcast supplies the program title and channel name as extras, and these form the
 * text, for example "Final is starting on Sport 1".
 */
package com.syvaro.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class ReminderReceiver extends BroadcastReceiver {

    private static final String CHANNEL_ID = "SportsReminderChannel";

    @Override
    public void onReceive(Context context, Intent intent) {
        String title = intent.getStringExtra("program_title");
        String channel = intent.getStringExtra("channel_name");

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // On Android 8.0 and later, notifications need a channel, so one is created each time a
        // reminder fires; creating one with an existing id keeps the user's settings for that
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel(
                    CHANNEL_ID, "Sports Reminders", NotificationManager.IMPORTANCE_HIGH);
            chan.setDescription("Notifications for scheduled sports events");
            chan.enableLights(true);
            chan.setLightColor(android.graphics.Color.RED);
            notificationManager.createNotificationChannel(chan);
        }

        Intent appIntent = new Intent(context, SplashActivity.class);
        // NEW_TASK is required to start an activity from a receiver's context; CLEAR_TASK drops
        // the existing task so the app opens fresh at the splash screen.
        appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, appIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Event Starting Soon!")
                .setContentText(title + " is starting on " + channel)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        // Using the current time as the id gives each reminder its own notification instead of
        // replacing the previous one; the int cast keeps only the low 32 bits.
        notificationManager.notify((int) System.currentTimeMillis(), notificationBuilder.build());
    }
}
