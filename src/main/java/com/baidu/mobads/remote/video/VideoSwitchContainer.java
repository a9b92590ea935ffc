/*
 * Video container that, after playback ends or the close button is pressed, replaces the video
 * with an end frame: a bottom bar showing the ad's picture or animated GIF with a replay button,
 * plus a promotion logo above the bar. Tapping the bar or the button hides the end frame and
 * replays. installComponents must run before the end frame is used, since it lays out the bar and
 * calls createLogo, which creates the logoView2 that setEndFrameVisible relies on.
 */
package com.baidu.mobads.remote.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import com.baidu.mobads.remote.util.CacheUtils;
import com.baidu.mobads.remote.util.Logger;
import com.baidu.mobads.util.Utils;

class VideoSwitchContainer extends CloseableVideoContainer {

	protected RelativeLayout replayContainer;
	protected ImageView replayButton;
	protected ImageView logoView2;
	private boolean gifLoaded = false;
	/**
	 * GIF views kept by ad id, so showing the same ad again resumes its existing view instead of
	 * creating a new one.
	 */
	private Map<String, GifView> gifViews;

	public VideoSwitchContainer(VideoFloatView floaterView) {
		super(floaterView);
		gifViews = new HashMap<String, GifView>();
		adType = VideoFloatView.VideoType.VIEW_SWITCH;
		Context context = floaterView.getContext();
		replayContainer = new RelativeLayout(context);
		replayContainer.setBackgroundColor(0xffbfbfbf);
		replayContainer
				.setOnClickListener(new ContainerClickListener(this));

		replayButton = new ImageView(context);
		BitmapDrawable replayButtonBgDrawable = new BitmapDrawable(
				Utils.loadBitmap(
						VideoContainer2.getResourceUrl("__videosdk_replay_btn"),
						false));
		// Alpha 0xaf out of 0xff leaves the replay button partly transparent.
		replayButtonBgDrawable.setAlpha(0xaf);
		replayButton.setBackgroundDrawable(replayButtonBgDrawable);

		replayButton
				.setOnClickListener(new ReplayButtonListener(this));
	}

	private void setEndFrameVisible(boolean visible) {
		if (visible) {
			replayContainer.setVisibility(View.VISIBLE);
			logoView2.setVisibility(View.VISIBLE);
			videoWrapper.setVisibility(View.GONE);
		} else {
			replayContainer.setVisibility(View.GONE);
			logoView2.setVisibility(View.GONE);
			videoWrapper.setVisibility(View.VISIBLE);
		}
	}

	private void showEndFrame() {
		// gifLoaded becomes true on the first run and nothing in this class resets it, so later
		// calls return immediately and the end frame is built once.
		if (null == videoAd || gifLoaded)
			return;
		gifLoaded = true;

		// Hides and pauses every cached GIF before showing the current one.
		Iterator<Map.Entry<String, GifView>> gifIterator = gifViews.entrySet().iterator();
		while (gifIterator.hasNext()) {
			Map.Entry<String, GifView> entry = gifIterator.next();
			entry.getValue().setVisibility(View.GONE);
			entry.getValue().pause();
		}

		if (videoAd.isGif()) {
			Logger.debug(new Object[] { "test", "come into get gif view" });
			GifView gifView;
			if (!gifViews.containsKey(videoAd.getId())) {
				gifView = new GifView(getContext(),
						new GifViewCallback(this));
				// The cached resource is looked up by the last path segment; "/x/y/ad.gif" gives
				// "ad.gif".
				gifView.setSource(CacheUtils.getCachedResource(
						false,
						getContext(),
						videoAd.getPicturePath().substring(
								1 + videoAd.getPicturePath().lastIndexOf('/'))));
				replayContainer.addView(gifView);
				gifViews.put(videoAd.getId(), gifView);
			} else {
				gifView = gifViews.get(videoAd.getId());
				gifView.setVisibility(View.VISIBLE);
				gifView.resume();
			}
			RelativeLayout.LayoutParams gifLayoutParam = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			gifLayoutParam.setMargins(1, 1, 1, 1);
			gifView.setLayoutParams(gifLayoutParam);
			ViewGroup.LayoutParams params = replayContainer.getLayoutParams();
			// Subtracts 2 for the 1-pixel margin on each side; a 640x96 bar gives a 638x94 GIF.
			gifView.setSize(params.width - 2, params.height - 2);
		} else {
			BitmapDrawable imageDrawable = new BitmapDrawable(
					videoAd.getPicturePath());
			ImageView imageView = new ImageView(getContext());
			imageView.setBackgroundDrawable(imageDrawable);
			RelativeLayout.LayoutParams imageViewLayoutParam = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			imageViewLayoutParam.setMargins(1, 1, 1, 1);
			replayContainer.addView(imageView, imageViewLayoutParam);
		}
		// Keeps the replay button above the picture or GIF just added to the same bar.
		replayButton.bringToFront();
	}

