/*
 * Stores the running Application in a static field at onCreate, so code without a Context can
 * reach it and its display metrics, then installs the crash handler.
 */
package com.calnozo.wirelessusg;

import android.app.Application;
import android.content.Context;

import app.core.CrashHandler;

public class MyApplication extends Application {
    private static MyApplication instance;

    public static MyApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    /**
     * Throws NullPointerException before onCreate has set instance; density is the dp-to-pixel
     * factor, e.g. 2.0 turns 12 dp into 24 px.
     */
    public static float getDensity() {
        return instance.getResources().getDisplayMetrics().density;
    }

    public static float getScaledDensity() {
        return instance.getResources().getDisplayMetrics().scaledDensity;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        new CrashHandler(this);
    }
}
