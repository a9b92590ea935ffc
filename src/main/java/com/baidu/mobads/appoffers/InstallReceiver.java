/*
 * Grants offer points when a downloaded APK's package is installed. AppDownloader registers each
 * pending APK through getInstance(...).addPackage, and the first getInstance call registers the
 * single receiver on the application context for ACTION_PACKAGE_ADDED with the "package" scheme.
 * onReceive strips the "package:" prefix, looks the name up in packMap and, on a match, waits 600
 * ms, calls ApkInstaller.addPoints with the stored points and removes the entry; unknown packages
 * are only logged.
 */
package com.baidu.mobads.appoffers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.baidu.mobads.appoffers.util.OffersLog;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * 系统安装包监听
 *
 */
class InstallReceiver extends BroadcastReceiver {

	public static InstallReceiver instance = null;
	private static Context appContext = null;
	
	/**
	 * Pending installs keyed by package name; a second addPackage for the same name replaces the
	 * earlier entry.
	 */
	public static Map<String,PendingInstall> packMap = new HashMap<String,PendingInstall>();

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
	           String packName = intent.getDataString();
	           OffersLog.debug("InstallReceiver","---------------"+packName);
	           // For example, "package:com.example.app" becomes "com.example.app", the form used
	           // as the packMap key.
	           packName = packName.replace("package:", "");
	           
		       PendingInstall pi = getPackage(packName);
	        	
			   if(pi!=null){
		    	   try {
		    		   Thread.sleep(600);
			    		ApkInstaller.addPoints(context,packName,pi.points);
			    	} catch (Exception e) {
			    		OffersLog.debug("InstallReceiver", e);
			    	}
			        
			    	// The entry is removed even if addPoints threw, so one registration is
			    	// consumed by one matching broadcast.
			    	removePackage(packName);
			    }
			    else{
			    	OffersLog.debug("InstallReceiver","Not Registed");
			    }
	    }
	}
	
	public static InstallReceiver getInstance(Context context){
		// Only the first call creates and registers the receiver; later calls ignore their
		// context.
		if(instance==null){
			instance = new InstallReceiver();
			appContext = context.getApplicationContext();
    		registerReceiver();
		}
		return instance;
	}
	
    private static void registerReceiver(){
    	OffersLog.debug("InstallReceiver","registerReceiver");
        IntentFilter packageFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addDataScheme("package");
        appContext.registerReceiver(InstallReceiver.instance, packageFilter);
    }
    
    protected synchronized boolean addPackage(String packName,String url,int points){
    	OffersLog.debug("InstallReceiver","addPackMap:packName is:",packName);
    	PendingInstall pi = new PendingInstall();
    	pi.packageName=packName;
    	pi.url=url;
    	pi.points=points;
    	packMap.put(pi.packageName, pi);
    	return true;
    }
    
    protected synchronized PendingInstall getPackage(String packName){
    	return packMap.get(packName);
    }
    
    protected synchronized boolean removePackage(String packName){
    	OffersLog.debug("InstallReceiver","removePackMap:packName is:",packName);
    	packMap.remove(packName);
    	return true;
    }
}
