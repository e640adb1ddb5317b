package com.calvaza.location.uploadlocation.engine.model;

/**
 * A BLE beacon. id_btle is its iBeacon major then minor, each as four hex digits, e.g. "00010005".
 */
public class Beacon {
	/**
	 * Used as the map key in BLESourceController, so each period holds one Satellite per distinct
	 * id.
	 */
	public String id_btle;
}
