package com.baidu.mobads.remote.util;

import com.baidu.mobads.remote.localserver.LocalWebServer;

/**
 * Version and setting values the remote package reports to the ad page and its logs.
 */
public final class SdkInfo {

	/** Sent as "v=android_" + version and as the page's WRAPPER_VER. */
	public static String version = "1.0";

	/** Joined to version as versionPrefix + "_" + version. */
	public static String versionPrefix = "android";

	/** The page gets wrapperName + "bt3" as WRAPPER. */
	public static String wrapperName = "android";

	/** The page's "N" setting. */
	public static String nParam = version;

	/** 1 selects the front camera, 2 the back one; 0 (unset) keeps the back camera. */
	public static int cameraMode = 0;

	/** Port of the local server whose URLs are handed to the page. */
	public static int serverPort = LocalWebServer.defaultPort;

	/**
	 * No instances; every value is static. nParam takes the value of version when the class loads,
	 * so assigning version later does not change it.
	 */
	private SdkInfo() {
	}
}
