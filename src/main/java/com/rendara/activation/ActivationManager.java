/*
 * Runs a device's activation and login against a remote service and keeps the session alive with
 * background tasks on the inherited taskPool. actDev queues an ActTask. That task reads cached
 * credentials unless re-activating, derives the device ids, calls activate() when the device isn't
 * yet counted as activated, then login(). A successful login persists the credentials, publishes
 * token headers and starts HeartTask. Every request is a REGCls with a method code, a system block
 * (appID, time and sign from genS) and params, serialized by Gson at a chosen version and sent
 * through getUrlVal. HeartTask polls with the token, reports images, notices and app updates to
 * onActListener and can start DownloadTask, while PayTask redeems a card and SpeedTask reports
 * receive throughput each second.
 */
package com.rendara.activation;

import android.content.Context;
import android.net.TrafficStats;
import android.text.TextUtils;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.rendara.R;
import com.rendara.data.Acter;
import com.rendara.data.Params;
import com.rendara.data.REGCls;
import com.rendara.handler.ActParser;
import com.rendara.handler.PayParser;
import com.rendara.utils.MLog;
import com.rendara.utils.OKHttpUtils;
import com.rendara.utils.Utils;
import com.rendara.utils.VAL;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

import okhttp3.ResponseBody;

/**
 * State such as cliID, cliPS, sn, cliMac, tokenStr and the parsers lives in Acter, and the nested
 * tasks read and write it from pool threads through a weak reference to this manager; a task that
 * finds the manager collected simply returns.
 */
public class ActivationManager extends Acter {
    private static final String TAG = "ActivationManager";
    /**
     * heartTask and heartFuture are set and cleared together: stop() ends the loop at its next
     * check and cancel(true) interrupts a pending sleep.
     */
    private HeartTask heartTask;
    private Future<?> heartFuture;
    private Future<?> speedFuture;
    private SpeedTask speedTask;
    /**
     * One map instance is reused: each token refresh clears and refills it and hands the same map
     * to onTokenListener, so a listener that keeps it sees later contents.
     */
    private Map<String, String> headers;

    @Override
    public void init(Context context, String hostStr, String appID, String appKEY, String appPckName, String confName, String providerStr, String netGate, boolean showTipsF, int devType) {
        super.init(context, hostStr, appID, appKEY, appPckName, confName, providerStr, netGate, showTipsF, devType);
        // Created here rather than at declaration, so the map writes in login and HeartTask depend
        // on init having run first.
        this.headers = new HashMap<>();
    }

    @Override
    public void actDev(boolean reActivate) {
        if (!this.inited) {
            throw new IllegalArgumentException("must first call init method");
        }
        MLog.d(TAG, String.format("actDev acting=%b isAct=%b isLogin=%b", this.acting, this.isAct, this.isLogin));
        // Skips while a pass is running, and also when already activated and logged in unless
        // reActivate forces a new pass; isAct=true, isLogin=true, reActivate=false returns at
        // once.
        if (this.acting || (this.isAct && this.isLogin && !reActivate)) {
            return;
        }
        // acting is set on the caller thread before the task is queued, so a second call before
        // the task starts is also skipped; ActTask clears it when it finishes or finds no network.
        this.acting = true;
        this.taskPool.execute(new ActTask(reActivate, this));
    }

    @Override
    public void stopHeart() {
        // The task flag is cleared first so the loop exits at its next check; cancel(true) then
        // wakes it from Thread.sleep, and HeartTask catches that interrupt and rechecks running.
        if (this.heartTask != null) {
            this.heartTask.stop();
            this.heartTask = null;
        }
        if (this.heartFuture != null) {
            this.heartFuture.cancel(true);
            this.heartFuture = null;
        }
    }

    @Override
    public void startHeart() {
        // Any earlier heartbeat is stopped first; the new task copies tokenStr now, and later
        // tokens reach it only through heartbeat replies.
        stopHeart();
        this.heartTask = new HeartTask(this.tokenStr, this);
        this.heartFuture = this.taskPool.submit(this.heartTask);
    }

    @Override
    public void downloadUpdate() {
        // Requires an update flagged by the last heartbeat and no download running or already
        // finished; downloadOK stays true after a success, so no code here starts another download
        // afterwards.
        if (!this.heartParser.isUpdateApp() || this.downloading || this.downloadOK) {
            return;
        }
        // The task gets the update string as the parser holds it; a relative path is resolved
        // inside DownloadTask.
        this.taskPool.execute(new DownloadTask(this.heartParser.getUpdateStr(), this));
    }

