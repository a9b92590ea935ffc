package stubs.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Stand-in for the conversion-tracking report server (ocpc.example), not the real one. It checks a
 * report's sign against its data, decrypts and unzips the data with the key the sign carries, records
 * the payload ({"device":…, "action":…}) and answers {"error_code":0, "baidu_id":…}, the id hashed from
 * the app id and the device's cuid; a report it can't read gets error_code 1.
 */
public final class ActionReportService implements StandInServer.Responder {
    private static final List<JSONObject> PAYLOADS = new ArrayList<JSONObject>();

    @Override
    public byte[] respond(StandInServer.Request request) {
        String answer;
        try {
            JSONObject body = new JSONObject(request.bodyText());
            String data = body.getString("data");
            String[] sign = new String(Base64.getDecoder().decode(body.getString("sign")), StandardCharsets.UTF_8).split(",");
            if (!sign[0].equals(sha256(data))) {
                throw new IllegalArgumentException("sign does not match data");
            }
            byte[] raw = Base64.getDecoder().decode(data);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(sign[1]), "AES"),
                    new IvParameterSpec(Arrays.copyOf(raw, 16)));
            byte[] zipped = cipher.doFinal(raw, 16, raw.length - 16);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            new GZIPInputStream(new ByteArrayInputStream(zipped)).transferTo(out);
            JSONObject payload = new JSONObject(out.toString("UTF-8"));
            synchronized (PAYLOADS) {
                PAYLOADS.add(payload);
                PAYLOADS.notifyAll();
            }
            answer = new JSONObject().put("error_code", 0)
                    .put("baidu_id", sha256(body.get("app_id") + payload.getJSONObject("device").optString("cuid"))).toString();
        } catch (Exception e) {
            answer = "{\"error_code\":1,\"error_msg\":" + JSONObject.quote(String.valueOf(e)) + "}";
        }
        return answer.getBytes(StandardCharsets.UTF_8);
    }

    /** Waits up to {@code millis} for a payload whose action_type is {@code type}; null if none came. */
    public static JSONObject await(String type, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        synchronized (PAYLOADS) {
            while (true) {
                for (JSONObject payload : PAYLOADS) {
                    if (type.equals(payload.optJSONObject("action").optString("action_type"))) {
                        return payload;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                PAYLOADS.wait(left);
            }
        }
    }

    /** Every payload recorded so far. */
    public static List<JSONObject> payloads() {
        synchronized (PAYLOADS) {
            return new ArrayList<JSONObject>(PAYLOADS);
        }
    }

    public static void clear() {
        synchronized (PAYLOADS) {
            PAYLOADS.clear();
        }
    }

    private static String sha256(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
