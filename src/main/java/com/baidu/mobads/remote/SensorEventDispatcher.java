/*
 * Receives every event from the single listener SensorBridge registers and picks a branch by
 * sensor type. Each branch builds a JSON string and sends it through owner.jsBridge.fireEvent to
 * that feature's callback. Modes and callback names are read from the owner. In a one-shot mode
 * the branch resets the mode and calls the owner's stop method, so later events are ignored.
 * Orientation events serve two features at once: a coarse direction and a compass heading. The
 * proximity branch keeps its own readings here so it can report changes from the first value seen.
 */
package com.baidu.mobads.remote;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import com.baidu.mobads.remote.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

class SensorEventDispatcher implements SensorEventListener {
	final SensorBridge owner;
	/**
	 * pendingDistance and lastDistance start at the sentinel held in lastProximityFar. Any value
	 * at or below that sentinel counts as no reading yet.
	 */
	float pendingDistance;
	float lastDistance;
	float lastProximityFar;

	SensorEventDispatcher(SensorBridge sensorBridge) {
		owner = sensorBridge;
		lastProximityFar = -1E+011F;
		lastDistance = lastProximityFar;
		pendingDistance = lastProximityFar;
	}

	public void onAccuracyChanged(Sensor sensor, int i) {

	}

	public void onSensorChanged(SensorEvent sensorevent) {
		int type = sensorevent.sensor.getType();
		float[] values = sensorevent.values;
		if (type == Sensor.TYPE_ACCELEROMETER) {
			synchronized (owner.lock) {
				if (owner.shakeMode == 0) {
					// Mode 0 ignores x and fires when y or z goes beyond 14 in either direction.
					// For example, y = -15.2 fires and then unregisters.
					if (Math.abs(values[1]) > 14F
							|| Math.abs(values[2]) > 14F) {
						Logger.log("摇摇：values[0]=" + values[0]
								+ ",values[1]=" + values[1] + ",values[2]="
								+ values[2] + " thread_id"
								+ Thread.currentThread().getId());
						owner.jsBridge.fireEvent(owner.shakeCallback,
								owner.valuesToJson(values));
						owner.stopShake();
					}
				} else if (owner.shakeMode == 1) {
					Logger.log("get加速度：values[0]=" + values[0] + ",values[1]="
							+ values[1] + ",values[2]=" + values[2]);
					owner.jsBridge.fireEvent(owner.shakeCallback,
							owner.valuesToJson(values));
					owner.stopShake();
				} else if (owner.shakeMode == 2) {
					Logger.log("watch加速度：values[0]=" + values[0]
							+ ",values[1]=" + values[1] + ",values[2]="
							+ values[2]);
					owner.jsBridge.fireEvent(owner.shakeCallback,
							owner.valuesToJson(values));
				}
			}
		} else if (type == Sensor.TYPE_ORIENTATION) {
			String direction = "";
			// Pitch below zero means up, otherwise down. A roll beyond 30 in either direction
			// overrides that, so pitch -10 with roll 45 gives left.
			if (values[1] < 0.0F) {
				direction = "up";
			} else {
				direction = "down";
			}
			if (values[2] < -30F)
				direction = "right";
			else if (values[2] > 30F) {
				direction = "left";
			}
			try {
				if (owner.orientationMode != -1) {
					JSONObject jsonobject = new JSONObject();
					jsonobject.put("timestamp", System.currentTimeMillis());
					jsonobject.put("direction", direction);

					// The mode is reset before firing, so the sensor is released early unless
					// compass still needs it.
					if (owner.orientationMode == 1) {
						owner.orientationMode = -1;
						owner.stopOrientationIfUnused();
					}
					Logger.log("give AdService the orientation values:"
							+ jsonobject.toString());
					owner.jsBridge.fireEvent(owner.orientationCallback,
							jsonobject.toString());
				}
				// While compass is off, returning here also skips the lastCompassTime update.
				if (owner.compassMode == -1)
					return;
				long elapsed = System.currentTimeMillis() - owner.lastCompassTime;
				owner.lastCompassTime = System.currentTimeMillis();
				JSONObject jsonobject2 = new JSONObject();
				if (owner.compassMode == 1) {
					jsonobject2.put("timestamp", System.currentTimeMillis());
					jsonobject2.put("magneticHeading", values[0]);
					jsonobject2.put("trueHeading", -1);
					owner.compassMode = -1;
					owner.stopOrientationIfUnused();
					owner.jsBridge.fireEvent(owner.compassCallback,
							jsonobject2.toString());
				} else if (owner.compassMode == 2) {
					jsonobject2.put("timestamp", System.currentTimeMillis());
					jsonobject2.put("magneticHeading", values[0]);
					jsonobject2.put("trueHeading", -1);
					Logger.log("give AdService the Compass values:"
							+ jsonobject2.toString());
					owner.jsBridge.fireEvent(owner.compassCallback,
							jsonobject2.toString());
				} else if (owner.compassMode == 3) {
					// The heading change either way; a smaller one than minValueChange is throttled.
					double headingChange = Math.abs(values[0] - owner.lastHeading);
					// The heading is stored before the check, so the change is measured from the
					// previous event, not from the last one sent. For example, 100 then 101.5
					// gives a change of 1.5, which is held back unless forceFire is still set.
					owner.lastHeading = values[0];
					// Fires only when at least minIntervalMs has passed and either the change
					// reaches minValueChange or forceFire is still true.
					if (elapsed >= owner.minIntervalMs
							&& (!(headingChange < owner.minValueChange) || owner.forceFire)) {
						// Both coordinates at -1 mean no location yet. The event is dropped, and
						// forceFire is left unchanged.
						if (LocationHelper.longitude == -1D
								&& LocationHelper.latitude == -1D) {
							Logger.log(new Object[] { "error", "地理位置未准备好" });
							return;
						}

						JSONObject jsonobject1 = new JSONObject();
						jsonobject1.put("lng", LocationHelper.longitude);
						jsonobject1.put("lat", LocationHelper.latitude);
						jsonobject2.put("location", jsonobject1);
						jsonobject2.put("north", values[0]);
						owner.jsBridge.fireEvent(owner.compassCallback,
								jsonobject2.toString());
					} else {
						// Once forceFire is cleared, later small changes are always held back.
						owner.forceFire = false;
						Logger.log((new StringBuilder("frequency limit:"))
								.append(elapsed).append(" < ")
								.append(owner.minIntervalMs)
								.append(" OR value-change limit:").append(headingChange)
								.append("-").append(values[0]).append(" > ")
								.append(owner.minValueChange)
								.append(" &not fireevent").toString());
					}
				}

			} catch (JSONException jsonexception) {
				Logger.logError(jsonexception);
			}
		} else if (type == owner.ambientTempType || type == Sensor.TYPE_TEMPERATURE) {
			JSONObject o = new JSONObject();
			try {
				o.put("timestamp", System.currentTimeMillis());
				o.put("temperature", values[0]);
			} catch (JSONException e) {
				Logger.logError(e);
			}
			// A one-shot reading still reaches the callback, because firing happens after the
			// stop.
			if (owner.temperatureMode == 1) {
				owner.temperatureMode = -1;
				owner.stopTemperature();
			}
			owner.jsBridge.fireEvent(owner.temperatureCallback, o.toString());
		} else if (type == Sensor.TYPE_PROXIMITY) {
			// Readings equal to the first stored value are skipped. The very first reading is only
			// stored and not reported.
			if (lastDistance == values[0])
				return;
			if (lastDistance <= lastProximityFar) {
				lastDistance = values[0];
				return;
			}
			// pendingDistance takes the first differing reading and keeps it, so every later
			// reading that differs from the first one fires isClose true. For example, the
			// sequence 5, 0, 5, 0 stores 5, fires on 0, skips 5 and fires on 0 again.
			if (pendingDistance <= lastProximityFar) {
				pendingDistance = values[0];
			}
			if (lastDistance <= lastProximityFar
					|| pendingDistance <= lastProximityFar)
				return;

			JSONObject o = new JSONObject();
			try {
				o.put("timestamp", System.currentTimeMillis());
				o.put("isClose", true);
			} catch (JSONException e) {
				Logger.logError(e);
			}

			owner.jsBridge.fireEvent(owner.proximityCallback, o.toString());

			// stopProximity also resets proximityMode, so one-shot mode reports once.
			if (owner.proximityMode == 1) {
				owner.stopProximity();
				return;
			}
		} else if (type == Sensor.TYPE_GYROSCOPE) {
			JSONObject o = new JSONObject();
			try {
				o.put("timestamp", System.currentTimeMillis());
				o.put("x", values[0]);
				o.put("y", values[1]);
				o.put("z", values[2]);
			} catch (JSONException e) {
				Logger.logError(e);
			}
			if (owner.gyroMode == 1) {
				owner.gyroMode = -1;
				owner.stopGyro();
			}
			owner.jsBridge.fireEvent(owner.gyroCallback, o.toString());
		} else if (type == owner.rotationVectorType) {
			// x, y and z are written directly here, so x keeps its sign, unlike in valuesToJson.
			JSONObject o = new JSONObject();
			try {
				o.put("timestamp", System.currentTimeMillis());
				o.put("x", values[0]);
				o.put("y", values[1]);
				o.put("z", values[2]);
			} catch (JSONException e) {
				Logger.logError(e);
			}
			if (owner.rotationMode == 1) {
				owner.rotationMode = -1;
				owner.stopRotation();
			}
			owner.jsBridge.fireEvent(owner.rotationCallback, o.toString());
		} else if (type == Sensor.TYPE_PRESSURE) {
			JSONObject o = new JSONObject();
			try {
				o.put("timestamp", System.currentTimeMillis());
				o.put("pressure", values[0]);
			} catch (JSONException e) {
				Logger.logError(e);
			}
			if (owner.pressureMode == 1) {
				owner.pressureMode = -1;
				owner.stopPressure();
			}
			owner.jsBridge.fireEvent(owner.pressureCallback, o.toString());
		} else if (type == Sensor.TYPE_LIGHT) {
			JSONObject o = new JSONObject();
			try {
				o.put("timestamp", System.currentTimeMillis());
				o.put("lux", values[0]);
			} catch (JSONException e) {
				Logger.logError(e);
			}
			// The mode is cleared here because stopLight leaves lightMode unchanged.
			if (owner.lightMode == 1) {
				owner.lightMode = -1;
				owner.stopLight();
			}
			owner.jsBridge.fireEvent(owner.lightCallback, o.toString());
		}

	}

}
