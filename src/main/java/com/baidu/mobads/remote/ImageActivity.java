/*
 * Gets a photo for a JavaScript caller from the camera or the gallery, crops it and returns it
 * with the request token through FullRMActivity's static jsInterface. onCreate parses the "opt"
 * JSON and starts capture (request 1) or pick (request 2). onActivityResult chains both into a
 * crop (request 3), whose bitmap goes to returnResult. returnResult either embeds the PNG as
 * base64 or saves the file, moves it into a cache directory and reports a URL on a local port.
 * Cancelling any step finishes the host activity.
 */
package com.baidu.mobads.remote;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.Toast;

import com.baidu.mobads.remote.util.Base64Encoder;
import com.baidu.mobads.remote.util.CacheUtils;
import com.baidu.mobads.remote.util.Logger;
import com.baidu.mobads.remote.util.SdkInfo;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageActivity {
	/*
	 * JSON keys
	 */
	private static final String SOURCETYPE 	= "sourceType";
	private static final String DESTTYPE 	= "destinationType";
	private static final String WIDTH 		= "targetWidth";
	private static final String HEIGHT 		= "targetHeight";
	private static final String ALBUM 		= "saveToPhotoAlbum";
	
	private final Activity activity;
	
	/**
	 * 0 returns the image inline; any other value returns a file URI. It stays -1 until opt is
	 * parsed.
	 */
	int destinationType = -1;
	int targetWidth = 100;
	int targetHeight = 100;
	boolean saveToAlbum = false;
	
	String token;
	
	long startTime = 0;
	
	/**
	 * Passed to CacheUtils.getCachePath. cameraMode 2 selects true, 1 selects false, and other
	 * values keep the default true.
	 */
	boolean useBackCamera = true;

	public ImageActivity(Activity a) {
		this.activity = a;
		if (SdkInfo.cameraMode == 2) {
			useBackCamera = true;
		} else if (SdkInfo.cameraMode == 1) {
			useBackCamera = false;
		} else {
			
		}
	}
	
	private void returnResult(int destinationType, Bitmap photo) {
		// Without mounted external storage, both save branches show a toast and write nothing.
		boolean canSave = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		// The name is fixed, so each call overwrites the same temp.png.
		String pathFirst = Environment.getExternalStorageDirectory() 
				+ "/" + "temp.png";
		if (saveToAlbum) {
			if (canSave) {
				saveBitmapToFile(photo,pathFirst); 
				Logger.log("save photo to " + pathFirst);
			} else {
				Toast.makeText(activity, "没有SD卡，无法保存", Toast.LENGTH_LONG).show();
			}
		}
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		photo.compress(CompressFormat.PNG, 100, bos);
		byte[] buff = bos.toByteArray();
		
		JSONObject json = new JSONObject();
		
		// 0 returns the image inline as base64, anything else as a file served locally
		if (this.destinationType == 0) {			
			String pic = new Base64Encoder().encode(buff); 
			// Removes any line breaks from the encoder output so the value is a single string.
			pic = pic.replaceAll("\n", "");
			try {
				json.put("dataUrl", pic);
				json.put("fileUri", "");
			} catch (JSONException e) {
				Logger.logError(e);
			}
		} else {
			if (canSave) {
				saveBitmapToFile(photo,pathFirst); 
			} else {
				Toast.makeText(activity, "没有SD卡，无法保存", Toast.LENGTH_LONG).show();
			}
			try {
				json.put("dataUrl", "");
				boolean suc = CacheUtils.moveFile(true, pathFirst, CacheUtils.getCachePath(useBackCamera,activity));
				Logger.log(suc + " move from \"" + pathFirst + "\" to \"" + CacheUtils.getCachePath(useBackCamera,activity) + "\"");				
				// Points at the local server on SdkInfo.serverPort using the same temp.png name
				// that was moved into the cache path.
				json.put("fileUri", "http://127.0.0.1:" + SdkInfo.serverPort + "/" +  "temp.png");				
			} catch (JSONException e) {
				Logger.logError(e);
			}
		}

		// Needs FullRMActivity.jsInterface to still be set; the token ties this result to the JS
		// request.
		FullRMActivity.jsInterface.fireEvent(this.token, json.toString());
		Logger.log("over_retJS. fireEvent token:" + this.token + " back:" + json.toString());
	}
	
	private void saveBitmapToFile(Bitmap bm, String path) {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(path);
			// Writes JPEG at quality 100; the finally block flushes and closes the stream whenever
			// it was opened.
			bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
		} catch (FileNotFoundException e) {
			Logger.logError(e);
		} finally {
			if (fos != null) {
				try {
					fos.flush();
					fos.close();
				} catch (IOException e) {
					Logger.logError(e);
				}
			}
		}
	}
	/**
	 * Reads to end of stream in 1024-byte chunks and closes the input stream too, so the caller
	 * must not reuse it.
	 */
	public static byte[] readStream(InputStream inStream) throws IOException {
		byte[] buffer = new byte[1024];
		int len = -1;
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		while ((len = inStream.read(buffer)) != -1) {
			outStream.write(buffer, 0, len);
		}
		byte[] data = outStream.toByteArray();
		outStream.close();
		inStream.close();
		return data;
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelling capture, pick or crop finishes the host activity without firing any event.
		if (resultCode == Activity.RESULT_CANCELED) {
			Logger.log("take pic canceled & requestCode:" + requestCode);
			activity.finish();
		} else {
			// The camera returns a thumbnail bitmap in the "data" extra, which is sent to a 1:1
			// crop at the target size.
			if (requestCode == 1 && data != null) {
				Bitmap photo = data.getParcelableExtra("data");
				if (photo != null)
				{
					Intent intent = new Intent("com.android.camera.action.CROP");
					intent.setType("image/*");
					intent.putExtra("data", photo);
					intent.putExtra("crop", "true");
					intent.putExtra("aspectX", 1);
					intent.putExtra("aspectY", 1);
					intent.putExtra("outputX", targetWidth);
					intent.putExtra("outputY", targetHeight);
					intent.putExtra("return-data", true);
					activity.startActivityForResult(intent, 3);
				}
			}
			if (data != null) {
				// The gallery returns a URI, which is cropped to the target size with no fixed
				// aspect ratio.
				if (requestCode == 2) {
					Intent intent = new Intent("com.android.camera.action.CROP");
					Uri uri = data.getData();
					intent.setDataAndType(uri, "image/jpeg");
		            intent.putExtra("crop", "true");
		            intent.putExtra("outputX", targetWidth);
		            intent.putExtra("outputY", targetHeight);
		            intent.putExtra("return-data", true);
		            activity.startActivityForResult(intent, 3);
		        }
				// Only a crop result with extras finishes the activity; null extras leave it open.
				if (requestCode == 3) {
		            Bundle extras = data.getExtras();
		           
		            if (extras != null) {
		              Bitmap photo = (Bitmap) extras.getParcelable("data");
		              if (photo != null)
		                  returnResult(destinationType,photo);
		              activity.finish();
		              return;
		            }
				}
			}
		}
	}
	
	   public void onCreate(Bundle savedInstanceState) {
			Bundle infoBundle = activity.getIntent().getExtras();
			token = infoBundle.getString("token");
			String opt = infoBundle.getString("opt");
			
			int getImageType = -1;
			// The first missing key stops parsing. For example, a missing targetWidth leaves the
			// size at 100x100 and saveToAlbum false.
			try {
				JSONObject json = new JSONObject(opt);
				getImageType = json.getInt(SOURCETYPE);
				destinationType = json.getInt(DESTTYPE);
				targetWidth = json.getInt(WIDTH);
				targetHeight = json.getInt(HEIGHT);
				saveToAlbum = json.getBoolean(ALBUM);
			} catch (JSONException e) {
				Logger.logError(e);
			}
			
			Logger.log("getImageType:" + getImageType + "   imgType" + destinationType);
			
			// 1 takes a new photo, 0 picks one from the gallery
			if (getImageType == 1) {
		        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		        activity.startActivityForResult(intent, 1);
			} else if (getImageType == 0){
				Intent intent = new Intent(Intent.ACTION_PICK,null);
				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/jpeg");
				activity.startActivityForResult(intent, 2);
			} else {
				
			}
	    }
	   
	   public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Only the first back press finishes; repeats return false and are left to the caller.
			if (keyCode == KeyEvent.KEYCODE_BACK&& event.getRepeatCount() == 0) {
				activity.finish();
				return true;
			}
			return false;
		}	   
	   public void onDestroy() {
	   }
}
