/*
 * Hosts a video ad inside its parent view: a wrapper holding the aspect-fitted video view, a
 * countdown overlay, and optional volume and close buttons, while collecting playback and click
 * statistics in a click log. The expected order is construction, installComponents to attach the
 * views, then setVideoAd, which sets PREPARING so the listener's prepared callback calls
 * startPlay. startPlay reads the duration and native size, scales text and icons, then
 * toggle(true) starts the 500 ms countdown timer and the auto-hide post. The shared playState
 * decides what clicks, closes and toggle(false) record, and sendLog hands the log to the parent's
 * ad view once.
 */
package com.baidu.mobads.remote.video;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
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

import java.lang.reflect.Field;
import java.net.URL;
import java.util.Date;
import java.util.Timer;

/**
 * 视频播放组件容器
 * 负责视频播放事件的监听、播放暂停控制界面组件的布局，统计数据的收集。
 */

public class VideoContainer extends RelativeLayout implements View.OnClickListener {
	protected VideoAdView parentContainer;
	protected RelativeLayout videoWrapper;
	protected VideoAd adInfo;//视频的详细信息
	protected VideoView videoView;
	protected TextView timeCountView;
	protected LinearLayout topLayer;//控制视频倒记时
	protected Timer timer;
	protected int videoDuration;// 视频长度，以毫秒为单位
	protected ClickLog clickLog;
	protected int textSize = 14;

	protected boolean volumeOn;
	protected ImageView volumeImage;
	protected RelativeLayout volumeButtonLayout;

	protected ImageView closeImage;
	protected RelativeLayout closeButtonLayout;

	/**
	 * Set in startPlay to the video view's width, capped at the native width when known; it scales
	 * the countdown text and button icons and is 0 before that.
	 */
	protected int displayWidth;//the static screen/video width
	/**
	 * Both stay 0 until readVideoSize finds values; AspectVideoView skips its ratio correction
	 * while either is 0.
	 */
	int videoWidth;//the videoWidth
	int videoHeight;//the videoHeight

	/**
	 * the handler is designed for the auto-hide task
	 */
	final Handler handler;

	/**
	 * Single-argument String.format pattern whose result is parsed with Html.fromHtml; startPlay
	 * replaces it based on displayWidth.
	 */
	String countdownFormat = " %s ";
	private VideoPlayListener2 listener;
	
	/**
	 * playState goes from UNPLAY to PREPARING in setVideoAd and PLAYING in startPlay, then to
	 * PAUSE, CLOSE, COMPLETE or ERROR through clicks, toggles and player events.
	 */
	enum PlayState {
		UNPLAY, PREPARING, PLAYING, ERROR, PAUSE, CLOSE, COMPLETE
	};
	/**
	 * These flags are static, so changing one affects every container in the process.
	 */
	public static boolean volumeEnabled = false;		// 是否允许使用音量
	public static boolean autoHideEnabled = true;	//是否自动隐藏控制面板
	public static int autoHideSeconds = 5;			//控制面板自动隐藏的时间
	public static boolean  showProgress = false;		//是否显示进度条
	public static boolean autoPlay = false;			// 是否自动播放
	public static boolean allowSkip = false;			// 是否允许跳过
	public static boolean showCloseButton = false;	// 显示视频界面的关闭按钮
	public static int backgroundColor = Color.BLACK;	// 视频界面的背景色
	/**
	 * Resolves a classpath resource under /res/, e.g. __videosdk_close_btn becomes
	 * /res/__videosdk_close_btn.
	 */
	public static URL getResourceUrl( String res){
		return VideoContainer.class.getResource("/res/"+res);
	}
	private PlayState playState;
	/**
	 * Only the first click records clickDuration; later clicks only raise clickCount.
	 */
	private boolean firstClick = true;

	public VideoContainer(VideoAdView adContainer) {
		super(adContainer.getContext());
		
		videoDuration = -1;
		handler = new Handler();
		
		playState = PlayState.UNPLAY;
		this.displayWidth = 0;
		volumeOn = true;
		videoWidth = 0;
		videoHeight = 0;
		parentContainer = adContainer;
		Context context = adContainer.getContext();
		videoWrapper = new RelativeLayout(context);
		videoView = new AspectVideoView(this, context);
		// The overlay and button layouts anchor to this same ID through ALIGN rules, so the values
		// must match.
		videoView.setId(64455); // 视频View的ID初始化
	   timeCountView = new TextView(context);	
	   timeCountView.setText("    ");	// 这里的放置多个空格，是为了在动态插入timeCountView的时候，防止拉伸parentContainer。
		// Called last because it registers callbacks on the video view created above.
		setVideoPlayListener();
	}
	
