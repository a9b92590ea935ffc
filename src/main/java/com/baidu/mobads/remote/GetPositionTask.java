package com.baidu.mobads.remote;

import com.baidu.location.ReceiveListener;
import com.baidu.mobads.remote.util.Logger;

/**
 * getCurrentPosition: one immediate location, asked for 2 s after the engine starts so that it has
 * cells, Wi-Fi and GPS to send. The page gets the position, or {"error":..}, once; then the engine
 * stops.
 */
class GetPositionTask implements Runnable {

    final LocationHelper helper;
    final String callback;
    final String options;

    GetPositionTask(LocationHelper helper, String callback, String options) {
        this.helper = helper;
        this.callback = callback;
        this.options = options;
    }

    @Override
    public void run() {
        try {
            helper.restart(options, false);
            helper.locationClient.addRecerveListener(new ReceiveListener() {
                public void onReceive(String content) {
                    // Stopping and dropping the listener first makes this listener fire at most
                    // once, even if more results arrive.
                    helper.locationClient.stop();
                    helper.locationClient.removeReceiveListeners();
                    LocationHelper.jsInterface.fireEvent(callback,
                            helper.buildPositionJson(content == null ? "{}" : content));
                }
            });
            helper.locationClient.start();
            // After 2000 ms an empty position is fired if getLocation() returns a positive value;
            // that event can come in addition to the listener's one.
            helper.handler.postDelayed(new Runnable() {
                public void run() {
                    if (helper.locationClient.getLocation() > 0) {
                        LocationHelper.jsInterface.fireEvent(callback, helper.buildPositionJson("{}"));
                    }
                }
            }, 2000);
        } catch (Exception e) {
            Logger.log(e);
            // A failed setup still answers the callback, with an empty position.
            LocationHelper.jsInterface.fireEvent(callback, helper.buildPositionJson("{}"));
        }
    }
}
