package com.baidu.mobads.remote;

import com.baidu.location.LocationChangedListener;
import com.baidu.location.ReceiveListener;
import com.baidu.mobads.remote.util.Logger;

/**
 * watchPosition: locates in the background and sends the page each new position, until clearWatch.
 * A reply that cannot be read reaches the page as {"error":..}.
 */
class WatchPositionTask implements Runnable {

    final LocationHelper helper;
    final String options;
    final String callback;

    WatchPositionTask(LocationHelper helper, String options, String callback) {
        this.helper = helper;
        this.options = options;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            // The listeners are added only after restart returns. If anything throws, the catch
            // below answers the page instead.
            helper.restart(options, true);
            helper.locationClient.addRecerveListener(new ReceiveListener() {
                public void onReceive(String content) {
                    // A null reply becomes {} so that buildPositionJson always gets a string.
                    LocationHelper.jsInterface.fireEvent(callback,
                            helper.buildPositionJson(content == null ? "{}" : content));
                }
            });
            helper.locationClient.addLocationChangedlistener(new LocationChangedListener() {
                public void onLocationChanged() {
                    // The fetch is posted to helper.handler rather than run inside the callback,
                    // so getLocation runs on that handler's thread.
                    helper.handler.post(new Runnable() {
                        public void run() {
                            helper.locationClient.getLocation();
                        }
                    });
                }
            });
            // The client is started only after both listeners are attached.
            helper.locationClient.start();
        } catch (Exception e) {
            Logger.log(e);
            // Any setup failure still answers the callback once, with a result built from {}.
            LocationHelper.jsInterface.fireEvent(callback, helper.buildPositionJson("{}"));
        }
    }
}
