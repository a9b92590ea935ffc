package com.baidu.location;

/** Hears each new encoded location query that the engine builds in Background mode. */
public interface LocationResultCallback {
	void onLocationResult(String encodedParams);
}
