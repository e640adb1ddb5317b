/*
 * Tests SensorAdapter under Robolectric in two modes: live BLE scanning, driven through the shadow
 * Bluetooth adapter and main looper, and replay of loaded SensorElement records on a background
 * playback thread. Every test gives the adapter the shared listener, which appends each delivered
 * batch and its arrival time. The helpers then read those lists, wait for playback to finish, and
 * count live playback threads.
 */
package com.calvaza.location.uploadlocation.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.SensorManager;
import android.os.Looper;

import com.calvaza.location.uploadlocation.engine.model.Satellite;
import com.sails.engine.SensorElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SensorAdapterTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<List<Satellite>> scans = new ArrayList<>();
    private final List<Long> arrivals = new ArrayList<>();
    /**
     * Replay delivers from a playback thread while the test thread reads, so both lists are only
     * touched under the scans lock.
     */
    private final SAILSSensorEventListener listener = sr -> {
        synchronized (scans) {
            scans.add(sr);
            arrivals.add(System.currentTimeMillis());
        }
    };

    /**
     * Builds a 62-byte advertisement with major written big-endian at offsets 25-26 and minor at
     * 27-28; iBeacon(1, 5) yields the id "00010005" asserted below.
     */
    private static byte[] iBeacon(int major, int minor) {
        byte[] record = new byte[62];
        byte[] head = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, record, 0, head.length);
        record[25] = (byte) (major >> 8);
        record[26] = (byte) major;
        record[27] = (byte) (minor >> 8);
        record[28] = (byte) minor;
        record[29] = (byte) 0xC5;
        return record;
    }

    /**
     * Each record is a type-3 scan at 5000 + i*spacing ms with one beacon whose id is i
     * zero-padded to eight digits, so records(3, 40) gives timestamps 5000, 5040, 5080 and ids
     * "00000000" to "00000002".
     */
    private static List<SensorElement> records(int count, long spacing) {
        List<SensorElement> records = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            SensorElement se = new SensorElement(3, 5000 + i * spacing);
            se.scanResult.add(new SensorElement.Beacon(String.format("%08d", i), -50 - i));
            records.add(se);
        }
        return records;
    }

    private List<String> receivedIds() {
        synchronized (scans) {
            List<String> ids = new ArrayList<>();
            for (List<Satellite> sr : scans) ids.add(sr.get(0).beacon.id_btle);
            return ids;
        }
    }

    /**
     * Polls at most 200 times at 20 ms, about 4 s, and returns silently on timeout, leaving any
     * failure to the assertions that follow.
     */
    private void awaitScans(int count) throws InterruptedException {
        // Also waits for the playback thread to end, so that the next call starts a new one.
        for (int i = 0; i < 200 && (receivedIds().size() < count || playbackThreadsAlive() > 0); i++)
            Thread.sleep(20);
    }

    /**
     * Counts threads with any stack frame in a nested or anonymous class of SensorAdapter, whose
     * names start with "SensorAdapter$".
     */
    private static long playbackThreadsAlive() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> Arrays.stream(t.getStackTrace())
                .anyMatch(f -> f.getClassName().startsWith(SensorAdapter.class.getName() + "$"))).count();
    }

    @Test
    public void liveScanDeliversOneAveragedSatellitePerBeaconEachSecond() {
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter shadowBt = shadowOf(bt);
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        SensorAdapter adapter = new SensorAdapter(context).setOnSensorEventListner(listener).run();
        // run() must register the adapter itself with the SensorManager and install one LE scan
        // callback, which the next lines fetch.
        assertTrue(shadowOf(sensorManager).hasListener(adapter));

        BluetoothAdapter.LeScanCallback callback = shadowBt.getSingleLeScanCallback();
        BluetoothDevice device = bt.getRemoteDevice("00:11:22:33:44:55");
        callback.onLeScan(device, -60, iBeacon(1, 5));
        callback.onLeScan(device, -70, iBeacon(1, 5));
        callback.onLeScan(device, -80, iBeacon(0x0A0B, 0x0C0D));
        // An advertisement without the iBeacon header must not produce a Satellite, so only two
        // arrive.
        callback.onLeScan(device, -40, new byte[]{0x02, 0x01, 0x06, 0x05, (byte) 0xFF, 0x59, 0x00, 0x01, 0x02});
        // Idling the main looper one second lets one batch go out; -60 and -70 for the same beacon
        // average to -65.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(1, scans.size());
        List<Satellite> sr = scans.get(0);
        assertEquals(2, sr.size());
        assertEquals("00010005", sr.get(0).beacon.id_btle);
        assertEquals(-65, sr.get(0).rssi);
        assertEquals("0A0B0C0D", sr.get(1).beacon.id_btle);
        assertEquals(-80, sr.get(1).rssi);

        adapter.stop();
        assertTrue(shadowBt.getLeScanCallbacks().isEmpty());
        assertFalse(shadowOf(sensorManager).hasListener(adapter));
        callback.onLeScan(device, -60, iBeacon(1, 5));
        // After stop() a late scan must not be delivered even after three more seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, scans.size());
    }

    @Test
    public void autoTurnOnBTTurnsADisabledAdapterOn() {
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bt).setEnabled(false);
        // Without setAutoTurnOnBT(true) a disabled adapter stays off.
        new SensorAdapter(context).run().stop();
        assertFalse(bt.isEnabled());
        new SensorAdapter(context).setAutoTurnOnBT(true).run().stop();
        assertTrue(bt.isEnabled());
    }

    @Test
    public void replayPlaysEachRecordInOrderAtItsSpacingAndRewinds() throws InterruptedException {
        SensorAdapter adapter = new SensorAdapter(context).setOnSensorEventListner(listener)
                .load(records(3, 40)).run();
        long start = System.currentTimeMillis();
        adapter.playPlayer();
        awaitScans(3);
        assertEquals(Arrays.asList("00000000", "00000001", "00000002"), receivedIds());
        // The third record is 80 ms after the first, checked with 10 ms of slack for timer jitter.
        assertTrue(arrivals.get(2) - start >= 70);
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());

        // The expected list below shows 50% starting playback at the third of three records and
        // 25% at the second; stopPlayer() then rewinds to the first.
        adapter.setPercentagePlayer(50).playPlayer();
        awaitScans(4);
        adapter.setPercentagePlayer(25).playPlayer();
        awaitScans(6);
        adapter.stopPlayer();
        adapter.playPlayer();
        awaitScans(9);
        assertEquals(Arrays.asList("00000000", "00000001", "00000002", "00000002", "00000001",
                "00000002", "00000000", "00000001", "00000002"), receivedIds());
    }

    @Test
    public void pauseAndResumeGiveEachRecordOnceOnOneThread() throws InterruptedException {
        SensorAdapter adapter = new SensorAdapter(context).setOnSensorEventListner(listener)
                .load(records(12, 30)).run();
        adapter.playPlayer();
        for (int cycle = 0; cycle < 3; cycle++) {
            // Each cycle plays about 70 ms, pauses, waits 60 ms for an in-flight delivery to land,
            // then requires no new batches over 120 ms and exactly one playback thread, so pausing
            // must not end the thread and resuming must not start another.
            Thread.sleep(70);
            adapter.pausePlayer();
            Thread.sleep(60);
            int held = receivedIds().size();
            Thread.sleep(120);
            assertEquals(held, receivedIds().size());
            assertEquals(1, playbackThreadsAlive());
            adapter.resumePlayer();
        }
        awaitScans(12);
        Thread.sleep(100);
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < 12; i++) expected.add(String.format("%08d", i));
        // All twelve ids in order with none repeated or skipped across the pauses, and the thread
        // must have ended.
        assertEquals(expected, receivedIds());
        assertEquals(0, playbackThreadsAlive());
    }
}
