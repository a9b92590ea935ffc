/*
 * Builds and drives the playback layer of a video ad: a wrapper holding a VideoView, a countdown
 * label, optional close and volume buttons, and a ClickLog of what the viewer did. After
 * construction and installComponents, setVideoAd sets the state to PREPARING. The shared
 * VideoPlayListener then calls startPlay once the player is ready, and a Timer running
 * CountdownTask updates the label. Completion, error, the close button and a click that leaves
 * each end through toggle(false) and the owner's setVisibility(GONE), which sends the log and
 * releases this container. The static flags are shared by all instances.
 */
package com.baidu.mobads;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.baidu.mobads.util.AdLogger;
import com.baidu.mobads.util.Utils;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.Date;
import java.util.Timer;

class VideoContainer extends RelativeLayout implements View.OnClickListener{

    protected RelativeLayout videoWrapper;
    protected VideoView videoView;
    protected VideoAd videoAd;

    protected ClickLog clickLog;

    /** 视频时长(ms) */
    protected int duration = -1;
    /**
     * Replaced on each toggle(true); cancelling it from any path stops the countdown ticks.
     */
    protected Timer countdownTimer;
    private VideoPlayListener listener; 
    /**
     * Bound to the looper of the thread that constructs this container; CountdownTask and the
     * delayed close button post their view work through it.
     */
    final Handler handler = new Handler();
    protected LinearLayout topLayer;
    protected TextView countdownText;
    protected int textSize = 14;
    /**
     * Replaced in startPlay by a longer or shorter HTML format, depending on the displayed width.
     */
    String countdownFormat = " %s ";
    
    /**包含videoAdView的纯粹包装类*/
    protected VideoAdView videoAdView;
    
    /** 第一次点击此视频的标志 */
    private boolean firstClick = true;
    
    /** 设置为此Container的状态 */
    private State state = State.UNPLAY;

    /**
     * Set in startPlay and used to scale the label and button sizes; it is 0 before that.
     */
    protected int displayWidth=0;
    protected ImageView closeImage;
    protected RelativeLayout closeButton;
	public static boolean showVolumeButton = false;
	public static boolean showCloseDelayed = true;
	/**
	 * The default of 5 adds the close button 5000 ms after playback starts.
	 */
	public static int closeDelaySeconds = 5;
    /**
     * Starts true, with the volume-on icon. A volume click while true mutes the audio and sets it
     * false; the next click unmutes and sets it back.
     */
    protected boolean muted = true;
	protected ImageView volumeImage;
	protected RelativeLayout volumeButton;
    
	//是否拦住了从此界面进前一个界面的键
	public static boolean ignoreBack =false;
	public static boolean ignoreSearch =false;
	public static boolean ignoreVolume =false;
	public static boolean ignoreMenu =false;
	/**
	 * Native video size in pixels, 0 until readVideoSize finds it.
	 */
	private int videoWidth=0;
	private int videoHeight=0;
	
	public void readVideoSize() {
		// Once both sizes are known they are kept, so the reflective lookup stops after the first
		// success.
		if( (videoWidth==0)||(videoHeight==0)){
			try {
				// Reads the player's private size fields by reflection; on any failure the sizes
				// stay 0 and onMeasure falls back to the layout size.
				Field field = VideoView.class.getDeclaredField("mVideoWidth");
				field.setAccessible(true);
				Integer value = (Integer) field.get(videoView);//videoView为实例化对象
				if(value!=null)
				  this.videoWidth = value;
				field = VideoView.class.getDeclaredField("mVideoHeight");
				field.setAccessible(true);
				value = (Integer) field.get(videoView);//videoView为实例化对象
				if(value!=null)
				   this.videoHeight = value;			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			}
		}

	}

    
    
    
    public static URL getResourceUrl(String name) {
        // Absolute classpath lookup under /res/; it returns null when the resource is absent.
        return VideoContainer.class.getResource("/res/"+name);
    }
    
