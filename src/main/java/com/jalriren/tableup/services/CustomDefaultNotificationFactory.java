/*
 * Replaces the Urban Airship default notification for a push message. The notification is titled
 * with the app's name, shows the alert text and opens the app's launch screen.
 */
package com.jalriren.tableup.services;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.garvonia.androidpermissions.NotificationService;
import com.jalriren.tableup.R;
import com.urbanairship.push.PushMessage;
import com.urbanairship.push.notifications.DefaultNotificationFactory;

public class CustomDefaultNotificationFactory extends DefaultNotificationFactory {

    public CustomDefaultNotificationFactory(Context context) {
        super(context);
    }

    @Override
    public Notification createNotification(PushMessage message, int notificationId) {
        // A push without alert text gets no notification, because this returns null before
        // anything is built.
        if (message.getAlert() == null) {
            return null;
        }
        // The package's launcher intent; Android returns null here if the app declares no launcher
        // activity.
        Intent openApp = getContext().getPackageManager().getLaunchIntentForPackage(getContext().getPackageName());
        return new NotificationService(getContext()).buildNotification(getContext().getString(R.string.app_name), message.getAlert(), openApp, null);
    }
}
