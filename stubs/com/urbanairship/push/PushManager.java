/*
 * Stand-in for Urban Airship's PushManager: holds the notification factory and the user's
 * notification switch that the app sets. No push service is reached.
 */
package com.urbanairship.push;

import com.urbanairship.push.notifications.NotificationFactory;

public class PushManager {

    private NotificationFactory notificationFactory;
    private boolean userNotificationsEnabled;

    public void setNotificationFactory(NotificationFactory factory) {
        this.notificationFactory = factory;
    }

    public NotificationFactory getNotificationFactory() {
        return notificationFactory;
    }

    public void setUserNotificationsEnabled(boolean enabled) {
        this.userNotificationsEnabled = enabled;
    }

    public boolean getUserNotificationsEnabled() {
        return userNotificationsEnabled;
    }
}
