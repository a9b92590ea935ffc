/*
 * Hosts one video ad inside a VideoFloatView. It builds the VideoView and its wrapper, tracks
 * playback through PlayState, and draws overlays (countdown bar, volume toggle, logo or search
 * strip) sized from the video width. The expected order is installComponents, then load, then
 * startPlay, which adds the overlays and starts the countdown timer. toggle, playComplete,
 * closeBtnClicked, clickVideo and onError change the state and fill the ClickLog; sendLog
 * serializes it and drops it. CountdownTask2, SearchClickListener and VolumeClickListener read and
 * write this object's package-level fields directly.
 */
package com.baidu.mobads.remote.video;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.baidu.mobads.AdManager;
import com.baidu.mobads.VideoAd;
import com.baidu.mobads.remote.App2Activity;
import com.baidu.mobads.remote.util.CacheUtils;
import com.baidu.mobads.remote.util.Logger;
import com.baidu.mobads.util.Utils;

import java.net.URL;
import java.util.Date;
import java.util.Timer;

class VideoContainer2 extends RelativeLayout {
	/** 容器的状态 */
	enum PlayState {
		// 未开始播放
		UNPLAY,
		// 正在准备播放
		PREPARING,
		// 正在播放
		PLAYING,
		// 播放错误
		ERROR,
		// 播放暂停
		PAUSE,
		// 播放关闭
		CLOSE,
		// 播放完成
		COMPLETE
	}

	/** 视频容器本身 */
	protected RelativeLayout videoWrapper;

	/**
	 * Created only for interstitial ads in addTopLayerView; stays null for other types.
	 */
	protected RelativeLayout volumeWrapper;

	/** 视频本身 */
	protected VideoView videoView;

	/** 视频容器对象 */
	protected VideoFloatView container;

	/** 计时器 */
	protected Timer timer;

	/** 点击日志 */
	protected ClickLog clickLog;

	/** Top悬浮层 */
	protected LinearLayout topLayer;

	/** Logo图片 */
	protected View logoView;

	/** 音量图片 */
	protected ImageView volumeView;

	/** 插播类型 */
	protected VideoFloatView.VideoType adType;

	/** 倒计时文字 */
	protected TextView timeCountView;

	/** 视频信息 */
	protected VideoAd videoAd;

	/** 视频时长 */
	protected int duration = -1;

	/**
	 * Bound to the looper of the thread that constructs this view.
	 */
	final Handler handler = new Handler();

	/** 文字内容 */
	String timeCountFormat = " %s ";

	/** 缺省文字尺寸 */
	protected int textSize = 14;

	/** 第一次点击 */
	private boolean firstClick = true;

	/** 视频播放状态 */
	PlayState state = PlayState.UNPLAY;

	/**
	 * Checked before most clickLog updates below: while true, closes, clicks, completion and the
	 * start time are not recorded, though onError still sets the error count.
	 */
	boolean stopped = false;

	/** 视频视窗的尺寸 */
	protected int videoWidth = 0;

	/** logo的名称 */
	protected String logoRes;

	/** 音量控制标记 */
	protected boolean volumeOn = true;

	/**
	 * One object serves the touch, completion, error and prepared events of videoView.
	 */
	private VideoPlayListener playListener;

	/**
	 * 构造函数
	 */
	public VideoContainer2(VideoFloatView container) {
		super(container.getContext());
		this.container = container;
		Context context = container.getContext();
		videoWrapper = new RelativeLayout(context);
		timeCountView = new TextView(context);
		videoView = new VideoView(context);
		// Overlays added later align to this id through RelativeLayout rules, so it must match the
		// 64455 used in addTopLayerView, addLogo and the subclass.
		videoView.setId(64455);
		timeCountView.setText("    ");
		// Runs after videoView exists, because it registers the listener on that view.
		setVideoPlayListener();
	}

	public static URL getResourceUrl(String resourceName) {
		// Looks up a bundled resource under /res/ on the classpath; Class.getResource yields null
		// when it is absent.
		return VideoContainer2.class.getResource("/res/" + resourceName);
	}

	private void setTimeCountViewVisible(boolean isVisible) {
		Logger.log("VideoContainer.setTimeCountViewVisi(" + isVisible + ")");
		if (isVisible) {
			timeCountView.setVisibility(View.VISIBLE);
		} else
			timeCountView.setVisibility(View.GONE);
	}

