package com.baidu.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands each finished Wi-Fi scan (SCAN_RESULTS_AVAILABLE_ACTION) to the engine that registered it:
 * a LocationFetcher or a LocationEngine.
 */
class WifiResultReceiver extends BroadcastReceiver {
	private final LocationFetcher fetcher;
	private final LocationEngine engine;

	WifiResultReceiver(LocationFetcher fetcher) {
		this.fetcher = fetcher;
		this.engine = null;
	}

	WifiResultReceiver(LocationEngine engine) {
		this.fetcher = null;
		this.engine = engine;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (engine != null) {
			engine.onWifiScanResults(engine.wifiManager.getScanResults());
		} else {
			fetcher.onScanResults(fetcher.wifiManager.getScanResults());
		}
	}
}
