package stubs.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the ad service's landing-page navigation (ads.example/ads/lpnavi.php?adid=N), not the real
 * one: for the ad N it answers the four labelled links of that ad's pages, [{"k2u":["N-1",
 * "http://lp.example/N/1"]}, …]; an id that names no ad gets [] (no navigation). Other paths of the host
 * (the ad page) get an empty body.
 */
final class LandingNaviService implements StandInServer.Responder {
    private static final Pattern ADID = Pattern.compile("(?:^|&)adid=(\\d+)(?:&|$)");

    @Override
    public byte[] respond(StandInServer.Request request) throws IOException {
        if (!request.uri.getPath().equals("/ads/lpnavi.php")) {
            return new byte[0];
        }
        JSONArray navi = new JSONArray();
        Matcher adid = ADID.matcher(String.valueOf(request.uri.getRawQuery()));
        for (int i = 1; adid.find(0) && i <= 4; i++) {
            try {
                navi.put(new JSONObject().put("k2u", new JSONArray().put(adid.group(1) + "-" + i)
                        .put("http://lp.example/" + adid.group(1) + "/" + i)));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
        return navi.toString().getBytes(StandardCharsets.UTF_8);
    }
}
