/*
 * Process-wide singleton that places an ad view directly in an activity window's decor view and
 * takes it out again. The view is placed either at full size, or inside a full-size layer at a
 * given rectangle. Showing first removes any earlier placement of the same view, so the view is
 * not added twice. videoPreLoad builds an ad view without attaching it anywhere.
 */
package com.baidu.mobads.remote;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.baidu.mobads.remote.util.Logger;

public final class MultiFuncService {

    private final static MultiFuncService instance = new MultiFuncService();
    /**
     * The context argument is ignored; every caller gets the same instance, created when the class
     * loads.
     */
    public static MultiFuncService getInstance(Context context) {

        Logger.log("remote MultiFuncService.getInstance");
        return instance;
    }

    private MultiFuncService() {
    }

    public void removeFromFloatView(Activity appActivity, RelativeLayout adView) {
        Logger.log("remote MultiFuncService.removeFromFloatView");
        ViewGroup root = ((ViewGroup) appActivity.getWindow().getDecorView());
        // Handles the full-size case, where the ad view is a direct child of the decor view;
        // removeView does nothing for a view that is not a child.
        root.removeView(adView);
        try {
            View parent1 = (View) (adView.getParent());
            // Handles the rectangle case. The wrapper layer is removed from the decor view, and
            // the ad view is detached from it so it can be added to another parent later.
            if (parent1 != null && parent1.getParent() == root) {
                root.removeView(parent1);
                ((ViewGroup) parent1).removeView(adView);
            }
        } catch (Exception e) {

            Logger.log("remove adView parent error");
        }

    }

    public void showInFloatView(Activity appActivity, RelativeLayout adView, Rect adRect) {
        Logger.log("remote MultiFuncService.showInFloatView");
        ViewGroup root = ((ViewGroup) appActivity.getWindow().getDecorView());
        // A view may have only one parent, so an earlier placement, direct or wrapped, is removed
        // before adding again; otherwise addView would throw.
        for (int i = 0; i < root.getChildCount(); i++) {
            View cv = root.getChildAt(i);
            if (cv == adView || cv == adView.getParent()) {
                removeFromFloatView(appActivity, adView);
                break;
            }
        }

        int paramsW = RelativeLayout.LayoutParams.FILL_PARENT, paramsH = RelativeLayout.LayoutParams.FILL_PARENT;
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(paramsW, paramsH);
        // Example: a rectangle from (10, 20) to (310, 270) puts a 300 by 250 ad view at left
        // margin 10 and top margin 20, inside a layer that fills the window.
        if (adRect == null) {

            root.addView(adView, lp);
        } else {
            RelativeLayout mask = new RelativeLayout(appActivity);
            lp = new RelativeLayout.LayoutParams(adRect.width(), adRect.height());
            lp.leftMargin = adRect.left;
            lp.topMargin = adRect.top;
            mask.addView(adView, lp);
            lp = new RelativeLayout.LayoutParams(paramsW, paramsH);
            root.addView(mask, lp);
        }
    }

    public void videoPreLoad(Activity appActivity, String src) {
        Logger.log("remote MultiFuncService.videoPreLoad");
        try {
            // The view is built only for what its constructor does and is never added to a layout.
            new AdView(appActivity, null, false, false, src, -2, "", AdView.BANNER_ADS);
        } catch (Exception e) {
            Logger.log(e);
        }
    }
}
