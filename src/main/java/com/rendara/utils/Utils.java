/*
 * Static helpers for an Android app: checking and installing a downloaded APK, hashing a file with
 * MD5, network state, reading MAC addresses to build device ids, version codes, the current time,
 * dp/px conversion, activity meta-data, writing a text file under the storage root, and posting
 * Handler messages. getDevID and getOemID call getLanMac and getWifiMac, which scan the network
 * interfaces and check each address with jyMac. getWifiMac can switch Wi-Fi on and sleep for up to
 * ten seconds, so anything that calls it blocks.
 */
package com.rendara.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 工具
 *
 */
public class Utils {

    private static final String TAG = "RendaRa/Utils";

    /**
     * 是否需要key
     *
     * @param key
     * @param keys
     * @return
     */
    public static boolean isNeedKey(String key, String... keys) {
        // Linear scan with equals. No keys gives false, and every entry in keys must be non-null.
        boolean need = false;

        for (String k : keys) {
            if (k.equals(key)) {
                need = true;
                break;
            }
        }

        return need;
    }

    /**
     * 验证是否完整APK
     *
     * @param context
     * @param filePath
     * @return
     */
    public static boolean checkApkFOK(Context context, String filePath) {
        boolean f_ok = false;
        try {
            // getPackageArchiveInfo returns null when the file cannot be parsed as a package, so a
            // truncated download gives false.
            f_ok = context.getPackageManager().getPackageArchiveInfo(filePath,
                    PackageManager.GET_ACTIVITIES) != null;
        } catch (Exception ignored) {
        }
        return f_ok;
    }

