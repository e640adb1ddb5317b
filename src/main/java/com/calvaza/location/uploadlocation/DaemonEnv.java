package com.calvaza.location.uploadlocation;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps the app's background service alive: initialize records the service and starts
 * WatchDogService, whose alarm wakes WakeUpReceiver to start the service again.
 */
public class DaemonEnv {
    public static Context sApp;
    public static Class<? extends Service> sServiceClass;
    public static boolean sInitialized;

    /**
     * Must run before WatchDogService starts or before startServiceMayBind is called, because both
     * read sApp and sServiceClass.
     */
    public static void initialize(Context app, Class<? extends Service> serviceClass) {
        sApp = app;
        sServiceClass = serviceClass;
        // The flag is set before the watchdog starts, so cancelJobAlarmSub works from then on.
        sInitialized = true;
        startServiceMayBind(WatchDogService.class);
    }

    public static void startServiceMayBind(Class<? extends Service> serviceClass) {
        sApp.startService(new Intent(sApp, serviceClass));
    }
}
