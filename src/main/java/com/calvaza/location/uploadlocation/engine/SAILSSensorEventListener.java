/*
 * Callback that receives one BLE scan as a list of Satellite objects.
 */
package com.calvaza.location.uploadlocation.engine;

import com.calvaza.location.uploadlocation.engine.model.Satellite;

import java.util.List;

public interface SAILSSensorEventListener {
	void onBLEScan(List<Satellite> sr);
}
