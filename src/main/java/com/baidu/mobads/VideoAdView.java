/*
 * Full-screen overlay that hosts a VideoContainer on top of the activity's decor view and reports
 * start and finish to the AdView listener. showVideoAd builds the container, attaches this view,
 * forces the window to full screen and hands the ad to the container. Hiding it with GONE later
 * flushes the click log, and releaseView then detaches everything, restores the window flag and
 * signals the finish. While shown, it swallows selected key presses. The context must be an
 * Activity, because the window is reached by casting it.
 */
package com.baidu.mobads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.baidu.mobads.util.AdLogger;

class VideoAdView extends RelativeLayout {

    private VideoAd					videoAd					= null;
    private VideoContainer			container; 
    
    private boolean fullScreenBefore = false;
	View.OnClickListener clickListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			AdLogger.debug("VideoAdView.onClick");
		}
	};

	/**
     * Show the video ad by adding the AdView itself to the decorView of the Activity.
     */
	protected void showVideoAd(VideoAd videoAd) {
    	AdLogger.debug("VideoAdView.loadPositionAndSize");
        this.videoAd = videoAd;
        // A null ad tears down anything left from an earlier show instead of attaching.
        if (this.videoAd == null) {
        	AdLogger.debug("VideoAdView.loadPositionAndSize: videoAd=null");
            releaseView();
            return ;
        } 
        initContainer();
        attachToDecorView();
        AdView.findByContext(getContext()).getDelegate().getListener().onVideoStart();
	}

	protected VideoAdView(Context context) {
        super(context);
        AdLogger.debug("VideoAdView.VideoAdView");
    }
    private void initContainer(){
    	AdLogger.debug("VideoAdView.initContainer");
    	// The container adds itself into this view in installComponents, so construction must come
    	// before installing.
    	container = new VideoContainer(this);
    	container.installComponents();
    }
    
	@Override
    public boolean dispatchKeyEvent(KeyEvent event) {
    	AdLogger.debug("VideoAdView.dispatchKeyEvent");
		if (event.getAction() == KeyEvent.ACTION_DOWN){
			int keyCode = event.getKeyCode();  
			// && binds tighter than ||, so each key is paired with its own flag. While that flag
			// is false, the key-down is consumed here and goes no further; key-up events always
			// pass to super.
			if( (KeyEvent.KEYCODE_MENU == keyCode)&&(!VideoContainer.ignoreMenu)
					||(KeyEvent.KEYCODE_SEARCH == keyCode)&&(!VideoContainer.ignoreSearch)
					||(KeyEvent.KEYCODE_BACK == keyCode)&&(!VideoContainer.ignoreBack)){
				AdLogger.debug("VideoAdView.dispatchKeyEvent: in(back,search,menu),don't act");
				return true;
			}
		} 
    	return super.dispatchKeyEvent(event);
    }

	private void attachToDecorView() {
        AdLogger.debug("VideoAdView.showVideoAds");
        if(!hasVideoAd()){
            return ;
        }
        ViewGroup totalView = (ViewGroup) ((Activity) getContext()).getWindow()
                .getDecorView();
        AdLogger.debug("VideoAdView.showVideoAds:totalView.getChildCount() is:",totalView.getChildCount());
        // Check if the view is already added, if yes,ignore
        for (int i = 0; i < totalView.getChildCount(); i++) {
            if (totalView.getChildAt(i) == this) {
                AdLogger.error("VideoAdView.showVideoAds: add video view again, not add");
                return;
            }
        }
        // Now add the container to the Layout
        totalView.addView(this, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT));
        if (videoAd != null) {
            // This sets the player's path and the PREPARING state; playback starts later from
            // onPrepared.
            container.setVideoAd(videoAd);
        }
        // Goes through the override below, which acts only when the visibility actually changes.
        setVisibility(VISIBLE);
        int flags = ((Activity) getContext()).getWindow().getAttributes().flags;
        // Full screen counts as set before when FLAG_FULLSCREEN is among the window's flags,
        // whatever other flags it carries.
        if ((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0) {
            fullScreenBefore = false;
            // 全屏哦
            ((Activity) getContext()).getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            fullScreenBefore = true;
        }
        requestFocus();
        setOnClickListener(clickListener);
    }

    private void releaseView(){
    	// Removing a view that is not in the decor view has no effect, so this also works for a
    	// view that was never attached.
    	AdLogger.debug("VideoAdView.releaseView");
        ((ViewGroup)((Activity) getContext()).getWindow().getDecorView()).removeView(this);
        // Clearing the ad makes hasVideoAd false, so later setVisibility and window-visibility
        // calls stop early instead of releasing twice.
        videoAd = null;
        if(container!=null){
        	container.releaseContainer();
        	container = null;
        }
        removeAllViews();
        // Restores the window only when this view was the one that turned full screen on.
        if (!fullScreenBefore) {
            ((Activity) getContext()).getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        AdView.findByContext(getContext()).getDelegate().getListener().onVideoFinish();
    }

    protected boolean hasVideoAd() {
        return videoAd != null;
    }
	@Override
	protected void onDetachedFromWindow() {
    	AdLogger.debug("VideoAdView.onDetachedFromWindow");
		super.onDetachedFromWindow();
	}

	@Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        AdLogger.debug("VideoAdView.onWindowVisibilityChanged", String.format(
                "visibility: %s dim(%d, %d)", visibility, getWidth(),
                getHeight()));

        // A window going GONE, as when the activity leaves the screen, stops playback and sends
        // the log; INVISIBLE is ignored.
        if(!hasVideoAd()||container == null)
            return ;
        if (visibility == View.VISIBLE) {
            // On return from a landing page or the dialer, a paused ad is finished instead of
            // resumed.
            container.changeToVisible();
        } else if (visibility == View.GONE) {
            container.hideVideoWrapper();
            container.sendLog();
        }
    }
    
    @Override
    public void setBackgroundColor(int color) {
        // Without a container the color is dropped; this view's own background is never set here.
        if(!hasVideoAd()||container == null)
            return ;
        container.setBackgroundColor(color);
    }
    
    @Override
    public void setVisibility(int visibility){
    	AdLogger.debug("VideoAdView.setVisibility:"+visibility);
    	// Setting the current visibility again does nothing, which also keeps releaseView from
    	// running twice.
    	if (getVisibility() != visibility){
    		AdLogger.debug("VideoAdView.setVisibility--start change visibility");
    		super.setVisibility(visibility);
    	}else
    		return;
        if(!hasVideoAd())
            return ;
        // On the GONE path the log must be sent before releaseView nulls the container.
        onWindowVisibilityChanged(visibility);
    	if (visibility == View.GONE){
    		releaseView();
    	}
    }

	public void setMuted(boolean muted) {
		AudioManager audioManager =(AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
		// The volume saved before muting is kept in preferences, so it outlives this view.
		SharedPreferences pref = getContext().getSharedPreferences("__BaiduVideoSdk_VideoAds__", Context.MODE_PRIVATE);
		int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		AdLogger.debug("test","Current Volume:"+currentVolume);
		if (muted) {
			pref.edit().putInt("volumeBeforeMuted", currentVolume).commit();
			// Flag 0 changes the level without showing the system volume UI.
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		} else {
			// Unmuting restores only from silence and only a saved level above 0. Muting at volume
			// 7 saves 7 and sets 0, and unmuting brings back 7. A missing entry reads -1 and
			// changes nothing.
			if (currentVolume==0) {
				int prevVolume = pref.getInt("volumeBeforeMuted", -1);
				if (prevVolume >0 )
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, prevVolume, 0);
			}
		}
	}
	
}
