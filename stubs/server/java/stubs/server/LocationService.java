package stubs.server;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the location server (not the real service) behind LocationClient.SERVER_URL. It takes
 * {@code ?req=<query>|tp=2}, where the query is URL-safe Base64 as UrlEncryptor writes it, and answers
 * with the position of the query's own GPS part ({@code &ll=lon|lat}):
 * {"content":{"radius":"20","point":{"x":lon,"y":lat}}}. A query without GPS gets an error reply.
 */
final class LocationService implements StandInServer.Responder {
    private static final Pattern REQ = Pattern.compile("(?:^|&)req=([^&]*)");
    private static final Pattern GPS = Pattern.compile("&ll=(-?[0-9.]+)\\|(-?[0-9.]+)");

    @Override
    public byte[] respond(StandInServer.Request request) throws IOException {
        String reply = "{\"error\":\"no gps in request\"}";
        Matcher req = REQ.matcher(String.valueOf(request.uri.getRawQuery()));
        if (req.find()) {
            String encoded = URLDecoder.decode(req.group(1), "UTF-8");
            int end = encoded.indexOf('|');
            String query = new String(Base64.getUrlDecoder().decode(end < 0 ? encoded : encoded.substring(0, end)),
                    StandardCharsets.UTF_8);
            Matcher gps = GPS.matcher(query);
            if (gps.find()) {
                // The engine's GPS fix is good to the 20 m it asks the GPS for.
                reply = String.format(Locale.US, "{\"content\":{\"radius\":\"20\",\"point\":{\"x\":\"%s\",\"y\":\"%s\"}}}",
                        gps.group(1), gps.group(2));
            }
        }
        return reply.getBytes(StandardCharsets.UTF_8);
    }
}
