/*
 * Stand-in for Urban Airship's UAirship (the push service's SDK, not served by any registry).
 * Only the members the app calls: takeOff, shared, getApplicationContext, getPushManager, getNamedUser.
 * It takes off at once and keeps its state in memory; no push service is reached.
 */
package com.urbanairship;

import android.app.Application;
import android.content.Context;

import com.urbanairship.push.NamedUser;
import com.urbanairship.push.PushManager;

public class UAirship {

    public interface OnReadyCallback {
        void onAirshipReady(UAirship airship);
    }

    private static UAirship sharedAirship;
    private static Application application;

    private final PushManager pushManager = new PushManager();
    private final NamedUser namedUser = new NamedUser();

    public static void takeOff(Application app, OnReadyCallback readyCallback) {
        application = app;
        sharedAirship = new UAirship();
        if (readyCallback != null) {
            readyCallback.onAirshipReady(sharedAirship);
        }
    }

    public static UAirship shared() {
        // Null before takeOff in this stub; the Urban Airship SDK throws there instead.
        return sharedAirship;
    }

    public static Context getApplicationContext() {
        return application.getApplicationContext();
    }

    public PushManager getPushManager() {
        return pushManager;
    }

    public NamedUser getNamedUser() {
        return namedUser;
    }
}
