/*
 * Keeps one Activity and uses it in uncaughtException both as the Context of the restart intent
 * and to start it.
 */
package com.calnedex.util;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.calnedex.HomeActivity;

/**
 * Uncaught errors are logged, the app restarts on the home screen in a new task and the process
 * ends.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final Activity activity;

    public CrashHandler(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Log.e("CrashHandler", "Uncaught error on " + thread.getName(), throwable);
        Intent intent = new Intent(activity, HomeActivity.class);
        // NEW_TASK lets the start go ahead outside the current task. CLEAR_TASK empties that task
        // first, so the home screen comes up with no older screens behind it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        // Killing the process comes last because no line after it would run; the restart has
        // already been handed off by then.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
