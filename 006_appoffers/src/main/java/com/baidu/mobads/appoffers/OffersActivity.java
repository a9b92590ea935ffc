package com.baidu.mobads.appoffers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import com.baidu.mobads.appoffers.common.Logger;
import com.baidu.mobads.appoffers.common.OffersWebView;
import com.baidu.mobads.appoffers.common.OffersWebViewClient;

public class OffersActivity extends Activity {

	private static final String TAG = OffersActivity.class.getSimpleName();

	private OffersWebView webView;

	private ProgressDialog progressDialog;

	private Handler handler = new Handler();

	private JsInterface jsInterface;

	private boolean dismissed = false;

	private boolean destroyed = false;

	protected Handler getHandler() {
		return handler;
	}

	protected void loading(final boolean loading) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (dismissed) {
						Logger.debug(TAG, "finished, not to show dialog");
						return;
					}
					if (loading) {
						progressDialog.show();
					} else {
						progressDialog.hide();
					}
				} catch (Exception ex) {
					Logger.debug(TAG, ex);
				}
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.debug(TAG, "onCreate");
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		String p = tm.getLine1Number();
		Logger.debug("[d]", p);

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("加载中");
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				try {
					Logger.debug(TAG, "ProcessDialog",
							progressDialog.isShowing(), event.getAction(),
							webView.canGoBack(), keyCode, "/", KeyEvent.KEYCODE_BACK);
					if (KeyEvent.KEYCODE_BACK == keyCode
							&& progressDialog.isShowing()
							&& 0 == event.getAction()) {
						Logger.debug(TAG, "ProcessDialog BACK");
						dismissDialog();
						finish();
						return true;
					}
				} catch (Exception ex) {
					Logger.debug(TAG, ex);
				}
				return false;
			}
		});

		final String url = getIntent().getStringExtra("curl");
		webView = new OffersWebView(this);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(webView);
		if(getIntent().getStringExtra("isFullScreen").equalsIgnoreCase("true"))
		{
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		jsInterface =new JsInterface(this); 
		webView.addJavascriptInterface(jsInterface,"MobadsSdk");
		webView.setWebViewClient(new OffersWebViewClient() {

			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				try {
					Logger.debug(TAG, "shouldOverrideUrlLoading " + url);
					if (url.contains("http")) {
						String u = url;
						loading(true);
						view.loadUrl(u);
					}else{
						Logger.debug(TAG, "shouldOverrideUrlLoading,return false");
						return false;
					}
				} catch (Exception e) {
					Logger.debug(TAG, e);
				}
				return true;
			}

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Logger.debug(TAG, "onPageStarted,url=",url);				
				if (url.contains("http")) {
					super.onPageStarted(view, url, favicon);
				}else{
					view.stopLoading();
					return;
				}
				try {
					loading(true);
				} catch (Exception ex) {
					Logger.debug(TAG, ex);
				}
			}

			public void onPageFinished(WebView view, String url) {
				try {
					Logger.debug(TAG, "onPageFinished");
					loading(false);
				} catch (Exception ex) {
					Logger.debug(TAG, ex);
				}
				super.onPageFinished(view, url);
			}

			public void onLoadResource(WebView view, String url) {
			}

			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Logger.debug(TAG, "onReceivedError");
				try {
					String noNetworkTip = ApkInstaller.getErrorPage();
					view.loadDataWithBaseURL(url, noNetworkTip,
							"text/html", "UTF-8", null);
				} catch (Exception ex) {
					Logger.debug(TAG, ex);
				}
			}
		});
		loading(true);
		webView.loadUrl(url);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try {
			Logger.debug(TAG, keyCode+"|"+event, webView.canGoBack());
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if(webView.canGoBack()) {
					webView.goBack();
					return true;
				}else{
					finish();
					return true;
				}
			} else if (keyCode == KeyEvent.KEYCODE_R) {
				webView.reload();
				return true;
			}
		} catch (Exception ex) {
			Logger.debug(TAG, ex);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		destroyed = false;
		Logger.debug(TAG, "onResume");
	}

	@Override
	protected void onPause() {
		try {
			Logger.debug(TAG, "onPause");
			progressDialog.dismiss();
		} catch (Exception ex) {
			Logger.debug(TAG, ex);
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		try{
			Logger.debug(TAG, "onDestroy");
			destroyed = true;
			webView.stopLoading();
			if (!jsInterface.hasProgress()) {
				webView.destroy();
			}
			jsInterface.cleanWatchBack();
		} catch(Exception ex) {
			Logger.debug(TAG, ex);
		}
		super.onDestroy();
	}


	private void dismissDialog() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					dismissed = true;
					progressDialog.dismiss();
				} catch (Exception ex) {
					Logger.debug(TAG, ex);
				}
			}
		});
	}

	protected void loadUrl(String url) {
		webView.loadUrl(url);
	}

	protected void destroyWebView() {
		if (webView != null
				&& (webView.getVisibility() != WebView.VISIBLE)
				&& destroyed) {
			Logger.debug(TAG, "webview destroy");
			webView.destroy();
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		Logger.debug("OffersActivity.dispatchKeyEvent");
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
				if (jsInterface != null && jsInterface.hasWatchBack()) {
					jsInterface.fireBackKey();
					return true;
				}
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onRestart() {
		if (jsInterface != null) {
			jsInterface.fireResumeKey();
		}
		super.onRestart();
	}
	
	public OffersWebView getWebview(){
		return webView;
	}
}
