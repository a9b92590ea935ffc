/*
 * Connects a JavaScript bridge to device sensors, the microphone and the vibrator. Each sensor
 * start method stores a mode and a callback name, then registers the single shared listener for
 * one sensor type. SensorEventDispatcher reads those fields on every event and calls
 * jsBridge.fireEvent with a JSON string. Stop methods unregister the sensor again, but orientation
 * and compass share one sensor, and it is released only when both are off. Blow detection instead
 * records from the microphone to a file and leaves level polling to AudioLevelMonitor on its own
 * thread. Static helpers report the available sensors, hardware features and apps as JSON flags.
 */
package com.baidu.mobads.remote;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Vibrator;

import com.baidu.mobads.AdManager;
import com.baidu.mobads.remote.util.CacheUtils;
import com.baidu.mobads.remote.util.Logger;
import com.baidu.mobads.util.Utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

class SensorBridge {

	/**
	 * Static, so it is shared by every bridge. While it stays true, compass mode 3 fires even on
	 * small heading changes. The first throttled event clears it.
	 */
	static boolean forceFire = true;

	/**
	 * Heading from the previous compass mode 3 event, used to measure the change between
	 * consecutive events.
	 */
	static double lastHeading;

	/**
	 * Smallest gap in milliseconds between compass mode 3 events that are allowed to fire.
	 */
	static int minIntervalMs = 30;

	/**
	 * Time of the previous orientation event seen while a compass mode is on. It starts at zero,
	 * so the first gap is the whole clock value and passes the interval check.
	 */
	static long lastCompassTime;

	/**
	 * Heading change below which compass mode 3 events are held back, unless forceFire is still
	 * set.
	 */
	static double minValueChange = 3.0D;

	JsInterface jsBridge;

	private SensorManager sensorManager;

	private Context context;
	/**
	 * Resolved once by reflection. Holds Integer.MAX_VALUE when the Sensor constant cannot be
	 * read.
	 */
	final static int ambientTempType = getSensorTypeByName("a_tmpr");
	final static int rotationVectorType = getSensorTypeByName("rot_vec");
	/**
	 * Non-null only between a successful startBlowDetection and stopBlowDetection.
	 * AudioLevelMonitor reads it from its own thread.
	 */
	MediaRecorder recorder = null;
	private Thread recordThread;
	/**
	 * True while blow detection runs. AudioLevelMonitor keeps looping as long as it stays set.
	 */
	boolean recording;
	/**
	 * The dispatcher holds this around its accelerometer branch, including the stopShake call made
	 * from it.
	 */
	volatile Object lock;
	/**
	 * Each callback name is set by its start method and left in place after stop. It is the target
	 * passed to jsBridge.fireEvent for that feature.
	 */
	String recordCallback;
	String shakeCallback;
	String temperatureCallback;
	String proximityCallback;
	String gyroCallback;
	String rotationCallback;
	String pressureCallback;
	String lightCallback;
	String orientationCallback;
	String compassCallback;

	/**
	 * One listener serves every sensor, so the dispatcher tells events apart by sensor type, not
	 * by registration.
	 */
	private SensorEventListener sensorListener = new SensorEventDispatcher(
			this);

	// -1:不检测，0:类似摇一摇,1:调用加速计,2:调用监听手表摇动
	int shakeMode;
	/**
	 * -1 means off. 1 stops after the first close report. Any other value keeps reporting.
	 */
	int proximityMode;

	// -1:不开启,1:只回调一次,其他:持续回调
	int orientationMode;
	/**
	 * The temperature, gyro, rotation, pressure and light modes follow the orientation rule: -1 is
	 * off, 1 delivers one reading and then unregisters, and other values report continuously.
	 */
	int temperatureMode;
	int gyroMode;
	int rotationMode;
	int pressureMode;
	/**
	 * -1 means off. 1 sends one heading and then stops. 2 sends every heading. 3 sends a throttled
	 * heading together with a location.
	 */
	int compassMode;
	int lightMode;

