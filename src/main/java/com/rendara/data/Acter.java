/*
 * Base for a device activation client: it holds app and client credentials, session flags and
 * listeners, and turns a named method into a signed JSON request sent to a list of hosts. Callers
 * must run init first, which checks the arguments and creates the task pool and the login and
 * heart parsers that most other members rely on. Subclasses supply the heartbeat, activation,
 * payment, speed and update behaviour and report through the listeners. release tears this state
 * down and clears inited so init can run again.
 */
package com.rendara.data;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.rendara.callback.ActListener;
import com.rendara.callback.SpeedListener;
import com.rendara.callback.TokenListener;
import com.rendara.handler.HeartParser;
import com.rendara.handler.LoginParser;
import com.rendara.utils.MLog;
import com.rendara.utils.OKHttpUtils;
import com.rendara.utils.VAL;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class Acter {
    private static final String TAG = Acter.class.getSimpleName();
    public String cliID;
    public String cliPS;
    public String cliMac;
    public String sn;
    public String providerStr;
    public String confName;
    public String hostStr;
    public String appID;
    public String appKEY;
    public String appPckName;
    public String expire;
    public String infoStr;
    public String tokenStr;

    /**
     * release resets all of these flags except isAct and showTipsF; inited is changed only by init
     * and release.
     */
    public boolean downloadOK;
    public boolean downloading;
    public boolean acting;
    public boolean inited;
    public boolean isAct;
    public boolean isLogin;
    public boolean needPay;
    public boolean showTipsF;
    public int devType;
    public SpeedListener onSpeedListener;
    public ActListener onActListener;
    public TokenListener onTokenListener;
    /**
     * Holds the netGate argument given to init, which is not validated, so it may be null or
     * empty.
     */
    public String txtImgTAG;

    /**
     * Both parsers are built by init with a reference to this object and are released and nulled
     * by release; getUrlVal uses loginParser without a null check, so it needs init first.
     */
    protected LoginParser loginParser;
    protected HeartParser heartParser;

    /**
     * Fixed pool of five threads made by init; shutdownNow in release interrupts running tasks and
     * drops queued ones.
     */
    protected ExecutorService taskPool;
    public Context context;

    static {
        // fully qualified: this package has its own System class
        java.lang.System.loadLibrary("cylib");
    }

    public native void ns();

    public native void genGW(String netGate);

    /**
     * getOthMethodVal uses element 0 of the returned array as the sign and element 1 as the time.
     */
    public native String[] genS(String method);

    /**
     * 初始化设备
     */
    public void init(Context context, String hostStr, String appID, String appKEY, String appPckName, String confName,
                     String providerStr, String netGate, boolean showTipsF, int devType) {
        // A second call returns here without applying its arguments, so settings can change only
        // after release.
        if (inited) {
            //已初始化
            return;
        }
        // netGate is not among the checked arguments; a null context or any other empty string
        // aborts before any state is touched.
        if (context == null || TextUtils.isEmpty(hostStr) || TextUtils.isEmpty(appID) || TextUtils.isEmpty(appKEY) ||
                TextUtils.isEmpty(appPckName) || TextUtils.isEmpty(confName) || TextUtils.isEmpty(providerStr)) {
            throw new IllegalArgumentException("one or more argments null");
        }
        // devType must equal one of the two VAL constants; any other value throws.
        if (devType != VAL.TYPE_DEV_DEALER && devType != VAL.TYPE_DEV_OEM) {
            throw new IllegalArgumentException("you are lie");
        }

        // inited is set before the fields and parsers, so a retry returns at the guard above even
        // if a parser constructor throws.
        inited = true;
        this.context = context;
        taskPool = Executors.newFixedThreadPool(5);
        this.showTipsF = showTipsF;

        this.hostStr = hostStr;
        this.appID = appID;
        this.appKEY = appKEY;
        this.appPckName = appPckName;
        this.confName = confName;
        this.providerStr = providerStr;
        this.txtImgTAG = netGate;
        this.devType = devType;

        // Parsers are created last, so the object they receive already has every field above
        // assigned.
        loginParser = new LoginParser(this);
        heartParser = new HeartParser(this);
    }

    public abstract void startHeart();

    public abstract void stopHeart();

    public abstract void actDev(final boolean forceRenew);

    protected abstract boolean readUserInfo();

    protected abstract void writeUserInfo();

    public abstract void startUpdateSpeed();

    public abstract void stopUpdateSpeed();

    public abstract void pay(final String cardSn, final String cardPwd);

    public abstract void downloadUpdate();

    public boolean isAct() {
        return isAct;
    }

    public boolean isLogin() {
        return isLogin;
    }

    public boolean isNeedPay() {
        return needPay;
    }

    public void setNeedPay(boolean needPay) {
        this.needPay = needPay;
    }

    public void release() {
        // Native state is released first, then the pool and the parsers; with the parsers nulled,
        // getHost and getNonInnerHost return empty strings afterwards.
        releaseNative();
        if (taskPool != null) {
            taskPool.shutdownNow();
            taskPool = null;
        }
        if (loginParser != null) {
            loginParser.release();
            loginParser = null;
        }
        if (heartParser != null) {
            heartParser.release();
            heartParser = null;
        }
        context = null;
        cliID = null;
        cliPS = null;
        cliMac = null;
        sn = null;
        infoStr = null;
        downloadOK = false;
        downloading = false;
        acting = false;
        // Clearing inited lets a later init call run again with new arguments.
        inited = false;
        isLogin = false;
        needPay = false;
        onActListener = null;

        appPckName = null;
        context = null;
        providerStr = null;
        hostStr = null;

        onSpeedListener = null;
        onTokenListener = null;
    }

    public native void releaseNative();

    public void setOnActListener(ActListener onActListener) {
        this.onActListener = onActListener;
    }

    public void setOnSpeedListener(SpeedListener onSpeedListener) {
        this.onSpeedListener = onSpeedListener;
    }

    public void setOnTokenListener(TokenListener onTokenListener) {
        this.onTokenListener = onTokenListener;
    }

    protected void showTips(String tipsMsg) {
        // Tips go out through onAct only when showTipsF was set in init, with the current isLogin
        // value as the success flag.
        if (!showTipsF) {
            return;
        }
        if (onActListener != null) {
            onActListener.onAct(isLogin, tipsMsg);
        }
    }

    /**
     * Builds a request for methodName that carries the client id, password, sn and token, plus a
     * system block with appID and version V1. It signs the request, serializes it and posts it
     * through getUrlVal, returning the first non-empty reply, or null or empty when every host
     * fails.
     */
    public String getOthMethodVal(String methodName) {
        REGCls regCls = new REGCls();
        // Gson versioning 1.3 drops any request fields marked @Since above 1.3 or @Until at or
        // below it.
        Gson gson = new GsonBuilder().setVersion(1.3).create();
        Params param = new Params();
        param.setClient_id(cliID);
        param.setPassword(cliPS);
        param.setSn(sn);
        param.setToken(tokenStr);
        System sys = new System();
        sys.setFrom(appID);
        sys.setVersion("V1");
        regCls.setMethod(methodName);
        regCls.setSystem(sys);
        regCls.setParams(param);
        // genS is called with the same method name that goes into the request, and its two
        // elements fill in sign and time.
        String[] tMD5 = genS(methodName);
        regCls.getSystem().setTime(tMD5[1]);
        regCls.getSystem().setSign(tMD5[0]);
        MLog.d(TAG, String.format("method=%s regCls -> %s", methodName, regCls));
        String regJson = gson.toJson(regCls);
        MLog.d(TAG, String.format("method=%s regJson -> %s", methodName, regJson));
        String urlValStr = getUrlVal(regJson);
        MLog.d(TAG, String.format("method=%s valStr -> %s", methodName, urlValStr));
        return urlValStr;
    }

    /**
     * Makes up to getHostNum attempts and stops at the first non-empty reply. Example: with three
     * hosts whose first two replies are empty, the third reply is returned; with zero hosts the
     * loop never runs and the result is null.
     */
    protected String getUrlVal(String regJson) {
        String valStr = null;
        int hostCount = loginParser.getHostNum();
        boolean tryBackupF = false;
        for (int i = 0; i < hostCount; i++) {
            // The first attempt asks getHost(false); every retry passes true, so which host each
            // retry reaches depends on getHost.
            String hostStr = loginParser.getHost(tryBackupF);
            MLog.d(TAG, "getUrlVal urlStr " + hostStr);
            valStr = OKHttpUtils.getIns().getJsonUrlStr(hostStr, regJson);
            // An empty or null reply counts as failure; when no host answers, the last value,
            // possibly empty, is returned.
            if (TextUtils.isEmpty(valStr)) {
                tryBackupF = true;
                continue;
            } else {
                break;
            }
        }
        return valStr;
    }

    public LoginParser getLoginParser() {
        return loginParser;
    }

    public HeartParser getHeartParser() {
        return heartParser;
    }

    /**
     * Returns an empty string instead of throwing when called before init or after release.
     */
    public String getHost(boolean tryBackup){
        return loginParser == null ? "" : loginParser.getHost(tryBackup);
    }

    public String getNonInnerHost(boolean tryBackup){
        return loginParser == null ? "" :loginParser.getNonInnerHost(tryBackup);
    }
}
