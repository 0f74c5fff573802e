package com.valvitra.common.utilities;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * Follows whether the app is in the background: true while none of its activities is started.
 */
public class ApplicationLifecycleMonitor implements Application.ActivityLifecycleCallbacks {
    private static final ApplicationLifecycleMonitor instance = new ApplicationLifecycleMonitor();

    private Application application;
    private volatile int startedActivities;

    public static ApplicationLifecycleMonitor getInstance() {
        return instance;
    }

    /**
     * Follows the app of the given context from now on. Its activities may have started before, so
     * the app's current state is read from the system.
     */
    public synchronized void register(Context context) {
        Application app = (Application) context.getApplicationContext();
        if (app != application) {
            application = app;
            app.registerActivityLifecycleCallbacks(this);
            RunningAppProcessInfo info = new RunningAppProcessInfo();
            ActivityManager.getMyMemoryState(info);
            startedActivities = info.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    || info.importance == RunningAppProcessInfo.IMPORTANCE_VISIBLE ? 1 : 0;
        }
    }

    public boolean applicationIsBackground() {
        return startedActivities == 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities = Math.max(0, startedActivities - 1);
    }

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    public void onActivityResumed(Activity activity) {}

    public void onActivityPaused(Activity activity) {}

    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    public void onActivityDestroyed(Activity activity) {}
}
