/*
 * Shows one feed ad inside a RelativeLayout: a full-size image for NORMAL material, or an
 * AdVideoView player for VIDEO material. setAdData first calls stop, which clears views and per-ad
 * state through release, then builds the views for the new response. Player callbacks arrive
 * through mAdVideoListener: the first rendered frame records the impression, and completion or
 * failure shows a dimmed end-frame overlay with an action button and a replay button. Video
 * sources come from getVideoPlayUrl, which prefers a cached local file over the remote URL.
 */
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
import com.baidu.mobads.image.ImageLoader;
import com.baidu.mobads.interfaces.utils.IXAdLogger;
import com.baidu.mobads.utils.XAdSDKFoundationFacade;
import com.baidu.mobads.utils.AdLogHelper;
import com.baidu.mobads.utils.VideoCacheUtils;
import com.baidu.mobads.video.AdVideoView;
import com.baidu.mobads.video.VideoPlayListener;

import java.io.File;

public class FeedPortraitVideoView extends RelativeLayout implements View.OnClickListener {

    private static final String TAG = "FeedPortraitVideoView";
    public IXAdLogger mAdLogger = XAdSDKFoundationFacade.getInstance().getAdLogger();
    /**
     * Makes sure an ad's impression is recorded only once; it is set on the first impression and
     * cleared in release so the next ad records its own.
     */
    private boolean mSendShowLog;
    private LinearLayout mFloatView;
    private AdVideoView mAdVideoView;
    private Context mContext;
    private XAdNativeResponse mAdResponse;
    /**
     * Cleared on play completion or failure so pause and resume do nothing while the end frame is
     * up; the replay button and release set it back to true.
     */
    private boolean mHandleFrontEnd = true;
    private IFeedPortraitListener mFeedVideoListener;
    private ImageView mBigPic;
    private TextView mAdActionBtn;
    private TextView mReplayBtn;
    /**
     * Defaults to false, so taps on the player are ignored until setCanClickVideo(true).
     */
    private boolean mCanClickVideo;

    public FeedPortraitVideoView(Context context) {
        super(context);
        mContext = context;
    }