	private void setTimeCountVisible(boolean visible){
		Logger.debug( "VideoContainer.setTimeCountViewVisi("+visible+")");
		if(visible){
			timeCountView.setVisibility(View.VISIBLE);
		} 
		else {
			timeCountView.setVisibility(View.GONE);
		}
	}
	

	/**
	 * Reads VideoView's private mVideoWidth and mVideoHeight by reflection. Once both are nonzero,
	 * later calls return at once; any reflection failure is only logged and leaves the sizes at 0.
	 */
	public void readVideoSize(){
		if(videoWidth != 0 && videoHeight != 0){
			return;
		}
		Class cls;
		try {
			cls = VideoView.class;
			Field field = cls.getDeclaredField("mVideoWidth");
			field.setAccessible(true);
			Integer w = (Integer) field.get(videoView);
			if(w != null){
				this.videoWidth = w;
			}
			field = cls.getDeclaredField("mVideoHeight");
			field.setAccessible(true);
			Integer h = (Integer) field.get(videoView);
			if(h != null){
				this.videoHeight = h;
			}
		} catch (IllegalArgumentException e) {
			Logger.debug(e);
		} catch (IllegalAccessException e) {
			Logger.debug(e);
		} catch (SecurityException e) {
			Logger.debug(e);
		} catch (NoSuchFieldException e) {
			Logger.debug(e);
		}
		
	}

	/**
	 * Starts the activity named by CacheUtils, passing App2Activity's class name and the click URL
	 * as extras; any failure, such as no matching activity, is logged and swallowed.
	 */
	protected void gotoLandingPage(View view) {

		Logger.debug("VideoContainer.gotoLp");
			
		try {
			Intent intent = new Intent();
			intent.setClassName(this.getContext(), CacheUtils.getActivityClassName());
			intent.putExtra("remote_activity", App2Activity.class.getName());
			intent.putExtra("curl", this.adInfo.getClickUrl());
			this.getContext().startActivity(intent);
			
		} catch (Exception e) {
			Logger.error(e.getMessage());
		}
	}
	
	public void setVideoAd(VideoAd videoAd) {
		Logger.debug("VideoContainer.setVideoAd");
		// PREPARING is the only state in which the listener's onPrepared calls startPlay.
		playState = PlayState.PREPARING;
		adInfo = videoAd;
		// A failure building the click log is ignored, leaving the field unchanged.
		try {
			clickLog = new ClickLog(adInfo);
		} catch(Exception ex){
		}

		Logger.debug("video file path is:",adInfo.getVideoUrl());
		videoView.setVideoPath(adInfo.getVideoUrl());
	}

	/**
	 * 切换展示和隐藏广告的结果
	 * @param isShow
	 */
	public void toggle(boolean isShow) {
		Logger.debug("VideoContainer.toggle("+isShow+")" );
		
		// After releaseContainer has nulled the view, only the timer is stopped.
		if(videoView == null){
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			return;
		}
		
		// 如果不是展示，该方法将会停止，重置videoView，重置计时器。
		if (!isShow) {
			// Only a stop while PLAYING records a forced close with its position in seconds;
			// PREPARING just becomes PAUSE, and other states are kept.
			if (playState.equals(PlayState.PLAYING) || playState.equals(PlayState.PREPARING)) {
				if (clickLog != null && playState.equals(PlayState.PLAYING)) {
					Logger.debug("VideoContainer--->force close");
					clickLog.closed = true;
					clickLog.closeDuration = videoView.getCurrentPosition() / 1000;
				}
				playState = PlayState.PAUSE;
			}
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			videoView.stopPlayback();
			videoWrapper.removeView(videoView);
			return;
		}
		// An existing timer is cancelled first, so repeated toggle(true) calls never leave two
		// countdown timers ticking.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		timer = new Timer();
		// 设置计时器，0秒后启动，每500毫秒执行一次countDownTask方法
		timer.schedule(new CountdownTimerTask(this), 0, 500);
		// Posted on the handler so the hide task runs after autoHideSeconds, which defaults to 5
		// and gives 5000 ms.
		if(autoHideEnabled){
			handler.postDelayed(new AutoHideTask(this), autoHideSeconds*1000);
		}
                
	}
	

	public void installComponents() {
		Logger.debug("VideoContainer.installComponents");
		
		RelativeLayout.LayoutParams videoLayoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		videoLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		// The video view wraps its content and is centered, so the size AspectVideoView measures
		// appears centered in the full-size wrapper.
		videoWrapper.addView(videoView, videoLayoutParams);
		
		RelativeLayout.LayoutParams videoWrapperLayoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		videoWrapperLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		this.addView(videoWrapper, videoWrapperLayoutParams);
		
		RelativeLayout.LayoutParams containerLayoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		parentContainer.addView(this, containerLayoutParams);
		
	}

