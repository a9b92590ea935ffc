package com.baidu.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Hands each finished Wi-Fi scan (SCAN_RESULTS_AVAILABLE_ACTION) to the engine that registered it. */
class WifiResultReceiver extends BroadcastReceiver {
	private final LocationFetcher fetcher;

	WifiResultReceiver(LocationFetcher fetcher) {
		this.fetcher = fetcher;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		fetcher.onScanResults(fetcher.wifiManager.getScanResults());
	}
}
