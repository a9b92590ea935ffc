package com.baidu.mobads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.baidu.mobads.util.AdLogger;
import com.baidu.mobads.util.Utils;

import java.util.Locale;

/**
 * The ad page's bridge, added to the AdContainer as {@code MobadsSdk}. The page marks the container
 * inited, shows the AdView and reports its ad's life to the app's listener, asks for the ad request
 * URL, plays video ads, opens landing pages and listens for shakes; {@link #fireEvent} answers it.
 * The page calls in on its own thread; whatever touches views runs on the container's UI handler.
 */
final class JsInterface {
	private final AdContainer container;
	private AdView adView;
	private ShakeDetector shakeDetector;

	JsInterface(AdContainer container) {
		this.container = container;
	}

	void setAdView(AdView adView) {
		this.adView = adView;
	}

	/** Sends an event into the page: {@code baidu.mobads.U.natFireEvent(name, data)}. */
	void fireEvent(String name, String data) {
		AdLogger.debug("JsInterface.fireEvent", name, data);
		final String script = String.format("javascript:(function(){baidu.mobads.U.natFireEvent('%s','%s');})()",
				Utils.escapeForJs(name), Utils.escapeForJs(data == null ? "" : data));
		ui(new Runnable() {
			public void run() {
				// WebView.loadUrl must run on the UI thread, hence the post.
				container.loadUrl(script);
			}
		});
	}

	private void ui(Runnable task) {
		container.getUiHandler().post(task);
	}

	private Context context() {
		return container.getContext();
	}

	@JavascriptInterface
	public void onInited(final boolean inited) {
		ui(new Runnable() {
			public void run() {
				container.setInited(inited);
			}
		});
	}

	@JavascriptInterface
	public void onAdReady() {
		ui(new Runnable() {
			public void run() {
				adView.setSpam(false);
				container.getListener().onAdReady(adView);
			}
		});
	}

	/** Shows the AdView; the listener hears onAdShow only if nothing keeps the view hidden. */
	@JavascriptInterface
	public void onAdShow() {
		ui(new Runnable() {
			public void run() {
				adView.setSpam(false);
				adView.setVisibility(View.VISIBLE);
				if (adView.getVisibility() == View.VISIBLE) {
					container.getListener().onAdShow();
				}
			}
		});
	}

	@JavascriptInterface
	public void onAdClick() {
		ui(new Runnable() {
			public void run() {
				container.getListener().onAdClick();
			}
		});
	}

	@JavascriptInterface
	public void onAdSwitch() {
		ui(new Runnable() {
			public void run() {
				container.getListener().onAdSwitch();
			}
		});
	}

	/** No ad to show: the AdView may not become visible until the next onAdReady or onAdShow. */
	@JavascriptInterface
	public void onAdFailed(final String reason) {
		ui(new Runnable() {
			public void run() {
				adView.setSpam(true);
				container.getListener().onAdFailed(reason);
			}
		});
	}

	/** The ad request URL for a format ("text", "image" or "app"), from the page's ad server URL. */
	@JavascriptInterface
	public String getAdReqUrl(String format, String baseUrl, String ssParam) {
		// Locale.US keeps upper-casing independent of the device locale (a Turkish locale would
		// turn "i" into a dotted capital). An unknown format makes valueOf throw
		// IllegalArgumentException.
		AdFormat adFormat = AdFormat.valueOf(format.toUpperCase(Locale.US));
		// Runs on the bridge thread and answers synchronously, since the page uses the return
		// value.
		return AdManager.createAdReqURL(context(), adFormat, baseUrl, ssParam == null ? "" : ssParam);
	}

	/** Starts caching the video of a video ad (its JSON as the ad server gave it). */
	@JavascriptInterface
	public void preloadVideo(String adJson) {
		VideoService.getInstance(context()).setVideoAd(adJson);
	}

	@JavascriptInterface
	public boolean isVideoReady(String adJson) {
		return VideoService.getInstance(context()).isValidAd(adJson);
	}

	/** Plays a cached video ad over the Activity; false when video is off or the video is not cached. */
	@JavascriptInterface
	public boolean playVideo(String adJson) {
		if (!container.isVideoEnabled()) {
			return false;
		}
		final VideoAd videoAd = VideoService.getInstance(context()).getVideoAd(adJson);
		if (videoAd == null) {
			return false;
		}
		ui(new Runnable() {
			public void run() {
				// The AdHolder is built on the UI thread because it creates views over the
				// Activity.
				new AdHolder(context(), videoAd);
			}
		});
		return true;
	}

	/** Opens a landing page in the SDK's browser, AppActivity. */
	@JavascriptInterface
	public void openLandingPage(String url) {
		Intent intent = new Intent(context(), AppActivity.class);
		intent.putExtra("curl", url);
		if (!(context() instanceof Activity)) {
			// Starting an activity from a non-Activity context requires a new task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context().startActivity(intent);
	}

	/** Fires the event with its arguments into the page on every shake, until stopShake. */
	@JavascriptInterface
	public void startShake(String event, String args) {
		if (shakeDetector == null) {
			// Created once and reused by later startShake calls.
			shakeDetector = new ShakeDetector(this, context());
		}
		shakeDetector.startListening(event, args);
	}

	@JavascriptInterface
	public void stopShake() {
		if (shakeDetector != null) {
			shakeDetector.stopListening();
		}
	}
}
