/*
 * Gathers Wi-Fi scan results, the serving cell and GPS fixes from Android system services and
 * turns them into an encoded parameter string of location features. start() gets the telephony,
 * Wi-Fi and location managers and registers listeners, which write into shared fields such as
 * wifiList, lac/cid/mcc/mnc, location and fixedSatellites. In Background mode a Handler runs a
 * repeating Wi-Fi scan task and a locate task. The locate task builds the parameters, checks
 * whether the features changed since the last report, and passes the string to the registered
 * callbacks. In Immediat mode, requestImmediateLocate() starts one scan with a timeout, and scan
 * results or the timeout, whichever comes first, deliver a single result to the receive listeners.
 * pause(), resume() and requestImmediateLocate() only act after start(), and the GPS and interval
 * setters only act while stopped.
 */
package com.baidu.location;

import android.content.Context;
import android.content.IntentFilter;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * 该类管理Wi-Fi、基站和GPS信息的采集，处理并生成相应的网络请求参数。
 */
public class LocationFetcher {
	
	/**
	 * Used to look up the system services and to register the Wi-Fi receiver, so start() needs it
	 * non-null.
	 */
	private Context					context 					= null;
	/**
	 * Sent as the prod= value; setProdName keeps at most 32 characters.
	 */
	private String					prodName 					= "default";
	/**
	 * LocationResultCallback objects that LocateTask notifies in Background mode; duplicates are
	 * rejected, and stop() empties the list, so callers must add them again after a restart.
	 */
	private ArrayList				callbacks 					= new ArrayList();// 各监听者对象
	/**
	 * ReceiveListener objects notified once for each immediate request; the list is created on
	 * first add and set back to null by stop().
	 */
	private ArrayList				receiveListeners			= null;
	/**
	 * True while the fetcher is idle and false while it is running;
	 * start() clears it and stop() sets it.
	 */
	private boolean					stopped						= true;
	/**
	 * True between pause() and resume(); both scheduled tasks return at once while it is set,
	 * which ends their repost chains.
	 */
	private boolean					paused						= false;
	/**
	 * Read from the telephony manager in start() and appended as &im= when non-empty.
	 */
	private String					deviceId;
	private String 					deviceModel;
	private String					wifiInfo;
	/**
	 * Latest scan results; buildWifiParam sorts this list in place, and needsUpdate drops it once
	 * it is older than wifiExpireTime.
	 */
	private List					wifiList;
	/**
	 * Result of the last prepareLocationParams call; it is an empty string while building, and
	 * stays empty when that call returns false.
	 */
	private String					locationParams;
	/**
	 * Last string handed to callbacks or receive listeners; pause() and stop() reset it to null.
	 */
	private String					lastResult;
	
	// 用户可配置参数
	private String					addrType 					= "detail"; // 返回地址信息
	private String					coorType 					= "bd09"; // 返回坐标系类型
	/**
	 * Raw requested interval; setScanInterval raises values below 3000 to 3000, start() clamps a
	 * copy into effectiveScanInterval, and LocateTask reposts with this raw value.
	 */
	private int						scanInterval 				= 3000; // 多久发起一次定位请求
	
	// GPS和网络定位管理器
	private LocationManager			locationManager 			= null; // GPS 管理器
	private GpsLocationListener		locationListener 			= null; // 位置监听器
	/**
	 * Latest GPS fix. It is set to null when the provider is disabled or out of service, when GPS
	 * stops, when the fix expires in needsUpdate, and on pause or stop.
	 */
	private Location				location;
	/**
	 * Number of satellites used in the fix at the last status event; it is -1 after start() and 0
	 * after resume(), and 3 or more counts as a fix everywhere.
	 */
	private int						fixedSatellites;
	private GpsStatusWatcher		gpsStatusListener 			= null; // GPS状态监听器
	
	// Wi-Fi信息采集器
	WifiManager 					wifiManager 				= null; // WIFI 管理器
	private WifiResultReceiver		wifiReceiver 				= null; // 广播接收器
	
	// 基站信息采集器
	private int						mcc;
	private int						mnc;
	private int						cid;
	private int						lac;
	private TelephonyManager		telephonyManager 			= null; // 电话管理器
	private CellStateListener		cellStateListener;
	/**
	 * Up to the last 3 distinct cells, oldest first. The newest record's time is its entry
	 * timestamp, and each older record's time is how long it was the serving cell, in ms.
	 */
	private List<CellRecord>		cellRecords;
	
	// 定位的一些上限值、阈值和默认值
	private final int				minScanInterval				= 3000;
	private final int				maxScanInterval				= 30000;
	private final long				gpsMinTime					= 1000;
	private final long				gpsRetryTime				= 1000;
	private final long				wifiExpireTime				= 65000;
	private final long				gpsExpireTime				= 15000;
	
	// 上一次手机当前定位特征
	private int						lastLac;
	private int						lastCid;
	private List					lastWifiList 				= null;
	private Location				lastLocation 				= null;
	
	private int						effectiveScanInterval; // 最后采用的定位间隔
	private long					wifiTime; // 最后一次获取到新WIFI热点的时间
	/**
	 * Set when the satellite count falls from 3 or more to fewer than 3; needsUpdate measures the
	 * 15 s expiry of a stale fix from this moment.
	 */
	private long					gpsTime;
	// 定位定时任务相关
	private Handler					handler 					= null;
	/**
	 * Reused buffer for satellite status; it is reset to null whenever GPS listening is registered
	 * again.
	 */
	private GpsStatus				gpsStatus;									// GPS状态
	private Runnable				locateRunnable 				= null; // 定位任务
	private Runnable				wifiScanRunnable 			= null; // Wi-Fi扫描定时任务
	private Runnable				immediateRunnable 			= null; // 即时定位任务
	/**
	 * Static reflection handles, shared by all instances and loaded on the first non-GSM cell
	 * location.
	 */
	private static Method			getBaseStationIdMethod 		= null;
	private static Method			getNetworkIdMethod 			= null;
	private static Class			cdmaLocationClass 			= null;
	
