package com.baidu.mobads.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * The ad's video player: a MediaPlayer shown on this SurfaceView. {@link #setup()} creates the player and
 * {@link #stop()} releases it; a video starts once prepared if the view is in the foreground.
 */
public class AdVideoView extends SurfaceView implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {

    private MediaPlayer mPlayer;
    private SurfaceHolder mHolder;
    private VideoPlayListener mListener;
    private String mUrl;
    /**
     * True only from onPrepared until the next start, onError or stop. Callers check it because
     * MediaPlayer calls outside the prepared state are errors.
     */
    private boolean mPrepared;
    private boolean mForeground = true;
    /**
     * Kept apart from the player so a mute set before a video is prepared is applied in
     * onPrepared.
     */
    private boolean mMute;

    public AdVideoView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public void setVideoListener(VideoPlayListener listener) {
        mListener = listener;
    }

    public void setup() {
        mPlayer = new MediaPlayer();
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnErrorListener(this);
        mPlayer.setOnInfoListener(this);
        // The surface may already exist when setup runs. Otherwise surfaceCreated attaches it
        // later.
        if (mHolder != null) {
            mPlayer.setDisplay(mHolder);
        }
    }

    /** Opens the video at url (a URL or a local file) and plays it once prepared. */
    public void start(String url) {
        mUrl = url;
        mPrepared = false;
        try {
            // reset returns the player to idle so setDataSource can run again. setup must have run
            // first, as mPlayer is used unchecked.
            mPlayer.reset();
            mPlayer.setDataSource(url);
            mPlayer.prepareAsync();
        } catch (IOException e) {
            // A source that cannot be opened reaches the listener as onPlayFailure, like a
            // playback error.
            onError(mPlayer, MediaPlayer.MEDIA_ERROR_IO, 0);
        }
    }

    /** Plays url from its start: the prepared video again, or another one opened anew. */
    public void play(String url) {
        if (mPrepared && url.equals(mUrl)) {
            // A prepared video is replayed by seeking back, with no second prepare.
            mPlayer.seekTo(0);
            mPlayer.start();
        } else {
            start(url);
        }
    }

    public void pause() {
        if (isPlaying()) {
            mPlayer.pause();
        }
    }

    public void resume() {
        if (mPrepared && !mPlayer.isPlaying()) {
            mPlayer.start();
        }
    }

    public void stop() {
        if (mPlayer != null) {
            // A released player cannot be reused, so setup must run again before start.
            mPlayer.release();
            mPlayer = null;
        }
        mPrepared = false;
    }

    public void setMute(boolean mute) {
        mMute = mute;
        if (mPlayer != null) {
            // 0 silences both channels and 1 is full volume.
            mPlayer.setVolume(mute ? 0f : 1f, mute ? 0f : 1f);
        }
    }

    /** While not in the foreground, a video that gets prepared waits for resume() to play. */
    public void setForeground(boolean foreground) {
        mForeground = foreground;
    }

    public boolean isPlaying() {
        return mPrepared && mPlayer.isPlaying();
    }

    public long getCurrentPosition() {
        return mPrepared ? mPlayer.getCurrentPosition() : 0;
    }

    public long getDuration() {
        return mPrepared ? mPlayer.getDuration() : 0;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mPrepared = true;
        setMute(mMute);
        if (mForeground) {
            mp.start();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The listener must be set before playback, since the callbacks use it unchecked.
        mListener.onPlayCompletion();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        mPrepared = false;
        mListener.onPlayFailure();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            mListener.onRenderingStart();
        }
        return false;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHolder = holder;
        if (mPlayer != null) {
            mPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mHolder = null;
        if (mPlayer != null) {
            // Detaches the display so the player no longer draws to a destroyed surface.
            mPlayer.setDisplay(null);
        }
    }
}
