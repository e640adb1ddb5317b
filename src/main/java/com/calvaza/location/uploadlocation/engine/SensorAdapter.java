/*
 * Delivers BLE scans to a SAILSSensorEventListener, either live or by replaying a recorded
 * SensorElement list. In live mode, run registers the accelerometer and magnetometer to keep a
 * smoothed heading, and starts a BLESourceController whose scans are forwarded by OnFPScanUpdated.
 * In replay mode, load takes the records and, when there are more than one, turns live mode off,
 * so load must come before run. playPlayer starts a thread that executes records at their recorded
 * spacing, while the seek and stop methods move the shared playIndex. Scans arriving before
 * setOnSensorEventListner is called are dropped.
 */
package com.calvaza.location.uploadlocation.engine;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;

import com.sails.engine.SensorElement;
import com.calvaza.location.uploadlocation.engine.model.Beacon;
import com.calvaza.location.uploadlocation.engine.model.Satellite;

import java.util.ArrayList;
import java.util.List;

/**
 * Acquire sensor events from sensor device on your android phone or a loaded record list at planned timestamp.
 */
public class SensorAdapter implements SensorEventListener, BLESourceController.OnSourceUpdateCallback {


	/**
	 * Starts true, so run uses live sensors. load clears it only when given more than one record;
	 * after that, run registers nothing.
	 */
	boolean fromRealSignal=true;

	private SAILSSensorEventListener listener=null;
	private SensorManager sensorManager=null;
	private BLESourceController blesc=null;
	private final Context context;
	public SensorAdapter(Context context){
		this.context=context;
	}

	private float[] gravity = new float[3];
	private float[] geomag = new float[3];
	/**
	 * Set at construction, so the first heading update waits until more than 20 ms have passed.
	 */
	private long headingTimestamp=System.currentTimeMillis();
	private double filteredHeading=0;
	/**
	 * Returns this for chaining, whether or not anything was registered.
	 */
	public SensorAdapter run(){
		if(fromRealSignal){
			sensorManager=(SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME);
			// Bluetooth is touched only when autoTurnOnBT is set, and is enabled only if it is
			// currently off.
			if(autoTurnOnBT && !BluetoothAdapter.getDefaultAdapter().isEnabled())
				BluetoothAdapter.getDefaultAdapter().enable();
			//Start BTLE receiver.
			blesc=new BLESourceController(context);
			blesc.setOnBTLESourceUpdateCallback(this);

			blesc.enableSource();
		}
		return this;
	}
	private List<SensorElement> recordList = new ArrayList<>();
	/**
	 * The player thread reads and advances playIndex while other threads pause, stop or seek,
	 * which is why it and inPlay are volatile.
	 */
	volatile int playIndex = 0;
	long firstRecordTimestamp = 0;
	long firstPlayerTimestamp = 0;
	long savedTimestamp1;
	long savedTimestamp2;
	int duration=0;
	private long totalDuration = 0;
	private long recordStartTimestamp = 0;
	private int lastUpdateIndex=0;

	public void pausePlayer() {
		inPlay = false;
	}

	/**
	 * The player thread stays alive, idling, and the index returns to 0 with a forced UI refresh.
	 * An empty list returns before touching the index.
	 */
	public void stopPlayer() {
		inPlay = false;
		if (recordList.size() == 0)
			return;

		setPlayIndex(0, true);
	}

	public void playPlayer() {
		resumePlayer();
	}

