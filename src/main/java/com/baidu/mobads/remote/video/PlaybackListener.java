/*
 * Relays playback events from a VideoFloatView to the listener of that view's AdView, with
 * onVideoComplete going to onVideoFinish and each 2-suffixed callback going to the listener method
 * of the same base name. A call is forwarded only when the AdView and its ad container are both
 * non-null. Any exception, including a null listener or one thrown by the listener, is logged and
 * swallowed, so the caller never sees it.
 */
package com.baidu.mobads.remote.video;

import com.baidu.mobads.remote.util.Logger;

class PlaybackListener
  implements VideoFloatView.PlaybackCallback
{
  /**
   * The view's adView field is read at each event rather than captured here, so a later change to
   * that field takes effect on the next event.
   */
  final VideoFloatView videoFloatView;

  PlaybackListener(VideoFloatView view)
  {
    this.videoFloatView = view;
  }

  @Override
  public void onVideoClickAd2()
  {
    try
    {
      if ((this.videoFloatView.adView != null) && (this.videoFloatView.adView.getAdContainer() != null))
        this.videoFloatView.adView.getListener().onVideoClickAd();
    }
    catch (Exception e)
    {
      Logger.debug(e);
    }
  }

  @Override
  public void onVideoClickClose2()
  {
    try
    {
      if ((this.videoFloatView.adView != null) && (this.videoFloatView.adView.getAdContainer() != null))
        this.videoFloatView.adView.getListener().onVideoClickClose();
    }
    catch (Exception e)
    {
      Logger.debug(e);
    }
  }

  @Override
  public void onVideoClickReplay2()
  {
    try
    {
      if ((this.videoFloatView.adView != null) && (this.videoFloatView.adView.getAdContainer() != null))
        this.videoFloatView.adView.getListener().onVideoClickReplay();
    }
    catch (Exception e)
    {
      Logger.debug(e);
    }
  }

  @Override
  public void onVideoComplete()
  {
    try
    {
      if ((this.videoFloatView.adView != null) && (this.videoFloatView.adView.getAdContainer() != null))
        this.videoFloatView.adView.getListener().onVideoFinish();
    }
    catch (Exception e)
    {
      Logger.debug(e);
    }
  }

  @Override
  public void onVideoError2()
  {
    try
    {
      if ((this.videoFloatView.adView != null) && (this.videoFloatView.adView.getAdContainer() != null))
        this.videoFloatView.adView.getListener().onVideoError();
    }
    catch (Exception e)
    {
      Logger.debug(e);
    }
  }

  @Override
  public void onVideoStart2()
  {
    try
    {
      if ((this.videoFloatView.adView != null) && (this.videoFloatView.adView.getAdContainer() != null))
        this.videoFloatView.adView.getListener().onVideoStart();
    }
    catch (Exception e)
    {
      Logger.debug(e);
    }
  }
}
