/*
 * A RelativeLayout that hosts one AdContainer child filling its whole area, and picks its ad kind
 * and preload behaviour from constructor arguments and XML attributes. A static map of weak
 * references ties each context to at most one registered view; getInstance, removeInstance and
 * removeInstances scan that map, look entries up and prune them. Visibility is gated:
 * setVisibility and onWindowVisibilityChanged drop requests until the container reports inited,
 * and hasSpam returns a reason string that decides which show or hide requests are applied. A
 * visible change plays the container, and a hidden one pauses it and stops sensors. Static fields
 * also hold a per-key colour map, the proxy class loader, the package name and a lazily built log
 * URL.
 */
package com.baidu.mobads.remote;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.PowerManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.baidu.mobads.AdManager;
import com.baidu.mobads.remote.download.DownloaderManager;
import com.baidu.mobads.remote.turnplate.TurnplateIcon;
import com.baidu.mobads.remote.util.CacheUtils;
import com.baidu.mobads.remote.util.Codec;
import com.baidu.mobads.remote.util.Logger;
import com.baidu.mobads.remote.util.SdkInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class AdView extends RelativeLayout
{
	/**
	 * Size codes compared by the is*SdkView predicates; BANNER_ADS is also the default type and
	 * the only size whose layout params are adjusted.
	 */
	protected final static int BANNER_ADS = 0;
	protected final static int SQUARE_ADS = 1;
	protected final static int VIDEO_Inter_ADS = 2;
	protected final static int VIDEO_PAUSE_ADS = 3;
	protected final static int VIDEO_SWITCH_ADS = 4;
	protected final static int ICONS_ADS = 5;
	protected final static int INTERSTITIAL_GAME_ADS = 6;
	protected final static int INTERSTITIAL_READER_ADS = 7;
	protected final static int INTERSTITIAL_LAUNCH_ADS = 8;
	protected final static int INTERSTITIAL_REFRESH_ADS = 9;
	protected final static int INTERSTITIAL_OTHER_ADS = 10;
	/**
	 * Keys and values are weak so a finished activity or view is not kept reachable here.
	 * WeakReference does not override equals, so lookups must iterate and compare referents by
	 * identity. Cleared entries are removed lazily by getInstance and removeInstances.
	 */
	static private Map<WeakReference<Context>, WeakReference<AdView>> instances = new HashMap<WeakReference<Context>, WeakReference<AdView>>();
	private final AdContainer container;
	long createTime = System.currentTimeMillis();
	private Lite lite;
	/**
	 * Filled on the first getLogUrl call and returned unchanged afterwards, whatever context or
	 * flag later calls pass.
	 */
	static String logUrl = "";
	protected int adSize = BANNER_ADS;
	protected String adId = "";
	protected boolean isPreLoad = false;
	public int iconAdResId = 0;
	public int iconAdCloseId = 0;
	/**
	 * 0 equals BANNER_ADS; onLayout and onWindowVisibilityChanged drive TurnplateIcon only while
	 * type is 0.
	 */
	protected int type = 0;
	/**
	 * When true, an interstitial slides in from the right each time setVisibility shows it.
	 */
	boolean animateIn = false;
	private boolean stopped;
	private static List<AnimationSet> animationSets = new ArrayList();
	/**
	 * Holds the colour a video view was asked to use, since setBackgroundColor does not apply it
	 * for those sizes.
	 */
	protected int color;
	protected boolean colorSeted = false;
	/**
	 * Last value the OS delivered, not the view's own state; hasSpam reports remoteGone from it.
	 */
	private int windowVisibility = View.INVISIBLE;
	/**
	 * Stays -1 until a visibility is first applied; hasSpam reports firstInvisible only while it
	 * is -1, and getVisibility returns it as is.
	 */
	private int visibilityState = -1;
	/**
	 * setVisibility clears this just before it calls onWindowVisibilityChanged itself, and the
	 * handler sets it back to true at its end.
	 */
	private boolean changedByOs = true; // 是否是系统调用了onWindowVisibilityChanged
	/**
	 * While null, getProxyLoader falls back to the parent of this class's own loader.
	 */
	private static ClassLoader proxyLoader = null;
	// 主程序包名
	private static String proxyPackName = "com.baidu.mobads";
	// 记录不同广告的背景色
	private static Map<String, String> avgColors = new HashMap();

	public AdView(Context context, AttributeSet attrs, boolean adPresent, int adSize)
	{
		// internal is false, so the view is registered and a second one for the same context
		// throws.
		this(context, attrs, adPresent, false, null, adSize, "", BANNER_ADS);
	}

	public AdView(Context context, AttributeSet attrs, boolean adPresent, int adSize, String adId)
	{
		this(context, attrs, adPresent, false, null, adSize, adId, BANNER_ADS);
	}

	/**
	 * Main constructor; the order of the steps below matters, since the later size checks read
	 * adSize after the special -2 value and the XML overrides are applied.
	 */
	protected AdView(Context context, AttributeSet attrs, boolean adPresent, boolean internal, String url, int size, String appId, int pType)
	{
		super(context, attrs);
		type = pType;
		Logger.log("AdView.constructor");

		if (type == ICONS_ADS)
		{
			isPreLoad = true;
		}

		createTime = System.currentTimeMillis();
		this.adSize = size;

		// A null appId keeps the empty default.
		if (appId != null)
		{
			adId = appId;
		}

		// This reads the field just set from size, so passing -2 selects preload, the slide-in
		// animation and VIDEO_Inter_ADS, and skips the XML attributes entirely.
		if (-2 == adSize)
		{
			isPreLoad = true;
			this.animateIn = true;
			adSize = VIDEO_Inter_ADS;
		}
		else if (null != attrs)
		{
			Logger.log("AdView.attributeset=" + attrs + "  attributeset.getIdAttribute=" + attrs.getIdAttribute(), new Object[0]);
			// Attributes are read from the app's own res-auto style namespace, so they must be
			// declared under the app package.
			String namespace = "http://schemas.android.com/apk/res/" + context.getPackageName();

			try
			{
				// -1 marks the attribute as absent; on absence or an exception the size passed in
				// is kept.
				int xmlSize = attrs.getAttributeUnsignedIntValue(namespace, "adSize", -1);
				Logger.log(new Object[] { "AdView adSize from xml:", xmlSize });

				if (-1 != xmlSize)
				{
					this.adSize = xmlSize;
				}
			}
			catch (Exception localException1)
			{
				Logger.logError(localException1);
			}

			try
			{
				String appIdTemp = attrs.getAttributeValue(namespace, "adId");
				Logger.log(new Object[] { "AdView adId from xml:", appIdTemp });

				if (appIdTemp != null)
				{
					adId = appIdTemp;
				}
			}
			catch (Exception localException2)
			{
				Logger.logError(localException2);
			}
		}

		// This runs after the XML overrides so that an interstitial size taken from the layout
		// also switches type and preload; animateIn comes from internal here.
		if (isInterstitialSdkView())
		{
			type = VIDEO_SWITCH_ADS;
			isPreLoad = true;
			animateIn = internal;
		}

		// Example: size 5 gives type 2 and preload true, replacing whatever pType was.
		if (adSize == ICONS_ADS)
		{
			type = VIDEO_Inter_ADS;
			isPreLoad = true;
		}

		AdManager.checkSdk(context);
		setVisibility(View.INVISIBLE);

		// The container is created only here, so anything called earlier in this constructor sees
		// a null container.
		container = new AdContainer(context, adPresent, url, this);

        DownloaderManager.startDownload(context);

		// Views built through create() (internal true) are never registered; the others are
		// recorded for getInstance and removeInstance, one per context.
		if (!internal)
		{
			registerInstance(context, true);
		}

		// The container fills the view, so the ad takes the whole area this view is laid out to.
		getAdContainer().setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(getAdContainer());
	}

	/**
	 * 创建广告Ad
	 */
	static AdView create(Context context, String url, int pType)
	{
		// Size is SQUARE_ADS, so the interstitial branch never runs and animateIn stays false;
		// internal is true, so the view is never registered.
		return new AdView(context, null, true, true, url, SQUARE_ADS, "", pType);
	}

	static void removeInstances(Context paramContext)
	{
		Iterator<WeakReference<Context>> localIterator = instances.keySet().iterator();

		while (localIterator.hasNext())
		{
			WeakReference<Context> localWeakReference1 = (WeakReference<Context>) localIterator.next();
			WeakReference<AdView> localWeakReference2 = instances.get(localWeakReference1);

			// Removes the entries for this context as well as any whose context or view was
			// cleared; iterator.remove keeps the scan valid while deleting.
			if (((null == localWeakReference1.get()) || (null == localWeakReference2.get()) || (localWeakReference1.get() == paramContext)))
			{
				localIterator.remove();
			}
		}
	}

	private void registerInstance(Context basecontext, boolean flag)
	{
		// Permissions are checked even when flag is false; only registration depends on flag.
		AdManager.checkPermissions(basecontext);
		if (!flag)
			return;
		Iterator<WeakReference<Context>> iterator = instances.keySet().iterator();
		Logger.log((new StringBuilder("instances:")).append(instances.size()).toString(),
				new Object[0]);
		boolean found = false;
		do
		{
			if (!iterator.hasNext())
				break;
			// Stale entries return null here and so never match a live context.
			if (iterator.next().get() == basecontext)
			{
				found = true;
				break;
			}
		} while (true);
		if (found)
			throw new SecurityException("More than one AdView instance in an activity!");
		// Reached only when no live entry holds this context.
		instances.put(new WeakReference<Context>(basecontext), new WeakReference<AdView>(this));
	}

	static String getLogUrl(Context context, boolean flag)
	{
		if (logUrl.equals(""))
		{
			logUrl = "http://logs.example/dz.zb";

			logUrl = (new StringBuilder()).append(logUrl).append("?type=25&").toString();

			logUrl = (new StringBuilder()).append(logUrl).append("&appsid=").append(AdManager.getAppId(context)).toString();
			logUrl = (new StringBuilder()).append(logUrl).append("&pack=").append(AdManager.getAppPackage(context)).toString();
			logUrl = (new StringBuilder()).append(logUrl).append("&sn=").append(Codec.encode(AdManager.getDeviceId(context))).toString();
			logUrl = (new StringBuilder()).append(logUrl).append("&v=android_").append(SdkInfo.version).toString();
			logUrl = (new StringBuilder()).append(logUrl).append("&activity=").append(context.getClass().getName()).toString();
			logUrl = (new StringBuilder()).append(logUrl).append("&ap=").append(flag).toString();
		}

		return logUrl;
	}

	private boolean isStopped()
	{
		return stopped;
	}

	private SensorBridge getAdController()
	{
		return getAdContainer().getJsInterface().getSensorBridge();
	}

	/**
	 * Uses the same class lock as putAvgColor; returns null for a key never stored.
	 */
	protected static String getAvgColor(String paramString)
	{
		synchronized (AdView.class)
		{
			String str = (String) avgColors.get(paramString);
			Logger.log("remote.AdView.getAvgColor contextCode:", new Object[] { paramString, "color:", str });
			return str;
		}
	}

	public static AdView getInstance(Context paramContext)
	{
		// Linear scan that removes cleared entries as it passes them; it returns the first view
		// whose context is the same object, or null.
		Iterator<WeakReference<Context>> localIterator = instances.keySet().iterator();
		while (true)
		{
			try
			{
				if (!localIterator.hasNext())
					break;

				WeakReference<Context> localWeakReference1 = (WeakReference<Context>) localIterator.next();
				WeakReference<AdView> localWeakReference2 = instances.get(localWeakReference1);
				AdView localAdView = (AdView) localWeakReference2.get();

				if (null == localWeakReference1.get() || null == localAdView)
				{
					localIterator.remove();
				}
				else
				{
					if (localWeakReference1.get() == paramContext)
					{
						return localAdView;
					}
				}

			}
			catch (Exception exception)
			{
				// A failing entry is logged and the scan moves on to the next one.
				Logger.logError(exception);
			}
		}

		return null;
	}

	public static boolean getLogable()
	{
		return false;
	}

	public static ClassLoader getProxyLoader()
	{
		if (proxyLoader == null)
		{
			return AdView.class.getClassLoader().getParent();
		}
		return proxyLoader;
	}

	public static String getProxyPackName()
	{
		return proxyPackName;
	}

	public static void putAvgColor(String paramString1, String paramString2)
	{
		synchronized (AdView.class)
		{
			Logger.log("remote.AdView.putAvgColor contextCode:", new Object[] { paramString1, "color:", paramString2 });
			avgColors.put(paramString1, paramString2);
			return;
		}
	}

	public static void removeInstance(Context paramContext, Object paramObject)
	{
		Iterator<WeakReference<Context>> localIterator = instances.keySet().iterator();
		try
		{

			// A non-AdView argument throws here and is caught by the outer handler, so nothing is
			// removed.
			AdView localAdView1 = (AdView) paramObject;

			while (localIterator.hasNext())
			{
				try
				{
					WeakReference<Context> localWeakReference2 = (WeakReference<Context>) localIterator.next();
					WeakReference<AdView> localWeakReference3 = instances.get(localWeakReference2);
					AdView localAdView2 = (AdView) localWeakReference3.get();

					// Both the context and the exact view instance must match; the view is
					// detached from its parent before its entry is dropped, and the scan stops at
					// the first match.
					if ((localWeakReference2.get() == paramContext) && (localAdView2 == localAdView1))
					{
						if (localAdView1.getParent() != null)
						{
							((ViewGroup) localAdView1.getParent()).removeView(localAdView1);
						}

						localIterator.remove();
						break;
					}
				}
				catch (Exception entryException)
				{
					Logger.logError(entryException);
				}
			}

		}
		catch (Exception localException)
		{
			Logger.logError(localException);
		}
	}

	public static void setAppSec(String paramString)
	{
		AdManager.setAppSec(paramString);
	}

	public static void setAppSid(String paramString)
	{
		AdManager.setAppId(paramString);
	}

	public static void setPackageName(String packageName)
	{
		Logger.log(new Object[] { ">>>setPackageName setted, package=", packageName });
		proxyPackName = packageName;
	}

	public static void setProxyLoader(ClassLoader loader)
	{
		Logger.log(">>>setProxyLoader setted");
		proxyLoader = loader;
	}

	void resetContainer()
	{
		getAdContainer().reset();
	}

	void startLoad(String s)
	{
		(new Thread(new AdInfoReporter(this, s))).start();
	}

	void setStopped(boolean stopped)
	{
		this.stopped = stopped;
	}

	/**
	 * 判断广告是否非法
	 * @return 非法原因，false表示没有非法
	 */
	String hasSpam()
	{
		// The checks run in a fixed order and the first that hits is returned, so later conditions
		// are seen only when earlier ones pass; any exception is logged and ends in "false".
		Logger.log("AdView.hasSpam =>");
		try
		{
			if (isStopped())
			{
				return "stopped";
			}

			if (null != container)
			{
				if (container.isActive())
				{
					if (windowVisibility == View.GONE)
					{
						return "remoteGone";
					}
				}
			}

			if (isSplashSdkView())
			{
				if (this.getWindowVisibility() != View.VISIBLE)
				{
					return "remoteGone";
				}
				else if (this.getHeight() < 100 || this.getWidth() < 100)
				{
					Logger.warn("SplashAd Rect is too small");
					return "tooSmall";
				}
			}

			// The parent is cast to RelativeLayout; any other parent type throws and the method
			// returns "false".
			if (null != container && this.getParent() != null && container.isActive() && ((RelativeLayout) this.getParent()).getVisibility() == View.INVISIBLE && visibilityState == -1)
			{
				return "firstInvisible";
			}

			if (null != container && this.getParent() != null && container.isActive() && visibilityState == View.VISIBLE && ((RelativeLayout) this.getParent()).getVisibility() == View.INVISIBLE)
			{
				return "proxyInvisible";
			}

			// 判断该广告是否位于可见的window之外
			if (null != container)
			{
				int[] location = new int[2];
				this.getLocationOnScreen(location);
				int maxX = AdManager.getWindowWidth(container.getContext());
				int maxY = AdManager.getWindowHeight(container.getContext());
				// 只考虑中点
				int midX = location[0] + getWidth() / 2;
				int midY = location[1] + getHeight() / 2;

				if (midX <= 0 || midX >= maxX || midY <= 0 || midY >= maxY)
				{
					return "outsideWindow";
				}
			}

			if (null == container)
			{
				return "false";
			}

			try
			{
				PowerManager pm = (PowerManager) container.getContext().getSystemService(Context.POWER_SERVICE);
				// isScreenOn is called by reflection; if it fails the error is logged and the
				// method falls through to "false".
				Boolean isScreenOn = (Boolean) pm.getClass().getMethod("isScreenOn").invoke(pm);
				if (!isScreenOn)
				{
					return "screenOff";
				}
			}
			catch (Exception exception)
			{
				Logger.logError(exception);
			}
		}
		catch (Exception localException)
		{
			Logger.logError(localException);
		}

		return "false";
	}

	public AdContainer getAdContainer()
	{
		return container;
	}

	public AdViewListener getListener()
	{
		return container.getInlineAdListener();
	}

	public Lite getLite()
	{
		return lite;
	}

	/**
	 * Returns the tracked state rather than View's own flag, so it is -1 before any visibility has
	 * been applied.
	 */
	public int getVisibility()
	{
		return visibilityState;
	}

	protected boolean isInterstitialSdkView()
	{
		// Codes 6, 7, 9 and 10 only; launch ads (8) are handled by isSplashSdkView.
		if (INTERSTITIAL_GAME_ADS != adSize && INTERSTITIAL_READER_ADS != adSize && INTERSTITIAL_REFRESH_ADS != adSize && INTERSTITIAL_OTHER_ADS != adSize)
		{
			return false;
		}

		return true;
	}

	protected boolean isSplashSdkView()
	{
		if (INTERSTITIAL_LAUNCH_ADS == adSize)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	protected boolean isVideoOrInterstitialSdkView()
	{
		// Codes 2 to 4 plus all interstitial codes 6 to 10.
		if (VIDEO_Inter_ADS != adSize && VIDEO_PAUSE_ADS != adSize && VIDEO_SWITCH_ADS != adSize && INTERSTITIAL_GAME_ADS != adSize && INTERSTITIAL_READER_ADS != adSize && INTERSTITIAL_LAUNCH_ADS != adSize && INTERSTITIAL_REFRESH_ADS != adSize && INTERSTITIAL_OTHER_ADS != adSize)
		{
			return false;
		}

		return true;
	}

	protected boolean isVideoSdkView()
	{
		if (VIDEO_Inter_ADS != adSize && VIDEO_PAUSE_ADS != adSize && VIDEO_SWITCH_ADS != adSize)
		{
			return false;
		}

		return true;
	}

	protected void onDetachedFromWindow()
	{
		Logger.log("AdView.onDetachedFromWindow");
		getAdContainer().onDetached();
        // For video sizes this drops this context's registry entry, and any stale ones, so a new
        // view can register for the same context.
        if (isVideoSdkView())
        {
            removeInstances(getContext());
        }
		super.onDetachedFromWindow();
	}

	public void onLPFinish(String paramString)
	{
		container.onActionFinish(paramString);
	}

	protected void onLayout(boolean paramBoolean, int l, int i1, int i2, int i3)
	{
		super.onLayout(paramBoolean, l, i1, i2, i3);
		Logger.log(new Object[] { "remote.AdView.onLayout", Boolean.valueOf(paramBoolean), Integer.valueOf(l), Integer.valueOf(i1), Integer.valueOf(i2), Integer.valueOf(i3) });

		if (type == 0)
		{
			TurnplateIcon.getInstance(getContext()).calRePositionMore(this);
		}
	}

	public void onVideoPlayEnd(String ps)
	{
		container.onVideoPlayEnd(ps);
	}

	protected void onWindowVisibilityChanged(int paramInt)
	{
		if (changedByOs)
		{
			Logger.log("AdView.onWindowVisibilityChanged changedByOS=true v=" + paramInt);
			windowVisibility = paramInt;
		}

		// A VISIBLE change before the container is inited is dropped completely, including the
		// super call and visibilityState; other values always go through.
		if (paramInt == View.VISIBLE)
		{
			if (null == getAdContainer() || !getAdContainer().getInited())
			{
				return;
			}
		}

        super.onWindowVisibilityChanged(paramInt);
		visibilityState = paramInt;

		Logger.log(new Object[] { "AdView.onWindowVisibilityChanged", String.format("visibility: %s dim(%d, %d)", new Object[] { Integer.valueOf(paramInt), Integer.valueOf(getWidth()), Integer.valueOf(getHeight()) }) });

		// 设置广告容器背景为透明
		if (!this.isVideoSdkView())
		{
			try
			{
				// A null parent throws here; the error is logged and the sensors and playback
				// steps still run.
				ViewGroup vg = (ViewGroup) this.getParent();
				vg.setBackgroundColor(Color.TRANSPARENT);

				Logger.log("AdView getParent:" + vg);
			}
			catch (Exception e)
			{
				Logger.log("AdView getParent Exception:" + e);
			}
		}

		// Assumes the container and its JS interface are non-null.
		SensorBridge sensorBridge = this.getAdController();

		if (paramInt == VISIBLE)
		{
			if (null != getAdContainer())
			{
				Logger.log("" + this + " visible-----------------");
				getAdContainer().play();
			}

			if (type == 0)
			{
				TurnplateIcon.getInstance(getContext()).showAgainForJC(getContext());
			}
		}
		else
		{
			// Every sensor the bridge can drive is stopped whenever the view is not visible.
			if (sensorBridge != null)
			{
				sensorBridge.stopBlowDetection();
				sensorBridge.stopShake();
				sensorBridge.stopProximity();
				sensorBridge.stopOrientation();
				sensorBridge.stopTemperature();
				sensorBridge.stopGyro();
				sensorBridge.stopRotation();
				sensorBridge.stopPressure();
				sensorBridge.stopLight();
				sensorBridge.stopCompass();
			}

			if (null != CacheUtils.dialog)
			{
				CacheUtils.dialog.dismiss();
			}

			if (null != getAdContainer())
			{
				Logger.log("" + this + " invisible-----------------");
				getAdContainer().pause();
			}

			if (type == 0)
			{
				TurnplateIcon.getInstance(getContext()).hideForJC(getContext());
			}
		}

		// Reset so the next call, normally from the OS, records windowVisibility again.
		changedByOs = true;
	}

	public void prepareForInterstitial(boolean isUsePreload)
	{
		// The flag is inverted: true turns preload off, false turns it on; the container is reset
		// either way.
		if (isUsePreload)
		{
			isPreLoad = false;
		}
		else
		{
            isPreLoad = true;
		}
		
		resetContainer();
	}

	public void setAlpha(float paramFloat)
	{
		Logger.log(new Object[] { "AdView.setAlpha", "override, do nothing" });
	}

	public void setBackgroundColor(int paramInt)
	{
		Logger.log(new Object[] { "AdView.setBackgroundColor", Integer.valueOf(paramInt) });

		// Video views only record the colour; setRealBackColor is the path that applies a colour
		// to them.
		if (!this.isVideoSdkView())
		{
			super.setBackgroundColor(paramInt);
		}
		else
		{
			colorSeted = true;
			color = paramInt;
		}
	}

	public void setLayoutParams(ViewGroup.LayoutParams layoutparams)
	{
		Logger.log(new Object[] { "AdView.setLayoutParams", Integer.valueOf(layoutparams.width), Integer.valueOf(layoutparams.height), Integer.valueOf(getWidth()), Integer.valueOf(getHeight()) });

		// Example at density 2 on 1080x1920: minWidth 400 and minHeight 60; width 0 or a negative
		// constant such as MATCH_PARENT becomes 1080, width 300 becomes 400, and a height of -1
		// becomes (int)(1080 * 0.15) = 162.
		if (adSize == BANNER_ADS)
		{
			int width = layoutparams.width;
			int height = layoutparams.height;

			// resolution adapter
			DisplayMetrics dm = new DisplayMetrics();
			Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			display.getMetrics(dm);

			int dmScreenWidth = dm.widthPixels;
			int dmScreenHeight = dm.heightPixels;
			float density = dm.density;

			Logger.log(new Object[] { "AdView.setLayoutParams", dmScreenWidth, dmScreenHeight, density });

			int minWidth = (int) (200 * density);
			int minHeight = (int) (30 * density);

			// 先按adapter进行调整
			if (width <= 0)
			{
				layoutparams.width = Math.min(dmScreenWidth, dmScreenHeight);
			}
			else if (width > 0 && width < minWidth)
			{
				layoutparams.width = minWidth;
			}

			if (height <= 0)
			{
				layoutparams.height = (int) (Math.min(dmScreenWidth, dmScreenHeight) * 0.15f);
			}
			else if (height > 0 && height < minHeight)
			{
				layoutparams.height = minHeight;
			}

			Logger.log(new Object[] { "AdView.setLayoutParams adapter", layoutparams.width, layoutparams.height });
		}

		super.setLayoutParams(layoutparams);
	}

	public void setListener(Handler.Callback paramCallback)
	{
		getAdContainer().setMessageCallback(paramCallback);
	}

	public void setLite(Lite paramLite)
	{
		lite = paramLite;
	}

	protected void setRealBackColor(int paramInt)
	{
		Logger.log(new Object[] { "AdView.setBackColor", Integer.valueOf(paramInt) });
		super.setBackgroundColor(paramInt);
	}

	public void setVisibility(int paramInt)
	{
		Logger.log(new Object[] { "AdView.setVisibility", "visibility:" + paramInt });

		// Until the container reports ready, every visibility request is ignored, including the
		// setVisibility(View.INVISIBLE) made in the constructor.
		if (null == getAdContainer() || !getAdContainer().getInited())
		{
			return;
		}

		// Every applied request first runs the full spam check, including the screen query.
		String bespam = hasSpam();

		// 非法广告时忽略显示请求
		if (null != container)
		{
			// Show requests pass only when the reason is "false" or "firstInvisible".
			if (paramInt == View.VISIBLE && !bespam.equals("false") && !bespam.equals("firstInvisible"))
			{
				return;
			}
		}

		// Hide requests are dropped for proxyInvisible, outsideWindow, screenOff and
		// firstInvisible; stopped, remoteGone and tooSmall let a hide through.
		if (View.INVISIBLE == paramInt && bespam.equals("proxyInvisible"))
		{
			Logger.log("AdView.setVisibility this.v=" + this.getVisibility() + " proxy.v=" + View.INVISIBLE);
			return;
		}

		// 非法广告时忽略隐藏请求
		if (View.INVISIBLE == paramInt && bespam.equals("outsideWindow"))
		{
			Logger.log("AdView.hasSpam outside of window");
			return;
		}

		// 非法广告时忽略隐藏请求
		if (View.INVISIBLE == paramInt && bespam.equals("screenOff"))
		{
			Logger.log("AdView.hasSpam outside of window");
			return;
		}

		// 非法广告时忽略隐藏请求
		if (View.INVISIBLE == paramInt && bespam.equals("firstInvisible"))
		{
			Logger.log("AdView.hasSpam first invisible");
			return;
		}

        super.setVisibility(paramInt);

		visibilityState = paramInt;
		Logger.log("AdView.setVisibility to=" + visibilityState);
		// Cleared before the handler runs, so that call does not overwrite windowVisibility with a
		// value the app set.
		changedByOs = false;

		onWindowVisibilityChanged(paramInt);
        // A shown interstitial takes focus; with animateIn it slides in from one view width to the
        // right over 200 ms.
        if ((isInterstitialSdkView()) && (paramInt == View.VISIBLE))
        {
            ((AdContainer) getAdContainer()).requestFocus();

            if (animateIn)
            {
				Animation localAnimation = new TranslateAnimation(getWidth(), 0.0F, 0.0F, 0.0F);
				localAnimation.setDuration(200L);
                localAnimation.setInterpolator(new AccelerateInterpolator(1.0F));
                startAnimation(localAnimation);
                return;
            }
        }

	}
}
