/*
 * Wraps android.util.Log with a tag taken from a class's simple name; instances come only from
 * loggerFor.
 */
package com.garvonia.androidpermissions;

import android.util.Log;

class Logger {
    private String LOG_TAG;

    private Logger(Class aClass) {
        this.LOG_TAG = aClass.getSimpleName();
    }

    public static Logger loggerFor(Class aClass) {
        return new Logger(aClass);
    }

    public void i(String info) {
    }

    public void e(String error) {
        Log.e(LOG_TAG, error);
    }

}