	/**
	 * Example: with recordStartTimestamp 1000, totalDuration 10000 and percentage 25, the target
	 * is 3500, and the first record stamped after 3500 becomes the play index. If no record is
	 * later than the target, the index stays unchanged.
	 */
	public SensorAdapter setPercentagePlayer(float percentage) {
		if (percentage <= 0) {
			setPlayIndex(0);
			return this;
		}

		if (percentage >= 100) {
			setPlayIndex(recordList.size() - 1);
			return this;
		}

		double timestamp = percentage / 100.0 * totalDuration
				+ recordStartTimestamp;
		for (int i = 0; i < recordList.size(); i++) {
			if (recordList.get(i).timestamp > timestamp) {
				setPlayIndex(i);
				break;
			}
		}

		return this;
	}
	private void setPlayIndex(int i) {
		setPlayIndex(i, false);
	}
	/**
	 * Out-of-range indexes are clamped to the ends, and clamping past the end also stops playback.
	 */
	private void setPlayIndex(int i, boolean forceUpdate) {
		if (i < 0) {
			lastUpdateIndex = 0;
			playIndex = 0;
			updateUIProcedure();
			return;
		}
		if (i > recordList.size() - 1) {
			lastUpdateIndex = recordList.size() - 1;
			playIndex = lastUpdateIndex;
			updateUIProcedure();
			inPlay = false;
			return;
		}

		// p is the gap from the last refreshed record to i, as a fraction of totalDuration. With
		// totalDuration 10000 and records stamped 1000 and 2500, p is -0.15, and 0.15 > 0.1
		// triggers a refresh. Small steps move playIndex without refreshing.
		double p = (double) (recordList.get(lastUpdateIndex).timestamp - recordList
				.get(i).timestamp) / totalDuration;

		if (Math.abs(p) > .1 || forceUpdate) {
			lastUpdateIndex = i;
			updateUIProcedure();
		}

		playIndex = i;
	}

	private void updateUIProcedure() {
		//TODO: implement the procedure!
	}

	/**
	 * Re-anchors timing at the current record. recordList must not be empty, because
	 * get(playIndex) would throw.
	 */
	public void resumePlayer() {
		inPlay = true;
		firstRecordTimestamp = recordList.get(playIndex).timestamp;
		playRecord();
	}

