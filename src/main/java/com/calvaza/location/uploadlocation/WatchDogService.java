/*
 * Started by DaemonEnv.initialize, it arms a repeating wall-clock alarm every six minutes that
 * broadcasts to WakeUpReceiver, then starts the service class that DaemonEnv recorded. It reads
 * DaemonEnv.sApp and sServiceClass, so initialize must run first. cancelJobAlarmSub rebuilds the
 * same PendingIntent in order to cancel that alarm.
 */
package com.calvaza.location.uploadlocation;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Sets a repeating alarm that wakes WakeUpReceiver, and starts the service that DaemonEnv keeps
 * alive.
 */
public class WatchDogService extends Service {
    /**
     * The request code must match between setting and cancelling, or cancel would not find the
     * alarm.
     */
    private static final int HASH_CODE = 2;
    private static final long WAKE_UP_INTERVAL = 6 * 60 * 1000;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        // An alarm with an equal PendingIntent is replaced, so each restart re-arms one alarm
        // rather than adding another.
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + WAKE_UP_INTERVAL,
                WAKE_UP_INTERVAL, wakeUpIntent(DaemonEnv.sApp));
        DaemonEnv.startServiceMayBind(DaemonEnv.sServiceClass);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Cancels the wake-up alarm; does nothing before DaemonEnv is initialised. */
    public static void cancelJobAlarmSub() {
        if (!DaemonEnv.sInitialized) return;
        AlarmManager am = (AlarmManager) DaemonEnv.sApp.getSystemService(ALARM_SERVICE);
        am.cancel(wakeUpIntent(DaemonEnv.sApp));
    }

    private static PendingIntent wakeUpIntent(Context context) {
        return PendingIntent.getBroadcast(context, HASH_CODE, new Intent(context, WakeUpReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