    @Override
    public void pay(String cardSn, String cardPwd) {
        // No guard: each call queues its own PayTask, and the outcome arrives through
        // onActListener.onPay.
        this.taskPool.execute(new PayTask(this, cardSn, cardPwd));
    }

    @Override
    public void startUpdateSpeed() {
        // The null check keeps a second call from starting another sampler; stopUpdateSpeed resets
        // speedTask so sampling can start again.
        if (this.speedTask == null) {
            this.speedTask = new SpeedTask(this);
            this.speedFuture = this.taskPool.submit(this.speedTask);
        }
    }

    @Override
    public void stopUpdateSpeed() {
        if (this.speedTask != null) {
            this.speedTask.stop();
            this.speedTask = null;
            // speedFuture is non-null only alongside speedTask, so it is cancelled inside the same
            // check; cancel(true) interrupts the one-second sleep.
            this.speedFuture.cancel(true);
            this.speedFuture = null;
        }
    }

    /**
     * Sends method 1-1-1 with device id and sn under Gson version 1.0 and turns the first parsed
     * entry into isAct and needPay; infoStr is refreshed on every path for the tips and listener.
     */
    public void activate() {
        REGCls regCls = new REGCls();
        Params params = new Params();
        params.setDevice_id(this.cliMac);
        params.setSn(this.sn);
        // genS yields the sign at index 0 and the time at index 1, the same layout every request
        // in this class uses.
        String[] t_s = genS("1-1-1");
        com.rendara.data.System system = new com.rendara.data.System();
        system.setFrom(this.appID);
        system.setVersion("V1");
        system.setTime(t_s[1]);
        system.setSign(t_s[0]);
        regCls.setMethod("1-1-1");
        regCls.setSystem(system);
        regCls.setParams(params);
        MLog.d(TAG, String.format("act regCls -> %s", regCls));
        String regJson = new GsonBuilder().setVersion(1.0d).create().toJson(regCls);
        MLog.d(TAG, "act regJson = " + regJson);
        String valStr = getUrlVal(regJson);
        MLog.d(TAG, "act valStr = " + valStr);
        // An empty reply leaves isAct as ActTask set it and records only the device id, with
        // dashes for code and message.
        if (TextUtils.isEmpty(valStr)) {
            this.infoStr = this.context.getString(R.string.no_act_tips, this.cliMac, "-", "-");
            return;
        }
        ActParser parser = new ActParser();
        SparseArray<String> out = parser.parse(valStr);
        int dataNum = out.size();
        MLog.d(TAG, String.format("dataNum = %d", dataNum));
        if (dataNum > 0) {
            // Entry 0 is compared as a string code: 0, 10012, 10017 and 10020 count as activated,
            // 10016 clears isAct and asks for payment, and any other code clears isAct without
            // touching needPay.
            switch (out.get(0)) {
                case "0":
                case "10012":
                case "10017":
                case "10020":
                    this.isAct = true;
                    this.needPay = false;
                    MLog.d(TAG, "act ok");
                    break;
                case "10016":
                    this.needPay = true;
                    this.isAct = false;
                    break;
                default:
                    this.isAct = false;
                    break;
            }
        }
        // Entries 0 and 1 fill the tip's code and message slots; a reply parsed to a single entry,
        // say 10016, shows 10016 and a dash.
        this.infoStr = this.context.getString(R.string.no_act_tips, this.cliMac, dataNum > 0 ? out.get(0) : "-", dataNum > 1 ? out.get(1) : "-");
        out.clear();
    }

