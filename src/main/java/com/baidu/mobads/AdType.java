/*
 * Maps the two ad display styles to integer codes and back, and prints each style's name in
 * lowercase.
 */
package com.baidu.mobads;

import java.util.Locale;

public enum AdType {

    /**
     * 以文字展现
     */
    TEXT(1),
    /**
     * 以图片展现
     */
    IMAGE(2);


    AdType(int value) {
        this.value = value;
    }

    private int value;

    public int getValue() {
        return value;
    }

    /**
     * Any code other than the two defined ones falls back to TEXT, so parse(2) gives IMAGE, while
     * parse(0) or parse(7) gives TEXT.
     */
    public static AdType parse(int value) {
        if (TEXT.getValue() == value) {
            return TEXT;
        } else if (IMAGE.getValue() == value) {
            return IMAGE;
        } else {
            return TEXT;
        }
    }

    @Override
    public String toString() {
        return super.toString().toLowerCase(Locale.US);
    }

    public static void main(String args[]) {
        for (AdType type : AdType.values()) {
            System.out.println(type.toString());
        }
    }
}
