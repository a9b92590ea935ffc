package com.baidu.location;

/** Told by LocationClient that the device's cells, Wi-Fi or GPS changed, in Background mode. */
public interface LocationChangedListener {
	/**
	 * This carries no data. LocationClient stores the new query before calling it.
	 */
	void onLocationChanged();
}