	// 定位采样参数
	private boolean					gpsEnabled 					= true; // GPS是否被启用
	/**
	 * Read only by start() and requestImmediateLocate(), so a mode change takes effect at the next
	 * start().
	 */
	private LocServiceMode			mode 						= LocServiceMode.Background;
	/**
	 * Set by requestImmediateLocate and cleared by finishImmediate, so that only the first of scan
	 * results or timeout delivers a result.
	 */
	private boolean 				immediatePending 			= false;
	
	
public LocationFetcher(Context context) {
	this.context = context;
}

	/**
	 * 启用GPS。仅在采集器未启动时有效，下次start()时生效。
	 * @return GPS被启用时返回true
	 */
	public boolean enableGps() {
		// GPS can only be switched while the fetcher is idle (stopped is true); a running fetcher
		// keeps its current GPS setting until stopped and started again.
		if( stopped ) {
			this.gpsEnabled = true;
			return true;
		}
		return false;
	}
	
	/**
	 * 禁用GPS。仅在采集器未启动时有效，下次start()时生效。
	 * @return GPS被禁用时返回true
	 */
	public boolean disableGps() {
		if( stopped ) {
			this.gpsEnabled = false;
			return true;
		}
		return false;
	}
	
	/**
	 * 检测是否已经成功获取到了GPS定位结果。
	 * @return 已经成功获取到了GPS定位结果则返回true；否则返回false
	 */
	public boolean hasFix() {
		// Needs both a stored fix and at least 3 satellites in use; after start() fixedSatellites
		// is -1, so this stays false until a satellite status event arrives.
		if( fixedSatellites < 3 || location == null ) {
			return false;
		}
		return true;
	}
	
	/**
	 * 设置当前采集器模式。
	 * @param mode 采集器模式
	 */
	public void setMode( LocServiceMode mode ) {
		this.mode = mode;
	}
	
	/**
	 * 启动定位采集器，移动终端开始Wi-Fi、基站和可能的GPS扫描。
	 * 		Background模式下立即启动定时扫描和定时定位任务；
	 * Immediat模式下请调用requestImmediateLocate方法发起定位。
	 * 		请求到新的采集结果时，指定的回调方法被调用。
	 * @return 启动成功则返回0，已启动则返回1
	 */
	public int start() {
		// A running fetcher is left untouched and reports 1.
		if( !stopped ) {
			return 1;
		}
		stopped 					= false;
		paused 						= false;
		// Clears all features and snapshots, so the first locate after start is compared against
		// empty state.
		fixedSatellites 			= -1;
		wifiList 					= null;
		location 					= null;
		cid 						= 0;
		lac 						= 0;
		mcc 						= 0;
		mnc 						= 0;
		lastLac						= 0;
		lastCid						= 0;
		lastWifiList				= null;
		locationParams 				= null;
		lastResult 					= null;
		wifiTime 					= 0;
		gpsTime 					= 0;
		// A fresh list on each start; stop() sets it to null, so updateCellInfo and
		// buildCellString depend on start() having run.
		cellRecords 				= new LinkedList<CellRecord>();
		
		
		// 初始化动态成员变量
		effectiveScanInterval = scanInterval;
		// Example: scanInterval 50000 gives an effectiveScanInterval of 30000, which only the
		// Wi-Fi rescans use.
		if( effectiveScanInterval < minScanInterval ) {
			effectiveScanInterval = minScanInterval;
		} else if( effectiveScanInterval > maxScanInterval ) {
			effectiveScanInterval = maxScanInterval;
		}
		
		// Managers are fetched only when null; stop() nulls them, so each start after a stop
		// registers the listeners again, while pause() keeps them for resume().
		if (telephonyManager == null) {
			telephonyManager = 
				(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			
			if( telephonyManager != null ) {
				cellStateListener = new CellStateListener();
				// Cell location changes call updateCellInfo through this listener.
				telephonyManager.listen(cellStateListener,
										PhoneStateListener.LISTEN_CELL_LOCATION);
				deviceId = telephonyManager.getDeviceId();
				deviceModel = Build.MODEL;
			}
		}
		
		if (wifiManager == null) {
			wifiManager = 
				(WifiManager) context.getSystemService(Context.WIFI_SERVICE);

			if( wifiManager != null ) {
				if( wifiReceiver == null ) {
					wifiReceiver = new WifiResultReceiver( this );
				}
				// Scan results are delivered through this broadcast receiver.
				context.registerReceiver( wifiReceiver,
					  new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION) );
			}
		}
		
		// With GPS disabled no location listener exists, and needsUpdate checks gpsEnabled before
		// it touches locationManager.
		if( !gpsEnabled ) {
			locationManager = null;
			locationListener = null;
		} else if( locationManager == null ) {
			locationManager = 
				(LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
			
			if( locationManager != null ) {
				long defaultGpsMinTime = scanInterval;
				
				gpsStatus = null;
				locationListener = new GpsLocationListener();
				if( defaultGpsMinTime < gpsMinTime ) {
					defaultGpsMinTime = gpsMinTime;
				} else if( defaultGpsMinTime > gpsMinTime ) {
					defaultGpsMinTime = gpsMinTime;
				}
				// GPS updates also need a move of at least 20 m between fixes.
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
											defaultGpsMinTime,
											20, //minDistance 精度20米
											locationListener);
				gpsStatusListener = new GpsStatusWatcher( );
				locationManager.addGpsStatusListener( gpsStatusListener );
				
			}
		}
		
		// Handler() binds to the calling thread's Looper, so start() must run on a thread with a
		// Looper, and every task below runs on that thread.
		if( handler == null ) {
			handler = new Handler( );
		}
		
		if( mode == LocServiceMode.Background ) {
			// The first scan runs at once, and WifiScanTask reposts itself after each run.
			if( wifiManager != null && wifiScanRunnable == null ) {
				wifiScanRunnable = new WifiScanTask( );
				handler.postDelayed( wifiScanRunnable, 0 );
			}
			if( locateRunnable == null ) {
				locateRunnable = new LocateTask( );
				// 首次定位任务延迟2秒执行，给Wi-Fi扫描留出时间
				handler.postDelayed( locateRunnable, 2000 );
			}
		} else if( mode == LocServiceMode.Immediat ) {
			
		}
		
		// Clears any stale immediate task so that requestImmediateLocate can post a new one.
		immediateRunnable = null;
		
		return 0;
	}
	
