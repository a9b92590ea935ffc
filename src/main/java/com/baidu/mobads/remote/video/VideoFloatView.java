/*
 * A RelativeLayout that hosts one video ad. The constructor maps the int ad type to a VideoType,
 * rejects a null ad or a size under 120x90, builds the matching container, installs its components
 * and passes it the VideoAd. Visibility then drives the container: VISIBLE calls changeToVisible,
 * and GONE hides the wrapper, calls sendLog(false) and releases everything. Once releaseView
 * clears adInfo, hasAdInfo stays false and container calls stop. Playback events leave through
 * PlaybackListener to the AdView's listener.
 */
package com.baidu.mobads.remote.video;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.widget.RelativeLayout;

import com.baidu.mobads.VideoAd;
import com.baidu.mobads.remote.AdView;
import com.baidu.mobads.remote.util.Logger;

public class VideoFloatView extends RelativeLayout
{
  /**
   * A non-null value means the view is live. releaseView clears it, and hasAdInfo guards every
   * container call.
   */
  private VideoAd adInfo = null;
  private VideoContainer2 videoView;
  protected int backgroundColor;
  protected int width = 0;
  private VideoType videoType;
  /**
   * Created in the field initializer, before the constructor assigns adView. That works because
   * PlaybackListener reads adView only when an event arrives.
   */
  private PlaybackCallback callback = new PlaybackListener(this);
  private int layoutRight = 0;
  AdView adView;

  /**
   * An unknown type throws IllegalArgumentException. A null ad or a small size throws a checked
   * java.lang.Exception, which a catch of RuntimeException will not stop. Only the width is kept;
   * the height is only checked.
   */
  public VideoFloatView(Context context, int adType, VideoAd videoAd, int adWidth, int adHeight, int color, AdView adView)
  {
    super(context);
    Logger.debug("VideoFloatView.VideoFloatView");
    this.adView = adView;
    // Linear match of the int ad type against the enum codes 2, 3 and 4. Any other code is
    // rejected.
    VideoType[] types = VideoType.getAll();
    int count = types.length;
    for (int index = 0; index < count; index++)
    {
      VideoType type = types[index];
      if (type.getCode() != adType)
        continue;
      this.videoType = type;
      break;
    }
    if (this.videoType == null)
    {
      Logger.debug("VideoFloatView mVideoAdType is null");
      throw new IllegalArgumentException("video ad type " + adType);
    }
    this.adInfo = videoAd;
    // For example, 160x90 passes, but 119x200 fails because the width is under 120.
    if ((videoAd == null) || (adWidth < 120) || (adHeight < 90))
    {
      Logger.error("baidu videoAd width/height is not enough: minWidth=120;minHeight=90");
      releaseView();
      throw VideoFloatView.<RuntimeException>sneakyThrow(new Exception("width/height is not enough"));
    }
    this.backgroundColor = color;
    Logger.debug("VideoFloatView.VideoFloatView: color value is:", Integer.valueOf(this.backgroundColor));
    this.width = adWidth;
    Logger.debug("VideoFloatView.initContainer");
    // Each of the three VideoType values has a case, so videoView is set before installComponents
    // runs.
    switch (this.videoType)
    {
    case INTERSTITIAL:
      this.videoView = new InterstitialVideoView(this);
      break;
    case PAUSE:
      this.videoView = new PauseVideoView(this);
      break;
    case VIEW_SWITCH:
      this.videoView = new VideoSwitchContainer(this);
      break;
    default:
      break;
    }
    this.videoView.installComponents();
    Logger.debug("VideoFloatView.showVideoAds");
    this.videoView.setVideoAd(videoAd);
    setVisibility(VISIBLE);
  }

  public VideoFloatView(Context context, int adType, VideoAd videoAd, int adWidth, int adHeight, AdView adView)
  {
    this(context, adType, videoAd, adWidth, adHeight, 2130706432, adView);
  }

  /**
   * Safe to call twice, because the second call finds videoView null and only removes child views.
   */
  private void releaseView()
  {
    Logger.debug("VideoFloatView.releaseView");
    this.adInfo = null;
    if (this.videoView != null)
    {
      this.videoView.releaseContainer();
      this.videoView = null;
    }
    removeAllViews();
  }

  protected PlaybackCallback getCallback()
  {
    return this.callback;
  }

