/*
 * Runs a Bluetooth LE scan whose results arrive in onLeScan, and posts a Runnable on the
 * main-thread handler that fires once a second. onLeScan keeps only iBeacon advertisements, adding
 * each RSSI reading to one Satellite per major and minor. The period Runnable snapshots those
 * Satellites, empties the map, averages each one and passes the list to the callback, then
 * reschedules itself. The scan callback and the handler share the map only under its lock.
 * enableSource starts both, and disableSource stops both.
 */
package com.calvaza.location.uploadlocation.engine;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.calvaza.location.uploadlocation.engine.model.Beacon;
import com.calvaza.location.uploadlocation.engine.model.Satellite;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Scans for iBeacon advertisements on the device's Bluetooth adapter and hands the beacons seen in
 * each one-second period, one Satellite per beacon with its mean RSSI, to the callback.
 */
public class BLESourceController implements BluetoothAdapter.LeScanCallback {
	private static final long SCAN_PERIOD = 1000;

	public interface OnSourceUpdateCallback {
		void OnUpdateBegin();

		void OnFPScanUpdated(List<Satellite> sr);
	}

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<String, Satellite> satellites = new LinkedHashMap<>();
	private OnSourceUpdateCallback callback;
	private BluetoothAdapter adapter;

	private final Runnable period = new Runnable() {
		@Override
		public void run() {
			List<Satellite> sr;
			synchronized (satellites) {
				// Copies and then clears under the lock, so readings that arrive after the copy go
				// into new Satellites for the next period.
				sr = new ArrayList<>(satellites.values());
				satellites.clear();
			}
			// Averaging runs outside the lock: these Satellites are no longer in the map, so
			// onLeScan cannot add to them.
			for (Satellite s : sr)
				s.refreshRSSI();
			if (callback != null) {
				callback.OnUpdateBegin();
				callback.OnFPScanUpdated(sr);
			}
			// Rescheduling itself keeps periods running until disableSource removes the callback.
			handler.postDelayed(this, SCAN_PERIOD);
		}
	};

	public BLESourceController(Context context) {
		this.context = context;
	}

	public void setOnBTLESourceUpdateCallback(OnSourceUpdateCallback callback) {
		this.callback = callback;
	}

	public void enableSource() {
		adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		adapter.startLeScan(this);
		handler.postDelayed(period, SCAN_PERIOD);
	}

	public void disableSource() {
		handler.removeCallbacks(period);
		if (adapter != null)
			adapter.stopLeScan(this);
		synchronized (satellites) {
			satellites.clear();
		}
	}

	@Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		String id = iBeaconId(scanRecord);
		if (id == null)
			return;
		synchronized (satellites) {
			Satellite satellite = satellites.get(id);
			if (satellite == null) {
				Beacon beacon = new Beacon();
				beacon.id_btle = id;
				satellite = new Satellite(beacon);
				satellites.put(id, satellite);
			}
			satellite.checkInRSSI(rssi);
		}
	}

	/**
	 * Walks the advertisement's length-type-data structures for Apple's manufacturer data
	 * (0x4C 0x00) of iBeacon type (0x02 0x15): UUID, major, minor, power. Returns major then minor
	 * as eight hex digits, or null for any other advertisement.
	 */
	static String iBeaconId(byte[] scanRecord) {
		int i = 0;
		// The walk stops at a zero length byte, at the end of the record, or when too few bytes
		// remain for a header.
		while (scanRecord != null && i + 1 < scanRecord.length && scanRecord[i] != 0) {
			int length = scanRecord[i] & 0xFF;
			int data = i + 2;
			// length counts the type byte plus the data. With length at least 26, i + length <
			// array length keeps data + 23 = i + 25 inside the array.
			if ((scanRecord[i + 1] & 0xFF) == 0xFF && length >= 26 && i + length < scanRecord.length
					&& scanRecord[data] == 0x4C && scanRecord[data + 1] == 0x00
					&& scanRecord[data + 2] == 0x02 && scanRecord[data + 3] == 0x15) {
				int major = (scanRecord[data + 20] & 0xFF) << 8 | (scanRecord[data + 21] & 0xFF);
				int minor = (scanRecord[data + 22] & 0xFF) << 8 | (scanRecord[data + 23] & 0xFF);
				// For example, major 1 and minor 5 give "00010005".
				return String.format(Locale.US, "%04X%04X", major, minor);
			}
			// Skips the length byte and length further bytes; a structure of length 2 at i = 0
			// moves i to 3.
			i += length + 1;
		}
		return null;
	}
}
