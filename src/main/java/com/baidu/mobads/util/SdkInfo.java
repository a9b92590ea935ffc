package com.baidu.mobads.util;

/** Facts about this SDK that go into its requests. */
public final class SdkInfo {
	/** The SDK version, sent as the ad request's {@code n}. */
	public static String version = "1.0";

	/**
	 * Only static members, so no instances are made.
	 */
	private SdkInfo() {
	}
}
