package com.baidu.mobads.appoffers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.baidu.mobads.appoffers.util.Logger;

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
	
	public static Map<String,PackInfo> packMap = new HashMap<String,PackInfo>();

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
	           String packName = intent.getDataString();
	           Logger.log("InstallReceiver","---------------"+packName);
	           packName = packName.replace("package:", "");
	           
		       PackInfo pi = getPackage(packName);
	        	
			   if(pi!=null){
		    	   try {
		    		   Thread.sleep(600);
			    		ApkInstaller.addPoints(context,packName,pi.points);
			    	} catch (Exception e) {
			    		Logger.log("InstallReceiver", e);
			    	}
			        
			    	removePackage(packName);
			    }
			    else{
			    	Logger.log("InstallReceiver","Not Registed");
			    }
	    }
	}
	
	public static InstallReceiver getInstance(Context context){
		if(instance==null){
			instance = new InstallReceiver();
			appContext = context.getApplicationContext();
    		registerReceiver();
		}
		return instance;
	}
	
    private static void registerReceiver(){
    	Logger.log("InstallReceiver","registerReceiver");
        IntentFilter packageFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addDataScheme("package");
        appContext.registerReceiver(InstallReceiver.instance, packageFilter);
    }
    
    protected synchronized boolean addPackage(String packName,String url,int points){
    	Logger.log("InstallReceiver","addPackMap:packName is:",packName);
    	PackInfo pi = new PackInfo();
    	pi.packageName=packName;
    	pi.url=url;
    	pi.points=points;
    	packMap.put(pi.packageName, pi);
    	return true;
    }
    
    protected synchronized PackInfo getPackage(String packName){
    	return packMap.get(packName);
    }
    
    protected synchronized boolean removePackage(String packName){
    	Logger.log("InstallReceiver","removePackMap:packName is:",packName);
    	packMap.remove(packName);
    	return true;
    }
}
