/*
 * Starts HeartbeatManager once per process, before any activity is created.
 */
package com.syvaro.app;

import android.app.Application;

import com.syvaro.app.network.HeartbeatManager;

public class SyvaroApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        HeartbeatManager.getInstance().init(this);
    }
}
