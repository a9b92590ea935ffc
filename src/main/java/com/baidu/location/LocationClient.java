package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Locates the device for the SDK's pages: LocationFetcher gathers the cells, Wi-Fi and GPS and builds
 * the encoded query; getLocation() sends it to the location server and hands the server's JSON reply,
 * {"content":{"radius":..,"point":{"x":..,"y":..}}}, to the ReceiveListeners on the main thread.
 */
public class LocationClient implements LocationResultCallback, ReceiveListener {
	/** The location server; it answers {@code GET SERVER_URL?req=<encoded query>}. */
	public static final String SERVER_URL = "http://loc.example/sdk.php";

	/** getLocation()'s error: no query to send yet (not started, or no cell, Wi-Fi or GPS data). */
	public static final int ERROR_NO_QUERY = 1;

	private final LocationFetcher fetcher;
	/**
	 * The handler is bound to the main looper, so deliver reaches the listeners on the main thread
	 * even when called from a send thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<ReceiveListener> receiveListeners = new ArrayList<ReceiveListener>();
	private final List<LocationChangedListener> changedListeners = new ArrayList<LocationChangedListener>();
	/** The last query that this client sent or that the engine built; sent again when nothing changed. */
	private String lastQuery;

	public LocationClient(Context context) {
		fetcher = new LocationFetcher(context);
	}

	/** Starts the engine; it forgets its listeners on every stop, so this client joins it again. */
	public void start() {
		fetcher.start();
		fetcher.addLocationCallback(this);
		fetcher.addReceiveListener(this);
	}

	public void stop() {
		fetcher.stop();
	}

	public void setServiceMode(LocServiceMode mode) {
		fetcher.setMode(mode);
	}

	public void openGPS() {
		fetcher.enableGps();
	}

	public void closeGPS() {
		fetcher.disableGps();
	}

	public void setProdName(String prodName) {
		fetcher.setProdName(prodName);
	}

	public void setCoorType(String coorType) {
		fetcher.setCoorType(coorType);
	}

	public void setTimeSpan(int millis) {
		fetcher.setScanInterval(millis);
	}

	public void addRecerveListener(ReceiveListener listener) {
		receiveListeners.add(listener);
	}

	public void removeReceiveListeners() {
		receiveListeners.clear();
	}

	public void addLocationChangedlistener(LocationChangedListener listener) {
		changedListeners.add(listener);
	}

	public void removeLocationChangedLiteners() {
		changedListeners.clear();
	}

	/**
	 * Asks for the location: in Immediat mode the engine scans and then answers through
	 * {@link #onReceive}; in Background mode the last query is sent at once.
	 * @return 0, or ERROR_NO_QUERY
	 */
	public int getLocation() {
		// True means the engine answers later through onReceive, so nothing is sent here.
		if (fetcher.requestImmediateLocate()) {
			return 0;
		}
		if (lastQuery == null) {
			return ERROR_NO_QUERY;
		}
		send(lastQuery);
		return 0;
	}

	/** The engine built a new query in Background mode: the location changed. */
	public void onLocationResult(String encodedParams) {
		lastQuery = encodedParams;
		// This iterates over a copy, so a listener may add or remove listeners without a
		// ConcurrentModificationException.
		for (LocationChangedListener listener : new ArrayList<LocationChangedListener>(changedListeners)) {
			listener.onLocationChanged();
		}
	}

	/** The engine's answer to an immediate request: its query, or null when nothing changed or it has none. */
	public void onReceive(String query) {
		// A null query keeps the previous one, which is then sent again.
		if (query != null) {
			lastQuery = query;
		}
		if (lastQuery == null) {
			// Listeners hear null when no query has ever been built.
			deliver(null);
		} else {
			send(lastQuery);
		}
	}

	private void send(final String query) {
		// Each send runs on its own thread, so replies to overlapping sends may be delivered in
		// any order.
		new Thread() {
			public void run() {
				String reply = null;
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(SERVER_URL + "?req="
							+ URLEncoder.encode(query, "UTF-8")).openConnection();
					// Connecting and each read may each take up to 20 s before failing.
					connection.setConnectTimeout(20000);
					connection.setReadTimeout(20000);
					InputStream in = connection.getInputStream();
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buf = new byte[1024];
					int n;
					while ((n = in.read(buf)) > 0) {
						out.write(buf, 0, n);
					}
					in.close();
					connection.disconnect();
					reply = out.toString("UTF-8");
				} catch (Exception e) {
					Log.d("LocationClient", "location server", e);
				}
				// The reply is always delivered. Any failure, including an HTTP error status that
				// makes getInputStream throw, reaches the listeners as null.
				deliver(reply);
			}
		}.start();
	}

	private void deliver(final String reply) {
		handler.post(new Runnable() {
			public void run() {
				// This again iterates over a copy, so listeners may change the list while being
				// told.
				for (ReceiveListener listener : new ArrayList<ReceiveListener>(receiveListeners)) {
					listener.onReceive(reply);
				}
			}
		});
	}
}
