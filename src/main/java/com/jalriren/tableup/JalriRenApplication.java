/*
 * Starts the UAirship push SDK when the app process launches and, once the SDK reports ready,
 * routes incoming pushes through CustomDefaultNotificationFactory and turns user notifications on.
 * MultiDex is installed while the base context is attached, which happens before onCreate.
 */
package com.jalriren.tableup;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.jalriren.tableup.services.CustomDefaultNotificationFactory;
import com.urbanairship.UAirship;

public class JalriRenApplication extends Application {

    private static final String TAG = "JalriRenApplication";
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "App started up");
        // The push manager is configured only inside this callback, after takeOff has finished and
        // the SDK instance is ready.
        UAirship.takeOff(this, new UAirship.OnReadyCallback() {
            @Override
            public void onAirshipReady(UAirship airship) {
                // Use the custom notification factory for incoming pushes.
                CustomDefaultNotificationFactory factory = new CustomDefaultNotificationFactory(UAirship.getApplicationContext());

                airship.getPushManager().setNotificationFactory(factory);
                airship.getPushManager().setUserNotificationsEnabled(true);

            }
        });
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }
}
