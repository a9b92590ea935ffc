/*
 * Turns AdViewListener callbacks into named events for the AdContainer it was built with. Each
 * callback becomes a Bundle whose method entry is the event name, carrying any string argument
 * under p_jsonInfo, p_reason or json, and is delivered synchronously through the container's
 * notifyListener.
 */
package com.baidu.mobads.remote;

import android.os.Bundle;

import com.baidu.mobads.AdManager;

class AdContainerListener implements AdViewListener {

	final AdContainer container;

	AdContainerListener(AdContainer container) {
		this.container = container;
	}

	@Override
	public void onAdClick(String adJsonInfo) {
		Bundle b = new Bundle();
		b.putString("p_jsonInfo", adJsonInfo);
		container.notifyListener("onAdClick", b);
	}

	@Override
	public void onAdDismissed() {
		container.sendEvent("onAdDismissed");
	}

	@Override
	public void onAdFailed(String reason) {
		Bundle b = new Bundle();
		b.putString("p_reason", reason);
		container.notifyListener("onAdFailed", b);
	}

	@Override
	public void onAdListReady(String adImageUrlJsonPair) {
		// The raw pair string is reshaped by AdManager.toAdListJson, and only the result is sent.
		String value = AdManager.toAdListJson(adImageUrlJsonPair);
		Bundle b = new Bundle();
		b.putString("json", value);
		container.notifyListener("onAdListReady", b);
	}

	@Override
	public void onAdReady(AdView adView) {
		container.sendEvent("onAdReady");
	}

	@Override
	public void onAdShow(String adJsonInfo) {
		Bundle b = new Bundle();
		b.putString("p_jsonInfo", adJsonInfo);
		container.notifyListener("onAdShow", b);
		// Sends a second event after onAdShow. A non-preloaded interstitial gets
		// onInterstitialAdPresent, and otherwise a splash view gets onSplashAdPresent. A preloaded
		// interstitial gets neither here.
		if (!container.adView.isPreLoad && container.adView.isInterstitialSdkView()) {
			container.sendEvent("onInterstitialAdPresent");
		} else if (container.adView.isSplashSdkView()) {
			container.sendEvent("onSplashAdPresent");
		}
	}

	@Override
	public void onAdSwitch() {
		container.sendEvent("onAdSwitch");
	}

	@Override
	public void onInterstitialAdPresent() {
		container.sendEvent("onInterstitialAdPresent");
	}

	@Override
	public void onInterstitialPreloadEnd() {
		container.sendEvent("onInterstitialPreloadEnd");
	}

	@Override
	public void onVideoClickAd() {
		container.sendEvent("onVideoClickAd");
	}

	@Override
	public void onVideoClickClose() {
		container.sendEvent("onVideoClickClose");
	}

	@Override
	public void onVideoClickReplay() {
		container.sendEvent("onVideoClickReplay");
	}

	@Override
	public void onVideoError() {
		container.sendEvent("onVideoError");
	}

	@Override
	public void onVideoFinish() {
		container.sendEvent("onVideoFinish");
	}

	@Override
	public void onVideoStart() {
		container.sendEvent("onVideoStart");
	}

}
