package com.baidu.mobads.component;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobad.feeds.NativeResponse;
import com.baidu.mobad.feeds.XAdNativeResponse;
import com.baidu.mobads.video.AdVideoView;
import com.baidu.mobads.video.VideoPlayListener;
import com.baidu.mobads.interfaces.utils.IXAdLogger;
import com.baidu.mobads.utils.XAdSDKFoundationFacade;
import com.baidu.mobads.utils.AdLogHelper;

public class FeedPortraitVideoView extends RelativeLayout implements View.OnClickListener {
    
    private static final String TAG = "FeedPortraitVideoView";
    private IFeedPortraitListener mFeedVideoListener;
    private Context mContext;
    private XAdNativeResponse mAdResponse;
    public IXAdLogger mAdLogger = XAdSDKFoundationFacade.getInstance().getAdLogger();
    private AdVideoView mAdVideoView;
    private LinearLayout mFloatView;
    private TextView mAdActionBtn;
    private TextView mReplayBtn;
    private boolean mCanClickVideo;
    private ImageView mBigPic;

    private boolean mSendShowLog;

    //是否响应暂停、恢复操作，播放完成或出错后置为false，重播时恢复
    private boolean mHandleFrontEnd = true;

    public FeedPortraitVideoView(Context context) {
        super(context);
        mContext = context;
    }

