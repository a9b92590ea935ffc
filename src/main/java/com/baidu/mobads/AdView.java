/*
 * Wraps an AdContainer in a relative layout that passes colour, alpha and listener settings to it
 * and drives its play and pause calls from visibility changes. Construction registers the view
 * against its Context in a static map of weak references and refuses a second view for the same
 * Context. findByContext looks views up in that map and drops entries whose Context or view has
 * been collected. Visibility is kept in a field of its own, and a request to become VISIBLE is
 * dropped whenever hasSpam reports a blocking condition. Layout parameters are raised to minimum
 * sizes taken from the screen metrics before they are applied.
 */
package com.baidu.mobads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.animation.AnimationSet;
import android.widget.RelativeLayout;

import com.baidu.mobads.util.AdLogger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * AdView,支持以文字、图片的方式展现
 */
public final class AdView extends RelativeLayout {

    // 确保一个Activity只拥有一个AdView实例
    private static Map<WeakReference<Context>, WeakReference<AdView>> instances = new HashMap<WeakReference<Context>, WeakReference<AdView>>();

    private static List<AnimationSet> animationSets = new ArrayList<AnimationSet>();

    /**
     * Renders the ad; colour, alpha, listener and playback calls on this view all go through to
     * it.
     */
    private final AdContainer delegate;
    /**
     * Set from within the package; while true, hasSpam reports true and the view refuses to become
     * VISIBLE.
     */
    private boolean spam;
    /**
     * Last visibility accepted by setVisibility; getVisibility returns it and
     * onWindowVisibilityChanged checks it, and it can differ from the window's visibility.
     */
    private int visibility;

    public AdView(Context context) {
        this(context, true);
    }

    /**
     * 供AdService使用的构造器
     */
    AdView(Context context, boolean checkPerm) {
        this(context, null, 0, checkPerm);
    }

    public AdView(Context context, AttributeSet attrs) {
        this(context, attrs, 0, true);
    }

    private AdView(final Context context, AttributeSet attrs, int defStyles, boolean checkPerm) {
        super(context, attrs);

        // If an AdService class is loadable, callers passing checkPerm true get a
        // SecurityException, so only the package-private constructor with checkPerm false can
        // build a view; without that class any constructor works.
        try {
            Class.forName("com.baidu.mobads.AdService");
            if (checkPerm) {
                throw new SecurityException("请使用AdService获取AdView实例");
            }
        } catch (ClassNotFoundException e) {
            // AdService is absent, direct construction is allowed
        }

        // 使用默认色彩表
        int textColor = Color.WHITE, bgColor = 0xFF555555, bgAlpha = 0xFF;

        // The container is created and linked back to this view through its JS interface before
        // the colour setters run, because each of those setters writes into the container.
        delegate = new AdContainer(context, checkPerm);
        getDelegate().getJsInterface().setAdView(this);
        setTextColor(textColor);
        setBackgroundColor(bgColor);
        setBackgroundTransparent(bgAlpha);
        // Register Context
        registerContext(context);
        // Goes through the overridden setVisibility, so INVISIBLE is also recorded in the
        // visibility field.
        setVisibility(View.INVISIBLE);
        getDelegate().setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        addView(getDelegate());
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        AdLogger.debug("AdView.setLayoutParams", params.width, params.height, getWidth(), getHeight());
        int width = params.width;
        int height = params.height;
        DisplayMetrics outMetrics = new DisplayMetrics();
        ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(outMetrics);
        int myWidth = outMetrics.widthPixels;
        int myHeight = outMetrics.heightPixels;
        float density = outMetrics.density;

        AdLogger.debug("AdView.setLayoutParams", myWidth, myHeight, density);
        // Non-positive sizes such as FILL_PARENT (-1) or WRAP_CONTENT (-2) become screen-derived
        // defaults, and small positive sizes are raised to 200 by 30 density-independent pixels;
        // on a 720 by 1280 screen at density 2, width -1 becomes 720 and height -2 becomes 108
        // (720 × 0.15), while width 300 becomes 400 and height 40 becomes 60.
        if (width <= 0) {
            width = Math.min(myWidth, myHeight);
        } else if (0 < width && width < 200 * density) {
            width = (int) (200 * density);
        }
        if (height <= 0) {
            height = (int) (Math.min(myWidth, myHeight) * 0.15f);
        } else if (0 < height && height < 30 * density) {
            height = (int) (30 * density);
        }

        // The caller's params object is changed in place before it is handed to the superclass.
        params.width = width;
        params.height = height;
        AdLogger.debug("AdView.setLayoutParams adapter", params.width, params.height);
        super.setLayoutParams(params);
    }

    public void setListener(AdViewListener listener) {
        // A null listener is rejected here, before it reaches the container.
        if (listener == null) {
            throw new IllegalArgumentException();
        }
        getDelegate().setListener(listener);
    }

    /**
     * Register Context
     *
     * @param pContext
     */
    private void registerContext(Context pContext) {
        // The permission check runs first; then any live entry holding this same Context object,
        // compared by identity, causes a SecurityException, while entries whose Context was
        // collected never match.
        AdManager.checkPermissions(pContext);
        // Check if there is already an AdView instance
        boolean contained = false;
        for (WeakReference<Context> existedContext : instances.keySet()) {
            if (existedContext.get() == pContext) {
                contained = true;
                break;
            }
        }
        if (contained) {
            throw new SecurityException("More than one AdView instance in an activity!");
        }
        WeakReference<Context> context = new WeakReference<Context>(pContext);
        // Both key and value are weak references, so the map itself keeps neither the Context nor
        // the view alive.
        instances.put(context, new WeakReference<AdView>(this));
    }

