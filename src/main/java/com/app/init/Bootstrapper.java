package com.app.init;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Process;

import com.rendara.utils.AppAdapter;
import com.utils.AppPreferences;

import java.util.List;

/**
 * Start-up work of the application, done once in the app's main process.
 */
public class Bootstrapper {

    /**
     * True when this process is not the app's main process (its name is not the package name), so
     * a service or provider process skips the start-up work.
     */
    public static boolean shouldSkipInit(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        int pid = Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (info.pid == pid) {
                return !context.getPackageName().equals(info.processName);
            }
        }
        return false;
    }

    /**
     * Binds the app-wide preference stores to the application.
     */
    public static void install(Application app) {
        AppAdapter.getInstance(app);
        AppPreferences.getInstance();
    }
}