	/**
	 * 停止采集器
	 */
	public void stop() {
		if( stopped ) {
			return;
		}
		stopped = true;
		
		// A paused fetcher has already unregistered everything; unregistering the receiver a
		// second time would throw IllegalArgumentException.
		if( !paused ) {
			if( wifiReceiver != null && context != null ) {
				context.unregisterReceiver( wifiReceiver );
			}
			if( locationManager != null ) {
				try {
					if( locationListener != null ) {
						locationManager.removeUpdates(locationListener);
					}
					if( gpsStatusListener != null ) {
						locationManager.removeGpsStatusListener(
																gpsStatusListener);
					}
				} catch( Exception ex ) {
					
				}
			}
			if( telephonyManager != null && cellStateListener != null ) {
				telephonyManager.listen(cellStateListener,
										PhoneStateListener.LISTEN_NONE);
			}
		}
		
		// Nulled so that the next start() fetches the managers again and registers fresh
		// listeners.
		locationManager = null;
		wifiManager = null;
		telephonyManager = null;
		wifiReceiver = null;
		
		if( handler != null ) {
			try {
				if( locateRunnable != null ) {
					handler.removeCallbacks( locateRunnable );
				}
				if( wifiScanRunnable != null ) {
					handler.removeCallbacks( wifiScanRunnable );
				}
			} catch( Exception ex ) {
				Log.d("stop:",ex.getMessage());
			}
		}
		
		handler = null;
		locateRunnable = null;
		wifiScanRunnable = null;
		immediateRunnable = null;
		lastResult = null;
		location = null;
		
		// Both listener lists are emptied, so callers must register again after a restart.
		if( callbacks != null ) {
			callbacks.clear();
		}
		clearReceiveListeners();
		if( cellRecords != null ) {
			cellRecords.clear();
			cellRecords = null;
		}
	}
		
	/**
	 * 暂停采集器
	 */
	public void pause() {
		// Does nothing unless the fetcher is running and not already paused.
		if( stopped || paused ) {
			return;
		}
		
		if( wifiReceiver != null && context != null ) {
			context.unregisterReceiver( wifiReceiver );
		}
		if( locationManager != null ) {
			if( locationListener != null ) {
				locationManager.removeUpdates(locationListener);
			}
			if( gpsStatusListener != null ) {
				locationManager.removeGpsStatusListener( gpsStatusListener );
			}
		}
		if( telephonyManager != null && cellStateListener != null ) {
			telephonyManager.listen(cellStateListener,
									PhoneStateListener.LISTEN_NONE);
		}
		
		// Cell history restarts after resume, because dwell times across a pause would not be
		// meaningful.
		if ( cellRecords != null ) {
			cellRecords.clear();
		}
		
		if( handler != null ) {
			try {
				if( locateRunnable != null ) {
					handler.removeCallbacks( locateRunnable );
				}
				if( wifiScanRunnable != null ) {
					handler.removeCallbacks( wifiScanRunnable );
				}
			} catch( Exception ex ) {
				Log.d("stop timer:",ex.getMessage());
			}
		}

		
		// With all snapshots cleared, the first locate after resume reports any cell, fix or Wi-Fi
		// it finds.
		wifiList = null;
		location = null;
		lastResult = null;
		lac = 0;
		cid = 0;
		mcc = 0;
		mnc = 0;
		lastWifiList = null;
		lastLocation = null;
		lastLac = 0;
		lastCid = 0;
		
		paused = true;
	}
		
