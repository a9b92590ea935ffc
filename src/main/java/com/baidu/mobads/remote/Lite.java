package com.baidu.mobads.remote;

/**
 * The object an AdView holds through setLite and getLite; AdView only keeps it.
 */
public class Lite {
}
