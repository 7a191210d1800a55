/*
 * Robolectric tests of app start-up and push handling. The Application under test must be
 * JalriRenApplication, and its Urban Airship push manager must have user notifications on and use
 * CustomDefaultNotificationFactory. That factory is then fed PushMessage bundles: an alert must
 * become a notification carrying that text and a content intent, and a push without an alert must
 * yield null.
 */
package com.jalriren.tableup;

import android.app.Notification;
import android.os.Bundle;

import com.jalriren.tableup.services.CustomDefaultNotificationFactory;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.PushMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class JalriRenApplicationTest {

    @Test
    public void startUpTakesOffWithTheAppsNotificationFactory() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof JalriRenApplication);
        PushManager pushManager = UAirship.shared().getPushManager();
        assertTrue(pushManager.getNotificationFactory() instanceof CustomDefaultNotificationFactory);
        assertTrue(pushManager.getUserNotificationsEnabled());
    }

    @Test
    public void incomingPushBecomesANotificationWithItsAlert() {
        // A push carrying only an alert; its text must appear as both the big text and the normal
        // text.
        Bundle push = new Bundle();
        push.putString(PushMessage.EXTRA_ALERT, "Your table is ready");
        Notification notification = UAirship.shared().getPushManager().getNotificationFactory()
                .createNotification(new PushMessage(push), 1);

        assertEquals("Your table is ready", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("Your table is ready", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(notification.contentIntent != null);
    }

    @Test
    public void pushWithoutAlertGivesNoNotification() {
        // An empty bundle has no alert, so the factory builds no notification for id 2.
        assertNull(UAirship.shared().getPushManager().getNotificationFactory()
                .createNotification(new PushMessage(new Bundle()), 2));
    }
}