  /**
   * Muting saves the current music volume under "volumeBeforeMuted" and then sets the stream to 0.
   * Unmuting restores the saved value only if the volume is still 0 and the saved value is above
   * 0. So mute at 7 then unmute gives 7, but if the user raises the volume to 4 in between, it
   * stays at 4.
   */
  public void setMuted(boolean muted)
  {
    AudioManager audioManager = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
    SharedPreferences preferences = getContext().getSharedPreferences("__BaiduVideoSdk_VideoAds__", Context.MODE_PRIVATE);
    int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    Logger.debug("test", "Current Volume:" + volume);
    if (muted)
    {
      preferences.edit().putInt("volumeBeforeMuted", volume).commit();
      audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
      return;
    }
    if (volume == 0)
    {
      int savedVolume = preferences.getInt("volumeBeforeMuted", -1);
      if (savedVolume <= 0)
        return;
      audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
    }
  }

  public AdView getAdView()
  {
    return this.adView;
  }

  protected boolean hasAdInfo()
  {
    return this.adInfo != null;
  }

  @Override
  protected void onDetachedFromWindow()
  {
    Logger.debug("VideoFloatView.onDetachedFromWindow");
    super.onDetachedFromWindow();
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom)
  {
    // The first changed layout only records its right edge. Any later changed layout hides the
    // view, and through setVisibility that releases it. If the first right edge is 0, the next
    // change still counts as the first.
    if (changed)
    {
      if (this.layoutRight != 0)
      {
        Logger.debug("test", "VideoFloatView:onLayout---用户自己控制旋转屏幕");
        setVisibility(GONE);
      }
      this.layoutRight = right;
    }
    super.onLayout(changed, left, top, right, bottom);
  }

  @Override
  protected void onWindowVisibilityChanged(int visibility)
  {
    super.onWindowVisibilityChanged(visibility);
    Logger.debug("VideoFloatView.onWindowVisibilityChanged", String.format("visibility: %s dim(%d, %d)", visibility, getWidth(), getHeight()));
    if ((!hasAdInfo()) || (this.videoView == null))
      return;
    if (visibility == VISIBLE)
    {
      this.videoView.changeToVisible();
      return;
    }
    // INVISIBLE matches neither branch and leaves the container as it is.
    if (visibility == GONE)
    {
      this.videoView.hideVideoWrapper();
      this.videoView.sendLog(false);
    }
  }

  @Override
  public void setBackgroundColor(int color)
  {
    // The colour goes to the container, not to this layout, and is ignored after release.
    if ((hasAdInfo()) && (this.videoView != null))
      this.videoView.setBackgroundColor(color);
  }

  /**
   * Drawable and resource backgrounds are ignored, so setBackgroundColor is the only way to set a
   * background.
   */
  @Override
  public void setBackgroundDrawable(Drawable drawable)
  {
  }

  public void setBackgroundResource(int resId)
  {
  }

  @Override
  public void setVisibility(int visibility)
  {
    Logger.debug("VideoFloatView.setVisibility");
    // Only a real change acts. The container is driven directly through onWindowVisibilityChanged,
    // and GONE then releases it, so a later VISIBLE no longer reaches any container.
    if (getVisibility() != visibility)
    {
      super.setVisibility(visibility);
      if (hasAdInfo())
      {
        onWindowVisibilityChanged(visibility);
        if (visibility == GONE)
          releaseView();
      }
    }
  }

  // Rethrows a checked exception without declaring it on the caller.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    throw (T) thrown;
  }

  /**
   * The codes 2, 3 and 4 are what the constructor matches against its adType argument. toString
   * gives the lower-case name, for example "view_switch".
   */
  static enum VideoType
  {
    INTERSTITIAL(2),
    PAUSE(3),
    VIEW_SWITCH(4);

    private int code;

    private VideoType(int code)
    {
      this.code = code;
    }

    public static VideoType[] getAll()
    {
      VideoType[] values = values();
      int length = values.length;
      VideoType[] copy = new VideoType[length];
      System.arraycopy(values, 0, copy, 0, length);
      return copy;
    }

    public int getCode()
    {
      return this.code;
    }

    @Override
    public String toString()
    {
      return super.toString().toLowerCase();
    }
  }

  /**
   * Implemented by PlaybackListener, which each view creates as its callback and returns from
   * getCallback.
   */
  interface PlaybackCallback
  {
    public abstract void onVideoClickAd2();

    public abstract void onVideoClickClose2();

    public abstract void onVideoClickReplay2();

    public abstract void onVideoComplete();

    public abstract void onVideoError2();

    public abstract void onVideoStart2();
  }
}
