/*
 * Application subclass that stores itself in a static field so any code can reach the application
 * context and resources. It also holds static channel and kind selection state shared across the
 * app. onCreate lets Bootstrapper decide whether start-up stops early. Otherwise it installs
 * Bootstrapper, then initialises UMConfigure as a box device with encryption enabled.
 */
package com.utils;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.StrictMode;
import android.support.v4.util.ArrayMap;

import com.app.init.Bootstrapper;
import com.selvarel.datas.Kind;
import com.umeng.commonsdk.UMConfigure;

import java.util.ArrayList;

public class AppMain extends Application {
    public static final String CURCHAL = "CUR-CHAL";
    public static final String CURKIND = "CUR-KIND";
    public static final String FAVLIST = "FAV-LIST";
    public static final String DECINDEX = "DEC-INDEX";

    private static AppMain mApp;
    private static final String TAG = "AppMain";
    public static ArrayMap<String, ArrayList<Channel>> kindVals;
    public static ArrayList<Kind> kindKeys;
    public static Channel curChal;
    public static int curChalIndex;
    public static int selChalIndex;
    public static int selKindIndex;
    public static int kindIndex;
    public static int kindNum;
    public static int chalNum;
    public static Context getAppCtx() {
        return mApp;
    }
    public static Resources getAppRes() {
        return mApp.getResources();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // mApp is assigned before the early return, so getAppCtx and getAppRes also work when init
        // is skipped. Before onCreate runs, getAppCtx returns null and getAppRes throws a
        // NullPointerException.
        mApp = this;
        if (Bootstrapper.shouldSkipInit(this)) {
            return;
        }
        Bootstrapper.install(this);

        UMConfigure.init(this, UMConfigure.DEVICE_TYPE_BOX, null);
        UMConfigure.setEncryptEnabled(true);
    }

    /**
     * Joins the arguments in order with no separator. For example, toSer("CUR-", "KIND") returns
     * "CUR-KIND".
     */
    public static String toSer(String... tmps) {
        StringBuilder sb = new StringBuilder();
        sb.setLength(0);
        for (String i : tmps) {
            sb.append(i);
        }
        return sb.toString();
    }

    private static void enabledStrictMode() {
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                .detectAll()
                .penaltyLog()
                .penaltyDeath()
                .build());
    }


}
