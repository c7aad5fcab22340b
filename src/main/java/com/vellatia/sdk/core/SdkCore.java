/*
 * Holds the shared SDK services and wires them together in init. The application context is static
 * and set first, because DeviceInfoCollector reads it in its constructor; storage, HTTP sender,
 * collector and tracker each receive this core. A single-thread scheduled executor runs queued
 * requests such as user updates.
 */
package com.vellatia.sdk.core;

import android.content.Context;
import android.os.StrictMode;

import com.vellatia.sdk.http.HttpConnector;
import com.vellatia.sdk.config.UserPrefs;

import java.util.concurrent.ScheduledThreadPoolExecutor;

public class SdkCore {
    public static Context appContext;

    public Session session;
    public UserPrefs storage;
    public HttpConnector requestSender;
    public DeviceInfoCollector deviceInfo;
    public Tracker tracker;
    public ScheduledThreadPoolExecutor executor;

    public Context getContext() {
        return appContext;
    }

    public void init(Context context) {
        // Disk reads are permitted only while the services are constructed; the saved policy is
        // restored at the end.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();
        appContext = context.getApplicationContext();

        session = new Session();
        storage = new UserPrefs(this);

        requestSender = new HttpConnector(this);
        deviceInfo = new DeviceInfoCollector(this);

        tracker = new UserInfoTracker(this);

        executor = new ScheduledThreadPoolExecutor(1);
        StrictMode.setThreadPolicy(oldPolicy);
    }

}