	/**
	 * Every mode starts at -1, so the dispatcher ignores events until a start method sets one.
	 */
	public SensorBridge(JsInterface jsInterface, Context context2) {
		shakeMode = -1;
		lock = new Object();
		proximityMode = -1;
		orientationMode = -1;
		temperatureMode = -1;
		gyroMode = -1;
		rotationMode = -1;
		pressureMode = -1;
		compassMode = -1;
		lightMode = -1;
		jsBridge = jsInterface;
		context = context2;
		sensorManager = (SensorManager) context2
				.getSystemService(Context.SENSOR_SERVICE);
	}

	/**
	 * Three or more values become x, y and z, with x negated. Fewer values go into a values array.
	 * For example, {1, 2, 3} gives x -1.0, y 2.0, z 3.0, and a single 80 gives values [80.0]. A
	 * JSON error is logged and the partial object is still returned.
	 */
	String valuesToJson(float[] values) {
		JSONObject jsonobject = new JSONObject();
		try {
			jsonobject.put("timestamp", System.currentTimeMillis());
			if (values.length >= 3) {
				jsonobject.put("x", (-1F) * values[0]);
				jsonobject.put("y", values[1]);
				jsonobject.put("z", values[2]);
			} else {
				jsonobject.put("values", JSONObject.wrap(values));
			}
		} catch (JSONException e) {
			Logger.logError(e);
		}
		return jsonobject.toString();
	}

	/**
	 * Scans the sensor list once and sets a flag for each recognised type. It then maps the flags,
	 * plus permission and app checks, to short keys. MIC, VDM, SOU, VD, LP and PH are always true.
	 */
	public static JSONObject getSensorSupport(Context context2) {
		boolean hasAccelerometer = false;
		boolean hasCompass = false;
		boolean hasRotation = false;
		boolean hasTemperature = false;
		boolean hasLight = false;
		boolean hasProximity = false;
		boolean hasPressure = false;
		boolean hasGyroscope = false;
		boolean hasOrientation = false;
		SensorManager sensormanager = (SensorManager) context2
				.getSystemService(Context.SENSOR_SERVICE);
		for (Iterator iterator = sensormanager
				.getSensorList(Sensor.TYPE_ALL).iterator(); iterator.hasNext();) {
			int type = ((Sensor) iterator.next()).getType();
			if (type == Sensor.TYPE_ACCELEROMETER) {
				hasAccelerometer = true;
			} else if (type == Sensor.TYPE_GYROSCOPE) {
				hasGyroscope = true;
				continue;
			} else if (type == Sensor.TYPE_LIGHT) {
				hasLight = true;
				continue;
			} else if (type == Sensor.TYPE_MAGNETIC_FIELD) {
				// Magnetic field sensors set no flag. The compass flag comes from the orientation
				// sensor, which is also the sensor startCompass registers.
				continue;
			} else if (type == Sensor.TYPE_ORIENTATION) {
				hasOrientation = true;
				hasCompass = true;
				continue;
			} else if (type == Sensor.TYPE_PRESSURE) {
				hasPressure = true;
			} else if (type == Sensor.TYPE_PROXIMITY) {
				hasProximity = true;
			} else if (type == rotationVectorType) {
				hasRotation = true;
			} else if ((type == Sensor.TYPE_TEMPERATURE) || (type == ambientTempType)) {
				hasTemperature = true;
			}

		}

		JSONObject jsonobject = new JSONObject();
		try {
			jsonobject.putOpt("MIC", Boolean.valueOf(true));
			jsonobject.putOpt("VDM", Boolean.valueOf(true));
			jsonobject.putOpt("SOU", Boolean.valueOf(true));
			// This flag depends only on the two Wi-Fi state permissions.
			jsonobject.putOpt("GPS",
					Boolean.valueOf(Utils.hasPermission(context2,
							"android.permission.ACCESS_WIFI_STATE")
							&& Utils.hasPermission(context2,
									"android.permission.CHANGE_WIFI_STATE")));
			jsonobject.putOpt("ACC", Boolean.valueOf(hasAccelerometer));
			jsonobject.putOpt("DIR", Boolean.valueOf(hasOrientation));
			jsonobject.putOpt("TEM", Boolean.valueOf(hasTemperature));
			jsonobject.putOpt("DIS", Boolean.valueOf(hasProximity));
			jsonobject.putOpt("BAL", Boolean.valueOf(hasGyroscope));
			jsonobject.putOpt("ROT", Boolean.valueOf(hasRotation));
			jsonobject.putOpt("PRE", Boolean.valueOf(hasPressure));
			jsonobject.putOpt("COM", Boolean.valueOf(hasCompass));
			jsonobject.putOpt("LIT", Boolean.valueOf(hasLight));
			jsonobject.putOpt("VD", Boolean.valueOf(true));
			jsonobject.putOpt("SHO", Boolean.valueOf(Utils.hasPermission(context2,
					"android.permission.VIBRATE")));
			// App kinds 1, 0, 2 and 3 feed the SMS, MAI, MAP and DL keys.
			jsonobject.putOpt("SMS",
					Boolean.valueOf(AdManager.hasSupportedApps(context2, 1)));
			jsonobject.putOpt("MAI",
					Boolean.valueOf(AdManager.hasSupportedApps(context2, 0)));
			jsonobject.putOpt("MAP",
					Boolean.valueOf(AdManager.hasSupportedApps(context2, 2)));
			jsonobject.putOpt("LP", Boolean.valueOf(true));
			jsonobject.putOpt("DL",
					Boolean.valueOf(AdManager.hasSupportedApps(context2, 3)));
			jsonobject.putOpt("PH", Boolean.valueOf(true));
			jsonobject.putOpt("AR", Boolean.valueOf(Utils.hasPermission(context2,
					"android.permission.CAMERA")));

		} catch (Exception e) {
			// A check that throws stops the remaining keys from being added. The partial object is
			// still returned.
			Logger.logError(e);
		}
		return jsonobject;
	}

