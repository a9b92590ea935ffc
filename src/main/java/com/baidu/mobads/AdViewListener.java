package com.baidu.mobads;

/**
 * Callbacks for an AdView's lifecycle: ready, shown, clicked, switched, failed, and video start
 * and finish. A listener passed to setListener must be non-null.
 */
public interface AdViewListener {
	/**
	 * On AdView is ready to show ,this function will be called.
	 * @param adView The AdView instance which is ready.
	 */
	void onAdReady(AdView adView);

	/**
	 * On Ad onAdShow ,this function will be called.
	 */
	void onAdShow();

	/**
	 * On AdView onAdClick ,this function will be called.
	 */
	void onAdClick();

	/**
	 * On AdView switch, this function will be called.
	 */
	void onAdSwitch();

	/**
	 * On AdView failed.
	 */
	void onAdFailed(String reason);

	/**
	 * On AdView start to playing video.
	 */
	void onVideoStart();

    /**
     * On AdView finish playing video
     */
    void onVideoFinish();
}