    /**
     * Returns the view registered for the given Context, or null if none matches; stale entries
     * met before the match are removed through the iterator, which keeps the ongoing loop valid.
     */
    static AdView findByContext(Context pContext) {
        AdView result = null;
        for (Iterator<WeakReference<Context>> it = instances.keySet().iterator(); it.hasNext(); ) {
            try {
                WeakReference<Context> contextHolder = it.next();
                // Looking up by the key object itself works because WeakReference keeps Object's
                // identity equals.
                AdView adView = instances.get(contextHolder).get();
                // Drop entries whose context or view has been collected
                if (contextHolder.get() == null || adView == null) {
                    it.remove();
                    continue;
                }
                if (contextHolder.get() != pContext) {
                    continue;
                }
                result = adView;
                break;
            } catch (Exception e) {
                AdLogger.error(e);
                continue;
            }
        }
        return result;
    }

    final AdContainer getDelegate() {
        return delegate;
    }

    /**
     * Set AdView text Color
     *
     * @param color text color
     */
    public void setTextColor(int color) {
        getDelegate().setTextColor(color);
    }

    /**
     * Get AdView text color
     *
     * @return text color
     */
    public int getTextColor() {
        return getDelegate().getTextColor();
    }

    /**
     * Set the alpha of the ad's background.
     *
     * @param alpha
     */
    public void setBackgroundTransparent(int alpha) {
        getDelegate().setAdAlpha(alpha);
    }

    /**
     * Ignored; the AdView's alpha is never changed.
     */
    public void setAlpha(float alpha) {
        AdLogger.debug("AdView.setAlpha", "override, do nothing");
    }

    public int getBackgroundTransparent() {
        return getDelegate().getAdAlpha();
    }

    @Override
    public void setBackgroundColor(int color) {
        getDelegate().setBackgroundColor(color);
    }

    public int getBackgroundColor() {
        return getDelegate().getBackgroundColor();
    }

    @Override
    public int getVisibility() {
        return visibility;
    }

    @Override
    public void setVisibility(int visibility) {
        AdLogger.debug("AdView.setVisibility", "visibility:" + visibility);
        // A VISIBLE request is dropped entirely while hasSpam is true, leaving both the field and
        // the real view visibility unchanged; hiding is always accepted.
        if (View.VISIBLE == visibility && hasSpam()) {
            return;
        }
        this.visibility = visibility;
        super.setVisibility(visibility);
        // Before the container is inited, only the visibility is stored; after that, the change is
        // also pushed through onWindowVisibilityChanged so the container plays or pauses at once.
        if (!getDelegate().isInited()) {
            return;
        }
        onWindowVisibilityChanged(visibility);
    }

    /**
     * True when the spam flag is set, when any View ancestor is not VISIBLE, or when AdManager
     * reports the active type "none"; an exception during these checks is logged and yields false,
     * which lets the view show.
     */
    boolean hasSpam() {
        AdLogger.debug("AdView.hasSpam =>");
        try {
            if (getSpam()) {
                AdLogger.w("AdView", "没有可展示的推广");
                return true;
            } else {
                ViewParent parent = getParent();
                while (null != parent) {
                    // Parents that are not Views are skipped, but the walk still continues upward
                    // through them.
                    if ((parent instanceof View)) {
                        View vp = (View) parent;
                        // Any hidden or gone ancestor blocks showing.
                        if (View.VISIBLE != vp.getVisibility()) {
                            AdLogger.w("AdView", "AdView的一个祖先控件不为 View.VISIBLE");
                            return true;
                        }
                    }
                    parent = parent.getParent();
                }
                String adType = AdManager.getActiveType(getContext());
                if ("none".equals(adType)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            AdLogger.error(e);
            return false;
        }

    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        // The window's visibility leaves the view's own stored visibility as it is; VISIBLE starts
        // playback only while the view itself is VISIBLE, and anything else pauses it.
        super.onWindowVisibilityChanged(visibility);

        AdLogger.debug("AdView.onWindowVisibilityChanged", String.format("visibility: %s dim(%d, %d)", visibility, getWidth(), getHeight()));
        if (View.VISIBLE == visibility && View.VISIBLE == this.visibility) {
            getDelegate().play();
        } else {
            getDelegate().pause();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        AdLogger.debug("AdView.onDetachedFromWindow");
        // The container is told about the detach before the superclass handles it.
        getDelegate().notifyDetached();
        super.onDetachedFromWindow();
    }

    private boolean getSpam() {
        return spam;
    }

    /**
     * Setting true does not hide a view that is already visible; it only blocks later VISIBLE
     * requests.
     */
    void setSpam(boolean spam) {
        this.spam = spam;
    }

    /**
     * Static forwarders to AdManager; no view instance is needed to call them.
     */
    public static void setAppSid(String apid) {
        AdManager.setAppId(apid);
    }

    public static void setAppSec(String appSec) {

        AdManager.setAppSec(appSec);
    }
}