    /**
     * Requests method 1-1-2. A device with no stored pair sends only sn under version 1.1, while
     * cached or earlier returned credentials are added and sent under 1.2.
     */
    private void login() {
        double version;
        REGCls regCls = new REGCls();
        Params params = new Params();
        params.setSn(this.sn);
        if (TextUtils.isEmpty(this.cliID) || TextUtils.isEmpty(this.cliPS)) {
            version = 1.1d;
        } else {
            version = 1.2d;
            params.setClient_id(this.cliID);
            params.setPassword(this.cliPS);
        }
        String[] t_s = genS("1-1-2");
        com.rendara.data.System system = new com.rendara.data.System();
        system.setFrom(this.appID);
        system.setVersion("V1");
        system.setTime(t_s[1]);
        system.setSign(t_s[0]);
        regCls.setMethod("1-1-2");
        regCls.setSystem(system);
        regCls.setParams(params);
        MLog.d(TAG, String.format("login regCls -> %s", regCls));
        // GsonBuilder.setVersion excludes fields whose @Since is above the given value, so 1.1 and
        // 1.2 can serialize different sets of Params fields.
        String regJson = new GsonBuilder().setVersion(version).create().toJson(regCls);
        MLog.d(TAG, "login regJson = " + regJson);
        String valStr = getUrlVal(regJson);
        MLog.d(TAG, "login valStr = " + valStr);
        // With no reply isLogin is cleared, while needPay and the held credentials stay as they
        // were.
        if (TextUtils.isEmpty(valStr)) {
            this.isLogin = false;
            this.infoStr = this.context.getString(R.string.login_tips, this.cliMac, "-", "-");
            MLog.d(TAG, "loginParser -> " + this.loginParser);
            return;
        }
        this.loginParser.parse(valStr);
        int code = this.loginParser.getCode();
        // Codes 0, 10012, 10017 and 10020 log in with needPay cleared; 10016 stays logged out and
        // asks for payment; any other code logs out without touching needPay.
        switch (code) {
            case 0:
            case 10012:
            case 10020:
                this.needPay = false;
                this.isLogin = true;
                MLog.d(TAG, "login ok");
                break;
            case 10016:
                this.needPay = true;
                this.isLogin = false;
                break;
            case 10017:
                this.needPay = false;
                this.isLogin = true;
                MLog.d(TAG, "login ok");
                break;
            default:
                this.isLogin = false;
                break;
        }
        String newCliID = this.loginParser.getCliID();
        String newCliPS = this.loginParser.getCliPS();
        // Returned credentials replace the held ones only when both are present, so a reply
        // carrying just one of them keeps the old pair.
        if (!TextUtils.isEmpty(newCliID) && !TextUtils.isEmpty(newCliPS)) {
            this.cliID = newCliID;
            this.cliPS = newCliPS;
        }
        // Persists right after a successful code, so the file holds whatever cliID and cliPS are
        // at this point.
        if (this.isLogin) {
            writeUserInfo();
            // Headers are republished only when a token is present; key 0 carries cliID and key 1
            // the token.
            if (!TextUtils.isEmpty(this.tokenStr)) {
                this.headers.clear();
                this.headers.put(VAL.HEADER_KEYS[0], this.cliID);
                this.headers.put(VAL.HEADER_KEYS[1], this.tokenStr);
                if (this.onTokenListener != null) {
                    this.onTokenListener.onToken(this.headers);
                }
            }
            // A success code alone is not enough: without both credentials no heartbeat starts and
            // the device is reported as not logged in.
            if (!TextUtils.isEmpty(this.cliID) && !TextUtils.isEmpty(this.cliPS)) {
                startHeart();
            } else {
                this.isLogin = false;
            }
        }
        // The code is shown as a number, and an empty message becomes a dash.
        this.infoStr = this.context.getString(R.string.login_tips, this.cliMac, String.valueOf(this.loginParser.getCode()), TextUtils.isEmpty(this.loginParser.getMsgStr()) ? "-" : this.loginParser.getMsgStr());
        MLog.d(TAG, "loginParser -> " + this.loginParser);
    }

    @Override
    protected void writeUserInfo() {
        boolean isFOK;
        StringBuilder sb = new StringBuilder();
        File cf = new File(Utils.getRootPath(this.context), this.confName);
        if (cf.exists()) {
            cf.delete();
        }
        FileOutputStream fout = null;
        try {
            try {
                fout = new FileOutputStream(cf);
                // StringBuilder writes a null field as the text null, which readUserInfo later
                // rejects for cliID and cliPS.
                sb.append(this.cliID).append("\n").append(this.cliPS).append("\n").append(this.sn).append("\n").append(this.cliMac);
                fout.write(sb.toString().getBytes());
                fout.flush();
                try {
                    fout.close();
                } catch (Exception e1) {
                }
                // Markers are created only after a successful write; a failed write creates none
                // and leaves any earlier ones in place.
                isFOK = true;
            } catch (Exception e) {
                isFOK = false;
                if (fout != null) {
                    try {
                        fout.close();
                    } catch (Exception e2) {
                    }
                }
            }
            if (isFOK) {
                // marker files next to the config: one named after the file's hash, one after its timestamp
                String md5Str = Utils.enF(cf.getAbsolutePath());
                if (!TextUtils.isEmpty(md5Str)) {
                    sb.setLength(0);
                    // The builder is reset to rootPath, separator and a dot, and that length is
                    // remembered so both marker names share the same hidden-file prefix.
                    sb.append(Utils.getRootPath(this.context)).append(File.separator).append(".");
                    int len = sb.length();
                    sb.append(md5Str);
                    File md5File = new File(sb.toString());
                    if (!md5File.exists()) {
                        try {
                            md5File.createNewFile();
                        } catch (Exception e3) {
                        }
                    }
                    // Truncating back to len swaps the hash for the file's lastModified
                    // milliseconds, giving the second marker name.
                    sb.setLength(len);
                    File timeFile = new File(sb.append(cf.lastModified()).toString());
                    if (!timeFile.exists()) {
                        try {
                            timeFile.createNewFile();
                        } catch (Exception e4) {
                        }
                    }
                }
            }
        } catch (Throwable th) {
            // Anything not caught as an Exception, such as an Error, still closes the stream
            // before being rethrown.
            if (fout != null) {
                try {
                    fout.close();
                } catch (Exception e5) {
                }
            }
            throw th;
        }
    }