    public FeedPortraitVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public FeedPortraitVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
    }

    public void setFeedPortraitListener(IFeedPortraitListener listener) {
        mFeedVideoListener = listener;
    }

    /**
     * Chooses the display by material type: NORMAL shows a static image, VIDEO creates a player
     * and starts playback at once. Any other type shows nothing. A null response is only logged.
     */
    public void setAdData(XAdNativeResponse adResponse) {
        mAdResponse = adResponse;

        if (mAdResponse == null) {
            mAdLogger.i(TAG, "广告响应内容为空，无法播放");

            return;
        }

        NativeResponse.MaterialType type = adResponse.getMaterialType();
        if (type == NativeResponse.MaterialType.NORMAL) {
            showNormalPic(mAdResponse);
        } else if (type == NativeResponse.MaterialType.VIDEO) {
            initAdVideoView();
            mAdVideoView.setOnClickListener(this);
            if (mAdVideoView != null) {
                mAdVideoView.start(mAdResponse.getVideoUrl());
                AdLogHelper.sendLog(mContext, "play_start\u00f8", mAdResponse.getAdLogInfo());
            }
        }

    }

    /**
     * Does nothing unless a video player exists, which only happens after setAdData with a VIDEO
     * response.
     */
    public void play() {
        if (mAdVideoView != null && mAdResponse != null) {
            hideEndFrame();
            mAdVideoView.play(mAdResponse.getVideoUrl());
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks on the video are ignored until setCanClickVideo(true) is called; the default is
        // false.
        if (!mCanClickVideo) {
            return;
        }
        if (mAdResponse != null) {
            mAdResponse.handleClick(v);
        }
    }

    public void pause() {
        if (mAdVideoView != null && mHandleFrontEnd) {
            mAdVideoView.setForeground(false);
            mAdVideoView.pause();
        }
    }

    public void resume() {
        mAdLogger.i(TAG, "resume");
        if (mAdVideoView != null && mHandleFrontEnd) {
            mAdVideoView.setForeground(true);
            mAdVideoView.resume();
        }
    }

    public void stop() {
        if (mAdVideoView != null) {
            mAdVideoView.stop();
        }
    }

    public void setVideoMute(boolean mute) {
        if (mAdVideoView != null) {
            mAdVideoView.setMute(mute);
        }
    }

    public boolean isPlaying() {
        if (mAdVideoView != null) {
            return mAdVideoView.isPlaying();
        }
        return false;
    }

    /**
     * Returns 0 when no player exists; getDuration does the same.
     */
    public long getCurrentPosition() {
        if (mAdVideoView != null) {
            return mAdVideoView.getCurrentPosition();
        }
        return 0;
    }

    public long getDuration() {
        if (mAdVideoView != null) {
            return mAdVideoView.getDuration();
        }
        return 0;
    }

    public void setCanClickVideo(boolean canClickVideo) {
        mCanClickVideo = canClickVideo;
    }

    public boolean isShowEndFrame() {
        return mFloatView != null && mFloatView.getVisibility() == View.VISIBLE;
    }

    /**
     * Creates a full-size player centred in this view, attaches the listener, and calls stop()
     * before setup() so the player starts from a stopped state.
     */
    private void initAdVideoView() {
        mAdVideoView = new AdVideoView(mContext);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(mAdVideoView, lp);
        mAdVideoView.setVideoListener(mAdVideoListener);
        mAdVideoView.stop();
        mAdVideoView.setup();
    }

    private VideoPlayListener mAdVideoListener = new VideoPlayListener() {

        @Override
        public void onPlayCompletion() {
            // Once playback has finished, pause() and resume() become no-ops until replay sets
            // this back to true.
            mHandleFrontEnd = false;
            //视频播放完成
            mAdLogger.i(TAG, "playCompletion");
            showEndFrame();
            if (mFeedVideoListener != null) {
                mFeedVideoListener.playCompletion();
            }
            AdLogHelper.sendLog(mContext, "play_completion", mAdResponse.getAdLogInfo());
        }

        @Override
        public void onPlayFailure() {
            // Same as on completion: after an error, lifecycle pause/resume is ignored until
            // replay.
            mHandleFrontEnd = false;
            //视频播放错误
            showEndFrame();
            mAdLogger.i(TAG, "playFailure");
            if (mFeedVideoListener != null) {
                mFeedVideoListener.playError();
            }
            AdLogHelper.sendLog(mContext, "play_error", mAdResponse.getAdLogInfo());
        }

        @Override
        public void onRenderingStart() {
            // Rendering start hides the end frame, so a replay begun elsewhere also clears the
            // overlay.
            hideEndFrame();
            //视频开始渲染
            if (mAdResponse != null && !mSendShowLog) {
                mSendShowLog = true;
                //上报展现
                mAdResponse.sendThirdImpressionLog();
            }
            mAdLogger.i(TAG, "renderingStart");
        }

    };

    /**
     * The image is loaded only when the ImageView is first created; later calls only re-show it
     * and never reload a different URL.
     */
    public void showNormalPic(XAdNativeResponse response) {
        if (response == null) {
            return;
        }
        if (mBigPic == null) {
            mBigPic = new ImageView(getContext());
            mBigPic.setScaleType(ImageView.ScaleType.FIT_XY);
            addView(mBigPic, new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            com.baidu.mobads.image.ImageLoader.getInstance().loadImage(mBigPic, response.getImageUrl());
        } else if (mBigPic.getVisibility() != View.VISIBLE) {
            mBigPic.setVisibility(View.VISIBLE);
        }
    }

    private void showEndFrame() {
        mAdLogger.i(TAG, "showEndFrame,,");
        if (mFloatView == null) {
            mFloatView = new LinearLayout(mContext);
            mFloatView.setOrientation(LinearLayout.VERTICAL);
            mFloatView.setBackgroundColor(Color.parseColor("#73000000"));
            // The overlay is sized once from getWidth/getHeight at creation, so a later resize of
            // this view does not resize it.
            addView(mFloatView, new LayoutParams(getWidth(), getHeight()));
        } else {
            mFloatView.setVisibility(View.VISIBLE);
        }
        // The overlay swallows every touch so that taps on the end frame never reach the video
        // view's click handler underneath.
        mFloatView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //消费尾帧上的触摸事件，不再向下层视图传递
                return true;
            }

        });
        // Layout is proportional to this view's current size: for a 400x600 px view, each button
        // gets 100 px side margins (200 px wide) and the action button sits 240 px from the top.
        int marginLR = (int) (getWidth() * 0.25);
        int topMargin = (int) (getHeight() * 0.4);
        int radius = dp2px(mContext, 21);
        // Button height is 15% of the view height, capped at 35dp. For a 600 px view at density
        // 2.0, 90 px is capped to 70 px, and the text size becomes (int)(70 * 0.43) = 30 px.
        int height = (int) (getHeight() * 0.15);
        if (height > dp2px(mContext, 35)) {
            height = dp2px(mContext, 35);
        }
        int textSize = (int) (height * 0.43);

        // The buttons are built only on the first end frame; later calls just make them visible
        // again, so sizes and label text are fixed from that first call.
        if (mAdActionBtn == null) {
            mAdActionBtn = new TextView(getContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                                                                         height);
            lp.leftMargin = marginLR;
            lp.rightMargin = marginLR;
            lp.topMargin = topMargin;
            mAdActionBtn.setLayoutParams(lp);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setCornerRadius(radius);
            drawable.setColor(Color.parseColor("#3897F0"));
            // setBackground requires API 16 (JELLY_BEAN), so older versions use
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                mAdActionBtn.setBackgroundDrawable(drawable);
            } else {
                mAdActionBtn.setBackground(drawable);
            }
            // The label depends on whether the ad downloads an app.
            if (mAdResponse.isDownloadApp()) {
                mAdActionBtn.setText("立即下载");
            } else {
                mAdActionBtn.setText("查看详情");
            }
            mAdActionBtn.setTextColor(Color.WHITE);
            mAdActionBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            mAdActionBtn.setGravity(Gravity.CENTER);
            mAdActionBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mAdResponse != null) {
                        mAdResponse.handleClick(v);
                    }
                }
            });
            mFloatView.addView(mAdActionBtn, lp);
        } else {
            mAdActionBtn.setVisibility(View.VISIBLE);
        }

        if (mReplayBtn == null) {
            mReplayBtn = new TextView(getContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                                                                         height);
            lp.leftMargin = marginLR;
            lp.rightMargin = marginLR;
            lp.topMargin = (int) (getHeight() * 0.03);
            mReplayBtn.setLayoutParams(lp);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setCornerRadius(radius);
            drawable.setStroke(dp2px(mContext, 0.25f), Color.parseColor("#FFFFFF"));
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                mReplayBtn.setBackgroundDrawable(drawable);
            } else {
                mReplayBtn.setBackground(drawable);
            }
            mReplayBtn.setText("点击重播");
            mReplayBtn.setTextColor(Color.WHITE);
            mReplayBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            mReplayBtn.setGravity(Gravity.CENTER);
            mReplayBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Replay re-enables pause/resume handling before restarting playback, undoing
                    // what completion or failure switched off.
                    hideEndFrame();
                    if (mAdVideoView != null && mAdResponse != null) {
                        mHandleFrontEnd = true;
                        mAdVideoView.play(mAdResponse.getVideoUrl());
                        AdLogHelper.sendLog(mContext, "play_start\u00f8", mAdResponse
                                .getAdLogInfo());
                    }
                }

            });
            mFloatView.addView(mReplayBtn, lp);
        } else {
            mReplayBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the overlay and both buttons but keeps them, so showEndFrame can re-show them without
     * rebuilding.
     */
    private void hideEndFrame() {
        mAdLogger.i(TAG, "hideEndFrame" + mFloatView);
        if (mFloatView != null) {
            mFloatView.setVisibility(View.GONE);
        }
        if (mAdActionBtn != null) {
            mAdActionBtn.setVisibility(View.GONE);
        }
        if (mReplayBtn != null) {
            mReplayBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating. At density 2.0, 21dp gives
     * (int)(42.5) = 42 px, and 0.25dp gives (int)(1.0) = 1 px.
     */
    private int dp2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
