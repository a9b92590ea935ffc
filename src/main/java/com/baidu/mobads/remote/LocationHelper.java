/*
 * Wraps a location client for JavaScript geolocation requests. The watch, get and clear calls only
 * post tasks to the supplied handler, so the client is driven from that handler's thread. restart
 * reconfigures the client from a JSON options string. buildPositionJson converts a location result
 * into a position object with coords and a timestamp. The JsInterface reference and the last
 * longitude and latitude are static, so all instances share the most recent values.
 */
package com.baidu.mobads.remote;

import android.content.Context;
import android.os.Handler;

import com.baidu.location.LocServiceMode;
import com.baidu.location.LocationClient;
import com.baidu.mobads.remote.util.Logger;
import com.baidu.mobads.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationHelper {

    static JsInterface jsInterface;

    Context context;

    Handler handler;

    public LocationHelper(Context ct, Handler handler, JsInterface jsObjRef) {
        // This field is static, so constructing another helper replaces the interface that every
        // instance sees.
        jsInterface = jsObjRef;
        context = ct;
        try {
            // The client class is first loaded through the ad view's proxy class loader; if that
            // fails, the class linked into this code is used. The application context is passed
            // rather than the given context.
            locationClient = (LocationClient) AdView.getProxyLoader().loadClass("com.baidu.location.LocationClient")
                    .getConstructor(Context.class).newInstance(ct.getApplicationContext());
        } catch (Exception e) {
            Logger.log("AppActivity:宿主app没有嵌入百度地图定位api");
            locationClient = new LocationClient(ct.getApplicationContext());
        }
        this.handler = handler;
    }

    public LocationClient locationClient = null;
    public String str;

    String buildPositionJson(String json) {

        JSONObject position = null;
        try {

            position = new JSONObject();
            JSONObject coords = new JSONObject();
            JSONObject root = new JSONObject(json);

            JSONObject content = root.getJSONObject("content");

            // Example: content {radius:"30", point:{x:"116.3", y:"39.9"}} gives accuracy 30.0,
            // longitude 116.3 and latitude 39.9. Altitude, altitudeAccuracy and speed are fixed at
            // 0. Note that x is longitude and y is latitude.
            coords.put("accuracy", Double.parseDouble(content.getString("radius")));

            JSONObject point = content.getJSONObject("point");
            longitude = Double.parseDouble(point.getString("x"));
            latitude = Double.parseDouble(point.getString("y"));
            coords.put("longitude", longitude);
            coords.put("latitude", latitude);
            coords.put("altitude", 0);
            coords.put("altitudeAccuracy", 0);
            coords.put("speed", 0);

            position.put("coords", coords);
            position.put("timestamp", System.currentTimeMillis());
        } catch (JSONException e) {
            Logger.log(e);
            try {
                position.put("error", "获取GPS失败");
            } catch (JSONException e1) {
                Logger.log(e);
            }
        }
        return position.toString();

    }

    /**
     * Both start at -1 and are overwritten each time buildPositionJson parses a point.
     */
    static double longitude = -1, latitude = -1;

    public void watchPosition(String op, final String cb) {
        Logger.log("watchPosition");
        handler.post(new WatchPositionTask(this, op, cb));
    }

    public void getCurrentPosition(final String cb, final String json) {
        Logger.log("getCurrentPosition");
        handler.post(new GetPositionTask(this, cb, json));
    }

    public void clearWatch() {
        handler.post(new StopLocationTask(this));
    }

    final void restart(String params, boolean requestGeo) throws JSONException {
        JSONObject json = new JSONObject(params);

        // The client is stopped before its settings change and is not started again here.
        locationClient.stop();
        if (requestGeo) {
            locationClient.setServiceMode(LocServiceMode.Background);
        } else {
            locationClient.setServiceMode(LocServiceMode.Immediat);
        }

        // GPS 仅在请求高精度且有定位权限时开启
        if (json.optBoolean("enableHighAccuracy", false)
                && Utils.hasPermission(context, "android.permission.ACCESS_FINE_LOCATION")) {

            locationClient.openGPS();

        } else {
            locationClient.closeGPS();
        }

        // Missing options fall back to defaults: product name mobads, coordinate type bd09ll, and
        // a time span of 5000 taken from maximumAge.
        locationClient.setProdName(json.optString("prodName", "mobads"));

        locationClient.setCoorType(json.optString("coorType", "bd09ll"));

        locationClient.setTimeSpan(json.optInt("maximumAge", 5000));

    }
}