    @Override
    protected boolean readUserInfo() {
        boolean isOK = true;
        StringBuilder sb = new StringBuilder();
        FileInputStream fin = null;
        try {
            try {
                sb.append(Utils.getRootPath(this.context)).append(File.separator);
                int len = sb.length();
                sb.append(this.confName);
                String filePath = sb.toString();
                // The hash marker is checked first and the lastModified marker only if that one is
                // missing, so either one is enough.
                String md5Str = Utils.enF(filePath);
                boolean md5ok = false;
                if (!TextUtils.isEmpty(md5Str)) {
                    sb.setLength(len);
                    sb.append(".").append(md5Str);
                    if (new File(sb.toString()).exists()) {
                        md5ok = true;
                    }
                }
                File file = new File(filePath);
                if (!md5ok) {
                    sb.setLength(len);
                    if (new File(sb.append(".").append(file.lastModified()).toString()).exists()) {
                        md5ok = true;
                    }
                }
                // Without a marker the fields are left untouched and false is returned; ActTask
                // then clears the credentials and derives fresh ids.
                if (!md5ok) {
                    return false;
                }
                fin = new FileInputStream(file);
                byte[] out = new byte[fin.available()];
                fin.read(out);
                String content = new String(out);
                String[] sarr = content.split("\n");
                // String.split drops trailing empty strings, so a file whose last value is empty
                // yields three parts and is rejected like any count other than four.
                if (sarr != null && sarr.length == 4) {
                    this.cliID = sarr[0];
                    this.cliPS = sarr[1];
                    this.sn = sarr[2];
                    this.cliMac = sarr[3];
                    if (TextUtils.isEmpty(this.cliID) || TextUtils.isEmpty(this.cliPS) || TextUtils.isEmpty(this.sn) || TextUtils.isEmpty(this.cliMac)) {
                        isOK = false;
                    } else if (this.cliID.equals("null") || this.cliPS.equals("null")) {
                        isOK = false;
                    }
                } else {
                    isOK = false;
                }
                // On any rejection all four fields are nulled together, so a partly valid file
                // never leaves mixed values behind.
                if (!isOK) {
                    this.cliID = null;
                    this.cliPS = null;
                    this.sn = null;
                    this.cliMac = null;
                }
                try {
                    fin.close();
                } catch (Exception e) {
                }
                return isOK;
            } catch (Exception e2) {
                if (fin != null) {
                    try {
                        fin.close();
                    } catch (Exception e3) {
                    }
                }
                // Read errors are reported as a cache miss rather than propagated.
                return false;
            }
        } catch (Throwable th) {
            if (fin != null) {
                try {
                    fin.close();
                } catch (Exception e4) {
                }
            }
            throw th;
        }
    }

    @Override
    public String getOthMethodVal(String method) {
        REGCls regCls = new REGCls();
        Gson gson = new GsonBuilder().setVersion(1.3d).create();
        Params params = new Params();
        params.setClient_id(this.cliID);
        params.setPassword(this.cliPS);
        params.setSn(this.sn);
        params.setToken(this.tokenStr);
        com.rendara.data.System system = new com.rendara.data.System();
        system.setFrom(this.appID);
        system.setVersion("V1");
        regCls.setMethod(method);
        regCls.setSystem(system);
        regCls.setParams(params);
        String[] t_s = genS(method);
        regCls.getSystem().setTime(t_s[1]);
        regCls.getSystem().setSign(t_s[0]);
        MLog.d(TAG, String.format("method=%s regCls -> %s", method, regCls));
        String regJson = gson.toJson(regCls);
        MLog.d(TAG, String.format("method=%s regJson -> %s", method, regJson));
        String result = getUrlVal(regJson);
        MLog.d(TAG, String.format("method=%s valStr -> %s", method, result));
        return result;
    }

