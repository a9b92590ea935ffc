/*
 * Holds the wall's fixed name and version, plus a mutable log level.
 */
package com.baidu.mobads.appoffers.config;

public final class WallConfig {
    public static final Object appName = "androidwall";
    public static final Object version = "1.2";
    public static int logLevel = 5;
}