	/**
	 * Reads the named Sensor constant by reflection, so a missing field gives Integer.MAX_VALUE
	 * instead of an error. Any name other than the two handled also gives Integer.MAX_VALUE. The
	 * argument to get is ignored because the fields are static.
	 */
	private static int getSensorTypeByName(String typeName) {
		int sensorIntType = Integer.MAX_VALUE;
		try {
			Field sensorFieldType = null;
			if (typeName.equals("a_tmpr")) {
				sensorFieldType = Sensor.class
						.getDeclaredField("TYPE_AMBIENT_TEMPERATURE");
				sensorFieldType.setAccessible(true);
				sensorIntType = (Integer) sensorFieldType
						.get("TYPE_AMBIENT_TEMPERATURE");
			} else if (typeName.equals("rot_vec")) {
				sensorFieldType = Sensor.class
						.getDeclaredField("TYPE_ROTATION_VECTOR");
				sensorFieldType.setAccessible(true);
				sensorIntType = (Integer) sensorFieldType
						.get("TYPE_ROTATION_VECTOR");
			}
		} catch (Exception e) {
			Logger.log("无传感器：" + typeName);
		}
		return sensorIntType;
	}

	/**
	 * Looks up FEATURE_NFC and hasSystemFeature reflectively. Any failure, including a missing
	 * field or a non-Boolean result, gives false.
	 */
	static boolean hasNfc(Context context2) {
		boolean hasNfc = false;
		try {
			Field f = PackageManager.class.getDeclaredField("FEATURE_NFC");
			f.setAccessible(true);
			String fieldName = (String) f.get("FEATURE_NFC");
			PackageManager p = context2.getPackageManager();
			Method m = PackageManager.class.getDeclaredMethod(
					"hasSystemFeature", new Class[] { String.class });
			Object obj;
			obj = m.invoke(p, new Object[] { fieldName });
			if ((obj instanceof Boolean)) {
				hasNfc = ((Boolean) obj).booleanValue();
			}
		} catch (Exception e) {

			Logger.log("not hasNFC");
		}

		if (hasNfc) {
			Logger.log("hasNFC");
		}
		return hasNfc;
	}

	static boolean hasBluetooth(Context context2) {
		boolean hasBto = false;
		try {
			Field f = PackageManager.class
					.getDeclaredField("FEATURE_BLUETOOTH");
			f.setAccessible(true);
			String fieldName = (String) f.get("FEATURE_BLUETOOTH");
			PackageManager p = context2.getPackageManager();
			Method m = PackageManager.class.getDeclaredMethod(
					"hasSystemFeature", new Class[] { String.class });
			Object obj;
			obj = m.invoke(p, new Object[] { fieldName });
			if ((obj instanceof Boolean)) {
				hasBto = ((Boolean) obj).booleanValue();
			}
		} catch (Exception e) {
		}

		/**
		 * 版本5开始支持了
		 */
		try {
			// An SDK level of 5 or more forces true, overriding the feature lookup. An unparsable
			// version leaves the lookup result as it was.
			int sdkVersion = Integer.parseInt(AdManager
					.getPhoneOSBuildVersionSdk());
			if (sdkVersion >= 5) {
				hasBto = true;
			}
		} catch (Exception e) {
			Logger.logError(e);
		}

		return hasBto;
	}

