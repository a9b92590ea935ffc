/*
 * Adds a close button to the video container at the video's top-right corner. The icon sits inside
 * a larger clickable wrapper. A tap first notifies the float view's callback and then runs the
 * base closeBtnClicked, which records the close and hides the video.
 */
package com.baidu.mobads.remote.video;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.baidu.mobads.util.Utils;


class CloseableVideoContainer extends VideoContainer2 implements
		OnClickListener {
	/** 关闭按钮视窗 */
	protected ImageView closeButton;

	protected RelativeLayout closeWrapper;

	/**
	 * 构造函数
	 */
	public CloseableVideoContainer(VideoFloatView container) {
		super(container);
		closeButton = new ImageView(getContext());
		closeWrapper = new RelativeLayout(getContext());
		// Clicks go to the wrapper, not the image, so the 10 px margins around the icon enlarge
		// the touch area.
		closeWrapper.setOnClickListener(this);
	}

	/** 添加顶层界面 */
	@Override
	public boolean addTopLayerView() {
		// The button is added only when the base call really created the top layer, so repeated
		// calls add no second button; true is returned either way.
		if (super.addTopLayerView()) {
			Bitmap bm = Utils
                    .loadBitmap(getResourceUrl("__videosdk_close_btn"), false);
			BitmapDrawable bd = new BitmapDrawable(bm);
			bd.setAlpha(175);
			closeButton.setBackgroundDrawable(bd);
			// Scales the icon with the video width against an 800 px reference: a 48 px bitmap on
			// a 480 px video gives 28; anything under 16 is raised to 16.
			int closeBoxSize = videoWidth * bm.getWidth() / 800;
			if (closeBoxSize < 16)
				closeBoxSize = 16;
			LayoutParams rlp = new RelativeLayout.LayoutParams(closeBoxSize,
					closeBoxSize);
			rlp.setMargins(10, 10, 10, 10);
			rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
			closeWrapper.addView(closeButton, rlp);
			rlp = new RelativeLayout.LayoutParams(closeBoxSize + 20,
					closeBoxSize + 20);
			// 64455 is the id the VideoContainer2 constructor gives the video view, so the wrapper
			// sits at the video's top-right corner.
			rlp.addRule(RelativeLayout.ALIGN_TOP, 64455);
			rlp.addRule(RelativeLayout.ALIGN_RIGHT, 64455);
			videoWrapper.addView(closeWrapper, rlp);
		}
		return true;
	}

	/** 关闭按钮点击 */
	public void onClick(View btnClose) {
		container.getCallback().onVideoClickClose2();
		closeBtnClicked();
	}
}