	/**
	 * finished is false when changeToVisible simulates completion, so only a real end of playback
	 * marks the log completed; either way the parent is hidden.
	 */
	public void onPlayComplete(boolean finished) {
		Logger.debug("VideoContainer.playComplete");
		playState = PlayState.COMPLETE;
		if (clickLog != null && finished){
			clickLog.completed = true;
		}
		parentContainer.setVisibility(View.GONE);
	}
	/**
	 * 将倒计时视频的文字显示在视频区域之上
	 */
	public boolean addTopLayerView() {
		Logger.debug("VideoContainer.addTopLayerView");
		// Guards against building the overlay twice, since timeCountView can have only one parent.
		if (topLayer != null) {
			return false;
		}
		topLayer = new LinearLayout(getContext());
		LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); 
		topLayer.addView(timeCountView, linearLayoutParams);
		timeCountView.setTextColor(-1073741825);
		timeCountView.setBackgroundColor(0x7f000000);
		timeCountView.setGravity(Gravity.CENTER);

		RelativeLayout.LayoutParams topLayerParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT);

		topLayerParams.addRule(RelativeLayout.ALIGN_TOP, 64455);
		topLayerParams.addRule(RelativeLayout.ALIGN_LEFT, 64455);
		videoWrapper.addView(topLayer, topLayerParams);
		// 如果支持音量调节，则在视频上角显示一个静音按钮
		if(volumeEnabled){
			volumeImage = new ImageView(this.getContext());
			volumeButtonLayout = new RelativeLayout(this.getContext());
			volumeButtonLayout.setOnClickListener(this);

			Bitmap bm = Utils.loadBitmap(getResourceUrl("__videosdk_volumeon_btn"),false);
			Drawable volumeImgDrawable = new BitmapDrawable(bm);
			volumeImgDrawable .setAlpha(175);
			volumeImage.setBackgroundDrawable(volumeImgDrawable );
			// The icon side scales with displayWidth against an 800-pixel reference, with a floor
			// of 16. A displayWidth of 480 with a 60-pixel bitmap gives 36; a displayWidth of 160
			// gives 12, which becomes 16.
			int volumeWidth = this.displayWidth * bm.getWidth()/800;
			int finalVolumeWidth = volumeWidth;
			if (volumeWidth < 16) {
				finalVolumeWidth = 16;
			}
			RelativeLayout.LayoutParams volumeImageParams = new RelativeLayout.LayoutParams(finalVolumeWidth, finalVolumeWidth);
			volumeImageParams.setMargins(10, 10, 10, 10); //设置边距
			volumeImageParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			volumeButtonLayout.addView(volumeImage, volumeImageParams);
			
			// The button is 20 pixels larger than the icon to hold the 10-pixel margin on each
			// side, and sits at the video's bottom-right corner.
			RelativeLayout.LayoutParams volumeButtonParams = new RelativeLayout.LayoutParams(finalVolumeWidth+20, finalVolumeWidth+20);
			volumeButtonParams.addRule(RelativeLayout.ALIGN_BOTTOM, 64455);
			volumeButtonParams.addRule(RelativeLayout.ALIGN_RIGHT, 64455);
			videoWrapper.addView(volumeButtonLayout, volumeButtonParams);
		}
		return true;
	}

	//点击视频的操作，跳转到landing page,或者是拨打电话。
	public boolean clickVideo(boolean autoPlayEnd) {
		// Returns false on every path; it needs setVideoAd to have run, since adInfo is read
		// without a null check.
		Logger.debug("VideoContainer.clickVideo");
		// With neither a click URL nor a phone number, the click is ignored entirely and not even
		// counted.
		if(adInfo.getClickUrl().equals("") && adInfo.getPhone().equals("")){
			return false;//不会执行后续的其它事件了
		}
		
		if (clickLog != null) {
			clickLog.clickCount++;
			if(firstClick){
				firstClick = false;
				// With autoPlayEnd set, the time comes from what the log already holds: the full
				// duration if completed, the close position if closed, otherwise 0. Without it,
				// the time comes from the current play state.
				if(autoPlayEnd){
					if(clickLog.completed){
						clickLog.clickDuration = videoDuration/1000;
					} else if(clickLog.closed){
						clickLog.clickDuration = clickLog.closeDuration;
					} else {
						clickLog.clickDuration = 0;
					}
				} else {
					if (playState.equals(PlayState.PLAYING)) {
						clickLog.clickDuration = videoView.getCurrentPosition() / 1000;
					} else if(playState.equals(PlayState.COMPLETE)){
						clickLog.clickDuration = videoDuration/1000;
					} else {
						clickLog.clickDuration = 0;
					}
				}
			}
			
		}
		// Marks the state PAUSE even when nothing opens, for example when there is a click URL but
		// no network.
		playState = PlayState.PAUSE;
		
		// A click URL takes precedence; the phone number is used only when the URL is empty.
		if (!adInfo.getClickUrl().equals("")) {
			if (AdManager.networkAvailable(this.getContext())) {
				hideVideoWrapper();
				this.gotoLandingPage(this);
				return false;
			}
		} else if (!adInfo.getPhone().equals("")) {

			if(clickLog != null){
				clickLog.phoneClicked = true;
			}
			hideVideoWrapper();
			Utils.callPhone(this.getContext(), adInfo.getPhone());
			return false;//打开电话面板，不继续做后面的事件了
		}
		return false;
	}

	public void setVideoPlayListener() {
		listener = new VideoPlayListener2();
		Logger.debug("VideoContainer.setVideoPlayListener");

			// One listener handles touch, completion, error and prepared callbacks, and its
			// container is set before any of them can fire.
			listener.setContainer(this);
			videoView.setOnTouchListener(listener);
			videoView.setOnCompletionListener(listener);
			videoView.setOnErrorListener(listener);
			videoView.setOnPreparedListener(listener);

	}

	public void startPlay() {
		Logger.debug("VideoContainer.startPlay");
		
			playState = PlayState.PLAYING;

		// startTime keeps the first start only, so a later startPlay does not move it.
		if (this.clickLog != null && this.clickLog.startTime == 0) {
			
			this.clickLog.startTime = new Date().getTime();
		}
		
		videoView.start();
		
		// Duration is read right after start; the countdown shows 0 while this value is at or
		// below 0.
		this.videoDuration = videoView.getDuration();

		Logger.debug("test","videoView[getDuration:"+videoView.getDuration()+" getHeight:"+videoView.getHeight()+" getWidth:"+videoView.getWidth()+"]");
		
		//决定探测到视频的width 和 height
		this.readVideoSize();
		
		Logger.debug("test","videoView[mVideoWidth" +this.videoWidth+" mVideoHeight:"+this.videoHeight);
		
		//下面是用于计算视频尺寸和字体的
		this.displayWidth= this.videoView.getWidth();
		
		// displayWidth becomes the smaller of the view width and the native width; a 720-wide view
		// showing a 640-wide video gives 640.
		if(this.videoWidth>0){
			if(this.displayWidth>this.videoWidth)
			this.displayWidth = this.videoWidth;
		}
		
		// At 320 or more, the label wraps a red seconds value in words; narrower widths show the
		// bare number.
		if (displayWidth >= 320) {// 320宽度以上为高清屏幕
			this.countdownFormat = "&nbsp;广告剩余 <font color=\"red\">%s</font> 秒 ";
		} else {
			this.countdownFormat = "&nbsp;%s ";
		}
		
		Logger.debug("The default text Size is:", this.timeCountView.getTextSize());
		
		// Scales the view's default text size by displayWidth over a 480 reference, with a floor
		// of 10: a width of 640 and a default of 21 give 28.
		this.textSize = (int) (this.displayWidth * this.timeCountView.getTextSize() / 480);
		
		if (this.textSize < 10) {
			this.textSize = 10;
		}


		Logger.debug("The set text Size is:", this.textSize);
		this.timeCountView.setTextSize(this.textSize);

		// The overlay is built only on the first call; toggle(true) then starts the countdown and
		// the auto-hide post.
		this.addTopLayerView();

		this.toggle(true);

	}

	public void addCloseButton() {
		Logger.debug("VideoContainer.addCloseBtn");
		// 如果视频窗口未被显示，就不进行关闭按钮的绘制
		if (videoWrapper == null || videoWrapper.getVisibility() != View.VISIBLE) {
			return;
		}
		// Relies on startPlay having set displayWidth; before that, the icon falls to the 16-pixel
		// minimum.
		closeImage = new ImageView(this.getContext());
		closeButtonLayout = new RelativeLayout(this.getContext());
		closeButtonLayout.setOnClickListener(this);
		
		Bitmap bm = Utils.loadBitmap(getResourceUrl("__videosdk_close_btn"),false);
		Drawable imageDrawable = new BitmapDrawable(bm);
		imageDrawable.setAlpha(175);
		closeImage.setBackgroundDrawable(imageDrawable);
		
		// 这里要根据宽度来确定关闭按钮的大小
		int closeWidth = this.displayWidth * bm.getWidth()/800;
		
		int finalCloseWidth = closeWidth;
		if (closeWidth < 16) {
			finalCloseWidth = 16;
		}
		
		Logger.debug("closeWidth is:", finalCloseWidth);
		
		RelativeLayout.LayoutParams closeImageParams = new RelativeLayout.LayoutParams(
					finalCloseWidth, finalCloseWidth);
		closeImageParams.setMargins(10, 10, 10, 10); //设置边距
		closeImageParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		closeButtonLayout.addView(closeImage, closeImageParams);

		// Uses the same sizing as the volume button, but anchors to the video's top-right corner.
		RelativeLayout.LayoutParams closeButtonParams = new RelativeLayout.LayoutParams(finalCloseWidth+20, finalCloseWidth+20);
		closeButtonParams.addRule(RelativeLayout.ALIGN_TOP, 64455);
		closeButtonParams.addRule(RelativeLayout.ALIGN_RIGHT, 64455);
		videoWrapper.addView(closeButtonLayout, closeButtonParams);

	}

	//play error事件的处理
	public boolean handleError() {
		// errorCount is set to 1 rather than incremented, and the whole ad area is hidden.
		playState = PlayState.ERROR;
		if (clickLog != null){
			clickLog.errorCount = 1;
		}
		parentContainer.setVisibility(View.GONE);
		return false;
	}
	
	//隐藏videoWrapper
	public void hideVideoWrapper() {
		Logger.debug("VideoContainer.hideVideoWrapper");
		// toggle(false) stops playback and the timer before the countdown and wrapper are hidden.
		this.toggle(false);
		this.setTimeCountVisible(false);
		videoWrapper.setVisibility(View.GONE);
	}

	public void onCloseClicked() {
		Logger.debug("VideoContainer.closeBtnClicked");
		// A close position is recorded only if the video was playing.
		if (clickLog != null && playState == PlayState.PLAYING) {
			clickLog.closed = true;
			clickLog.closeDuration = videoView.getCurrentPosition() / 1000;
		}
		playState = PlayState.CLOSE;
		this.hideVideoWrapper();
		parentContainer.setVisibility(View.GONE);
	}

	public void sendLog() {
		if (clickLog != null) {
			Logger.debug("VideoContainer.sendLog");
			// clickLog is cleared before sending, so the log goes out at most once; if the parent
			// has no ad view or ad container, the log is dropped.
			String logStr = clickLog.toJsonString();
			clickLog = null;
			Logger.debug("Click Log Str is:" + logStr);
			if (parentContainer.getAdView() != null && parentContainer.getAdView().getAdContainer() != null) {
				parentContainer.getAdView().onLPFinish(logStr);
			}
		} else {
			Logger.debug("Come into sendLog again, but Log has sended!");
		}
	}

	protected PlayState getPlayState() {
		return playState;
	}

	public void releaseContainer() {
		Logger.debug("VideoContainer.releaseContainer");
		// Nulling the view makes toggle and the countdown tick stop the timer and return early.
		if (videoView != null) {
			videoView = null;
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	public void changeToVisible() {
		Logger.debug("VideoContainer.changeToVisible");
		// A PAUSE left by a click or by toggle(false) is finished as a simulated completion, which
		// hides the parent without marking the log completed.
		if (playState.equals(PlayState.PAUSE)) {
			this.listener.onCompletion(null);
		}
	}
	
	@Override
	public void onClick(View view) {
		if (view == this.closeButtonLayout) {
			this.onCloseClicked();
		} else if (volumeButtonLayout != null && view == this.volumeButtonLayout) {
			// A volume tap swaps the icon between the on and off bitmaps and forwards the mute
			// flag to the parent.
			if (volumeOn) {
				volumeOn = false;

				Bitmap bm = Utils.loadBitmap(getResourceUrl("__videosdk_volumeoff_btn"),false);
				Drawable volumeImgDrawable = new BitmapDrawable(bm);
				volumeImgDrawable .setAlpha(175);
				volumeImage.setBackgroundDrawable(volumeImgDrawable );
				parentContainer.setMuted(true);
			} else {
				volumeOn = true;
				Bitmap bm = Utils.loadBitmap(getResourceUrl("__videosdk_volumeon_btn"),false);
				Drawable volumeImgDrawable = new BitmapDrawable(bm);
				volumeImgDrawable .setAlpha(175);
				volumeImage.setBackgroundDrawable(volumeImgDrawable );
				parentContainer.setMuted(false);
			}
		}
	}
}