	/**
	 * 2DC is always false. If a check throws, the keys after it are left out.
	 */
	public static JSONObject getHardwareSupport(Context context2) {
		JSONObject jsonobject = new JSONObject();
		try {
			boolean hasNfc = hasNfc(context2);
			jsonobject.putOpt("NFC", Boolean.valueOf(hasNfc));
			jsonobject.putOpt("BTO",
					Boolean.valueOf(hasBluetooth(context2) || false));
			jsonobject.putOpt("2DC", Boolean.valueOf(false));
		}

		catch (Exception e) {
			Logger.logError(e);
		}
		return jsonobject;
	}

	/**
	 * Each call creates a new monitor on a thread that is not yet started. startBlowDetection
	 * starts it.
	 */
	private Thread createRecordThread() {
		AudioLevelMonitor monitor = new AudioLevelMonitor(this);
		return new Thread(monitor);
	}

	/**
	 * Starts the activity class named by CacheUtils. It passes the ImageActivity class name as
	 * remote_activity, along with the token and opt strings, as extras.
	 */
	void launchImageActivity(String timeTs, String action) {
		Intent intent = new Intent();
		intent.setClassName(context,
				CacheUtils.getActivityClassName());
		intent.putExtra("remote_activity", ImageActivity.class.getName());
		Bundle bundle = new Bundle();
		bundle.putString("token", timeTs);
		bundle.putString("opt", action);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}

	/**
	 * Returns false without touching the vibrator when the VIBRATE permission is missing.
	 * Otherwise it vibrates for 500 ms and returns true.
	 */
	boolean vibrate2() {
		boolean flag = true;

		boolean hasAuth = Utils.hasPermission(context,
				"android.permission.VIBRATE");
		if (!hasAuth) {
			return false;
		}
		Vibrator vibrator = (Vibrator) context
				.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(500);
		Logger.log("震动");
		return flag;
	}

	/**
	 * The callback is replaced even when recording is already on, so the next level event goes to
	 * the latest caller. The recorder writes test.mp3 into the app files directory, and
	 * stopBlowDetection deletes that file.
	 */
	boolean startBlowDetection(String s) {
		try {
			recordCallback = s;
			if (!recording) {
				recording = true;
				recorder = new MediaRecorder();
				recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				recorder.setOutputFile(context.getFilesDir() + "/test.mp3");
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

				recorder.prepare();
				recorder.start();

				// A monitor is started only when none is held or the held one has ended.
				if (recordThread == null || !recordThread.isAlive()) {
					recordThread = createRecordThread();
					recordThread.start();
				}
			}
		} catch (Exception e) {
			// The recorder that failed is released here.
			recording = false;
			if (recorder != null) {
				recorder.release();
				recorder = null;
			}

			Logger.log(new Object[] { "RichMediaProvider", "prepare() failed" });
			// Because recording was cleared, a later call can try again from the start.
			return false;
		}

		return true;
	}