    @Override
    public void release() {
        // Stops the heartbeat and speed sampler after the inherited release; both stop methods
        // return at once when no task is held.
        super.release();
        stopHeart();
        stopUpdateSpeed();
    }

    /**
     * Carries out one activation pass for actDev; isAuto holds actDev's reActivate flag, and when
     * it is true the cache file is skipped so ids are derived anew.
     */
    private static class ActTask implements Runnable {
        private final boolean isAuto;
        private final WeakReference<ActivationManager> activationManagerWeakReference;

        public ActTask(boolean isAuto, ActivationManager activationManager) {
            this.isAuto = isAuto;
            this.activationManagerWeakReference = new WeakReference<>(activationManager);
        }

        @Override
        public void run() {
            boolean cached = false;
            ActivationManager activationManager = this.activationManagerWeakReference.get();
            if (activationManager == null) {
                return;
            }
            // Without network the pass ends with acting cleared and no listener call, so callers
            // hear nothing until actDev is called again.
            if (!Utils.isNetAvailable(activationManager.context)) {
                MLog.e(ActivationManager.TAG, "network err, exit");
                activationManager.acting = false;
                return;
            }
            activationManager.loginParser.initData();
            // Non-OEM devices are treated as already activated, so only OEM devices send
            // activate(); both kinds then go on to login.
            activationManager.isAct = activationManager.devType != VAL.TYPE_DEV_OEM;
            activationManager.isLogin = false;
            if (!this.isAuto) {
                cached = activationManager.readUserInfo();
            }
            // Logs show the password only as *** when one is held.
            MLog.d(ActivationManager.TAG, String.format("read cache cliID=%s cliPS=%s cliMac=%s", activationManager.cliID, activationManager.cliPS == null ? null : "***", activationManager.cliMac));
            // Derives ids when no valid cache was loaded: OEM devices use Utils.getOemID and
            // others Utils.getDevID, and sn normally copies that id, except that one package name
            // hands the id to genGW instead.
            if (!cached) {
                activationManager.cliID = null;
                activationManager.cliPS = null;
                if (activationManager.devType == VAL.TYPE_DEV_OEM) {
                    activationManager.cliMac = Utils.getOemID(activationManager.context);
                    if (activationManager.appPckName.equals("com.GuavaTv")) {
                        activationManager.genGW(activationManager.cliMac);
                    } else {
                        activationManager.sn = activationManager.cliMac;
                    }
                } else {
                    activationManager.cliMac = Utils.getDevID(activationManager.context);
                    activationManager.sn = activationManager.cliMac;
                }
                MLog.d(ActivationManager.TAG, String.format("new cliID=%s cliPS=%s cliMac=%s", activationManager.cliID, activationManager.cliPS == null ? null : "***", activationManager.cliMac));
            }
            // activate() runs only while isAct is false and login() only if isAct is true
            // afterwards, so a failed activation skips login and reports the infoStr from
            // activate().
            if (!activationManager.isAct) {
                activationManager.activate();
                MLog.d(ActivationManager.TAG, String.format("acted act=%b cliID=%s cliPS=%s cliMac=%s", activationManager.isAct, activationManager.cliID, activationManager.cliPS == null ? null : "***", activationManager.cliMac));
            }
            if (activationManager.isAct) {
                activationManager.login();
                MLog.d(ActivationManager.TAG, String.format("logined login=%b cliID=%s cliPS=%s cliMac=%s", activationManager.isLogin, activationManager.cliID, activationManager.cliPS == null ? null : "***", activationManager.cliMac));
            }
            // Tips are shown only on failure, but the listener is told every time, with the login
            // result and the latest infoStr.
            if (!activationManager.isLogin) {
                activationManager.showTips(activationManager.infoStr);
            }
            if (activationManager.onActListener != null) {
                activationManager.onActListener.onAct(activationManager.isLogin, activationManager.infoStr);
            }
            // acting is cleared last, so actDev stays blocked until listeners have been notified.
            activationManager.acting = false;
        }
    }

    /**
     * Polls method 1-1-3 until stopped or until a reply calls for a restart, sleeping between
     * polls for the duration the parser last holds.
     */
    private static class HeartTask implements Runnable {
        private boolean running;
        private String token;
        private final WeakReference<ActivationManager> activationManagerWeakReference;

        public HeartTask(String token, ActivationManager activationManager) {
            // The token passed here seeds the request; it is replaced only when a success reply
            // leaves a non-empty tokenStr.
            this.token = token;
            this.activationManagerWeakReference = new WeakReference<>(activationManager);
        }

