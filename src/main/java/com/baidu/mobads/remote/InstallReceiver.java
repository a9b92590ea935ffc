/*
 * Receives package-install broadcasts and launches a newly installed app only if its package name
 * was registered with addPackMap, then unregisters it so it launches once. getInstance lazily
 * creates one receiver and registers it on the application context for ACTION_PACKAGE_ADDED with
 * the "package" scheme. The name set is static and guarded by synchronizing on the receiver
 * instance.
 */
package com.baidu.mobads.remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.baidu.mobads.remote.util.Logger;

import java.util.HashSet;
import java.util.Set;

public class InstallReceiver extends BroadcastReceiver{
	public static InstallReceiver installReceiver = null;
	public static Set<String> regSet = new HashSet<String>();
	private static Context appContext;
	private static void registerReceiver() {
		Logger.log(new Object[]{"InstallReceiver", "registerReceiver"});
		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED); 
		filter.addDataScheme("package");//这个很重要，它是指定数据过滤的，捕捉系统数据的一套格式，否则你是收不到广播的
		appContext.registerReceiver(installReceiver, filter);	
	}
	public static InstallReceiver getInstance(Context context) {
		// Not synchronized; registration happens only when the singleton is first created.
		if (installReceiver == null) {
			installReceiver = new InstallReceiver();
			appContext = context.getApplicationContext();
			registerReceiver();
		}
		return installReceiver;
	}

	public boolean addPackMap(String packName) {  
		synchronized(this) {
	    	Logger.log("InstallReceiver","addPackMap:packName is:",packName);       	
			regSet.add(packName);
		}
		return true;
	}	
	
	protected boolean inPackMap(String packName) {
		synchronized(this) {
			return regSet.contains(packName);
		}
	}
    
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {  
			String packageName = intent.getDataString();  
			Logger.log(new Object[]{"InstallReceiver","---------------" + packageName});
			// The data string has the form "package:<name>", so the prefix is stripped to match
			// registered names.
			packageName = packageName.replace("package:", "");
    		
			if (!inPackMap(packageName)) {
				Logger.log(new Object[]{"InstallReceiver", "Not Registed"});
				return;
			} 
			try {
				// Blocks the broadcast thread for 600 ms before launching.
				Thread.sleep(600);
				//open app
				Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
				// Required when starting an activity from a non-Activity context.
				launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(launchIntent);
			} catch (Exception e) {
				Logger.logError("InstallReceiver", e);
			}
			// Unregistered even if the launch failed.
			removePackMap(packageName);
		}
	}	
	
    protected boolean removePackMap(String packName) {  
    	synchronized(this) {
        	Logger.log("InstallReceiver","removePackMap:packName is:",packName);       	
    		regSet.remove(packName);
		}
        return true;
    }	
		
}
