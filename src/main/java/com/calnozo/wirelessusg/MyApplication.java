package com.calnozo.wirelessusg;

import android.app.Application;

import app.core.CrashHandler;

public class MyApplication extends Application {
    private static MyApplication instance;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        new CrashHandler(this);
    }
}