	volatile boolean inPlay = false;
	//This thread acts as a timer for signal playing.
	private Thread playerThread;
	/**
	 * The wall-clock anchor is reset on every call, including when an existing thread is only
	 * resumed.
	 */
	private void playRecord() {
		inPlay = true;
		firstPlayerTimestamp = System.currentTimeMillis();

		// Timer thread that replays records at their recorded spacing. It idles in 50 ms sleeps
		// while paused and ends once the last record has been executed. Only one runs at a time:
		// a paused one is resumed, and a new one starts only when none is alive.
		if (playerThread != null && playerThread.isAlive())
			return;
		playerThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					if (inPlay == false) {
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					}

					SensorElement se = recordList.get(playIndex);
					execute(se);
					if (playIndex + 1 >= recordList.size()) {
						inPlay = false;
						break;
					}
					setPlayIndex(playIndex + 1);
					se = recordList.get(playIndex);
					// The next record's offset from the anchor record, minus the real time elapsed
					// since the anchor. Example: anchor 1000, next 1200, elapsed 150 ms gives 50,
					// so the thread sleeps 45 ms.
					long sleep = (se.timestamp - firstRecordTimestamp)
							- (System.currentTimeMillis() - firstPlayerTimestamp);
					// When more than 300 ms behind, the thread re-anchors at this record instead
					// of sleeping. Overdue records then keep their original spacing rather than
					// firing in a burst.
					if (sleep < -300) {
						firstRecordTimestamp = se.timestamp;
						firstPlayerTimestamp = System.currentTimeMillis();
						continue;
					}
					try {
						// Wakes 5 ms early to leave room for execute, and sleeps at least 1 ms.
						Thread.sleep(sleep - 5 > 0 ? sleep - 5 : 1);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});
		playerThread.start();
	}

	/**
	 * The getters return this class's own fields, not Location's stored values, so Location
	 * setters do not change what they report.
	 */
	static class VirtualLocation extends Location{
		public double getLongitude() {
			return longitude;
		}

		final double longitude;

		public double getLatitude() {
			return latitude;
		}

		final double latitude;

		public float getAccuracy() {
			return accuracy;
		}

		float accuracy;

		public float getSpeed() {
			return speed;
		}

		float speed;
		public VirtualLocation(double lon, double lat, float acc, float spd) {
			super("");
			longitude = lon;
			latitude = lat;
			accuracy = acc;
			speed = spd;
		}

	}

	/**
	 * Only type 3 records produce output; every other type is skipped. With no listener, records
	 * are consumed and dropped.
	 */
	private void execute(SensorElement sensorElement) {
		if(listener==null)//void listener
			return;

		switch (sensorElement.getType()) {
		case 3:
			// BLE scan record
			List<Satellite> satellites=new ArrayList<>();
			for(SensorElement.Beacon b:sensorElement.scanResult) {
				Beacon beacon=new Beacon();
				beacon.id_btle=b.id_btle;
				Satellite satellite=new Satellite(beacon);
				// Each satellite receives only its one recorded RSSI before the refresh.
				satellite.checkInRSSI(b.rssi);
				satellite.refreshRSSI();
				satellites.add(satellite);
			}


			listener.onBLEScan(satellites);
			break;
		default:
			break;
		}
	}

	/**
	 * Load sensor records from external list.
	 */
	public SensorAdapter load(List<SensorElement> recordList) {
		// Stops and rewinds the previous list before it is replaced. A list of one or zero records
		// keeps the previous timings and live mode.
		stopPlayer();

		this.recordList = recordList;
		if (recordList.size() > 1) {
			firstRecordTimestamp = recordList.get(0).timestamp;
			recordStartTimestamp = firstRecordTimestamp;
			totalDuration = recordList.get(recordList.size() - 1).timestamp
					- firstRecordTimestamp;
			fromRealSignal=false;
        }
		return this;

	}

	/**
	 * Nulling both fields makes a repeated stop a no-op. Replay playback is not affected.
	 */
	public SensorAdapter stop(){
		if(sensorManager!=null) {
			sensorManager.unregisterListener(this);
			sensorManager=null;
		}
		if(blesc!=null) {
			blesc.disableSource();
			blesc=null;
		}
		return this;
	}
	/**
	 * Register listener.
	 * Can be chained.
	 */
	public SensorAdapter setOnSensorEventListner(SAILSSensorEventListener listener){
		this.listener=listener;
		return this;
	}

	/**
	 * This field can be dynamically adjusted.
     */
	private boolean autoTurnOnBT=false;
    public SensorAdapter setAutoTurnOnBT(boolean autoTurnOnBT) {
        this.autoTurnOnBT = autoTurnOnBT;
        return this;
    }
	
	/* Low-pass the accelerometer into gravity, keep the magnetometer values and track a filtered heading. */
	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			final float alpha = 0.8f;
			// Low-pass filter with alpha 0.8: each new reading contributes 20%. Example: old 9.0,
			// new 10.0 gives 9.2.
			gravity[0] = alpha * gravity[0] + (1 - alpha) * event.values[0];
			gravity[1] = alpha * gravity[1] + (1 - alpha) * event.values[1];
			gravity[2] = alpha * gravity[2] + (1 - alpha) * event.values[2];
		}

		if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			geomag[0] = event.values[0];
			geomag[1] = event.values[1];
			geomag[2] = event.values[2];
		}
		
		//Handle heading.
		if(System.currentTimeMillis()-headingTimestamp>20){//42 is 24 Hz, 20 is 50 Hz
			float[] R = new float[16];
            float[] mO = new float[16];
            SensorManager.getRotationMatrix(R, null, gravity, geomag);
			SensorManager.getOrientation(R, mO);

			//Hand off angle.
			double heading =Math.toDegrees(mO[0]);
			final double alpha=0.08;
			// Shifts the filtered value by 360 so it follows the short way round. Example:
			// filtered 170 and heading -170 differ by 340, so filtered becomes -190, then
			// -190*0.92 + (-170)*0.08 = -188.4 instead of swinging through 0.
			if((filteredHeading-heading)>180)
				filteredHeading-=360;
			else if((filteredHeading-heading)<-180)
				filteredHeading+=360;
			filteredHeading=filteredHeading*(1-alpha)+alpha*heading;
			
			headingTimestamp=System.currentTimeMillis();
			
			
			return;
		}

	}

    /* Required by interface. Local front-end doesn't respond. */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	
	
	private void onStepProcess(){
			if(listener!=null){
			}
	}

	@Override
	public void OnUpdateBegin() {

	}

	@Override
	public void OnFPScanUpdated(List<Satellite> sr) {
		// Live scans reach the listener through the same onBLEScan call that replayed type 3
		// records use.
		if(listener!=null)
			listener.onBLEScan(sr);
	}


}
