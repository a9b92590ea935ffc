package com.example.host;

import android.app.Activity;
import android.os.Bundle;

import com.baidu.mobads.action.BaiduAction;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The example host app: the code an app developer writes to use the SDK. */
public class MainActivity extends Activity {
    /** What each step gave back, printed by the launcher. */
    public final List<String> results = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        results.add("started");
        action();
    }

    /** Conversion tracking: consent, activation interval and a custom action. */
    private void action() {
        results.add("action init: " + HostApplication.actionInitResult);
        BaiduAction.setPrivacyStatus(1); // after the user agreed to the privacy policy
        BaiduAction.setActivateInterval(this, 7);
        try {
            BaiduAction.logAction("REGISTER", new JSONObject().put("outer_action_id", "order-1"));
            results.add("action logged: REGISTER");
        } catch (JSONException e) {
            results.add("action failed: " + e);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        BaiduAction.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
