/*
 * Creates an icon-type AdView for an Activity and can override its icon and close drawables with
 * resource ids given to the constructor; removeAd detaches the icon through the TurnplateIcon
 * singleton for that activity.
 */
package com.baidu.mobads.remote;

import android.app.Activity;

import com.baidu.mobads.remote.turnplate.TurnplateIcon;
import com.baidu.mobads.remote.util.Logger;

public class IconsAd {
	private AdView adView;
	int[] iconResIds = new int[]{};



	public IconsAd(Activity activity) {
		this(activity,new int[]{});
	}
	
	public IconsAd(Activity activity, int[] resIds) {
		iconResIds = resIds;
	}

	public void loadAd(Activity activity) {
		try {
			adView = new AdView(activity,null,true,AdView.ICONS_ADS,"");
			// if icon drawables are provided, use them
			if (iconResIds.length>0) {
				// The first id becomes the icon and the second the close image; any further ids
				// are ignored.
				adView.iconAdResId = iconResIds[0];
				if (iconResIds.length>1)
					adView.iconAdCloseId = iconResIds[1];
			}
		} catch (Exception e) {
			Logger.logError("remote.IconsAd.loadAd",e);
		}
	}
	public void removeAd(Activity activity) {
		try {
			TurnplateIcon tpi = TurnplateIcon.getInstance(activity);
			tpi.removeIconFromActivity(activity);
		} catch (Exception e) {
			Logger.logError("remote.IconsAd.removeAd",e);
		}
	}
}
