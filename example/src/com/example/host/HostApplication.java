package com.example.host;

import android.app.Application;

import com.baidu.mobads.action.BaiduAction;

/** The example host app's Application: conversion tracking is set up in onCreate, as it must be. */
public class HostApplication extends Application {
    /** Example app id and key, as the tracking service's console would give them. */
    static final long ACTION_APP_ID = 10001L;
    static final String ACTION_APP_KEY = "example-action-app-key";

    /** "ok" or the failure message that BaiduAction.init gave back. */
    public static String actionInitResult;

    @Override
    public void onCreate() {
        super.onCreate();
        BaiduAction.setPrintLog(true);
        // BaiduAction.init runs here once per process, before any Activity. actionInitResult stays
        // null until one of the callbacks has run, and MainActivity.action prints whatever it
        // holds at that moment.
        BaiduAction.init(this, ACTION_APP_ID, ACTION_APP_KEY, new BaiduAction.InitCallback() {
            @Override
            public void onSuccess() {
                actionInitResult = "ok";
            }

            @Override
            public void onFailure(String msg) {
                actionInitResult = msg;
            }
        });
    }
}