    /**
     * 获取根目录
     *
     * @param context
     * @return
     */
    public static String getRootPath(Context context) {
        String ret;
        // Uses external storage when it is mounted; otherwise uses the app's private files
        // directory.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) { // 优先保存到SD卡中
            ret = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            ret = context.getFilesDir().getAbsolutePath();
        }
        return ret;
    }

    /**
     * apk安装
     *
     * @param context
     * @param provider
     * @param apkF
     */
    public static void installAPKF(Context context, String provider, File apkF) {
        if (apkF == null) {
            MLog.e(TAG, "apkF null");
            return;
        }
        if (TextUtils.isEmpty(provider)) {
            MLog.e(TAG, "provider null");
            return;
        }
        if (context == null) {
            MLog.e(TAG, "context null");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider
                    .getUriForFile(context, provider, apkF);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); //7.0及以上通过FileProvider授权读取
        } else {
            uri = Uri.fromFile(apkF);
        }
        // NEW_TASK allows starting the installer from a Context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    /**
     * Streams the file into MD5 in 1024-byte chunks. Returns null when the file does not exist or
     * reading fails.
     */
    public static String enF(String p_filepath) {
        File file = new File(p_filepath);
        if (!file.exists())
            return null;
        else {
            String md5;
            FileInputStream inputStream = null;
            try {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                inputStream = new FileInputStream(file);
                byte[] buffer = new byte[1024];
                int len;
                while ((len = inputStream.read(buffer, 0, buffer.length)) != -1) {
                    digest.update(buffer, 0, len);
                }
                BigInteger bigInt = new BigInteger(1, digest.digest());
                // BigInteger drops leading zeros, so a digest starting with byte 0x0a would print
                // only 31 characters; %032x pads it back to 32.
                md5 = String.format("%032x", bigInt); // 补足32位
            } catch (Exception e) {
                e.printStackTrace();
                md5 = null;
            } finally {
                try {
                    if (inputStream != null)
                        inputStream.close();
                } catch (Exception ignored) {
                }
            }
            return md5;
        }

    }

    public static boolean isNetAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null)
            return false;
        else {
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            return info != null && info.isAvailable();
        }
    }

    /**
     * 获取 HardwareAddress as mac address.
     */
    public static String getLanMac() {
        // The first interface whose name starts with "eth" and has a hardware address decides the
        // result. Its MAC is returned if jyMac accepts it, otherwise the all-zero string. With no
        // such interface, the result is also all zeros.
        try {
            Enumeration<NetworkInterface> enumeration = NetworkInterface
                    .getNetworkInterfaces();
            while (enumeration.hasMoreElements()) {
                NetworkInterface nif = enumeration.nextElement();
                String devName = nif.getName();
                byte[] mac = nif.getHardwareAddress();
                if (mac != null && mac.length != 0) {
                    StringBuilder stringBuilder = new StringBuilder();
                    for (byte b : mac) {
                        // Formatter treats a negative byte as unsigned, so 0xAB prints "AB:". The
                        // trailing colon is removed and the text lowercased, giving "ab:cd:…".
                        stringBuilder.append(String.format("%02X:", b));
                    }
                    if (stringBuilder.length() > 0) {
                        stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                    }

                    String macStr = stringBuilder.toString().toLowerCase(Locale.ENGLISH);

                    if (devName.startsWith("eth")) {
                        if (jyMac(macStr)) return macStr;
                        else return "00:00:00:00:00:00";
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "");
        }
        return "00:00:00:00:00:00";
    }

    /**
     * 获取 HardwareAddress as mac address.
     */
    public static String getWifiMac(Context context) {
        // Needs permission to change Wi-Fi state. Loops the same way as getLanMac, but looks for
        // an interface whose name starts with "wlan".
        WifiManager wifi = (WifiManager) context
                .getApplicationContext().getSystemService(
                        Context.WIFI_SERVICE);
        boolean wifiStatu = wifi.isWifiEnabled();
        try {
            if (!wifiStatu) {//当前wifi没有打开强制打开
                wifi.setWifiEnabled(true);
            }
            // 最多等待10秒
            for (int i = 0; i < 10 && !wifi.isWifiEnabled(); i++) {
                Thread.sleep(1000);
            }
            Enumeration<NetworkInterface> enumeration = NetworkInterface
                    .getNetworkInterfaces();
            while (enumeration.hasMoreElements()) {
                NetworkInterface nif = enumeration.nextElement();
                String devName = nif.getName();
                byte[] mac = nif.getHardwareAddress();
                if (mac != null && mac.length != 0) {
                    StringBuilder stringBuilder = new StringBuilder();
                    for (byte b : mac) {
                        stringBuilder.append(String.format("%02X:", b));
                    }
                    if (stringBuilder.length() > 0) {
                        stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                    }

                    String macStr = stringBuilder.toString().toLowerCase(Locale.ENGLISH);

                    if (devName.startsWith("wlan")) {
                        if (jyMac(macStr)) return macStr;
                        else return "00:00:00:00:00:00";
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "");
        } finally {
            // finally also runs after the early returns inside the loop, so Wi-Fi is switched back
            // off on every path when it was off at the start.
            if (!wifiStatu) {
                //初始是关闭wifi的恢复原来的状态
                Log.d(TAG, "wifi close");
                wifi.setWifiEnabled(false);
            }
        }
        return "00:00:00:00:00:00";
    }

    private static boolean jyMac(String mac) {
        if (TextUtils.isEmpty(mac)) return false;
        // Accepts exactly six colon-separated lowercase hex pairs. This is why callers lowercase
        // the MAC first; "AB:…" would fail.
        String rule = "^[a-f0-9]{2}(:[a-f0-9]{2}){5}$";
        Pattern pattern = Pattern.compile(rule);
        Matcher matcher = pattern.matcher(mac);
        return matcher.find();
    }


    public static int getVerCode(Context $context, String $packageName) {
        int verCode = 0;
        try {
            // Gives 0 when the package is not installed.
            verCode = $context.getPackageManager().getPackageInfo(
                    $packageName, 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return verCode;
    }

    /**
     * 当前时间 s
     *
     * @return
     */
    public static String getCurTimeSec() {
        // Milliseconds since the epoch divided by 1000, so 1500000000123 ms becomes "1500000000".
        return String.valueOf(new Date().getTime() / 1000);
    }

    public static int convertPixelsToDp(float px) {
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        // Uses the system display metrics, where densityDpi / 160 is the scale. At 480 dpi the
        // scale is 3, so 30 px gives 10 dp.
        return Math.round((px) / (dm.densityDpi / 160f));
    }

    public static int convertDpToPixel(float dp) {
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        // Inverse of the above: at 480 dpi, 10 dp gives 30 px.
        return Math.round((dp) * (dm.densityDpi / 160f));
    }

    /**
     * 清单文件meta获取
     *
     * @param act     清单文件综合体
     * @param tmp_key
     * @return
     */
    public static String getActMeta(Activity act, String tmp_key) {
        String value = null;
        try {
            PackageManager packageManager = act.getPackageManager();
            ActivityInfo actInfo = packageManager.getActivityInfo(
                    act.getComponentName(), PackageManager.GET_META_DATA);
            // Gives null when the activity has no meta-data, when the key is absent, or when its
            // value is not a string.
            if (actInfo.metaData != null)
                value = actInfo.metaData.getString(tmp_key);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * 数据保存
     *
     * @param c
     * @param file
     * @param data
     */
    public static void saveDataToSD(Context c, String file, String data) {
        // file is a name relative to getRootPath, and an existing file is overwritten. The text is
        // written in the platform default charset.
        File dataF = new File(getRootPath(c), file);
        FileOutputStream dataFOutS = null;
        try {
            dataFOutS = new FileOutputStream(dataF);
            dataFOutS.write(data.getBytes());
            dataFOutS.flush();
        } catch (Exception e) {
            e.printStackTrace();
            MLog.e(TAG, String.format("saveDataToSD %s err", file));
        } finally {
            try {
                // If the stream never opened, close() throws here and the error is ignored.
                dataFOutS.close();
            } catch (Exception ignored) {
            }
        }
    }

    public static String getDevID(Context c) {
        // Concatenates both MACs, all-zero strings included. It goes through getWifiMac, so it can
        // toggle Wi-Fi and block.
        return getLanMac() + getWifiMac(c);
    }

    /**
     * 优先取有线MAC,否则取无线MAC,转大写作为OEM ID
     *
     * @return
     */
    public static String getOemID(Context c) {
        String oemID;
        String mac = getLanMac();
        // The all-zero string from either lookup counts as "not found".
        if (TextUtils.isEmpty(mac) || mac.equals("00:00:00:00:00:00"))
            mac = getWifiMac(c);
        if (TextUtils.isEmpty(mac) || mac.equals("00:00:00:00:00:00"))
            oemID = null;
        else
            oemID = mac.toUpperCase();
        return oemID;
    }

    public static void removeMsg(Handler handler, int what) {
        // A null handler is ignored, as in every sendMsg overload.
        if (handler == null) return;
        handler.removeMessages(what);
    }

    public static void sendMsg(Handler handler, int what, long delayMillis) {
        sendMsg(handler, null, what, delayMillis);
    }

    public static void sendMsg(Handler handler, int what) {
        sendMsg(handler, null, what, 0);
    }

    public static void sendMsg(Handler handler, Bundle bundle, int what) {
        sendMsg(handler, bundle, what, 0);
    }

    public static void sendMsg(Handler handler, Bundle bundle, int what, long delayMillis) {
        if (handler == null) return;
        // Pending messages with the same what are removed first, so only the latest one stays
        // queued. A delay of 0 sends it at once.
        removeMsg(handler, what);
        Message message = handler.obtainMessage(what);
        if (bundle != null) message.setData(bundle);
        handler.sendMessageDelayed(message, delayMillis);
    }

    /**
     * Empties a list; a null list is left alone.
     */
    public static void releaseList(List<?> list) {
        if (list != null) {
            list.clear();
        }
    }

}
