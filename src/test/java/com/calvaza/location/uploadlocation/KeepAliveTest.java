/*
 * Checks the keep-alive chain under Robolectric: initialize starts WatchDogService, running it
 * starts the app service and schedules a six-minute repeating alarm, and firing that alarm starts
 * the app service again. It also expects the cancel broadcast to remove the alarm without starting
 * anything, a user-present broadcast to start the service, and no receiver to start anything
 * before initialize. DaemonEnv keeps its state in statics shared across tests, so reset clears
 * sInitialized after each one.
 */
package com.calvaza.location.uploadlocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {
    /** Stands for the app's own service that the library keeps alive. */
    public static class AppService extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    @After
    public void reset() {
        DaemonEnv.sInitialized = false;
    }

    private String nextStarted() {
        Intent intent = shadowApp.getNextStartedService();
        // Returns null when no further service start has been recorded.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private void initializeAndRunWatchDog() {
        DaemonEnv.initialize(app, AppService.class);
        assertEquals(WatchDogService.class.getName(), nextStarted());
        // startCommand runs onStartCommand, which schedules the alarm and starts AppService.
        Robolectric.buildService(WatchDogService.class).create().startCommand(0, 1);
        assertEquals(AppService.class.getName(), nextStarted());
    }

    @Test
    public void watchDogAlarmStartsTheServiceAgain() {
        initializeAndRunWatchDog();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(6 * 60 * 1000, alarm.getIntervalMs());

        alarms.fireAlarm(alarm);
        // Idling the main looper delivers the broadcast from the fired alarm before the check.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(AppService.class.getName(), nextStarted());
    }

    @Test
    public void cancelActionCancelsTheAlarmAndAutoStartStartsTheService() {
        initializeAndRunWatchDog();
        app.sendBroadcast(new Intent(WakeUpReceiver.ACTION_CANCEL_JOB_ALARM_SUB).setPackage(app.getPackageName()));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(alarms.peekNextScheduledAlarm());
        // The cancel broadcast is expected to start no service.
        assertNull(nextStarted());

        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(AppService.class.getName(), nextStarted());
    }

    @Test
    public void beforeInitializeNothingStarts() {
        // Without initialize, none of the three broadcasts should start a service.
        new WakeUpReceiver().onReceive(app, new Intent("any"));
        new WakeUpReceiver.WakeUpAutoStartReceiver().onReceive(app, new Intent(Intent.ACTION_USER_PRESENT));
        new WakeUpReceiver().onReceive(app, new Intent(WakeUpReceiver.ACTION_CANCEL_JOB_ALARM_SUB));
        assertNull(nextStarted());
    }
}
