/*
 * Turns a reminder broadcast into a notification. onReceive first makes sure the "reminders"
 * channel exists on Android 8.0 and later. It then posts a self-cancelling notification titled
 * with the app name, whose full text is the "matchInfo" extra, under the "matchID" extra as its
 * id, so a repeat for the same match replaces the earlier one.
 */
package com.calridor.futbolLigaPremier;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * Receives "SET_ALARM_ACTION" from a match reminder and posts its notification: the id is the
 * "matchID" extra, the text the "matchInfo" extra.
 */
public class AlarmHandler extends BroadcastReceiver {

    private static final String channelId = "reminders";

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(channelId, context.getString(R.string.reminders), NotificationManager.IMPORTANCE_DEFAULT));
        }
        String matchInfo = intent.getStringExtra("matchInfo");
        NotificationCompat.Builder reminder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.alarm_button_activated)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(matchInfo)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(matchInfo))
                .setAutoCancel(true);
        // A missing "matchID" extra gives id 0, so all such reminders replace one another.
        notificationManager.notify(intent.getIntExtra("matchID", 0), reminder.build());
    }
}