	/**
	 * 恢复采集器
	 */
	public void resume() {
		if( stopped || !paused ) {
			return;
		}
		// Counts as no fix until the next satellite status event.
		fixedSatellites = 0;
		paused = false;
		
		// Re-attaches the listeners that pause() detached, reusing the managers that pause() kept.
		if( telephonyManager != null && cellStateListener != null ) {
			telephonyManager.listen(cellStateListener,
									PhoneStateListener.LISTEN_CELL_LOCATION);
		}
		if( wifiManager != null && wifiReceiver != null ) {
			context.registerReceiver( wifiReceiver,
			  new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION) );
		}
		if( locationManager != null && 
				locationListener != null && gpsStatusListener != null ) {
			long defaultGpsMinTime = scanInterval;
			
			gpsStatus = null;
			if( defaultGpsMinTime < gpsMinTime ) {
				defaultGpsMinTime = gpsMinTime;
			} else if( defaultGpsMinTime > gpsMinTime ) {
				defaultGpsMinTime = gpsMinTime;
			}
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
					defaultGpsMinTime,
					20, //minDistance 精度20米
					locationListener);
			locationManager.addGpsStatusListener( gpsStatusListener );
		}
		// Restarts both repost chains that ended while paused; the locate task again waits 2 s to
		// give the scan time.
		if( wifiManager != null && 
				handler != null && wifiScanRunnable != null ) {
			handler.postDelayed( wifiScanRunnable, 0 );
		}
		if( handler != null && locateRunnable != null ) {
			handler.postDelayed( locateRunnable, 2000 );
		}
	}
	
	/**
	 * 为请求定位结果的监听者设置回调方法。
	 * 采集器生成新的定位请求参数时，便调用回调方法。
	 * 请在对该类的监听者释放前，调用clearCallbacks()进行反注册。
	 * @param callback 监听者的回调方法
	 * @see clearCallbacks()
	 */
	public void addLocationCallback(LocationResultCallback callback) {
		// Null callbacks are ignored, and adding the same callback twice keeps one entry.
		if( callback == null || callbacks == null ) {
			return;
		}
		if (!callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}
	
	/**
	 * 请在对该类的监听者释放前，调用该方法进行反注册。
	 */
	public void clearCallbacks() {
		if( callbacks != null ) {
			callbacks.clear();
		}
	}
	
	/**
	 * 获取最新的定位结果字符串
	 * @return 最新的定位结果
	 */
	public String getLastResult() {
		return lastResult;
	}
	
	/**
	 * 获取最新的GPS定位数据
	 * @return 最新的GPS定位的 Location 对象
	 */
	public Location getLocation() {
		return location;
	}
	
	/**
	 * 设置产品名称，定位请求中会标记该名称，不设置时为default
	 * @param prodName 产品名称
	 */
	public void setProdName( String prodName ) {
		if ( prodName == null ) {
			return;
		}
		
		// Example: a 40-character name keeps its first 32 characters.
		if ( prodName.length() < 32 ) {
			this.prodName = prodName;
		} else {
			this.prodName = prodName.substring(0,32);
		}
	}
	
	/**
	 * 设置地址类型，默认为"detail"，超过128个字符时截断。
	 * @param addrType 地址类型
	 */
	public void setAddrType( String addrType ) {
		if ( addrType == null ) {
			return;
		}
		
		int len = addrType.length( );
		// An empty string is ignored, so the previous value stays in effect.
		if ( len > 0 ) {
			if ( len <= 128 ) {
				this.addrType = addrType;
			} else {
				this.addrType = addrType.substring(0,128);
			}
		}
	}
	
	/**
	 * 设置需返回的坐标类型，默认值为 bd09，超过16个字符时截断。
	 * @param coorType 坐标类型
	 */
	public void setCoorType( String coorType ) {
		if ( coorType == null ) {
			return;
		}

		int len = coorType.length( );
		if ( len > 0 ) {
			if ( len <= 16 ) {
				this.coorType = coorType;
			} else {
				this.coorType = coorType.substring(0,16);
			}
		}
	}
	
	/**
	 * 设置系统发起定位的时间间隔, >=3000
	 * @param scanInterval 定位时间间隔，单位：ms
	 */
	public void setScanInterval( int scanInterval ) {
		// Ignored while running; there is no upper bound here, because start() caps the effective
		// value at 30000.
		if( !stopped ) {
			return;
		}
		
		if( scanInterval < minScanInterval ) {
			this.scanInterval = minScanInterval;
		} else {
			this.scanInterval = scanInterval;
		}
	}
	
	/**
	 * Stores the results and their arrival time, then completes a pending immediate request, if
	 * any, right away.
	 */
	protected void onScanResults( List wifiList ) {
		this.wifiList = wifiList;
		wifiTime = System.currentTimeMillis();
		
		finishImmediate( );
	}
	
	/**
	 * 请求一次即时定位，回调仅发起一次，而且只在Immediat模式下有效。
	 * @return 即时定位成功发起则返回true
	 */
	public boolean requestImmediateLocate() {
		// Only works in Immediat mode, after start() has created the handler, and while no other
		// immediate request is outstanding.
		if( mode == LocServiceMode.Immediat && handler != null && 
													immediateRunnable == null ) {
			// The timeout is 10 ms when no scan was started and 10000 ms when a scan started, so
			// the result comes from the scan or from the timeout.
			int scanWifiInterval = 10;
			if( wifiManager.isWifiEnabled( ) ) {
				if( wifiManager.startScan( ) ) {
					scanWifiInterval = 10000;  // 10秒超时
				}
			}

			// Pending must be set before posting, or finishImmediate would ignore both the timeout
			// and the scan results.
			immediatePending = true;
			immediateRunnable = new ImmediateLocateTask( );
			handler.postDelayed( immediateRunnable, scanWifiInterval );
			return true;
		}
		
		return false;
	}
	
	private void finishImmediate( ) {
		String result = null;
		
		// The pending flag makes the second of the two triggers a no-op.
		if( mode == LocServiceMode.Immediat && immediatePending ) {
			// The result stays null when nothing could be built or nothing changed, and listeners
			// are still called with that null.
			if( prepareLocationParams( ) && needsUpdate( ) ) {
				result = locationParams;
				
				lastLac = lac;
				lastCid = cid;
				lastWifiList = wifiList;
				lastLocation = location;
				
				lastResult = locationParams;
			}
			if (receiveListeners != null && receiveListeners.size() > 0) {
				Iterator iter = receiveListeners.iterator();
				while( iter.hasNext() ) {
					((ReceiveListener)iter.next()).onReceive( result );
				}
			}
			immediatePending = false;
			
			// When scan results arrive first, the timeout task is cancelled so it does not fire
			// later.
			if( handler != null && immediateRunnable != null ) {
				handler.removeCallbacks( immediateRunnable );
			}
			immediateRunnable = null;
		}
	}
	
	/**
	 * @param rl 要监听接收的监听对象
	 */
	public void addReceiveListener(ReceiveListener rl) {
		// The list is created on first use, and a listener already present is not added again.
		if( receiveListeners == null ) {
			receiveListeners = new ArrayList();
		}
		if (!receiveListeners.contains(rl)) {
			receiveListeners.add(rl);
		}
	}
	
	public void clearReceiveListeners() {
		if( receiveListeners != null ) {
			receiveListeners.clear( );
			receiveListeners = null;
		}
	}
	
	public String getImei(){
		return deviceId;
	}
	
	/**
	 * 生成上次定位所用的原始Wi-Fi列表字符串
	 * @return 第一个热点信号强度为0时返回null
	 */
	public String buildOriginWifiString(){

		// Starts with wifiInfo and a newline, then lists lastWifiList unsorted and without the
		// limit of 10. Example: BSSID aa:bb:cc:dd:ee:ff at -65 gives "&wf=aabbccddeeff;65;". Null
		// is returned when the first entry's level is 0.
		StringBuffer sb = new StringBuffer(1024);
		sb.append(wifiInfo);
		sb.append('\n');
		if(lastWifiList == null){
			return sb.toString();
		}
		int wifinum = lastWifiList.size();
		sb.append("OrginWifiList:\n");
		for (int i=0;i<wifinum;i++) {
			if (i == 0) {
				if (((ScanResult)lastWifiList.get(0)).level == 0)
					return null;
				sb.append("&wf=");
				sb.append(((ScanResult)lastWifiList.get(i)).BSSID.replace(":", ""));
				int level = ((ScanResult)lastWifiList.get(0)).level;
				if (level < 0) {
					level = -level;
				}
				sb.append(String.format(";%d;",level));
			} else {
				if (((ScanResult)lastWifiList.get(i)).level == 0)
					break;
				sb.append("|");
				sb.append(((ScanResult)lastWifiList.get(i)).BSSID.replace(":", ""));
				int level = ((ScanResult)lastWifiList.get(i)).level;
				if (level < 0) {
					level = -level;
				}
				sb.append(String.format(";%d;",level));
			}
		}
		return sb.toString();
	}
	
	private boolean prepareLocationParams( ) {
		// Reset first so that callers never read a previous string when this returns false.
		locationParams = "";

		StringBuffer sb = new StringBuffer(1024);
		
		// Refreshes the cell fields from the current cell location before encoding them.
		if (telephonyManager != null)
			updateCellInfo(telephonyManager.getCellLocation());
		
		String temp = buildCellString( mcc, mnc, lac, cid, null );
		if(temp.length() > 0) {
			sb.append(temp);
		}
		
		// Any stored fix is included here regardless of the satellite count, unlike
		// buildLocationParams, which needs 3.
		if( location != null ) {
			temp = buildGpsString(location);
			if(temp != null && temp.length() > 0) {
				sb.append( temp );
			}
		}
		
		if (wifiList != null && wifiList.size() > 0){
			temp = buildWifiParam(wifiList);
			if(temp != null && temp.length() > 0) {
				sb.append(temp);
			}
		}
		
		if (sb.toString().length() <= 0)
			return false;
		
		sb.append("&addr=");
		sb.append( addrType );
		sb.append("&coor=");
		sb.append( coorType );
		sb.append("&os=android&prod=");
		sb.append(prodName);
		
		if (deviceId != null && deviceId.length()>0){
			sb.append("&im=");
			sb.append(deviceId);
		}
		if (deviceModel != null && deviceModel.length()>0){
			sb.append("&mb=");
			sb.append(deviceModel);
		}
		
		// Only the feature string passes through UrlEncryptor.encrypt; "|tp=2" is appended
		// afterwards as plain text.
		locationParams = UrlEncryptor.encrypt(sb.toString()) + "|tp=2";
		
		return true;
	}
	
	/**
	 * 根据手机当前能搜索到的热点和基站信息，生成网络请求参数
	 * @return 若不需要发起定位请求，即手机当前的定位特征和上次没有明显差异，则返回null
	 */
	public String buildLocationParams() {
		// Builds a string directly without updating the last* snapshots, so repeated calls keep
		// comparing against the last result that was actually reported.
		boolean hasCoor = false;
		boolean hasWifi = false;
		StringBuffer sb = new StringBuffer(1024);
		
		if( location != null && fixedSatellites >= 3 ) { // GPS优先
			// Example: a latitude change of 0.00005 and a longitude change of 0.00003 both fall
			// within 0.0001, so null is returned.
			if( location != null && lastLocation != null ) {
				if( Math.abs(location.getLatitude() - lastLocation.getLatitude())<=0.0001 &&
						Math.abs(location.getLongitude()-lastLocation.getLongitude())<=0.0001 ) {
					return null;
				}
			}
			hasCoor = true;
			String temp = buildGpsString(location);
			if(temp != null && temp.length() > 0) {
				sb.append( temp );
			}
		}
		
		// Restarts the Wi-Fi scan chain if an earlier exception ended it.
		if( wifiManager != null && wifiManager.isWifiEnabled() ){
			if( handler != null && wifiScanRunnable == null ) {
				wifiScanRunnable = new WifiScanTask( );
				handler.postDelayed( wifiScanRunnable, 0 );
			}
			if (wifiList != null && wifiList.size()>0){
				// An unchanged Wi-Fi list only suppresses the request when no GPS coordinates are
				// present.
				if (!hasCoor) {
					if (isSameWifiList(wifiList, lastWifiList)){
						return null;
					}
				}
				hasWifi = true;
				String temp = buildWifiParam( wifiList );
				if(temp != null && temp.length() > 0) {
					sb.append(temp);
				}
			}
		}
		
		// GPS和WIFI定位都不可用时，仅判断基站信息是否变化
		if( !hasWifi && !hasCoor && lastLac == lac && lastCid == cid ) {
			return null;
		}
		
		// The cell block is always appended when a request is built, even if only GPS or Wi-Fi
		// changed.
		String cellString = buildCellString( mcc, mnc, lac, cid, null );
		if(cellString.length() > 0) {
			sb.append( cellString );
		}
		
		if(sb.toString().length() <= 0)
			return null;
		
		sb.append("&addr=");
		sb.append(addrType);
		sb.append("&coor=");
		sb.append(coorType);
		sb.append("&os=android&prod=");
		sb.append(prodName);
		if (deviceId != null && deviceId.length()>0){
			sb.append("&im=");
			sb.append(deviceId);
		}
		// Unlike prepareLocationParams, this string carries no &mb= device model.
		return UrlEncryptor.encrypt(sb.toString()) + "|tp=2";
	}
	
	/**
	 * 通过反射获取CdmaCellLocation类，
	 * 并定义能访问网络ID和基站ID的Method
	 * @return -1 不支持
	 */
	private int initCdmaReflection() {
		// Fills the static handles used by updateCellInfo; any lookup failure returns -1.
		try {
			cdmaLocationClass = 
				Class.forName("android.telephony.cdma.CdmaCellLocation");
			getBaseStationIdMethod = 
					cdmaLocationClass.getMethod("getBaseStationId");
			getNetworkIdMethod = 
				cdmaLocationClass.getMethod("getNetworkId");
		} catch (Exception ex) {
			ex.printStackTrace();
			return -1;
		} 
		return 0;
	}
	
	/**
	 * Called from the cell listener and from prepareLocationParams. It updates lac/cid/mcc/mnc and
	 * appends a record to the cell history when the cell changes.
	 */
	private void updateCellInfo( CellLocation cl ) {
		try{
		Log.d("locSDK","locsdk version 1.0.2.1");
		// For GSM, lac and cid come straight from GsmCellLocation.
		if (cl instanceof GsmCellLocation ) {
			// 处理GSM网络
			GsmCellLocation loc = (GsmCellLocation)cl;
			lac = loc.getLac();
			cid = loc.getCid();
		} else {
			// 处理CDMA网络，因最低SDK级别问题，反射采用
			try {
				// SDK级别5以下信息不可获取
				int sdkVer = Integer.parseInt(Build.VERSION.SDK);
				// Build.VERSION.SDK is a string and is parsed here; below level 5 the CDMA values
				// are not read and the method returns early.
				if( sdkVer < 5 ) return;
				
				if (cdmaLocationClass == null) {
					if (-1 == initCdmaReflection())return;
				}
				
				// For CDMA, the base station id becomes cid and the network id becomes lac; a
				// non-Integer return leaves the remaining fields unchanged.
				if( !cdmaLocationClass.isInstance(cl)) return;
				Object retObj = getBaseStationIdMethod.invoke(cl);
	            if( !(retObj instanceof Integer )) return;
				cid = (Integer)retObj;
	            retObj = getNetworkIdMethod.invoke(cl);
	            if( !( retObj instanceof Integer )) return;
				lac = (Integer)retObj;
				
			} catch( Exception ex ) {
				ex.printStackTrace();
				return;
			}
		}
		
		// 获取mcc，mnc
		String strOperator = telephonyManager.getNetworkOperator();
		// Example: operator "31026" gives mcc 310 and mnc 26, and a six-digit "310260" also gives
		// mnc 26, because only characters 3 and 4 are used.
		if (strOperator != null && strOperator.length() > 0) {
			try {
				if (strOperator.length() >= 3)
					mcc = Integer.valueOf(strOperator.substring(0, 3));
				else
					mcc = 0;
				if (strOperator.length() >= 5)
					mnc = Integer.valueOf(strOperator.substring(3, 5));
				else
					mnc = 0;
			} catch( Exception ex ) {
				Log.d("mcc+mnc",ex.getMessage());
			}
		} else {
			mcc = 0;
			mnc = 0;
		}
		try{
			// On CDMA, mnc is then replaced by the system id.
			if (cdmaLocationClass != null && cdmaLocationClass.isInstance(cl)){
				Method getSystemIdMethod = cdmaLocationClass.getMethod("getSystemId");
				mnc=(Integer) getSystemIdMethod.invoke(cl);

			}
			
		}catch(Exception ex){

		}
		
		// Without a valid cell, the history is emptied and no record is added.
		if( lac <= 0 && cid <= 0 ) {
			if( cellRecords.size() != 0 ) {
				cellRecords.clear();
			}
			return;
		}
		
		CellRecord last = null;
		long now = System.currentTimeMillis();
		
		int count = cellRecords.size();
		if( count != 0 ) {
			last = cellRecords.get( count - 1 );
			// The same cell as the newest record adds nothing, so its timestamp keeps measuring
			// the time spent there.
			if( last.cid == cid && last.lac == lac ) { // 与上一个基站相同，返回
				return;
			} else {
				// Example: entered at t=1000 and left at t=46000 gives a stored dwell of 45000 ms.
				last.time = now - last.time; // 已在该基站停留的时间
			}
		}
		
		CellRecord record = new CellRecord( );
		record.cid = cid;
		record.lac = lac;
		record.mcc = mcc;
		record.mnc = mnc;
		record.time = now; // 暂时记录登陆时间
		
		cellRecords.add( record );
		// A fourth record pushes out the oldest, keeping 3.
		if( cellRecords.size() > 3 ) {
			cellRecords.remove(0); // 记录最近3个基站变化
		}
	    }catch (Exception e) {
	    	e.printStackTrace();
	}
	}

	/**
	 * Both callers pass null for neighbors, so they only get the &cl= block and the &clt= history.
	 */
	private String buildCellString(int mcc, int mnc, int lac, int cid, List neighbors) {
		StringBuffer sb = new StringBuffer(256);
		
		sb.append( String.format("&cl=%d|%d|%d|%d",
				                  mcc, mnc, lac, cid) );
		
		// Each neighbor cid is split as cid / 100000 and cid % 100000.
		int length = 0;
		if( neighbors != null && (length = neighbors.size()) != 0 ) {
			sb.append( "&cls=" );
			for( int i = 0; i < length; i++ ) {
				int itCid = (((NeighboringCellInfo)neighbors.get( i )).getCid());
				if( i != length - 1 ) {
					sb.append( String.format( "%d|%d|%d|%d;",
							mcc, mnc, itCid / 100000, itCid % 100000 ) );
				} else {
					sb.append( String.format( "%d|%d|%d|%d",
							mcc, mnc, itCid / 100000, itCid % 100000 ) );
				}
			}
		}
		
		int count;
		// Reads cellRecords, so it relies on being called after start() and before stop() has
		// nulled the list.
		if (( count = cellRecords.size( )) > 0) {
			sb.append( "&clt=" );
			for( int i = 0; i < count; i++ ) {
				CellRecord record = cellRecords.get( i );
				if( i != count - 1 ) {
					sb.append( String.format( "%d|%d|%d|%d|%d;",
							record.mcc, record.mnc,
							record.lac, record.cid, record.time / 1000 ) );
				} else {
					// Example: two records, the first with a 45000 ms dwell and the second entered
					// 12000 ms ago, with scanInterval 5000, give
					// "&clt=310|26|100|200|45;310|26|100|201|12;5".
					sb.append( String.format( "%d|%d|%d|%d|%d;%d",
							record.mcc, record.mnc, record.lac, record.cid,
							( System.currentTimeMillis( ) -
									record.time ) / 1000, scanInterval/1000 ) );
				}
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Fixes within 0.0001° of latitude 0 and longitude 0 are treated as invalid and give null.
	 */
	private String buildGpsString(Location location) {
		//  经纬度均在 -0.0001 ~ 0.0001 之间的判断为无效Location
		if (location.getLongitude() > -0.0001 &&
				location.getLongitude() < 0.0001 &&
				location.getLatitude() > -0.0001 &&
				location.getLatitude() < 0.0001)
			return null;
		// Converts m/s to km/h; for example, 10 m/s is sent as 36.0.
		float speed = (float) (location.getSpeed() * 3.6);
		
		// Locale.US keeps a dot as the decimal mark, and longitude is written before latitude.
		return String.format(Locale.US, "&ll=%.5f|%.5f&s=%.1f&d=%.1f",
				location.getLongitude(),
				location.getLatitude(),
				speed,
				location.getBearing());
	}
	/**
	 * Sorts the caller's list in place, strongest first, then encodes at most 10 entries as BSSID
	 * without colons and the absolute level.
	 */
	private String buildWifiParam(List wifiList) {
		StringBuffer sb = new StringBuffer(256);
		
		int wifinum = wifiList.size();
		sortByLevel(wifiList);
		
		// Example: 14 scan results send only the 10 strongest.
		if(wifinum > 10)
			wifinum = 10;
		
		for (int i=0;i<wifinum;i++) {
			if (i == 0) {
				// A first entry at level 0 returns null, and a later zero level ends the list
				// there.
				if (((ScanResult)wifiList.get(0)).level == 0)
					return null;
				sb.append("&wf=");
				sb.append(((ScanResult)wifiList.get(i)).BSSID.replace(":", ""));
				int level = ((ScanResult)wifiList.get(0)).level;
				if (level < 0)
					level = -level;
				sb.append(String.format(";%d;", level));
			} else {
				if (((ScanResult)wifiList.get(i)).level == 0)
					break;
				sb.append("|");
				sb.append(((ScanResult)wifiList.get(i)).BSSID.replace(":", ""));
				int level = ((ScanResult)wifiList.get(i)).level;
				if (level < 0)
					level = -level;
				sb.append(String.format(";%d;", level));
			}
		}
		return sb.toString();
	}

	// 得到的wifi list按信号强度排序
	private void sortByLevel(List wifiList) {		
		// A bubble sort by level in descending order. It stops early after a pass with no swap;
		// for example, levels [-80,-50,-70] become [-50,-70,-80].
		boolean order = true;
		int index = wifiList.size()-1;

		while (index >= 1 && order) {
			order = false;
			for (int i=0;i<index;i++) {
				if (((ScanResult)wifiList.get(i)).level < ((ScanResult)wifiList.get(i+1)).level) {
					order = true;
					ScanResult tempResult = (ScanResult)wifiList.get(i+1);
					wifiList.set(i+1, wifiList.get(i));
					wifiList.set(i, tempResult);
				}
			}
			index--;
		}
	}
	
	/**
	 * First expires stale Wi-Fi and GPS data, then reports true if the fix, the Wi-Fi set or the
	 * cell differs from the last reported snapshot.
	 */
	private boolean needsUpdate( ) {
		if( wifiList != null ) {
			// Results older than 65 s are dropped, so they no longer count as current features.
			if( System.currentTimeMillis() - wifiTime > wifiExpireTime ) {
				wifiList = null;
			}
		}
		// gpsTime is still 0 when the count never reached 3, so such a fix is already past 15 s on
		// the first check.
		if( gpsEnabled && fixedSatellites < 3 && location != null ) {
			if( System.currentTimeMillis() - gpsTime > gpsExpireTime ) {
				// 丢弃过期的GPS位置并重新请求
				location = null;
				try {
					locationManager.removeUpdates( locationListener );
					// Re-registers the GPS listener with the 1000 ms retry time after a stale fix
					// is dropped.
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
										gpsRetryTime,
										20, //minDistance 精度20米
										locationListener);
				} catch( Exception ex ) {
					
				}
			}
		}
		
		// With no fix, no Wi-Fi and no valid cell there is nothing to report.
		if( ( location == null && ( wifiList == null || wifiList.size() == 0 ) &&
				cid <= 0 && lac <= 0 ) ) {
			return false;
		}
		
		// A fix appearing, disappearing, or moving more than 0.0001° in either axis counts as a
		// change.
		if( ( location != null && lastLocation == null ) || 
				( location == null && lastLocation != null ) ||
				( location != null && lastLocation != null &&
				( Math.abs( location.getLatitude() - lastLocation.getLatitude() ) > 0.0001 ||
				  Math.abs( location.getLongitude() - lastLocation.getLongitude()) > 0.0001 ) ) ) {
			return true;
		}
		
		if( !isSameWifiList( wifiList, lastWifiList ) ) {
			return true;
		}
		
		if( lastLac != lac || lastCid != cid ) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Two lists match when more than half of l2's entries are found by BSSID in l1; entries in l1
	 * with a null BSSID are skipped.
	 */
	private boolean isSameWifiList(List l1 , List l2){
		if (l1 == l2)
			return true;
		if (l1 == null || l2 == null)
			return false;
		
		int n1 = l1.size();
		int n2 = l2.size();
		if (n1 == 0 && n2 == 0)
			return true;
		if (n1 == 0 || n2 == 0)
			return false;
		int overlap = 0;
		for( int i = 0; i < n1; i++ ) {
			String mac1 = ((ScanResult)l1.get( i )).BSSID;
			if( mac1 == null ) {
				continue;
			}
			for (int j = 0; j < n2; j++) {
				String mac2 = ((ScanResult)l2.get( j )).BSSID;
				if( mac1.equals( mac2 ) ) {
					overlap++;
					break;
				}
			}
		}
		// Integer division: with l2 holding 5 entries, 3 matches are needed, and with 4 entries, 3
		// are needed as well.
		if( overlap > n2 / 2 )
			return true;
		return false;
	}
	
	/**
	 * Cell changed listener
	 *
	 */
	private class CellStateListener extends PhoneStateListener{
	       /**
	        * Listens for serving-cell changes, which start() and resume() register for.
	        */
	       public CellStateListener(){
	    	   
	       }
	       @Override
	       public void onCellLocationChanged(CellLocation location){  
	    	   // Exceptions are caught so that no failure while reading the cell propagates back
	    	   // into the telephony callback.
	    	   try{
	    		   if (location!=null){
	    			   updateCellInfo(location);
	    		   }
	    	   }catch(Exception ex){
	    		   ex.printStackTrace();
	    	   }
	       }
	       
	}

	/**
	 * GPS location change listener
	 *
	 */
	private class GpsLocationListener implements LocationListener {
		/**
		 * Receives GPS fixes; a null location is ignored and the previous fix is kept.
		 */
		public void onLocationChanged(Location location) {
			// 接收到了新的GPS定位数据
			if( location != null ) {
				LocationFetcher.this.location = location;
			}
		}

		/**
		 * Turning the provider off clears the fix, so it is not reported again.
		 */
		public void onProviderDisabled(String provider) {
			LocationFetcher.this.location = null;
		}

		public void onProviderEnabled(String provider) {
		}
		
		public void onStatusChanged(String provider, int status, Bundle extras) {
			switch (status) {
			// Only OUT_OF_SERVICE clears the fix; other statuses keep it.
			case LocationProvider.OUT_OF_SERVICE:
                LocationFetcher.this.location = null;
                break;
			default:
				break;
			}
		}
	}

	/**
	 * GPS satellite status listener
	 *
	 */
	private class GpsStatusWatcher implements GpsStatus.Listener {
        public GpsStatusWatcher( ) {
        }

		/**
		 * Ignores events once stop() has nulled the manager; only satellite status updates change
		 * the satellite count.
		 */
		public void onGpsStatusChanged( int event ) {
        	if( locationManager == null ) {
        		return;
        	}
        	
            switch( event ) {
            case GpsStatus.GPS_EVENT_STARTED: // GPS已启动
            	break;
            case GpsStatus.GPS_EVENT_STOPPED: // GPS已停止
            	LocationFetcher.this.location = null;
            	break;
            case GpsStatus.GPS_EVENT_FIRST_FIX: // 第一次收到了Location
            	break;
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
            	// getGpsStatus(null) allocates a status object, and later calls refill the same
            	// one.
            	if( gpsStatus == null ) {
            		gpsStatus = locationManager.getGpsStatus( null );
                } else {
                	locationManager.getGpsStatus( gpsStatus );
                }
                int count = 0;
                for (GpsSatellite satellite : gpsStatus.getSatellites()) {
                	if( satellite.usedInFix() ) {
                		count++;
                	}
                }
				// Marks when the fix was lost, which starts the 15 s expiry that needsUpdate
				// checks.
				if( count < 3 && fixedSatellites >= 3 ) {
                	gpsTime = System.currentTimeMillis();
                }
				fixedSatellites = count;
                break;
			default:
				break;
            }
        }
    }
	
	/**
	 * Wi-Fi scan timer task
	 *
	 */
	private class WifiScanTask implements Runnable {
		
		/**
		 * Starts a scan when Wi-Fi is on, then reposts itself after effectiveScanInterval;
		 * returning while paused or stopped ends the chain.
		 */
		public void run( ) {
			if( stopped || paused ) {
				return;
			}
			
			try {
				if( wifiManager.isWifiEnabled() ) {	
					wifiManager.startScan( );
				}
				// The repost happens even when Wi-Fi is off, so scanning resumes once Wi-Fi is
				// switched on.
				handler.postDelayed( wifiScanRunnable, effectiveScanInterval );
			} catch( Exception ex ) { // 对付空指针异常
				ex.printStackTrace();
				// Clearing the reference after an exception lets buildLocationParams create and
				// post a new scan task.
				wifiScanRunnable = null;
			}
		}
		
	}
	
	/**
	 * locate timer task
	 *
	 */
	private class LocateTask implements Runnable {
		
		/**
		 * Builds parameters and, when they differ from the last report, snapshots the features and
		 * passes the string to each callback.
		 */
		public void run( ) {
			if( stopped || paused ) {
				return;
			}
			
			if( prepareLocationParams( ) ) {
				if( needsUpdate( ) ) {
					// The snapshot is taken before the callbacks run, so a call back into this
					// object already sees the new baseline.
					lastLac = lac;
					lastCid = cid;
					lastWifiList = wifiList;
					lastLocation = location;
					
					// lastResult only changes when a callback list exists; stop() clears that list
					// but keeps the list object.
					if (callbacks != null) {
						for ( int i = 0; i < callbacks.size(); i++) {
							((LocationResultCallback)callbacks.get(i)).onLocationResult( locationParams );
						}
						lastResult = locationParams;
					}
				}
			}
			
			// Reposts using the raw scanInterval, not the clamped effectiveScanInterval used by
			// the Wi-Fi task; not when a callback stopped (or restarted) the fetcher meanwhile.
			if( locateRunnable == this ) {
				handler.postDelayed( locateRunnable, scanInterval );
			}
		}
		
	}
	
	/**
	 * immediate locate timer task
	 *
	 */
	private class ImmediateLocateTask implements Runnable {
		
		/**
		 * The timeout path of an immediate request; when the scan results already completed it,
		 * finishImmediate does nothing.
		 */
		public void run( ) {
			if( stopped || paused ) {
				return;
			}
			finishImmediate( );
		}
		
	}
}
