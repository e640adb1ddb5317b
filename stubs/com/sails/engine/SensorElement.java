package com.sails.engine;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the SAILS engine's recorded sensor event. Type 3 is a BLE scan, whose beacons are in
 * scanResult.
 */
public class SensorElement {
    private final int type;
    /** When the event was recorded, in milliseconds. */
    public long timestamp;
    public List<Beacon> scanResult = new ArrayList<Beacon>();

    public SensorElement(int type, long timestamp) {
        this.type = type;
        this.timestamp = timestamp;
    }

    public int getType() {
        return type;
    }

    /** One beacon as seen in a recorded scan. */
    public static class Beacon {
        public String id_btle;
        public int rssi;

        public Beacon(String id_btle, int rssi) {
            this.id_btle = id_btle;
            this.rssi = rssi;
        }
    }
}