    public FeedPortraitVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public FeedPortraitVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }


    /**
     * 设置用户与feed video交互的监听
     * @param listener
     */
    public void setFeedPortraitListener(IFeedPortraitListener listener) {
        mFeedVideoListener = listener;
    }

    /**
     * 设置广告内容
     * @param response
     */
    public void setAdData(XAdNativeResponse response) {
        if (response == null) {
            mAdLogger.i(TAG, "广告响应内容为空，无法播放");
            return;
        }
        // Tears down the previous ad's player and views and resets the flags before the new
        // response is stored. Material types other than NORMAL and VIDEO leave the view empty.
        stop();
        mAdResponse = response;
        NativeResponse.MaterialType materialType = mAdResponse.getMaterialType();
        if (materialType == NativeResponse.MaterialType.NORMAL) {
            showNormalPic(mAdResponse);
            if (mAdResponse != null && !mSendShowLog) {
                mSendShowLog = true;
                // For image ads the impression is recorded as soon as the picture view is added;
                // video ads wait for onRenderingStart.
                mAdResponse.recordImpression(this);
            }
        } else if (materialType == NativeResponse.MaterialType.VIDEO) {
            initAdVideoView();
            // Routes player taps to onClick, which forwards them to handleClick only when
            // mCanClickVideo is true.
            mAdVideoView.setOnClickListener(this);
            if (mAdVideoView != null) {
                mAdVideoView.start(getVideoPlayUrl());
                // 手动上报 play_start埋点
                AdLogHelper.sendLog(mContext, "play_startø", mAdResponse.getAdLogInfo());
            }
        }
    }

    public void play() {
        // Only a VIDEO ad has a player, so this does nothing for image ads or after stop.
        // mHandleFrontEnd is left unchanged here.
        if (mAdVideoView != null && mAdResponse != null) {
            // 先隐藏结束帧才播放
            hideEndFrame();
            mAdVideoView.play(getVideoPlayUrl());
        }
    }

    @Override
    public void onClick(View view) {
        if (!mCanClickVideo) {
            return;
        }
        // 点击视频发生一次click
        if (mAdResponse != null) {
            mAdResponse.handleClick(view);
        }
    }

    /**
     * 暂停广告视频
     */
    public void pause() {
        // Skipped once playback has ended or failed, so a backgrounded host does not act on a
        // finished player.
        if (mAdVideoView != null && mHandleFrontEnd) {
            mAdVideoView.setForeground(false);
            mAdVideoView.pause();
        }
    }

    /**
     * 继续广告视频
     */
    public void resume() {
        mAdLogger.i(TAG, "resume");
        if (mAdVideoView != null && mHandleFrontEnd) {
            mAdVideoView.setForeground(true);
            mAdVideoView.resume();
        }
    }

    /**
     * 停止广告视频
     */
    public void stop() {
        // References are cleared before the player is torn down; the child views (image, player,
        // end frame) are removed with them.
        release();
        // release has already nulled the other references; the player is stopped before its
        // reference is dropped, and removeAllViews detaches every child, including the image and
        // the overlay.
        if (mAdVideoView != null) {
            mAdVideoView.stop();
            mAdVideoView = null;
        }
        removeAllViews();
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
     * Returns 0 when no player exists, for example for image ads or after stop.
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

    /**
     * 设置是否可以点击视频
     * @param canClickVideo 默认不能点击
     */
    public void setCanClickVideo(boolean canClickVideo) {
        this.mCanClickVideo = canClickVideo;
    }

    /**
     * 视频结束帧是否正在展示
     * @return true为在展示
     */
    public boolean isShowEndFrame() {
        // False before the overlay has ever been built, because mFloatView is created lazily by
        // showEndFrame.
        return mFloatView != null && mFloatView.getVisibility() == View.VISIBLE;
    }

    private void initAdVideoView() {
        mAdVideoView = new AdVideoView(mContext);
        // The player fills the whole view and is centered in it.
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.addRule(CENTER_IN_PARENT);
        addView(mAdVideoView, params);
        mAdVideoView.setVideoListener(mAdVideoListener);
        // The new player is stopped first, then set up, before setAdData hands it the URL.
        mAdVideoView.stop();
        mAdVideoView.setup();
    }

    private VideoPlayListener mAdVideoListener = new VideoPlayListener() {

        @Override
        public void onPlayCompletion() {
            // Disables pause and resume handling until replay, as the video is over.
            mHandleFrontEnd = false;
            // 展示结束帧
            mAdLogger.i(TAG, "playCompletion");
            showEndFrame();
            if (mFeedVideoListener != null) {
                mFeedVideoListener.playCompletion();
            }
            // 手动上报 play_completion 埋点
            AdLogHelper.sendLog(mContext, "play_completion", mAdResponse.getAdLogInfo());

        }

        @Override
        public void onPlayFailure() {
            mHandleFrontEnd = false;
            // 展示结束帧
            showEndFrame();
            mAdLogger.i(TAG, "playFailure");
            // 通知监听方视频播放出错
            if (mFeedVideoListener != null) {
                mFeedVideoListener.playError();
            }
            // 手动上报 play_error 埋点
            AdLogHelper.sendLog(mContext, "play_error", mAdResponse.getAdLogInfo());
        }

        @Override
        public void onRenderingStart() {
            // 通知监听方视频开始渲染第一帧
            if (mFeedVideoListener != null) {
                mFeedVideoListener.playRenderingStart();
            }
            hideEndFrame();
            // The impression is tied to the first rendered frame, and mSendShowLog keeps repeated
            // renders, such as replays, from recording it again.
            if (mAdResponse != null && !mSendShowLog) {
                mSendShowLog = true;
                mAdResponse.recordImpression(FeedPortraitVideoView.this);
            }
            mAdLogger.i(TAG, "renderingStart");
        }

    };

    public void showNormalPic(XAdNativeResponse response) {
        if (response == null) {
            return;
        }
        // The image view is built once per ad. When it already exists it is only made visible
        // again, and the response's image URL is not reloaded.
        if (mBigPic == null) {
            mBigPic = new ImageView(getContext());
            mBigPic.setScaleType(ImageView.ScaleType.FIT_XY);
            FrameLayout.LayoutParams bigParm = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            addView(mBigPic, bigParm);
            ImageLoader.getInstance().loadImage(mBigPic, response.getImageUrl());
        } else {
            if (mBigPic.getVisibility() != View.VISIBLE) {
                mBigPic.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showEndFrame() {
        mAdLogger.i(TAG, "showEndFrame,,");
        if (mFloatView == null) {
            mFloatView = new LinearLayout(mContext);
            mFloatView.setOrientation(LinearLayout.VERTICAL);
            mFloatView.setBackgroundColor(Color.parseColor("#73000000"));
            // The overlay is sized to the view's current pixel size when first built; later calls
            // reuse that size.
            LayoutParams layoutParams = new LayoutParams(getWidth(), getHeight());
            addView(mFloatView, layoutParams);
        } else {
            mFloatView.setVisibility(View.VISIBLE);
        }

        // Consuming every touch keeps taps on the dimmed area from reaching the player underneath;
        // only the buttons react.
        mFloatView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        // Sizes scale with the view. Example: 1080x1920 px at density 3 gives side margins of 270,
        // a minimum height of 288, a top margin of 768, a corner radius of 63 and a cap of 105.
        // The button height is therefore 105 and the text size 45 px.
        int layoutHorizonMargin = (int) (getWidth() * 0.25);
        int layoutMinBtnHeight = (int) (getHeight() * 0.15);
        int layoutTopMargin = (int) (getHeight() * 0.40);
        int cornerRadius = dp2px(mContext, 21);
        int btnMaxHeight = dp2px(mContext, 35);
        // The button height is the smaller of 15% of the view height and 35dp.
        int layoutBtnHeight = (layoutMinBtnHeight > btnMaxHeight) ? btnMaxHeight : layoutMinBtnHeight;

        // 字体大小取按钮高度的0.43
        int btnTextSize = (int) (layoutBtnHeight * 0.43);

        // The buttons are built and sized only on the first end frame of each ad; later end frames
        // just make them visible again.
        if (mAdActionBtn == null) {
            mAdActionBtn = new TextView(getContext());
            LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, layoutBtnHeight);
            btnParams.leftMargin = layoutHorizonMargin;
            btnParams.rightMargin = layoutHorizonMargin;
            btnParams.topMargin = layoutTopMargin;
            mAdActionBtn.setLayoutParams(btnParams);
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setCornerRadius(cornerRadius);
            gradientDrawable.setColor(Color.parseColor("#3897F0"));

            // View.setBackground exists only from API 16 (JELLY_BEAN), so older devices use the
            // deprecated setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                mAdActionBtn.setBackgroundDrawable(gradientDrawable);
            } else {
                mAdActionBtn.setBackground(gradientDrawable);
            }
            // The label depends on whether the ad downloads an app.
            if (mAdResponse.isDownloadApp()) {
                mAdActionBtn.setText("立即下载");
            } else {
                mAdActionBtn.setText("查看详情");
            }

            mAdActionBtn.setTextColor(Color.WHITE);
            mAdActionBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, btnTextSize);
            mAdActionBtn.setGravity(Gravity.CENTER);
            // Clicks on this button are forwarded even when mCanClickVideo is false.
            mAdActionBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mAdResponse != null) {
                        mAdResponse.handleClick(v);
                    }
                }
            });
            mFloatView.addView(mAdActionBtn, btnParams);
        } else {
            mAdActionBtn.setVisibility(View.VISIBLE);
        }

        if (mReplayBtn == null) {
            mReplayBtn = new TextView(getContext());
            LinearLayout.LayoutParams replayBtnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, layoutBtnHeight);
            replayBtnParams.leftMargin = layoutHorizonMargin;
            replayBtnParams.rightMargin = layoutHorizonMargin;
            // A small gap below the action button: 3% of the height, e.g. 57 px for a 1920 px
            // view.
            replayBtnParams.topMargin = (int) (getHeight() * 0.03);
            mReplayBtn.setLayoutParams(replayBtnParams);

            GradientDrawable grad = new GradientDrawable();
            grad.setCornerRadius(cornerRadius);
            // A thin white outline only, with no fill color; 0.25dp at density 3 rounds to 1 px.
            grad.setStroke(dp2px(mContext, 0.25f), Color.WHITE);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                mReplayBtn.setBackgroundDrawable(grad);
            } else {
                mReplayBtn.setBackground(grad);
            }
            mReplayBtn.setText("点击重播");
            mReplayBtn.setTextColor(Color.WHITE);
            mReplayBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, btnTextSize);
            mReplayBtn.setGravity(Gravity.CENTER);

            mReplayBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Replay hides the overlay and re-enables pause and resume before restarting
                    // from the same source that the first play used.
                    hideEndFrame();
                    if (mAdVideoView != null && mAdResponse != null) {
                        mHandleFrontEnd = true;
                        mAdVideoView.play(getVideoPlayUrl());
                        AdLogHelper.sendLog(mContext, "play_startø",mAdResponse.getAdLogInfo());
                    }
                }
            });
            mFloatView.addView(mReplayBtn, replayBtnParams);
        } else {
            mReplayBtn.setVisibility(View.VISIBLE);
        }
    }

    private String getVideoPlayUrl() {
        // This relies on mAdResponse being set. The URL is mapped to a file name inside the app's
        // video cache directory, and the local path replaces the remote URL only when that file
        // exists.
        String videoPlayUrl = mAdResponse.getVideoUrl();
        String cacheDir = VideoCacheUtils.getCacheDir(mContext.getApplicationContext());
        String localFileName = VideoCacheUtils.getFileName(videoPlayUrl);
        // Plain concatenation, so the cache directory string must already end with a separator.
        String localFile = cacheDir + localFileName;
        if (new File(localFile).exists()) {
            videoPlayUrl = localFile;
        }
        return videoPlayUrl;
    }

    /**
     * The buttons are hidden as well as the container, so both the container and the buttons must
     * be made visible again when the frame is shown.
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

    private int dp2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 21dp at density 3 gives 63.5, which truncates to 63.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Drops only references and flags; detaching the views and stopping the player are left to
     * stop.
     */
    private void release() {
        mFloatView = null;
        mAdResponse = null;
        mBigPic = null;
        mAdActionBtn = null;
        mReplayBtn = null;
        mHandleFrontEnd = true;
        mSendShowLog = false;
    }
}
