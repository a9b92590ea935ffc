package com.baidu.mobads.action;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Registered by ActionManager.init: a resume after the session interval counts as an app start, and
 * each pause records the last active time and, while timing is on, the session duration.
 */
class AppLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    private final ActionManager manager;

    AppLifecycleCallbacks(ActionManager manager) {
        this.manager = manager;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // isActivationDue also refreshes the manager's current time, which onAppStart then uses.
        if (this.manager.isActivationDue()) {
            this.manager.onAppStart();
        }
        this.manager.fetchOaid(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // The last active time is saved first, because updateTimeRecord reads it to compute the
        // duration.
        this.manager.saveLastActiveTime();
        if (this.manager.isTimingEnabled()) {
            this.manager.updateTimeRecord();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
