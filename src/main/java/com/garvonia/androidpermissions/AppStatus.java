/*
 * Reports whether the app's own process is currently at foreground importance, by scanning the
 * running processes that ActivityManager lists.
 */
package com.garvonia.androidpermissions;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class AppStatus {

    private Context context;

    public AppStatus(Context in) {
        this.context = in;
    }

    public boolean isInForeground() {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        for(ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // The app's own entry is found by name, comparing each process name with the
            // application's main process name.
            if(appProcess.processName.equals(context.getApplicationInfo().processName)) {
                // Only IMPORTANCE_FOREGROUND counts, so a lower importance such as visible yields
                // false, as does finding no matching process.
                return appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

}