    public VideoContainer(VideoAdView owner) {
        super(owner.getContext());

        videoAdView = owner;
        Context context = videoAdView.getContext();

        // 包装类和视频播放类之间，用于对视频居中操作
        videoWrapper = new RelativeLayout(context);

        // 视频播放类初始化
        videoView = new VideoView(context){
			// Fits the native aspect ratio into the offered space without upscaling. A 640x360
			// video in 1080x1920 first becomes 1080x607 (1080*360/640), then reverts to 640x360
			// because both sides exceed the native size. A 1280x720 video keeps 1080x607.
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				readVideoSize();
				// Until the size is known, both values are 0 and getDefaultSize returns the
				// parent's offered size, or 0 when the spec is unspecified.
				int width = getDefaultSize(videoWidth, widthMeasureSpec);
				int height = getDefaultSize(videoHeight, heightMeasureSpec);
				if (videoWidth > 0 && videoHeight > 0) {
					// Cross-multiplication compares the aspect ratios without dividing; the side
					// that is too large is shrunk.
					if (videoWidth * height  > width * videoHeight) {
						height = width * videoHeight / videoWidth;
					} else if ( videoWidth * height  < width * videoHeight ) {
						width = height * videoWidth / videoHeight;
					}
					/*
					 * If the size of the video in pixels after scaling to the available space is bigger
					 * than the native resolution of the video, revert to the native resolution
					 */
					if (width > videoWidth && height > videoHeight) {
						width = videoWidth;
						height = videoHeight;
					} 
				}
				setMeasuredDimension(width, height);
			}
        };
        // This id anchors the countdown, close and volume views, which share the wrapper with the
        // VideoView as their parent.
        videoView.setId(64455);
        countdownText = new TextView(context);
        countdownText.setText("    ");
        
