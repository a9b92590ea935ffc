package com.baidu.mobads.remote;

/**
 * The events of an AdView's ad; AdContainerListener hands each one to the host as a message.
 */
public interface AdViewListener {

	void onAdClick(String adJsonInfo);

	void onAdDismissed();

	void onAdFailed(String reason);

	void onAdListReady(String adImageUrlJsonPair);

	/**
	 * The only event that passes an object instead of text; the others pass strings or nothing.
	 */
	void onAdReady(AdView adView);

	void onAdShow(String adJsonInfo);

	void onAdSwitch();

	void onInterstitialAdPresent();

	void onInterstitialPreloadEnd();

	void onVideoClickAd();

	void onVideoClickClose();

	void onVideoClickReplay();

	void onVideoError();

	void onVideoFinish();

	void onVideoStart();
}
