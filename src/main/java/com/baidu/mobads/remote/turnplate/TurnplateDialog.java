/*
 * Side-docked dialog that shows ads on a TurnplateCircleView and acts on the one the user touches.
 * The constructor sizes everything from the screen's shorter side, picks left or right images
 * (mirrored for the right side) and offsets the window from its centered spot. onPointTouch maps
 * the touched item back into ads and starts a download, install, app open or landing page. It then
 * closes the dialog, which also hides the float, reports the click through sendData and, for
 * downloaded or installed ads only, sends the fee log.
 */
package com.baidu.mobads.remote.turnplate;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.baidu.mobads.remote.Act;
import com.baidu.mobads.AdManager;
import com.baidu.mobads.remote.App2Activity;
import com.baidu.mobads.remote.DownloaderTask;
import com.baidu.mobads.remote.util.CacheUtils;
import com.baidu.mobads.remote.util.Logger;
import com.baidu.mobads.remote.video.VideoContainer;
import com.baidu.mobads.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

class TurnplateDialog extends Dialog implements TurnplateCircleView.OnTurnplateListener {
	/**
	 * Copy of the ads passed in; the circle view gets this list, and its item index refers to
	 * positions in it.
	 */
	List<TurnplateIcon.Ad> ads = new ArrayList<TurnplateIcon.Ad>();
	Context context;
	/**
	 * Pixel sizes from the display: minSide is the shorter side, size equals it and halfSize is
	 * half of it, e.g. 1080x1920 gives 1080, 1080 and 540.
	 */
	int screenWidth, screenHeight, minSide, halfSize, size;
	ImageButton closeButton;
	float density;

	/**
	 * The value ysld picks different images and landing page extras, and every type is reported as
	 * iconfrom.
	 */
	String iconType;
	String sourceTag;

	/**
	 * context must be an Activity, because it is cast to read the display metrics, and y is turned
	 * into an offset from the screen middle.
	 */
	public TurnplateDialog(final Context context, List<TurnplateIcon.Ad> rtopAds, int y, String type, String tag, boolean isLeft, int iconClosed) {
		super(context);
		ads.addAll(rtopAds); // 用个全局变量 存储下，下面用到

		DisplayMetrics displayMetrics = new DisplayMetrics();
		Activity activity = (Activity) context;
		activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		screenWidth = displayMetrics.widthPixels;
		screenHeight = displayMetrics.heightPixels;
		minSide = screenWidth > screenHeight ? screenHeight : screenWidth;
		density = displayMetrics.density;

		halfSize = minSide / 2;
		size = minSide;
		this.context = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		sourceTag = tag;

		// The close button measures halfSize/3 by size/4, e.g. 180x270 for minSide 1080, and is
		// centered vertically.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(halfSize / 3, size / 4);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		int cx = 0;
		int x = 0;
		Drawable btnDrawable = null;
		Drawable winDrawable = null;

		iconType = type;
		// For ysld the dialog goes to the left edge whatever isLeft says, and cx stays 0.
		if (iconType.equals("ysld")) {
			x = -screenWidth / 2;
			btnDrawable = new BitmapDrawable(BitmapFactory.decodeFile(TurnplateIcon.closeIconPath));
			winDrawable = new BitmapDrawable(Utils.loadBitmap(VideoContainer.getResourceUrl("floating_bg_big_png"), false));
		} else {
			if (isLeft) {
				cx = 0;
				x = -screenWidth / 2; // 屏幕左侧
				if (iconClosed != 0) {
					btnDrawable = context.getResources().getDrawable(iconClosed);
				} else {
					btnDrawable = new BitmapDrawable(Utils.loadBitmap(VideoContainer.getResourceUrl("floating_closed_normal_png"), false));
				}
				winDrawable = new BitmapDrawable(Utils.loadBitmap(VideoContainer.getResourceUrl("floating_bg_big_png"), false));
			} else {
				cx = halfSize;

				x = screenWidth / 2; // 屏幕右侧
				if (iconClosed != 0) {
					// On the right side every image is mirrored by rotateBitmap, so the left-side
					// art faces the other way.
					btnDrawable = new BitmapDrawable(rotateBitmap(BitmapFactory.decodeResource(context.getResources(), iconClosed),180));
				} else {
					btnDrawable = new BitmapDrawable(rotateBitmap(
							Utils.loadBitmap(VideoContainer.getResourceUrl("floating_closed_normal_png"), false), 180));
				}
				winDrawable = new BitmapDrawable(rotateBitmap(Utils.loadBitmap(VideoContainer.getResourceUrl("floating_bg_big_png"), false),180));
				lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			}
		}

		
		int cy = size / 2;
		// The circle's center is at cx and size/2, and its radius is 5/8 of halfSize, e.g. 337 for
		// halfSize 540.
		int r = halfSize * 5 / 8;

		TurnplateCircleView turnplateCircleView = new TurnplateCircleView(context, cx, cy, r, ads, density, !isLeft, iconType);
		turnplateCircleView.setListener(this);

		RelativeLayout mLayout = new RelativeLayout(context);
		mLayout.addView(turnplateCircleView, new RelativeLayout.LayoutParams(halfSize, size));

		closeButton = new ImageButton(context);
		closeButton.setBackgroundDrawable(btnDrawable);
		closeButton.setOnClickListener(new DismissClickListener(this));
		mLayout.addView(closeButton, lp);

		setContentView(mLayout, new ViewGroup.LayoutParams(halfSize, size));

		Window window = getWindow();
		window.setBackgroundDrawable(winDrawable);
		WindowManager.LayoutParams wl = window.getAttributes();
		// The offsets count from the window's default centered spot: x of ±screenWidth/2 puts it
		// at an edge, and y 300 on a 1920 screen gives -660.
		wl.x = x;
		wl.y = y - screenHeight / 2;

		wl.width = halfSize;
		wl.height = size;
		window.setAttributes(wl);

		setCancelable(true);
		setCanceledOnTouchOutside(true);
	}

