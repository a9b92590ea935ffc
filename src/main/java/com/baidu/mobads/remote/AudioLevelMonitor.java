/*
 * Runs the blow-detection loop: while the owner is recording, it turns the recorder's peak
 * amplitude into decibels and reacts once the level goes above 75.
 */
package com.baidu.mobads.remote;

import com.baidu.mobads.remote.util.Logger;

class AudioLevelMonitor implements Runnable {
	final SensorBridge owner;

	AudioLevelMonitor(SensorBridge sensorBridge) {
		owner = sensorBridge;
	}

	public void run() {
		while (owner.recording) {
			if (owner.recorder != null) {
				double a;
				try {
					// An amplitude of 10000 gives 80 dB and fires. An amplitude of 5000 gives
					// about 74 dB and does not. Zero gives negative infinity and never fires.
					a = 20D * Math.log10(owner.recorder.getMaxAmplitude());
					if (a > 75D) {
						Logger.log((new StringBuilder("吹一吹")).append(a)
								.append(" dB").toString());
						float[] values = new float[1];
						values[0] = (float) a;
						// Stopping before firing clears recording, which ends this loop after the
						// event.
						owner.stopBlowDetection();
						owner.jsBridge.fireEvent(owner.recordCallback,
								owner.valuesToJson(values));
					}
				} catch (Exception e) {
					Logger.logError(e);
				}
			}
		}
	}

}