	/**
	 * flag becomes shakeMode. The result is whatever registerListener reports, because true & x
	 * equals x.
	 */
	boolean startShake(String s, int flag) {
		boolean flag1 = true;
		if (flag == 0) {
			Logger.log("打开摇摇");
		}
		shakeMode = flag;
		shakeCallback = s;

		return flag1 & sensorManager.registerListener(sensorListener,
				sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
	}

	/**
	 * The dispatcher calls this itself in shake modes 0 and 1, which is why those modes report
	 * once.
	 */
	void stopShake() {
		if (shakeMode == 0) {
			Logger.log("关闭摇摇");
		}
		shakeMode = -1;
		sensorManager.unregisterListener(sensorListener,
				sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
	}

	/**
	 * Shares the orientation sensor with startCompass, and the dispatcher serves both features
	 * from the same events.
	 */
	boolean startOrientation(String s, int flag) {
		orientationMode = flag;
		orientationCallback = s;
		return sensorManager.registerListener(sensorListener,
				sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
				SensorManager.SENSOR_DELAY_NORMAL);

	}

	/**
	 * Tears down only when recording with a live recorder, but the file delete runs every time.
	 * Dropping recordThread lets the next start create a fresh monitor, and clearing recording
	 * ends the old monitor's loop.
	 */
	void stopBlowDetection() {
		if (recording && recorder != null) {
			recording = false;
			recorder.stop();
			recorder.release();
			recorder = null;
			recordThread = null;
			Logger.log("关闭吹一吹");
		}
		Utils.deleteFile(false, context, "test.mp3");
	}

	/**
	 * Registers TYPE_TEMPERATURE only, although the dispatcher also accepts ambientTempType
	 * events.
	 */
	boolean startTemperature(String s, int i) {
		temperatureMode = i;
		temperatureCallback = s;
		return sensorManager.registerListener(sensorListener,
				sensorManager.getDefaultSensor(Sensor.TYPE_TEMPERATURE),
				SensorManager.SENSOR_DELAY_NORMAL);
	}

	/**
	 * Clears only the orientation mode. The sensor stays registered while a compass mode is
	 * active.
	 */
	void stopOrientation() {
		orientationMode = -1;
		stopOrientationIfUnused();
	}

	boolean startProximity(String s, int i) {
		boolean flag = true;

		proximityMode = i;
		proximityCallback = s;
		return flag
				& sensorManager.registerListener(sensorListener, sensorManager
						.getDefaultSensor(Sensor.TYPE_PROXIMITY),
						SensorManager.SENSOR_DELAY_NORMAL);
	}

	void stopTemperature() {
		temperatureMode = -1;
		sensorManager.unregisterListener(sensorListener,
				sensorManager.getDefaultSensor(Sensor.TYPE_TEMPERATURE));
	}

	boolean startGyro(String s, int i) {
		gyroMode = i;
		gyroCallback = s;
		return sensorManager.registerListener(sensorListener,
				sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE),
				SensorManager.SENSOR_DELAY_NORMAL);
	}

	void stopProximity() {
		proximityMode = -1;
		sensorManager.unregisterListener(sensorListener,
				sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY));
	}

	boolean startRotation(String s, int i) {
		rotationMode = i;
		rotationCallback = s;
		return sensorManager.registerListener(sensorListener,
				sensorManager.getDefaultSensor(rotationVectorType),
				SensorManager.SENSOR_DELAY_NORMAL);
	}

	void stopGyro() {
		gyroMode = -1;
		sensorManager.unregisterListener(sensorListener,
				sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE));
	}

	boolean startPressure(String s, int i) {
		pressureMode = i;
		pressureCallback = s;
		return sensorManager.registerListener(sensorListener,
				sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE),
				SensorManager.SENSOR_DELAY_NORMAL);
	}

	void stopRotation() {
		rotationMode = -1;
		sensorManager.unregisterListener(sensorListener,
				sensorManager.getDefaultSensor(rotationVectorType));
	}

	boolean startCompass(String s, int i) {
		compassMode = i;
		compassCallback = s;
		return sensorManager.registerListener(sensorListener,
				sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
				SensorManager.SENSOR_DELAY_NORMAL);
	}

	void stopPressure() {
		pressureMode = -1;
		sensorManager.unregisterListener(sensorListener,
				sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE));
	}

	boolean startLight(String s, int i) {
		lightMode = i;
		lightCallback = s;
		return sensorManager.registerListener(sensorListener,
				sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT),
				SensorManager.SENSOR_DELAY_NORMAL);
	}

	void stopCompass() {
		compassMode = -1;
		stopOrientationIfUnused();
	}

	/**
	 * Called by both stop methods and by the dispatcher's one-shot handling, so whichever feature
	 * finishes last releases the sensor.
	 */
	void stopOrientationIfUnused() {
		if (orientationMode == -1 && compassMode == -1)
			sensorManager.unregisterListener(sensorListener,
					sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION));
	}

	/**
	 * lightMode is not changed here. The dispatcher resets it itself before calling this in
	 * one-shot mode.
	 */
	void stopLight() {
		sensorManager.unregisterListener(sensorListener,
				sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT));
	}

}
