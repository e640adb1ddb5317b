/*
 * Broadcast receivers that start DaemonEnv.sServiceClass through DaemonEnv.startServiceMayBind.
 * The outer receiver first checks for the cancel-job-alarm action; on a match it calls
 * WatchDogService.cancelJobAlarmSub and starts nothing. The nested receiver restarts the service
 * on any broadcast. Both do nothing until DaemonEnv.sInitialized is set.
 */
package com.calvaza.location.uploadlocation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WakeUpReceiver extends BroadcastReceiver {
    protected static final String ACTION_CANCEL_JOB_ALARM_SUB
            = "com.xdandroid.hellodaemon.CANCEL_JOB_ALARM_SUB";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent is not treated as a cancel; it falls through to the restart path.
        if (intent != null && ACTION_CANCEL_JOB_ALARM_SUB.equals(intent.getAction())) {
            WatchDogService.cancelJobAlarmSub();
            return;
        }

        if (!DaemonEnv.sInitialized) return;

        DaemonEnv.startServiceMayBind(DaemonEnv.sServiceClass);
    }


    public static class WakeUpAutoStartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!DaemonEnv.sInitialized) return;

            DaemonEnv.startServiceMayBind(DaemonEnv.sServiceClass);
        }
    }
}
