/*
 * Drives the library the way an app would, under Robolectric. It walks mock nodes along a
 * two-floor route and prints each prompt whose voice point is READY before marking it PLAYED. It
 * then replays three recorded BLE scans through SensorAdapter and prints the beacons delivered for
 * each. Finally it initialises DaemonEnv, sends WakeUpReceiver a broadcast and prints which
 * service was started.
 */
package com.calvaza.location.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.calvaza.location.epathmap.service.NavigationData;
import com.calvaza.location.epathmap.service.NavigationHandler;
import com.calvaza.location.uploadlocation.DaemonEnv;
import com.calvaza.location.uploadlocation.WakeUpReceiver;
import com.calvaza.location.uploadlocation.engine.SensorAdapter;
import com.calvaza.location.uploadlocation.engine.model.Satellite;
import com.sails.engine.LocationRegion;
import com.sails.engine.SAILS;
import com.sails.engine.SensorElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Does the app's part with the library, run by `mvn -q test -Dtest=NavigationExample`: a simulated
 * walk on a two-floor route with its prompts, three recorded BLE scans replayed, and the
 * keep-alive service started again by a wake-up broadcast. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationExample {
    /** The app's own background service, which the library keeps alive. */
    public static class LocationService extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    private static final double METRE_LAT = 1 / 111194.0;
    private static final double METRE_LON = METRE_LAT / Math.cos(Math.toRadians(31));

    /** A path node x metres east and y metres north of the route's origin. */
    private static SAILS.GeoNode node(double x, double y, int floor, LocationRegion region) {
        SAILS.GeoNode node = new SAILS.GeoNode(121 + x * METRE_LON, 31 + y * METRE_LAT);
        node.floornumber = floor;
        // Floor names take the form "1F" and "2F", built from the floor number.
        node.floorname = floor + "F";
        node.BelongsRegion = region;
        return node;
    }

    @Test
    public void run() throws InterruptedException {
        walkTwoFloorRoute();
        replayRecordedScans();
        keepServiceAlive();
    }

    private void walkTwoFloorRoute() {
        LocationRegion elevator = new LocationRegion();
        elevator.self = 7;
        elevator.subtype = "elevator";
        // North 30 m, right turn, east 20 m to the elevator; on floor 2 north 15 m, left turn,
        // west 25 m to the destination.
        List<SAILS.GeoNode> route = Arrays.asList(node(0, 0, 1, null), node(0, 30, 1, null),
                node(20, 30, 1, elevator), node(20, 30, 2, elevator), node(20, 45, 2, null),
                node(-5, 45, 2, null));
        SAILS sails = new SAILS();
        // The handler gets a copy, because the constructor can remove nodes from the list it is
        // given, and route is still read below.
        NavigationHandler handler = new NavigationHandler(sails, new ArrayList<>(route));

        SAILS.GeoNode destination = route.get(route.size() - 1);
        int next = 0;
        // Each mock node stands for one position of the user, in walking order.
        for (SAILS.GeoNode here : handler.productMockNodesForMultiFloor(sails)) {
            // The app ends navigation once the user stands within a metre of the destination.
            if (here.floornumber == destination.floornumber && sails.getMapDistanceByLngLat(here.longitude,
                    here.latitude, destination.longitude, destination.latitude) < 1) {
                System.out.println("arrived");
                break;
            }
            // Moves next past every route node the user is standing on, within 0.01 m on the same
            // floor. The floor check keeps the floor-2 connector node, which shares a spot with
            // the floor-1 one, until the user reaches floor 2.
            while (next < route.size() && route.get(next).floornumber == here.floornumber
                    && sails.getMapDistanceByLngLat(here.longitude, here.latitude,
                    route.get(next).longitude, route.get(next).latitude) < 0.01) {
                next++;
            }
            // The remaining path starts with the position itself, followed by the route nodes
            // still ahead.
            List<SAILS.GeoNode> ahead = new ArrayList<>();
            ahead.add(here);
            ahead.addAll(route.subList(next, route.size()));
            NavigationData prompt = handler.getNavigationData(here, sails, ahead, null, null, null,
                    RuntimeEnvironment.getApplication(), 0);
            NavigationData.VoicePoint point = prompt.getVoicePoints().get(prompt.getVoicePointIndex());
            // Marking the point PLAYED makes later calls that select the same point skip it, so
            // each prompt prints only once.
            if (point.getPlayStatus() == NavigationData.STATUS_READY) {
                System.out.println("prompt: " + prompt.getNavigationText() + " | voice: " + prompt.getNavigationVoiceText());
                point.setPlayStatus(NavigationData.STATUS_PLAYED);
            }
        }
    }

    private void replayRecordedScans() throws InterruptedException {
        List<SensorElement> records = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            SensorElement scan = new SensorElement(3, 1000 + i * 200);
            // Scan i sees beacon "0001000" + (i + 1) at -60 - i and beacon "00020001" at -75 + i.
            // For example, the second scan has 00010002 at -61 and 00020001 at -74.
            scan.scanResult.add(new SensorElement.Beacon("0001000" + (i + 1), -60 - i));
            scan.scanResult.add(new SensorElement.Beacon("00020001", -75 + i));
            records.add(scan);
        }
        final List<String> printed = new ArrayList<>();
        SensorAdapter adapter = new SensorAdapter(RuntimeEnvironment.getApplication())
                .setOnSensorEventListner(sr -> {
                    StringBuilder line = new StringBuilder("scan:");
                    for (Satellite s : sr) line.append(' ').append(s.beacon.id_btle).append('=').append(s.rssi);
                    System.out.println(line);
                    // The listener may run on a thread other than the waiting loop below, so
                    // access to printed is synchronised.
                    synchronized (printed) {
                        printed.add(line.toString());
                    }
                })
                .load(records).run();
        adapter.playPlayer();
        // Waits at most 100 × 20 ms = 2 s for one printed line per record.
        for (int i = 0; i < 100 && printed.size() < records.size(); i++) Thread.sleep(20);
    }

    private void keepServiceAlive() {
        Application app = RuntimeEnvironment.getApplication();
        DaemonEnv.initialize(app, LocationService.class);
        // Clears the WatchDogService start made by initialize, so the next started service is the
        // one the receiver starts.
        shadowOf(app).clearStartedServices();
        new WakeUpReceiver().onReceive(app, new Intent());
        System.out.println("started: " + shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