	/**
	 * Centers the video view in videoWrapper, fills this layout with the wrapper and attaches this
	 * layout to the float view. relayVideo re-adds the video view the same way after playComplete
	 * has removed it.
	 */
	public void installComponents() {
		Logger.log("VideoContainer.installComponents");
		LayoutParams rlp = new LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
		videoWrapper.addView(videoView, rlp);

		rlp = new LayoutParams(LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(videoWrapper, rlp);

		container.addView(this);
		videoWrapper.setBackgroundColor(container.backgroundColor);
	}

	/**
	 * 到落地页
	 */
	protected void gotoLandingPage(View v, String url) {
		Logger.log("VideoContainer.gotoLp");
		try {
			// 点击中，初始化落地页页面
			Intent intent = new Intent();
			// Launches the activity whose class name CacheUtils gives, passing the App2Activity
			// name and the target URL as extras; any failure, such as a missing activity, is only
			// logged.
			intent.setClassName(getContext(), CacheUtils.getActivityClassName());
			intent.putExtra("remote_activity", App2Activity.class.getName());
			intent.putExtra("curl", url);
			getContext().startActivity(intent);
		} catch (Exception e) {
			Logger.error(e.getMessage());
		}
	}

	/**
	 * 装载视频内容
	 */
	public void load(VideoAd ad) {
		// Resets the state, duration and first-click flag before setVideoAd, so each reload gets a
		// fresh ClickLog and a fresh first-click duration; setVideoAd then changes the state to
		// PREPARING.
		state = PlayState.UNPLAY;
		duration = -1;
		firstClick = true;
		setVideoAd(ad);
	}

	/**
	 * 开闭播放
	 */
	public void toggle(boolean open) {
		// With open true, starts the countdown: a new Timer runs CountdownTimerTask at once and
		// then every 500 ms. With open false, stops playback and removes the video view; during
		// PLAYING a forced close is recorded, and PLAYING or PREPARING becomes PAUSE.
		Logger.log("VideoContainer.toggle(" + open + ")");
		// After releaseContainer has cleared the video view, only the timer is stopped.
		if (videoView == null) {
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			return;
		}
		if (open) {
			// Cancels any running timer first, so this container never drives two countdown
			// timers.
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			timer = new Timer();
			timer.schedule(new CountdownTimerTask(this), 0, 500);
		} else {
			if (state.equals(PlayState.PLAYING)
					|| state.equals(PlayState.PREPARING)) {
				// 强制关闭控制
				if (clickLog != null && state.equals(PlayState.PLAYING)
						&& !stopped) {
					Logger.log("VideoContainer--->force close");
					clickLog.closed = true;
					// Whole seconds played: a position of 12800 ms is logged as 12.
					clickLog.closeDuration = videoView.getCurrentPosition() / 1000;
				}
				state = PlayState.PAUSE;
			}
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			videoView.stopPlayback();
			videoWrapper.removeView(videoView);
		}
	}

	/**
	 * 装载视频
	 */
	public void setVideoAd(VideoAd ad) {
		Logger.log("VideoContainer.setVideoAd");
		// adType must be set before this call, because its ordinal is copied into the log as
		// containerType.
		state = PlayState.PREPARING;
		videoAd = ad;
		try {
			clickLog = new ClickLog(videoAd);
		} catch (Exception e) {
			// skip
		}
		clickLog.containerType = adType.ordinal();
		Logger.log("video file path is:", videoAd.getVideoUrl());
		videoView.setVideoPath(videoAd.getVideoUrl());
	}

	/**
	 * 账户日志发送
	 */
	public void sendLog(boolean onlyRoll) {
		// Serializes the log and clears the field before delivering it, so a second call sends
		// nothing and later events have no log until load makes a new one. The JSON reaches
		// onVideoPlayEnd only when the ad view and its ad container both exist. onlyRoll is not
		// read here.
		if (clickLog != null) {
			Logger.log("VideoContainer.sendLog");
			String clickLogStr = clickLog.toJsonString();
			clickLog = null;
			Logger.log("Click Log Str is:" + clickLogStr);
			if (container.getAdView() != null && container.getAdView().getAdContainer() != null)
				container.getAdView().onVideoPlayEnd(clickLogStr);
		}
	}

	/** 视频播放完成 */
	public void playComplete(boolean autoClose) {
		Logger.log("VideoContainer.playComplete");
		state = PlayState.COMPLETE;
		// Completion counts only when autoClose is true; in every case the state becomes COMPLETE,
		// the timer stops, the video view is removed and the countdown is hidden, and relayVideo
		// restores them.
		if (clickLog != null && autoClose && !stopped)
			clickLog.completed = true;
		// 停止计时器
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (videoWrapper != null && videoView != null)
			videoWrapper.removeView(videoView);
		// 隐藏倒计时
		setTimeCountViewVisible(false);
	}

	/** 添加顶层界面 */
	public boolean addTopLayerView() {
		Logger.log("VideoContainer.addTopLayerView");
		// Returns false when the layer already exists, so callers such as the closeable subclass
		// skip adding their pieces again.
		if (topLayer != null)
			return false;
		topLayer = new LinearLayout(getContext());
		topLayer.setBackgroundColor(0x7f000000);
		topLayer.addView(timeCountView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		topLayer.setGravity(Gravity.CENTER_VERTICAL);
		topLayer.setId(64458);
		timeCountView.setTextColor(0xbfffffff);
		timeCountView.setGravity(Gravity.CENTER);
		// Only interstitials get the divider and volume toggle; the click listener sits on the
		// whole layer, so a tap anywhere on the bar toggles the sound.
		if (adType.equals(VideoFloatView.VideoType.INTERSTITIAL)) {
			LinearLayout vLine = new LinearLayout(getContext());
			vLine.setBackgroundColor(0x7F5E5E5E);
			LinearLayout.LayoutParams lLine = new LinearLayout.LayoutParams(2,
					LinearLayout.LayoutParams.FILL_PARENT);
			lLine.leftMargin = 2;
			topLayer.addView(vLine, lLine);
			volumeView = new ImageView(getContext());
			volumeWrapper = new RelativeLayout(getContext());
			Bitmap bm = Utils.loadBitmap(getResourceUrl("__videosdk_volumeon_btn"), false);
			BitmapDrawable bd = new BitmapDrawable(bm);
			bd.setAlpha(175);
			volumeView.setBackgroundDrawable(bd);
			// Same 800 px reference as the close button: a 40 px icon on a 320 px video gives 16.
			int volumeBoxSize = videoWidth * bm.getWidth() / 800;
			if (volumeBoxSize < 16)
				volumeBoxSize = 16;
			LayoutParams rlp = new RelativeLayout.LayoutParams(volumeBoxSize,
					volumeBoxSize);
			rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
			volumeWrapper.addView(volumeView, rlp);
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
					volumeBoxSize, volumeBoxSize);
			llp.leftMargin = 2;
			llp.rightMargin = 2;
			topLayer.addView(volumeWrapper, llp);
			topLayer.setOnClickListener(new VolumeClickListener(this));
		}
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Places the bar at the top-left corner of the video view.
		rlp.addRule(RelativeLayout.ALIGN_TOP, 64455);
		rlp.addRule(RelativeLayout.ALIGN_LEFT, 64455);
		videoWrapper.addView(topLayer, rlp);
		return true;
	}

	/** 添加广告内容标识 */
	public void addLogo() {
		// Both branches set logoView, so a repeat adds no second logo.
		if (logoView != null)
			return;
		// Interstitials get a clickable strip (small logo, divider, brand name, search image) at
		// the video's bottom-right corner; other types get one image named by logoRes at the
		// bottom-left corner.
		int logoBoxWidth;
		int logoBoxHeight;
		if (adType.equals(VideoFloatView.VideoType.INTERSTITIAL)) {
			// -------------------------------------------------------------------------------
			// 外部包装
			ImageView logo = new ImageView(getContext());
			final Bitmap logoBm = Utils.loadBitmap(getResourceUrl("__videosdk_littlelogo"), false);
			BitmapDrawable logoBd = new BitmapDrawable(logoBm);
			logo.setBackgroundDrawable(logoBd);
			logo.setId(100);
			// 品牌名称
			TextView txt = new TextView(getContext());
			// Short brand names are padded with spaces up to 8 characters so the strip keeps its
			// width: a 3-character name gets 5 spaces. Longer names are left as they are.
			int maxLength = 8;
			String brandName = videoAd.getBrandName();
			// A fixed placeholder name is used when the ad gives no brand name.
			brandName = brandName == null ? "示例品牌" : brandName;
			int currentLen = brandName.length();
			// 左右对齐，以免造成混乱
			for (int i = currentLen; i < maxLength; i++)
				brandName = brandName + " ";
			Logger.log("VideoContainer", "sum of sk:", brandName.length());
			txt.setTextSize(textSize);
			txt.setText(brandName);
			txt.setGravity(Gravity.CENTER_VERTICAL);
			txt.setTextColor(0xff333333);
			// 搜索按钮
			ImageView search = new ImageView(getContext());
			Bitmap searchBm = Utils.loadBitmap(getResourceUrl("__videosdk_baiduyixia"), false);
			// Sizes scale against a 960 px reference width: a 120x40 search image on a 480 px
			// video becomes 60x20, and the strip height follows that 20.
			logoBoxWidth = searchBm.getWidth() * videoWidth / 960;
			logoBoxHeight = searchBm.getHeight() * videoWidth / 960;
			BitmapDrawable searchBD = new BitmapDrawable(searchBm);
			search.setBackgroundDrawable(searchBD);
			// 外部包围类型
			LinearLayout outerLayout = new LinearLayout(getContext());
			outerLayout.setGravity(Gravity.CENTER_VERTICAL);
			outerLayout.setBackgroundColor(Color.WHITE);
			// 循环器部分 - start
			int logoSize = logoBm.getWidth() * videoWidth / 960;
			LinearLayout flip = new LinearLayout(getContext());
			flip.setGravity(Gravity.CENTER);
			Logger.log("VideoContainer", "miniWidth is:", logoSize);
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(logoSize,
					logoSize);
			flip.setPadding(2, 2, 2, 2);
			flip.addView(logo, llp);
			// The logo cell is 2 px smaller than the strip height in both directions.
			outerLayout.addView(flip, new LinearLayout.LayoutParams(
					logoBoxHeight - 2, logoBoxHeight - 2));
			// 循环模块 - end
			// 分割线
			LinearLayout splitorLine = new LinearLayout(getContext());
			splitorLine.setBackgroundColor(0xffc5c5c5);
			outerLayout.addView(splitorLine, new LinearLayout.LayoutParams(
					1, logoSize + 4));
			// 品牌名称部分
			LinearLayout.LayoutParams lpe = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, logoBoxHeight - 2);
			lpe.leftMargin = 2;
			outerLayout.addView(txt, lpe);
			// ---------------------------------------------------------------------------------
			LinearLayout innerLayout = new LinearLayout(getContext());
			innerLayout.setGravity(Gravity.CENTER_VERTICAL);
			LinearLayout.LayoutParams lpInner = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, logoBoxHeight - 2);
			// 1 px black padding on the left, top and bottom draws a border around the white
			// strip; the right edge meets the search image.
			innerLayout.setPadding(1, 1, 0, 1);
			innerLayout.setBackgroundColor(Color.BLACK);
			innerLayout.addView(outerLayout, lpInner);
			innerLayout.setId(102);
			// 外部总体封装
			LinearLayout logoLayout = new LinearLayout(getContext());
			logoView = logoLayout;
			logoLayout.setGravity(Gravity.CENTER_VERTICAL);
			logoLayout.addView(innerLayout, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, logoBoxHeight));
			logoLayout.addView(search, new LinearLayout.LayoutParams(
					logoBoxWidth, logoBoxHeight));
			// A tap anywhere on the strip searches for the padded brand text.
			logoLayout.setOnClickListener(new SearchClickListener(this, txt));
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			rlp.addRule(RelativeLayout.ALIGN_BOTTOM, 64455);
			rlp.addRule(RelativeLayout.ALIGN_RIGHT, 64455);
			rlp.rightMargin = 10;
			rlp.bottomMargin = 10;
			videoWrapper.addView(logoLayout, rlp);
		} else {
			logoView = new ImageView(getContext());
			// logoRes is chosen in startPlay from the video width, so this branch needs startPlay
			// to have run first.
			Bitmap logoBm = Utils.loadBitmap(getResourceUrl(logoRes), false);
			logoBoxWidth = logoBm.getWidth();
			logoBoxHeight = logoBm.getHeight();
			// Only the large logo scales with the video, against a 640 px reference: 100 px wide
			// on a 480 px video gives 75. The small variant keeps its bitmap size.
			if (logoRes.equals("__videosdk_tuiguang_logo")) {
				logoBoxWidth = logoBm.getWidth() * videoWidth / 640;
				logoBoxHeight = logoBm.getHeight() * videoWidth / 640;
			}
			BitmapDrawable logoBd = new BitmapDrawable(logoBm);
			logoBd.setAlpha(255);
			logoView.setBackgroundDrawable(logoBd);
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
					logoBoxWidth, logoBoxHeight);
			rlp.addRule(RelativeLayout.ALIGN_BOTTOM, 64455);
			rlp.addRule(RelativeLayout.ALIGN_LEFT, 64455);
			videoWrapper.addView(logoView, rlp);
		}
	}

	/** 关闭视频容器 */
	public boolean onError() {
		// Sets the error count to 1 rather than adding to it, so repeated errors still report 1.
		// It then hides the whole float view and returns false.
		state = PlayState.ERROR;
		if (clickLog != null)
			clickLog.errorCount = 1;
		container.setVisibility(GONE);
		return false;
	}

	/** 插播循环 */
	protected void relayVideo() {
		// Shows the countdown again, re-adds the video view that playComplete removed, and reloads
		// the same ad, which creates a new ClickLog and sets the video path again.
		Logger.log("VideoContainer.relayVideo");
		setTimeCountViewVisible(true);
		LayoutParams rlp = new LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
		videoWrapper.addView(videoView, rlp);
		load(videoAd);
		// Before the first start there are no overlays yet; startPlay adds them on top.
		if (topLayer != null)
			topLayer.bringToFront();
		if (logoView != null)
			logoView.bringToFront();
	}

	/**
	 * 隐藏视频容器
	 */
	public void hideVideoWrapper() {
		// toggle(false) stops playback and may record a forced close. The countdown and the whole
		// wrapper, overlays included, are then hidden, while the float view itself stays visible.
		Logger.log("VideoContainer.hideVideoWrapper");
		// 关闭倒计时控制
		toggle(false);
		setTimeCountViewVisible(false);
		videoWrapper.setVisibility(GONE);
	}

	/** 关闭按钮点击 */
	public void closeBtnClicked() {
		Logger.log("VideoContainer.closeBtnClicked");
		// Records the close only while playing. Because the state becomes CLOSE before
		// hideVideoWrapper runs, toggle(false) takes neither its close branch nor its PAUSE
		// change, so the close is not recorded twice.
		if (clickLog != null && state == PlayState.PLAYING && !stopped) {
			clickLog.closed = true;
			clickLog.closeDuration = videoView.getCurrentPosition() / 1000;
		}
		state = PlayState.CLOSE;
		hideVideoWrapper();
	}

	/** 点击视频广告的链接URL */
	public boolean clickVideo(boolean isAutoClick) {
		// clickUrl和deeplinkUrl都为空时，非有效点击
		if (!videoAd.getClickUrl().equals("")
				|| !videoAd.getDeeplinkUrl().equals("")) {
			Logger.log("VideoContainer.clickVideo");
			// 点击数操作
			if (clickLog != null && !stopped && !isAutoClick) {
				clickLog.clickCount++;
				// 第一次点击时获取播放时长
				if (firstClick) {
					firstClick = false;
					// 播放状态下获得播放时间
					if (state.equals(PlayState.PLAYING))
						clickLog.clickDuration = videoView.getCurrentPosition() / 1000;
					else if (state.equals(PlayState.COMPLETE))
						clickLog.clickDuration = duration / 1000;
					else
						clickLog.clickDuration = 0;
				}
			}
			// The state is set to PAUSE before navigating, so toggle(false) inside
			// hideVideoWrapper records no forced close for a click.
			state = PlayState.PAUSE;
			Logger.log("VideoContainer.clickVideo, clickUrl is:",
					videoAd.getClickUrl());
			// The click URL wins over the deeplink: with no network nothing further happens and
			// the deeplink is not tried. Both paths return false.
			if (!videoAd.getClickUrl().equals("")) {
				// 有外链
				if (AdManager.networkAvailable(getContext())) {
					// 有网络连接
					hideVideoWrapper();
					gotoLandingPage(this, videoAd.getClickUrl());
					return false;
				}
			} else if (!videoAd.getDeeplinkUrl().equals("")) {
				// 有电话链接
				hideVideoWrapper();
				Utils.openUrl(getContext(), videoAd.getDeeplinkUrl());
				// The phone tap is recorded after the deeplink is opened, under the same counting
				// rules as clicks.
				if (clickLog != null && !stopped && !isAutoClick)
					clickLog.phoneClicked = true;
			}
		}
		return false;
	}

	/** 开始播放 */
	public void startPlay() {
		Logger.log("VideoContainer.startPlay");
		// startTime is written only while it is 0, so resuming keeps the first start; a new
		// ClickLog from relayVideo starts at 0 again.
		state = PlayState.PLAYING;
		// 首次播放，记录开始时间
		if (clickLog != null && clickLog.startTime == 0 && !stopped)
			clickLog.startTime = new Date().getTime();
		videoView.start();
		duration = videoView.getDuration();
		int viewWidth = videoView.getWidth();
		int viewHeight = videoView.getHeight();
		Logger.log("test", "videoView[getDuration:" + videoView.getDuration()
				+ " getHeight:" + viewHeight + " getWidth:" + viewWidth + "]");
		// videoWidth comes from the view's shorter reference side: a view more than twice as wide
		// as tall uses its height. For example, 1280x540 gives 540 and 640x360 gives 640.
		if (viewWidth > 2 * viewHeight)
			videoWidth = viewHeight;
		else
			videoWidth = viewWidth;
		// At 320 px or more the large logo and an HTML countdown with a red number are used;
		// smaller videos get the small logo and the bare number.
		if (videoWidth >= 320) {
			logoRes = "__videosdk_tuiguang_logo";
			timeCountFormat = "&nbsp;广告剩余 <font color=\"red\">%s</font> 秒 ";
		} else {
			logoRes = "__videosdk_tuiguang_logo_l";
			timeCountFormat = "&nbsp;%s ";
		}
		Logger.log("The default text Size is:", timeCountView.getTextSize());
		DisplayMetrics metrics = AdManager.getMetrics(getContext());
		Logger.log("VideoContainer", "density is:", metrics.density);
		// Scales 28 against 960 px, then divides by density because setTextSize takes scaled
		// units: a 480 px video at density 1.5 gives 14, then 9, which is raised to 10.
		textSize = 28 * videoWidth / 960;
		textSize = (int) (textSize / metrics.density);
		if (textSize < 10)
			textSize = 10;
		Logger.log("The set text Size is:", textSize);
		timeCountView.setTextSize(textSize);
		// The overlays need the sizes above, so they are added here; both methods return early
		// once their views exist, so later starts only restart the timer.
		addTopLayerView();
		addLogo();
		toggle(true);
	}

	/** 视频容器 */
	public void releaseContainer() {
		Logger.log("VideoContainer.releaseContainer");
		// After the view reference is cleared, toggle and the countdown task only cancel timers.
		if (videoView != null) {
			videoView = null;
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/** 视频视窗可见性 */
	public void changeToVisible() {
		// Runs when the view becomes visible again. If an earlier clickVideo or search tap left
		// the state at PAUSE, it reports completion to the play listener with a null player.
		Logger.log("VideoContainer.changeToVisible");
		// 如果是暂停，则应该有停止播放事件传达
		if (state.equals(PlayState.PAUSE))
			playListener.onCompletion(null);
	}

	protected PlayState getPlayState() {
		return state;
	}

	public void setVideoPlayListener() {
		// 视频监听器
		playListener = new VideoPlayListener();
		Logger.log("VideoContainer.setVideoPlayListener");
		playListener.setVideoPlayer(this);
		videoView.setOnTouchListener(playListener);
		videoView.setOnCompletionListener(playListener);
		videoView.setOnErrorListener(playListener);
		videoView.setOnPreparedListener(playListener);
	}
}
