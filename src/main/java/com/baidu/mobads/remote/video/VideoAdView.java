/*
 * Full-screen overlay that shows one video ad on top of the hosting activity. loadPositionAndSize
 * drives its lifecycle: a non-null ad builds a VideoContainer, attaches this view to the
 * activity's decor view and sets the fullscreen window flag if needed. A null ad, or
 * setVisibility(GONE) while an ad is shown, tears it down through releaseView, which detaches the
 * view, frees the container and restores the flag. The AdView's listener hears when the video
 * starts and finishes. The context must be an Activity, since the attach and flag steps cast it.
 */
package com.baidu.mobads.remote.video;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.baidu.mobads.VideoAd;
import com.baidu.mobads.remote.AdView;
import com.baidu.mobads.remote.util.Logger;

public class VideoAdView extends RelativeLayout {
	View.OnClickListener clickListener;
	private VideoContainer layer;
	private VideoAd videoAd = null;
	private AdView adView;
	/**
	 * Defaults to true so that a releaseView before any showVideoAds never clears a fullscreen
	 * flag this view did not set.
	 */
	private boolean wasFullscreen = true; // until showVideoAds sets the flag itself

	public VideoAdView(Context ctx, AdView adView) {
		super(ctx);
		this.clickListener = new VideoViewClickListener(this);
		// Calls the superclass directly because this class's override forwards the color to the
		// container, which does not exist yet.
		super.setBackgroundColor(VideoContainer.backgroundColor);
		Logger.debug("VideoAdView.VideoAdView");
		this.adView = adView;
	}

	private void initContainer() {
		Logger.debug("VideoAdView.initContainer");
		this.layer = new VideoContainer(this);
		this.layer.installComponents();
	}

	private void showVideoAds() {
		Logger.debug("VideoAdView.showVideoAds");
		if (!hasVideoAd()) {
			return;
		}
		ViewGroup totalView = ((ViewGroup) ((Activity) getContext()).getWindow().getDecorView());
		Logger.debug("VideoAdView.showVideoAds:totalView.getChildCount() is:", totalView.getChildCount());
		// Skips attaching when this view is already a direct child of the decor view, since
		// Android rejects adding a view that already has a parent.
		for (int i = 0; i < totalView.getChildCount(); ++i) {
			if (totalView.getChildAt(i) == this) {
				Logger.warn("VideoAdView.showVideoAds: add video view again, not add");
				return;
			}
		}

		totalView.addView(this, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		if (this.videoAd != null) {
			this.layer.setVideoAd(this.videoAd);
		}
		setVisibility(View.VISIBLE);
		// Records whether the activity was already fullscreen, so releaseView clears the flag only
		// when this view set it.
		if ((WindowManager.LayoutParams.FLAG_FULLSCREEN & ((Activity) getContext()).getWindow().getAttributes().flags)
				== WindowManager.LayoutParams.FLAG_FULLSCREEN) {
			this.wasFullscreen = true;
		} else {
			this.wasFullscreen = false;
			((Activity) getContext()).getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		// Takes focus so dispatchKeyEvent receives key presses while the ad shows.
		requestFocus();
		setOnClickListener(this.clickListener);
	}

	private void releaseView() {
		Logger.debug("VideoAdView.releaseView");
		((ViewGroup) ((Activity) getContext()).getWindow().getDecorView()).removeView(this);
		this.videoAd = null;
		if (this.layer != null) {
			this.layer.releaseContainer();
			this.layer = null;
		}
		removeAllViews();
		if (!this.wasFullscreen) {
			((Activity) getContext()).getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		if ((this.adView != null) && (this.adView.getAdContainer() != null)) {
			this.adView.getListener().onVideoFinish();
		}
	}

	public AdView getAdView() {
		return this.adView;
	}

	protected boolean hasVideoAd() {
		if (videoAd != null)
			return true;
		return false;
	}

	public boolean dispatchKeyEvent(KeyEvent event) {
		Logger.debug("VideoAdView.dispatchKeyEvent");
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			int keyCode = event.getKeyCode();
			// On key-down, MENU, SEARCH and BACK are swallowed by returning true when their
			// matching static VideoContainer flag is false; other keys and key-up go to normal
			// dispatch.
			if (((KeyEvent.KEYCODE_MENU == keyCode && !VideoContainer.showCloseButton)) || ((KeyEvent.KEYCODE_SEARCH == keyCode && !VideoContainer.autoPlay)) || ((KeyEvent.KEYCODE_BACK == keyCode && !VideoContainer.showProgress))) {
				Logger.debug("VideoAdView.dispatchKeyEvent: in(back,search,menu),don't act");
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	protected void onDetachedFromWindow() {
		Logger.debug("VideoAdView.onDetachedFromWindow");
		super.onDetachedFromWindow();
	}

	public void loadPositionAndSize(VideoAd ad) {
		Logger.debug("VideoAdView.loadPositionAndSize");
		this.videoAd = ad;
		// The ad must be stored before showVideoAds, which returns early when hasVideoAd is false.
		if (this.videoAd == null) {
			Logger.debug("VideoAdView.loadPositionAndSize: videoAd=null");
			releaseView();
		} else {
			initContainer();
			showVideoAds();
			if ((this.adView != null) && (this.adView.getAdContainer() != null))
				this.adView.getListener().onVideoStart();
		}
	}

	public void setBackgroundColor(int color) {
		// Ignored until an ad and its container exist; the color goes to the container, not this
		// view.
		if ((!hasVideoAd()) || (this.layer == null))
			return;
		this.layer.setBackgroundColor(color);
	}

	public void setMuted(boolean muted) {
		AudioManager audioManager = (AudioManager) getContext()
				.getSystemService(Context.AUDIO_SERVICE);
		SharedPreferences preferences = getContext()
				.getSharedPreferences("__BaiduVideoSdk_VideoAds__", Context.MODE_PRIVATE);
		int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		Logger.debug("test", "Current Volume:" + volume);
		// Example: at volume 7, muting stores 7 and sets the music stream to 0; unmuting at volume
		// 0 restores 7.
		if (muted) {
			preferences.edit().putInt("volumeBeforeMuted", volume)
					.commit();
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		} else if (volume == 0) {
			int savedVolume = preferences.getInt("volumeBeforeMuted", -1);
			if (savedVolume > 0)
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
		}
	}

	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		Logger.debug("VideoAdView.onWindowVisibilityChanged",
				String.format("visibility: %s dim(%d, %d)", visibility, getWidth(), getHeight()));

		if ((!hasVideoAd()) || (this.layer == null))
			return;
		// VISIBLE resumes the container; GONE hides the video and sends the log; INVISIBLE is not
		// handled.
		if (visibility == View.VISIBLE) {
			this.layer.changeToVisible();
		} else if (visibility == View.GONE) {
			this.layer.hideVideoWrapper();
			this.layer.sendLog();
		}
	}

	public void setVisibility(int visibility) {
		Logger.debug("VideoAdView.setVisibility:" + visibility);
		// A call with the current visibility does nothing, so teardown runs once per change to
		// GONE.
		if (getVisibility() != visibility) {
			Logger.debug("VideoAdView.setVisibility--start change visibility");
			super.setVisibility(visibility);
			if (hasVideoAd()) {
				onWindowVisibilityChanged(visibility);
				if (visibility == View.GONE) {
					releaseView();
				}
			}
		}
	}
}
