/*
 * Sizes the video view to keep the source aspect ratio inside the space its parent offers. It
 * reads the native size through the owning container and never grows past that native size.
 */
package com.baidu.mobads.remote.video;

import android.content.Context;
import android.widget.VideoView;

class AspectVideoView extends VideoView {
	final VideoContainer videoContainer;
	
	AspectVideoView(VideoContainer playerContainer, Context context) {
		super(context);
		this.videoContainer = playerContainer;
	}
	
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		this.videoContainer.readVideoSize();
		int w = getDefaultSize(this.videoContainer.videoWidth, widthMeasureSpec);
		int h = getDefaultSize(this.videoContainer.videoHeight, heightMeasureSpec);	
		
		if (this.videoContainer.videoWidth > 0 && this.videoContainer.videoHeight > 0){
			if ( this.videoContainer.videoWidth * h  > w * this.videoContainer.videoHeight){
				// 画面过高，按宽度修正高度
				h = w * this.videoContainer.videoHeight / this.videoContainer.videoWidth;
			} else if ( this.videoContainer.videoWidth * h  < w * this.videoContainer.videoHeight ){
				// 画面过宽，按高度修正宽度
				w = h * this.videoContainer.videoWidth / this.videoContainer.videoHeight;
			} 
			// Caps the result at native size. For example, a 640x360 video in 1080x1080 space
			// first becomes 1080x607 from the ratio step; that exceeds both native sides, so
			// 640x360 is used.
			if( w > this.videoContainer.videoWidth && h > this.videoContainer.videoHeight){
			   w = this.videoContainer.videoWidth;
			   h = this.videoContainer.videoHeight;
			}
		}
		setMeasuredDimension(w,h);
	}
}
