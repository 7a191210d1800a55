/*
 * Builds auto-cancelling notifications in expanded big-text style and posts them through a
 * NotificationManager. The one-argument constructor fetches the system manager, and the
 * two-argument form takes a supplied one. Callers build a notification first and then pass it to
 * notify with a tag and id.
 */
package com.garvonia.androidpermissions;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

public class NotificationService {

    private final NotificationManager notificationManager;
    private final Context context;

    public NotificationService(Context context) {
        this(context, (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE));
    }

    public NotificationService(Context context, NotificationManager notificationManager) {
        this.context = context;
        this.notificationManager = notificationManager;
    }

    public Notification buildNotification(String title, String text, Intent notificationIntent, PendingIntent deletePendingIntent) {

        // The request code is the text's hash, so different texts give separate PendingIntents
        // instead of sharing one, and FLAG_ONE_SHOT lets each be sent only once.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        context,
                        text.hashCode(),
                        notificationIntent,
                        PendingIntent.FLAG_ONE_SHOT
                );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setSmallIcon(android.R.mipmap.sym_def_app_icon)
                .setContentIntent(resultPendingIntent);
        builder.setDeleteIntent(deletePendingIntent);

        // The BigTextStyle wrapper shows the full text and title when expanded, and its build
        // returns the notification from the wrapped builder.
        return new NotificationCompat.BigTextStyle(builder)
                        .bigText(text)
                        .setBigContentTitle(title)
                        .build();
    }

    public void notify(String text, int id, Notification notification) {
        // Tag and id together identify a notification, so posting again with the same pair
        // replaces the earlier one.
        notificationManager.notify(text, id, notification);
    }
}
