package com.calvaza.location.uploadlocation.engine.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One beacon as seen in one scan. Readings are checked in as they arrive, and refreshRSSI() makes
 * rssi their mean.
 */
public class Satellite {
	public final Beacon beacon;
	/**
	 * Keeps the previous mean when refreshRSSI finds no new readings. It is 0 before the first
	 * refresh.
	 */
	public int rssi;
	/**
	 * Not synchronised. BLESourceController adds readings only under its map lock and averages
	 * only after the Satellite has left the map.
	 */
	private final List<Integer> readings = new ArrayList<>();

	public Satellite(Beacon beacon) {
		this.beacon = beacon;
	}

	public void checkInRSSI(int rssi) {
		readings.add(rssi);
	}

	/** Sets rssi to the mean of the readings checked in since the last refresh. */
	public void refreshRSSI() {
		if (readings.isEmpty())
			return;
		int sum = 0;
		for (int r : readings)
			sum += r;
		// Readings of -60 and -61 give -60.5, which Math.round turns into -60.
		rssi = Math.round((float) sum / readings.size());
		readings.clear();
	}
}
