/*
 * Fixed SDK version name and code, sent by PayloadBuilder as sdkv and sdkvc.
 */
package com.baidu.mobads.action;

public class SdkVersion {
    public static String getVersionName() {
        return "2.5";
    }

    public static int getVersionCode() {
        return 16;
    }
}