        //设置监听事件
        setVideoPlayListener();
    }

    /**
     * Must be called once, after the constructor. It nests the VideoView in the wrapper and
     * attaches this container to its owner, so a second call would add children that already have
     * a parent.
     */
    public void installComponents() {
    	AdLogger.debug("VideoContainer.installComponents");
        RelativeLayout.LayoutParams videoLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        videoLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        videoWrapper.addView(videoView, videoLayoutParams);

        RelativeLayout.LayoutParams videoContainerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        videoContainerLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.addView(videoWrapper, videoContainerLayoutParams);
        RelativeLayout.LayoutParams videoAdViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        this.videoAdView.addView(this,videoAdViewLayoutParams);
        // ARGB color: half-transparent black behind the video.
        videoWrapper.setBackgroundColor(0x7f000000);
    }

    public  boolean addTopLayerView(){
    	AdLogger.debug("VideoContainer.addTopLayerView");
    	// Returns false when the label is already built, so repeated startPlay calls do not add a
    	// second one.
    	if(topLayer !=null){return false;}
    	topLayer = new LinearLayout(getContext());
    	topLayer.addView(countdownText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    	countdownText.setTextColor(0xBFFFFFFF);
    	countdownText.setBackgroundColor(0x7f000000);
    	countdownText.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams topLayoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        topLayoutParam.addRule(RelativeLayout.ALIGN_TOP,64455);
        topLayoutParam.addRule(RelativeLayout.ALIGN_LEFT,64455);
    	videoWrapper.addView(topLayer,topLayoutParam);
    	if (showVolumeButton){
	        volumeImage = new ImageView(getContext());
	        volumeButton = new RelativeLayout(getContext());
	        volumeButton.setOnClickListener(this);
	        Bitmap image = Utils.loadBitmap(getResourceUrl("__videosdk_volumeon_btn"),false);
	        BitmapDrawable bd = new BitmapDrawable(image);
	        bd.setAlpha(175);
	        volumeImage.setBackgroundDrawable(bd);
	        // The button scales with the displayed width. At 480 px wide with a 64 px icon it is
	        // 38, and anything under 16 is raised to 16. The outer box adds 20 for the 10 px
	        // margins.
	        int vol = (displayWidth*image.getWidth()) / 800;
	        vol = vol<16?16:vol;
	        RelativeLayout.LayoutParams imageP= new RelativeLayout.LayoutParams(vol,vol);
	        imageP.setMargins(10, 10, 10, 10);
	        imageP.addRule(RelativeLayout.CENTER_IN_PARENT);
	        volumeButton.addView(volumeImage, imageP);
	        RelativeLayout.LayoutParams volParams= new RelativeLayout.LayoutParams(vol+20,vol+20);
	        volParams.addRule(RelativeLayout.ALIGN_BOTTOM, 64455);
	        volParams.addRule(RelativeLayout.ALIGN_RIGHT, 64455);
	        videoWrapper.addView(volumeButton,volParams);
    	}
    	return true;
    }

    // Add the listeners to the videoView
    public void setVideoPlayListener() {
    	// One listener instance handles the touch, completion, error and prepared callbacks for
    	// this player.
    	listener=new VideoPlayListener();
        AdLogger.debug("VideoContainer.setVideoPlayListener");
        listener.setContainer(this);
        videoView.setOnTouchListener(listener);
        videoView.setOnCompletionListener(listener);
        videoView.setOnErrorListener(listener);
        videoView.setOnPreparedListener(listener);
    }

    /** 点击视频跳转到落地页 */
    protected void gotoLandingPage(View view) {
        AdLogger.debug("VideoContainer.gotoLp");
        try {
            // Any failure to start the activity is only logged, and the already hidden video stays
            // as it is.
            Intent appIntent = new Intent();
            appIntent.setClass(getContext(), AppActivity.class);
            appIntent.putExtra("curl", videoAd.getClickUrl());
            getContext().startActivity(appIntent);
        } catch (Exception e) {
            AdLogger.error(e.getMessage());
        }
    }

    /**
     * 设置视频
     */
    public void setVideoAd(VideoAd videoAd) {
    	AdLogger.debug("VideoContainer.setVideoAd");
    	// PREPARING must be set before the path, because onPrepared starts playback only in that
    	// state.
    	state = State.PREPARING;
        this.videoAd = videoAd;
        try{
        	// If building the log fails, clickLog stays null and every later log update skips
        	// itself.
        	clickLog = new ClickLog(this.videoAd);
        }catch(Exception ic){}
        AdLogger.debug("video file path is:",this.videoAd.getVideoUrl());
        videoView.setVideoPath(this.videoAd.getVideoUrl());
    }

    /** MediaPlayer已preparing完成，开始播放 */
    public void startPlay() {
    	AdLogger.debug("VideoContainer.startPlay");
    	state = State.PLAYING;
    	// Only the first start stamps the time, so a later start keeps the original value.
    	if (clickLog != null && clickLog.startTime == 0) {
    		clickLog.startTime = new Date().getTime();
    	}
        videoView.start();
        // Read after start. When the player has no duration this is negative, and the countdown
        // shows 0.
        duration = videoView.getDuration();
        AdLogger.debug("test", "videoView[getDuration:"+videoView.getDuration()+" getHeight:"+videoView.getHeight() +" getWidth:"+videoView.getWidth()+ "]");
       readVideoSize();
       AdLogger.debug("test","videoView[mVideoWidth"+ videoWidth + " mVideoHeight:" + videoHeight);
       // Uses the laid-out view width, capped at the native width; it is 0 if the view has not
       // been measured yet.
       displayWidth = videoView.getWidth();
       if( (videoWidth>0)&&(displayWidth>videoWidth))
    	   displayWidth = videoWidth;
        if(displayWidth >= 320)
            countdownFormat = "&nbsp;广告剩余 <font color=\"red\">%s</font> 秒 ";
        else 
            countdownFormat = "&nbsp;%s ";

        AdLogger.debug("The default text Size is:",countdownText.getTextSize());
        
        //Change the text size according to the Screen
        
        textSize = (int)((displayWidth*countdownText.getTextSize()) / 480);
        // Width over 480 scales the default pixel size: 640 px wide with a 21 px default gives 28,
        // and a result below 10 is raised to 10.
        textSize = textSize<10?10:textSize;
        AdLogger.debug("The set text Size is:",textSize);
        countdownText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        addTopLayerView();
        toggle(true);
    }
    
    public void addCloseButton(){
        AdLogger.debug("VideoContainer.addCloseBtn");
    	// A video already hidden by a click, close or error gets no button when the delayed call
    	// arrives.
    	if (videoWrapper ==null||videoWrapper.getVisibility() != VISIBLE){
    		return;
    	}else{
            closeImage = new ImageView(getContext());
            closeButton = new RelativeLayout(getContext());
            closeButton.setOnClickListener(this);
            Bitmap image = Utils.loadBitmap(getResourceUrl("__videosdk_close_btn"),false);
            BitmapDrawable bd = new BitmapDrawable(image);
            bd.setAlpha(175);
            closeImage.setBackgroundDrawable(bd);
            //Change the width according to the Screen
            int closeWidth = (displayWidth*image.getWidth()) / 800;
            closeWidth = closeWidth<16?16:closeWidth;
            AdLogger.debug("closeWidth is:",closeWidth);
            RelativeLayout.LayoutParams imageP= new RelativeLayout.LayoutParams(closeWidth,closeWidth);
            imageP.setMargins(10, 10, 10, 10);
            imageP.addRule(RelativeLayout.CENTER_IN_PARENT);
            closeButton.addView(closeImage, imageP);
            RelativeLayout.LayoutParams closeParams= new RelativeLayout.LayoutParams(closeWidth+20,closeWidth+20);
            closeParams.addRule(RelativeLayout.ALIGN_TOP, 64455);
            closeParams.addRule(RelativeLayout.ALIGN_RIGHT, 64455);
            // Each call adds a fresh button to the wrapper.
            videoWrapper.addView(closeButton,closeParams);
    	}
    }

    public void toggle(boolean b){
    	AdLogger.debug("VideoContainer.toggle("+b+")");
        // releaseContainer nulls the view, so after release this only stops the timer.
        if (videoView == null) {
            // 在onCompletion中close后导致 videoView==null.
            if(countdownTimer!=null){
                countdownTimer.cancel();
                countdownTimer = null;
            }
            return;
        }
    	if (b){
    		if (countdownTimer !=null){
        		countdownTimer.cancel();
        		countdownTimer=null;
        	}
        	// Ticks at once and then every 500 ms, and each tick posts a label update.
        	countdownTimer=new Timer();
    		countdownTimer.schedule(new CountdownTask(this), 0, 500);
    		// With the flag false, no close button is scheduled from here.
    		if (showCloseDelayed){
    			handler.postDelayed(new Runnable(){
    		        @Override
    				public void run() {
    		        	AdLogger.debug("Come into Schedule to show Close!!");
    		        	addCloseButton();
    		        }    
    			}
    			,closeDelaySeconds*1000);
    		}
    	}else{
    		// Only a PLAYING ad records a close with its second, while PREPARING just becomes
    		// PAUSE. Callers that set PAUSE, CLOSE or ERROR beforehand skip both.
    		if (state.equals(State.PLAYING) || state.equals(State.PREPARING)) {
    			if (clickLog != null && state.equals(State.PLAYING)) {
    				AdLogger.debug("VideoContainer--->force close");
    				clickLog.closed = true;
    				clickLog.durationClose = videoView.getCurrentPosition() / 1000;
    			}
        		state = State.PAUSE;
    		}
    		if(countdownTimer != null){
    			countdownTimer.cancel();
    			countdownTimer = null;
    		}
            // The view is stopped and removed from the wrapper, so this container cannot resume
            // the same playback.
            videoView.stopPlayback();
            videoWrapper.removeView(videoView);
    	}
    }
    
    /** 视频播放出错 */
    public boolean onVideoError() {
    	// The owner's GONE path runs hideVideoWrapper with the state still ERROR, so no close is
    	// recorded; it then sends the log and releases the container.
    	state = State.ERROR;
    	if (clickLog != null) {
    		clickLog.errored = true;
    	}
        videoAdView.setVisibility(GONE);
        return false;
    }

    /** 视频播放完成 */
    public void onPlayComplete(boolean byCompletion) {
        AdLogger.debug("VideoContainer.playComplete");
        state = State.COMPLETE;
        // byCompletion is false when changeToVisible ends a paused ad, so leaving for a landing
        // page is not logged as completed.
        if (clickLog != null && byCompletion) {
            clickLog.completed = true;
        }
        videoAdView.setVisibility(GONE);
    }

    /**
     * 隐藏或显示广告剩余时间
     */
    private void setTimeCountViewVisible(boolean b) {
    	AdLogger.debug("VideoContainer.setTimeCountViewVisi("+b+")");
        if (b) {
        	countdownText.setVisibility(VISIBLE);
        } else {
        	countdownText.setVisibility(GONE);
        }
    }
    
    /** 点击视频 */
    public boolean onVideoClicked(boolean complete) {
        AdLogger.debug("VideoContainer.clickVideo");
        //log
        if(clickLog != null){
            // Every call is counted, but durationClick is set only on the first.
            clickLog.clickCount++;
            if (firstClick) {/* the first time clicking this video */
                firstClick = false;
                // With complete true, the second comes from the log: the full duration if
                // completed, the close second if closed, otherwise 0.
                if (complete) {
                	if (clickLog.completed) {
						clickLog.durationClick = duration/1000;
                	} else if (clickLog.closed){
						clickLog.durationClick = clickLog.durationClose;
                	} else {
						clickLog.durationClick = 0;
                	}
                } else if (state.equals(State.PLAYING)) { /* Playing and click on the videoView */
                	// 12700 ms into playback records 12.
                	clickLog.durationClick = videoView.getCurrentPosition() / 1000;
                } else if (state.equals(State.COMPLETE)) { /** 从complete状态点击 */
                	clickLog.durationClick = duration / 1000;
                } else {
                	clickLog.durationClick = 0;
                }
            }
        }
        // go to lp; the state turns PAUSE only when the video is left, before it hides (no close logged)
        if(!videoAd.getClickUrl().equals("")){
        	// Without a network the click stays counted, nothing is hidden and playback goes on.
        	if(!AdManager.networkAvailable(getContext()))
        		return false;
        	state = State.PAUSE;
            hideVideoWrapper();
        	gotoLandingPage(this);
        }//dail
        else if(!videoAd.getPhone().equals("")){
        	if(clickLog != null){
                clickLog.phoneClicked = true;
        	}
        	state = State.PAUSE;
        	hideVideoWrapper();
        	Utils.callPhone(getContext(),videoAd.getPhone());
        }

        return false;
    }

    /** 隐藏视频和广告剩余Tip */
    public void hideVideoWrapper() {
        AdLogger.debug("VideoContainer.hideVideoWrapper");
        // 停止videoView
        toggle(false);
        // Hiding the wrapper also makes a pending close-button call return early.
        this.setTimeCountViewVisible(false);
        videoWrapper.setVisibility(GONE);
    }

    /** 点击视频关闭按钮 */
    public void onCloseClicked() {
    	AdLogger.debug("VideoContainer.closeBtnClicked");
        // Recorded here because the state becomes CLOSE before hideVideoWrapper, which then skips
        // its own close bookkeeping.
        if(clickLog != null && state == State.PLAYING){
        	clickLog.closed = true;
            clickLog.durationClose = videoView.getCurrentPosition() / 1000;
        }
        state = State.CLOSE;
        hideVideoWrapper();
        // Hiding the owner sends the log and releases this container.
        videoAdView.setVisibility(GONE);
    }
    
    /** 发送log */
    public void sendLog() {
        if(this.clickLog!=null){
            AdLogger.debug("VideoContainer.sendLog");
            String logStr = clickLog.toJson();
			// Nulled right after serializing so the log is sent once; later events find no log to
			// update.
			clickLog = null;
			AdLogger.debug("Click Log Str is:" + logStr);
			AdView.findByContext(getContext()).getDelegate().notifyActionFinish(logStr);
        }else
            AdLogger.debug("Come into sendLog again, but Log has sended!");
    }

    /** 获取状态 */
    protected State getState() {
        return state;
    }

    public void releaseContainer(){
    	AdLogger.debug("VideoContainer.releaseContainer");
    	if(videoView!=null){
    		// Dropping the view makes CountdownTask and toggle stop on their next call.
    		videoView = null;
    	}
    	if(countdownTimer != null){
    		countdownTimer.cancel();
    		countdownTimer = null;
    	}
    }
 
    /** VideoView每次Visible都需要进行的一些修改 */
    public void changeToVisible() {
    	AdLogger.debug("VideoContainer.changeToVisible");
        // PAUSE means the viewer left through a click. Coming back ends the ad as if it had
        // finished, but without the completed flag.
        if (state.equals(State.PAUSE)) {
        	listener.onCompletion(null);       
        }
    }

	@Override
	public void onClick(View v) {
		if (v==closeButton){
			onCloseClicked();
		}else if(v==volumeButton&&volumeButton!=null){
			if (muted){
				muted = false;
				Bitmap image = Utils.loadBitmap(getResourceUrl("__videosdk_volumeoff_btn"),false);
		        BitmapDrawable bd = new BitmapDrawable(image);
		        bd.setAlpha(175);
		        volumeImage.setBackgroundDrawable(bd);
				videoAdView.setMuted(true);
			}else{
				muted = true;
				Bitmap image = Utils.loadBitmap(getResourceUrl("__videosdk_volumeon_btn"),false);
		        BitmapDrawable bd = new BitmapDrawable(image);
		        bd.setAlpha(175);
		        volumeImage.setBackgroundDrawable(bd);
				videoAdView.setMuted(false);
			}
		}
	}
	
    /** 当前播放器状态的枚举类 */
    enum State { UNPLAY, PREPARING, PLAYING, ERROR, PAUSE, CLOSE, COMPLETE }
}