	/**
	 * preScale applies first, so a point (x, y) flips to (x, -y) and then rotates 180 degrees to
	 * (-x, y), a horizontal mirror.
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, int angle) {
		Matrix matrix = new Matrix();
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		matrix.postRotate(angle);
		matrix.preScale(1.0f, -1.0f);// 垂直镜像
		return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
	}

	/**
	 * The url and act values come from the ad JSON. SMS, PHONE and MAIL open the url externally,
	 * and every other act opens the in-app page when CacheUtils allows it, else the browser.
	 */
	public void startLandingPage(String json) {
		try {
			JSONObject js = new JSONObject(json);
			Logger.log("start LP:json is:" + js);
			String url = js.optString("url", "");
			Act tp = Act.parse(js.getInt("act"));
			switch (tp) {
			default:
				if (CacheUtils.canOpenInApp(context)) {
					// 如果有权限就显示原生态的落地页，不然跳转浏览器
					Intent intent = new Intent();
					intent.setClassName(context, CacheUtils.getActivityClassName());
					intent.putExtra("remote_activity", App2Activity.class.getName());
					intent.putExtra("curl", url);
					// ysld pages get close false plus a loading text, and other pages get close
					// true.
					if(iconType.equals("ysld")){
						intent.putExtra("close", false);
						intent.putExtra("refreshDesc","精彩即将呈现..");
					}else{
						intent.putExtra("close", true);
					}
					context.startActivity(intent);
					return;
				} else {
					Utils.openUrl(context, url); // 跳转浏览器
				}
				break;
			case SMS:
			case PHONE:
			case MAIL:
				Utils.openUrl(context, url); // 跳转浏览器
				break;
			}
		} catch (Exception e) {
			Logger.log("startLP exception:", e);
		}
	}

