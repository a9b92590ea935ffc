package com.baidu.mobads.remote;

/** clearWatch: stops the engine and drops the page's location listeners. */
class StopLocationTask implements Runnable {

    final LocationHelper helper;

    StopLocationTask(LocationHelper helper) {
        this.helper = helper;
    }

    @Override
    public void run() {
        // The client is stopped first, then both listener kinds that WatchPositionTask adds are
        // removed.
        helper.locationClient.stop();
        helper.locationClient.removeLocationChangedLiteners();
        helper.locationClient.removeReceiveListeners();
    }
}
