/*
 * Stand-in for Urban Airship's DefaultNotificationFactory, the base class the app's own factory
 * extends. The stand-in itself shows nothing: a push with no factory of the app's gives no notification.
 */
package com.urbanairship.push.notifications;

import android.app.Notification;
import android.content.Context;

import com.urbanairship.push.PushMessage;

public class DefaultNotificationFactory extends NotificationFactory {

    public DefaultNotificationFactory(Context context) {
        super(context);
    }

    @Override
    public Notification createNotification(PushMessage message, int notificationId) {
        return null;
    }
}