	@Override
	public void installComponents() {
		// The button is 10% and the bar height 15% of the container width; at width 640 that is a
		// 64x64 button in a 640x96 bar.
		int buttonSize = (int) (0.1F * this.container.width);
		RelativeLayout.LayoutParams replayButtonLayoutParam = new RelativeLayout.LayoutParams(
				buttonSize, buttonSize);
		replayButtonLayoutParam.rightMargin = 10;
		replayButtonLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		replayButtonLayoutParam.addRule(RelativeLayout.CENTER_VERTICAL);
		replayContainer.addView(replayButton, replayButtonLayoutParam);
		replayContainer.setVisibility(View.GONE);

		RelativeLayout.LayoutParams replayContainerLayoutParam = new RelativeLayout.LayoutParams(
				this.container.width, (int) (0.15F * this.container.width));
		replayContainerLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		replayContainerLayoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
		addView(replayContainer, replayContainerLayoutParam);
		// createLogo's ABOVE and ALIGN_LEFT rules refer to this id, so it must be set before
		// createLogo runs.
		replayContainer.setId(64457);
		createLogo();
		super.installComponents();
	}

	@Override
	public void playComplete(boolean finished) {
		Logger.debug("VideoSwitchContainer.playComplete");
		super.playComplete(finished);
		setEndFrameVisible(true);
		showEndFrame();
		// Logs only when the player reports a real completion.
		if (finished)
			sendLog(false);
	}

	@Override
	protected void relayVideo() {
		setEndFrameVisible(false);
		super.relayVideo();
		// Raises the close control above the video again once the replay starts.
		closeWrapper.bringToFront();
	}

	@Override
	public void closeBtnClicked() {
		super.closeBtnClicked();
		setEndFrameVisible(true);
		showEndFrame();
		sendLog(false);
	}

	public void createLogo() {
		logoView2 = new ImageView(getContext());

		String tuiguangUrl = "__videosdk_tuiguang_logo_l";

		// Containers at least 320 wide use the larger logo scaled by width/640; narrower ones use
		// the "_l" asset at its own pixel size. Example: width 480 and a 200x40 bitmap give a
		// 150x30 logo.
		if (this.container.width >= 320)
			tuiguangUrl = "__videosdk_tuiguang_logo";
		Bitmap tuiguangBitmap = Utils.loadBitmap(
				VideoContainer2.getResourceUrl(tuiguangUrl), false);
		int logoWidth = tuiguangBitmap.getWidth();
		int logoHeight = tuiguangBitmap.getHeight();

		if (tuiguangUrl.equals("__videosdk_tuiguang_logo")) {
			logoWidth = this.container.width * tuiguangBitmap.getWidth() / 640;
			logoHeight = this.container.width * tuiguangBitmap.getHeight() / 640;
		}
		BitmapDrawable tuiguangDrawable = new BitmapDrawable(tuiguangBitmap);
		tuiguangDrawable.setAlpha(0xff);
		logoView2.setBackgroundDrawable(tuiguangDrawable);

		RelativeLayout.LayoutParams logoLayoutParam = new RelativeLayout.LayoutParams(
				logoWidth, logoHeight);
		logoLayoutParam.addRule(RelativeLayout.ABOVE, 64457);
		logoLayoutParam.addRule(RelativeLayout.ALIGN_LEFT, 64457);
		addView(logoView2, logoLayoutParam);
		logoView2.setVisibility(View.GONE);
	}
}
