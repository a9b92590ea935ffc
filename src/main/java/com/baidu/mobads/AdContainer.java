package com.baidu.mobads;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;

import com.baidu.mobads.util.AdLogger;
import com.baidu.mobads.util.BrowserView;
import com.baidu.mobads.util.BrowserWebViewClient;
import com.baidu.mobads.util.Utils;

final class AdContainer extends BrowserView {
	private final boolean videoEnabled;
	private final JsInterface jsInterface;
	private final Handler handler = new Handler();
	private int backgroundColor = 0xff555555;
	private int alpha = 0xff;
	private int textColor = 0xffffffff;

	private boolean loaded;
	private long lastLoadTime = System.currentTimeMillis();
	private int reloadInterval =  60 * 60 * 24 *1000;
	private boolean inited;
	private boolean layoutDone;

	public boolean isVideoEnabled() {
		return videoEnabled;
	}

	public AdContainer(Context context, boolean videoEnabled) {
		super(context);
		this.videoEnabled = videoEnabled;

		this.jsInterface = new JsInterface(this);

		addJavascriptInterface(jsInterface, "MobadsSdk");

		setFocusable(false);
		requestFocus(View.FOCUS_DOWN);
		setWebViewClient(new BrowserWebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				AdLogger.debug(new Object[] { "AdContainer shouldOverrideUrlLoading", url });
				Utils.openUrl(view.getContext(), url);
				return true;
			}
		});
	}

	public boolean isLoaded() {
		return loaded;
	}

	public JsInterface getJsInterface() {
		return jsInterface;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
		if (isInited()) {
			loadUrl(String.format(
					"javascript:(function(){baidu.mobads.Interface.setTextColor(0x%x);})()",
					textColor));
		}
	}

	public int getTextColor() {
		return textColor;
	}

	public void setAdAlpha(int alpha) {
		if (alpha > 0xff) {
			alpha = 0xff;
		} else if (alpha < 0x7f) {
			alpha = 0x7f;
		}

		this.alpha = alpha;
		if (isInited()) {
		}
	}

	public int getAdAlpha() {
		return alpha;
	}

	public void setBackgroundColor(int bgColor) {
		this.backgroundColor = bgColor;
		if (isInited()) {
			loadUrl(String.format(
					"javascript:(function(){baidu.mobads.Interface.setBgColor(0x%x);})()",
					bgColor));
		}
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	Handler getUiHandler() {
		return handler;
	}

	public boolean isInited() {
		return inited;
	}

	public void setInited(boolean b) {
		AdLogger.debug("AdView.setInited in sdk");
		inited = b;
		if (b && !loaded) {
			loaded = true;
		}
	}

	public void play() {
		if (isInited()) {
			if (isVideoEnabled()) {
				AdLogger.debug("AdContainer.play");
				loadUrl("javascript:(function(){baidu.mobads.Interface.play();})()");
			}
		}
	}

	public void notifyActionFinish(String act) {
		if (isInited()) {
			AdLogger.debug("AdContainer.onVideoFinish");
			loadUrl(String
					.format("javascript:(function(){baidu.mobads.Interface.onActionFinish('%s');})()",
							Utils.escapeForJs(act)));
		}
	}

	public void pause() {
		if (isInited()) {
			if (isVideoEnabled()) {
				AdLogger.debug("AdContainer.pause");
				loadUrl("javascript:(function(){baidu.mobads.Interface.pause();})()");
			}
		}
	}

	public void notifyDetached() {
		if (isInited()) {
			AdLogger.debug("AdContainer.onDetached");
			loadUrl("javascript:(function(){baidu.mobads.Interface.onDetached();})()");
		}
	}

	private AdViewListener listener = new AdViewListener() {
		@Override
		public void onAdSwitch() {
			AdLogger.debug("AdViewListener.onAdSwitch");
		}

		@Override
		public void onAdReady(AdView ad) {
			AdLogger.debug("AdViewListener.onAdReady");
		}

		@Override
		public void onAdShow() {
			AdLogger.debug("AdViewListener.onAdShow");
		}

		@Override
		public void onAdClick() {
			AdLogger.debug("AdViewListener.onAdClick");
		}

		@Override
		public void onAdFailed(String reason) {
			AdLogger.debug("AdViewListener.onAdFailed");
		}

		@Override
		public void onVideoStart() {
			AdLogger.debug("AdViewListener.onVideoStart");
		}

		@Override
		public void onVideoFinish() {
			AdLogger.debug("AdViewListener.onVideoFinish");
		}

	};

	public void setListener(AdViewListener listener) {
		this.listener = listener;
	}

	AdViewListener getListener() {
		return this.listener;
	}

	private boolean isLayoutDone() {
		return layoutDone;
	}

	private void setLayoutDone(boolean layoutDone) {
		this.layoutDone = layoutDone;
	}

	private int getReloadInterval() {
		return reloadInterval;
	}

	public void setReloadInterval(int reloadInterval) {
		this.reloadInterval = reloadInterval;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (!isLayoutDone()) {
			AdLogger.debug("AdContainer.onLayout", changed, left, top, right,
					bottom);
			setLayoutDone(true);
			if (isLoaded()) {
				final long currentTime = System.currentTimeMillis();
				final long duration = currentTime - lastLoadTime;
				if (duration > getReloadInterval()) {
					AdLogger.debug("AdContainer duration", duration, '/',
							getReloadInterval(), "https://ads.example/ads/index.htm");
					lastLoadTime = currentTime;
					AdLogger.debug("AdContainer reload");
					reload();
				} else {
					final String script = "javascript:(function(){baidu.mobads.Interface.preLoad();})()";
					AdLogger.debug(new Object[] { "AdContainer", script });
					loadUrl(script);
				}
			} else {
				AdLogger.debug(new Object[] { "AdContainer Load from", "https://ads.example/ads/index.htm" });
				loadUrl("https://ads.example/ads/index.htm");
			}
			setInited(false);
		}
	}

}