        public void stop() {
            this.running = false;
        }

        @Override
        public void run() {
            ActivationManager activationManager = this.activationManagerWeakReference.get();
            if (activationManager == null) {
                return;
            }
            this.running = true;
            // The request object is built once and reused; each pass refreshes only time, sign
            // and, on success, the token.
            REGCls regCls = new REGCls();
            Gson gson = new GsonBuilder().setVersion(1.3d).create();
            Params params = new Params();
            params.setClient_id(activationManager.cliID);
            params.setPassword(activationManager.cliPS);
            params.setSn(activationManager.sn);
            params.setToken(this.token);
            com.rendara.data.System system = new com.rendara.data.System();
            system.setFrom(activationManager.appID);
            system.setVersion("V1");
            regCls.setMethod("1-1-3");
            regCls.setSystem(system);
            regCls.setParams(params);
            while (this.running) {
                String[] t_s = activationManager.genS("1-1-3");
                regCls.getSystem().setTime(t_s[1]);
                regCls.getSystem().setSign(t_s[0]);
                MLog.d(ActivationManager.TAG, String.format("heart regCls -> %s", regCls));
                String regJson = gson.toJson(regCls);
                MLog.d(ActivationManager.TAG, "heart regJson = " + regJson);
                String valStr = activationManager.getUrlVal(regJson);
                MLog.d(ActivationManager.TAG, "heart valStr = " + valStr);
                // A missing reply is treated like a rejected code: both set the restart flag
                // handled below.
                if (TextUtils.isEmpty(valStr)) {
                    activationManager.heartParser.setRestart(true);
                    MLog.d(ActivationManager.TAG, "heart don't get content, restart");
                } else {
                    activationManager.heartParser.parse(valStr);
                    MLog.d(ActivationManager.TAG, "heartParser -> " + activationManager.heartParser);
                    int code = activationManager.heartParser.getCode();
                    switch (code) {
                        case 0:
                        case 10012:
                        case 10017:
                        case 10020:
                            // On a success code the newest tokenStr goes into the next request and
                            // into the shared headers, and onTokenListener gets that same map.
                            if (!TextUtils.isEmpty(activationManager.tokenStr)) {
                                regCls.getParams().setToken(activationManager.tokenStr);
                                activationManager.headers.clear();
                                activationManager.headers.put(VAL.HEADER_KEYS[0], activationManager.cliID);
                                activationManager.headers.put(VAL.HEADER_KEYS[1], activationManager.tokenStr);
                                if (activationManager.onTokenListener != null) {
                                    activationManager.onTokenListener.onToken(activationManager.headers);
                                }
                            }
                            break;
                        default:
                            activationManager.heartParser.setRestart(true);
                            break;
                    }
                }
                // A restart marks the device logged out, queues an activation pass without
                // reActivate, then calls stopHeart, which stops whichever HeartTask the manager
                // holds; this path does not sleep.
                if (activationManager.heartParser.isRestart()) {
                    MLog.e(ActivationManager.TAG, "heart time err, need restart");
                    activationManager.isLogin = false;
                    activationManager.actDev(false);
                    activationManager.stopHeart();
                } else {
                    // Each update flag is reset before its listener call, so an image or notice
                    // set is delivered once per change the parser reports.
                    if (activationManager.heartParser.isUpdateImg()) {
                        MLog.d(ActivationManager.TAG, "img have update");
                        activationManager.heartParser.resetUpdateImg();
                        if (activationManager.onActListener != null) {
                            activationManager.onActListener.onImg(activationManager.heartParser.getImgArr());
                        }
                    }
                    if (activationManager.heartParser.isUpdateNotice()) {
                        MLog.d(ActivationManager.TAG, "notice have update");
                        activationManager.heartParser.resetUpdateNotice();
                        if (activationManager.onActListener != null) {
                            activationManager.onActListener.onInfo(activationManager.heartParser.getNoticeArr(), activationManager.heartParser.getNoticeTimeArr());
                        }
                    }
                    if (activationManager.heartParser.isUpdateApp()) {
                        // Repeats downloadUpdate's guard; while a download runs or after one
                        // succeeded, the update flag stays set and this branch does nothing.
                        if (!activationManager.downloadOK && !activationManager.downloading) {
                            String urlStr = activationManager.heartParser.getUpdateStr();
                            if (!urlStr.startsWith("http://") && !urlStr.startsWith("https://")) {
                                String mainHost = activationManager.loginParser.getHost(false);
                                int ind = mainHost.indexOf("/api");
                                if (ind >= 0) {
                                    mainHost = mainHost.substring(0, ind);
                                }
                                urlStr = String.format("%s%s", mainHost, urlStr);
                            }
                            MLog.d(ActivationManager.TAG, "app have update " + urlStr);
                            activationManager.downloadUpdate();
                        }
                    }
                    MLog.d(ActivationManager.TAG, String.format("heart time ok, sleep %d", activationManager.heartParser.getDuration()));
                    try {
                        // Sleeps getDuration() milliseconds; an interrupt from stopHeart's
                        // cancel(true) is caught and the loop then rechecks running.
                        Thread.sleep(activationManager.heartParser.getDuration());
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            MLog.d(ActivationManager.TAG, "HeartTask over");
        }
    }

    /**
     * Downloads the update file into the root path, then hands it to onActListener.onUpdate once
     * Utils.checkApkFOK accepts it and the size matches.
     */
    private static class DownloadTask implements Runnable {
        String url;
        private final WeakReference<ActivationManager> activationManagerWeakReference;

        @Override
        public void run() {
            if (TextUtils.isEmpty(this.url)) {
                return;
            }
            ActivationManager activationManager = this.activationManagerWeakReference.get();
            if (activationManager == null) {
                return;
            }
            MLog.d(ActivationManager.TAG, String.format("downloadUrl = %s", this.url));
            activationManager.downloading = true;
            FileOutputStream fout = null;
            InputStream input = null;
            String filePath = null;
            ResponseBody body = null;
            long contentLength = 0;
            try {
                // The name is taken from the last slash onward, so repeated downloads of the same
                // URL target the same file, which is deleted first below.
                String fileName = this.url.substring(this.url.lastIndexOf("/"));
                String rootPath = Utils.getRootPath(activationManager.context);
                filePath = new StringBuffer().append(rootPath).append(File.separator).append(fileName).toString();
                File file = new File(filePath);
                if (file.exists()) {
                    file.delete();
                }
                // Copies in 512000-byte chunks; read returning -1 at end of stream, or 0, ends the
                // copy.
                byte[] buf = new byte[512000];
                // A relative update path is joined to the main host cut before /api; for a host
                // ending in /api/v1 and a path /app.apk, the part before /api is followed by
                // /app.apk.
                if (!this.url.startsWith("http://") && !this.url.startsWith("https://")) {
                    String mainHost = activationManager.loginParser.getHost(false);
                    int ind = mainHost.indexOf("/api");
                    this.url = String.format("%s%s", ind >= 0 ? mainHost.substring(0, ind) : mainHost, this.url);
                }
                body = OKHttpUtils.getIns().pUrl(this.url).body();
                input = body.byteStream();
                fout = new FileOutputStream(file);
                // OkHttp reports -1 when the server sends no length, which the size check below
                // accepts.
                contentLength = body.contentLength();
                while (true) {
                    int read = input.read(buf);
                    if (read <= 0) {
                        break;
                    }
                    fout.write(buf, 0, read);
                }
                fout.flush();
                activationManager.downloadOK = true;
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure in URL handling, network or file writing lands here with downloadOK
                // false, so a later heartbeat can try again.
                activationManager.downloadOK = false;
            } finally {
                if (fout != null) {
                    try {
                        fout.close();
                    } catch (Exception e2) {
                    }
                }
                if (input != null) {
                    try {
                        input.close();
                    } catch (Exception e3) {
                    }
                }
                if (body != null) {
                    try {
                        body.close();
                    } catch (Exception e4) {
                    }
                }
            }
            // The app-update flag is cleared only after a good download that Utils.checkApkFOK
            // accepts; onUpdate then fires only when the file length equals the announced length
            // or none was sent, e.g. 5000000 announced and 5000000 on disk.
            if (activationManager.downloadOK && Utils.checkApkFOK(activationManager.context, filePath)) {
                activationManager.heartParser.setUpdateApp(false);
                File apkFile = new File(filePath);
                if (apkFile.exists() && (contentLength < 0 || apkFile.length() == contentLength) && activationManager.onActListener != null) {
                    activationManager.onActListener.onUpdate(apkFile, "");
                }
            }
            // Cleared at the end, which reopens the guards in downloadUpdate and HeartTask.
            activationManager.downloading = false;
        }

        public DownloadTask(String url, ActivationManager activationManager) {
            this.url = url;
            this.activationManagerWeakReference = new WeakReference<>(activationManager);
        }
    }

    /**
     * Sends method 1-1-6 with the card serial and password plus the held credentials and token
     * under Gson version 1.4, and reports the outcome through onPay.
     */
    private static class PayTask implements Runnable {
        private String cardSn;
        private String cardPwd;
        private final WeakReference<ActivationManager> activationManagerWeakReference;

        public PayTask(ActivationManager activationManager, String cardSn, String cardPwd) {
            this.cardSn = cardSn;
            this.cardPwd = cardPwd;
            this.activationManagerWeakReference = new WeakReference<>(activationManager);
        }

        @Override
        public void run() {
            ActivationManager activationManager = this.activationManagerWeakReference.get();
            if (activationManager == null) {
                return;
            }
            REGCls regCls = new REGCls();
            Gson gson = new GsonBuilder().setVersion(1.4d).create();
            Params params = new Params();
            params.setClient_id(activationManager.cliID);
            params.setPassword(activationManager.cliPS);
            params.setSn(activationManager.sn);
            params.setToken(activationManager.tokenStr);
            params.setCard_sn(this.cardSn);
            params.setCard_pwd(this.cardPwd);
            com.rendara.data.System system = new com.rendara.data.System();
            system.setFrom(activationManager.appID);
            system.setVersion("V1");
            regCls.setMethod("1-1-6");
            regCls.setSystem(system);
            regCls.setParams(params);
            String[] t_s = activationManager.genS("1-1-6");
            regCls.getSystem().setTime(t_s[1]);
            regCls.getSystem().setSign(t_s[0]);
            String regJson = gson.toJson(regCls);
            MLog.d(ActivationManager.TAG, String.format("PayTask regJson -> %s", regJson));
            String valStr = activationManager.getUrlVal(regJson);
            MLog.d(ActivationManager.TAG, String.format("PayTask valStr -> %s", valStr));
            PayParser parser = new PayParser();
            parser.parse(valStr);
            // Success is judged only by the reply message matching the localized pay_success text;
            // an empty or differently worded message counts as failure.
            boolean isOK = !TextUtils.isEmpty(parser.getMsg()) && parser.getMsg().equals(activationManager.context.getString(R.string.pay_success));
            if (activationManager.onActListener != null) {
                activationManager.onActListener.onPay(isOK, null);
            }
            parser.release();
        }
    }

    /**
     * Samples the device's total received bytes about once a second and sends a formatted rate
     * string to onSpeedListener until stopped.
     */
    private static class SpeedTask implements Runnable {
        /**
         * Both fields are volatile because stop() runs on another thread than the loop that reads
         * them.
         */
        private volatile boolean running;
        private volatile ActivationManager activationManager;

        public SpeedTask(ActivationManager activationManager) {
            this.activationManager = activationManager;
        }

        public void stop() {
            this.activationManager = null;
            this.running = false;
        }

        @Override
        public void run() {
            // stop() clears the field while the loop may still run: the loop keeps its own reference
            ActivationManager activationManager = this.activationManager;
            if (activationManager == null) {
                return;
            }
            StringBuilder sb = new StringBuilder();
            this.running = true;
            long oldTotal = 0;
            long oldTime = 0;
            while (true) {
                if (!this.running) {
                    break;
                }
                long bs = TrafficStats.getTotalRxBytes();
                long times = System.currentTimeMillis();
                long speed = bs - oldTotal;
                sb.setLength(0);
                // No change in bytes, or no elapsed time, yields an empty string that is still
                // sent to the listener.
                if (speed != 0) {
                    long time = times - oldTime;
                    if (time != 0) {
                        // Bytes per millisecond are integer-divided first, then scaled to KB per
                        // second: 2048000 bytes over 1000 ms gives 2048 then 2000, shown as
                        // 1.95MB/S; 512000 bytes gives 500KB/S; under 1 byte per ms gives 0KB/S.
                        long speed2 = (speed / time) * 1000 / 1024;
                        if (speed2 >= 1000) {
                            DecimalFormat df = new DecimalFormat("#.##");
                            sb.append(df.format(speed2 / 1024.0d));
                            sb.append("MB/S");
                        } else {
                            sb.append(speed2);
                            sb.append("KB/S");
                        }
                    }
                }
                if (activationManager.onSpeedListener != null) {
                    activationManager.onSpeedListener.onSpeed(sb.toString());
                }
                try {
                    Thread.sleep(1000L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The sample is stored after the sleep, so the next difference spans about one
                // second of traffic.
                oldTotal = bs;
                oldTime = times;
            }
            MLog.d(ActivationManager.TAG, "UpdateSpeedTask over");
        }
    }
}
