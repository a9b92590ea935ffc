package com.baidu.mobads.action.report;

import com.baidu.mobads.action.ActionEvent;
import com.baidu.mobads.action.ActionManager;
import com.baidu.mobads.action.PayloadBuilder;
import com.baidu.mobads.action.util.CommonUtils;
import com.baidu.mobads.action.util.LogUtils;
import com.baidu.mobads.action.util.PrefsUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Sends each action to the report server, one at a time on a background thread: the device info and
 * the action, compressed and encrypted as "data", with its "sign" and the "app_id". The server answers
 * {"error_code":0, "baidu_id":…} on success.
 */
public class ActionReporter {
    static final String REPORT_URL = "http://ocpc.example/action/report";
    /**
     * A single worker sends reports in the order report was called.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    public static void report(final ActionEvent event) {
        final ActionManager manager = ActionManager.getInstance();
        // event must not be null: its action type is read for the log in every branch.
        if (!manager.isInitialized()) {
            LogUtils.error("BaiduAction未初始化，无法上报行为：" + event.getActionType());
        } else if (PrefsUtils.getPrivacyStatus(manager.getContext()) != 1) {
            LogUtils.info("用户未同意隐私政策，不上报行为：" + event.getActionType());
        } else if (!manager.isReportEnabled()) {
            LogUtils.info("上报已关闭，不上报行为：" + event.getActionType());
        } else {
            EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    send(manager, event);
                }
            });
        }
    }

    private static void send(ActionManager manager, ActionEvent event) {
        try {
            JSONObject payload = new JSONObject();
            // oaid is read at send time, so a value that arrives after report() is still included.
            payload.put("device", PayloadBuilder.buildDeviceInfo(manager.oaid));
            payload.put("action", PayloadBuilder.buildActionJson(event));
            String data = PayloadBuilder.encryptPayload(payload);
            JSONObject body = new JSONObject();
            body.put("app_id", manager.getAppId());
            body.put("data", data);
            // The sign covers the encrypted base64 string, not the plain JSON.
            body.put("sign", PayloadBuilder.buildSign(data));

            HttpURLConnection conn = (HttpURLConnection) new URL(REPORT_URL).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // Ten seconds each for connecting and for every read.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("Content-Type", "application/json");
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            out.close();
            // HttpURLConnection throws here for error statuses of 400 and above, which ends in the
            // catch below.
            JSONObject answer = new JSONObject(read(conn.getInputStream()));
            conn.disconnect();
            // A missing error_code reads as -1 and counts as a failure.
            if (answer.optInt("error_code", -1) != 0) {
                LogUtils.error("行为上报失败：" + event.getActionType() + " " + answer.optString("error_msg"));
                return;
            }
            // Only a non-empty baidu_id is saved, so an answer without one keeps the stored value.
            if (!CommonUtils.isEmpty(answer.optString("baidu_id"))) {
                PrefsUtils.saveBaiduId(manager.getContext(), answer.optString("baidu_id"));
            }
            LogUtils.info("行为上报成功：" + event.getActionType());
        } catch (Exception e) {
            LogUtils.error("行为上报失败：" + event.getActionType() + " " + e);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        // The answer is decoded as UTF-8.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