	/**
	 * 根据广告信息处理下载、安装或者打开
	 */
	public void startDownload(String str, String pk, int installState) {
		// installState 1 installs the stored file and reports DOWNLOADED, 2 opens the app and
		// reports INSTALLED, and any other value downloads from the url in str. Each path sends
		// one sendActivation command.
		try {
			if (installState == 1) {
				// 安装
				Logger.log("startDownload,start to install");
				String filePath = getFilePathFromPk(pk);
				// When no file is stored, nothing is installed, but the DOWNLOADED report is still
				// sent.
				if (filePath != null) {
					AdManager.installApp(context, pk, new File(filePath), true);
				}

				JSONObject obj = new JSONObject();
				obj.put("pkg", pk);
				obj.put("pk", pk);
				obj.put("iconfrom", iconType);
				obj.put("status", "DOWNLOADED");
				CacheUtils.sendCommand(context, "com.baidu.mobads.patch.ExtraQuery", "sendActivation", "{activity}|||" + obj.toString());
				return;// 下载的已经安装了 直接返回
			} else if (installState == 2) {
				// 打开
				Logger.log("startDownload,start to openApp");
				AdManager.openApp(context, pk);

				JSONObject obj = new JSONObject();
				obj.put("pkg", pk);
				obj.put("pk", pk);
				obj.put("iconfrom", iconType);
				obj.put("status", "INSTALLED");
				CacheUtils.sendCommand(context, "com.baidu.mobads.patch.ExtraQuery", "sendActivation", "{activity}|||" + obj.toString());
				return;// 已经安装了 直接返回
			}

			// 下载

			JSONObject js = new JSONObject(str);
			Logger.log("start DL:json is:" + js);
			String url = js.optString("url", "");
			String title = js.optString("tit", "应用下载");

			// iconfrom is joined with & when the url already has a query and with ? otherwise,
			// e.g. a?x=1 becomes a?x=1&iconfrom=ysld.
			if (url.contains("?")) {
				url = url + "&iconfrom=" + iconType;
			} else {
				url = url + "?iconfrom=" + iconType;
			}

			new DownloaderTask(context, url, title, pk, str);

			// The report copies ad fields with empty or -1 defaults and adds the app ids and
			// TurnplateIcon's totalV and totalSN.
			JSONObject obj = new JSONObject();
			obj.put("appsec", AdManager.getAppSec(context));
			obj.put("appsid", AdManager.getAppId(context));
			obj.put("pack", AdManager.getAppPackage(context));
			obj.put("adid", js.optInt("adid", -1));
			obj.put("pkg", js.optString("pk", ""));
			obj.put("pk", js.optString("pk", ""));
			obj.put("qk", js.optString("qk", ""));
			obj.put("autoOpen", js.optBoolean("autoOpen", false));
			obj.put("url2", js.optString("url2", ""));
			obj.put("exp_id", js.optString("exp_id", ""));
			obj.put("exp2", js.optString("exp2", ""));
			obj.put("v", TurnplateIcon.getInstance(context).totalV);
			obj.put("sn", TurnplateIcon.getInstance(context).totalSN);
			obj.put("iconfrom", iconType);
			CacheUtils.sendCommand(context, "com.baidu.mobads.patch.ExtraQuery", "sendActivation", "{activity}|||" + obj.toString());
		} catch (Exception e) {
			Logger.log("startDownload exception:", e);
		}
	}
	
	/**
	 * The stored file name is read from the pkgs JSON in preferences. A missing pk makes
	 * JSONObject.get throw, which the catch turns into null, and an empty name also returns null.
	 */
	public String getFilePathFromPk(String pk) {
		try {
			SharedPreferences tempSettings = context.getSharedPreferences("__sdk_remote_dl", Context.MODE_PRIVATE);
			// 格式{"包名":{"name":文件名,...}}
			String pkgsStr = tempSettings.getString("pkgs", "{}");
			JSONObject pkgsJO = new JSONObject(pkgsStr);
			JSONObject pkgInfo = (JSONObject) pkgsJO.get(pk);
			if (pkgInfo == null) {
				return null;
			}
			String name = pkgInfo.optString("name", "");
			if (name.equals("")) {
				return null;
			}

			return "/mnt/sdcard/bddownload/" + name;
		} catch (Exception e) {
			Logger.log("getFilePathFromPk exception:", e);
		}

		return null;
	}

	@Override
	public void dismiss() {
		// Any dismissal, including the close button, also hides the singleton's floating panel.
		super.dismiss();
		Logger.log("TurnplateDialog", "dismissed");

		TurnplateIcon.getInstance(context).hideFloat();

	}

	@Override
	public void onPointTouch(TurnplateCircleView.TurnplateItem item) {
		try {
			// 0，数组下标index
			int index = item.index;
			// index is a position in ads, so an out-of-range index throws and the catch skips
			// everything else.
			TurnplateIcon.Ad ad = ads.get(index);
				
				if(ad.actType == 2) {
					startDownload(ad.adJson, ad.pkg, ad.installState);
				}else {
					startLandingPage(ad.adJson);
				}

			// The dialog closes through the button's listener, i.e. dismiss, before the click is
			// reported.
			closeButton.performClick();
			TurnplateIcon.getInstance(context).sendData(TurnplateIcon.TYPE_TURP_CLICK, ad.adId, ad.sourceType, ad.installState, iconType, sourceTag);

			// 发送计费，仅针对已下载或已安装的广告
			if(ad.installState != 1 && ad.installState != 2) {
				return;
			}
			
			// The fee log is sent only for installState 1 or 2, on its own thread so the network
			// call stays off the UI thread.
			new Thread(new FeeLogRunnable(this, ad)).start();

		} catch (Exception e) {
			Logger.log("TurnplateDialog.onPointTouch exception:", e);
		}
	}
}
