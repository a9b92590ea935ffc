/*
 * Public static values: two fixed string tags and one changeable count.
 */
package com.baidu.mobads.appoffers.constants;

public final class AppOffersConstants {

    public final static Object PLATFORM = "androidwall";
    public final static Object VERSION = "1.22";
    
    /**
     * Not final, so any code can reassign this shared value at runtime.
     */
    public static int MAX_COUNT = 5;
}
