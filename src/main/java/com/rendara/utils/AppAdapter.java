/*
 * Wraps the app's default SharedPreferences as one process-wide instance that stores strings,
 * ints, longs, a ';'-joined host list and Java-serialized objects kept as Base64 text. The
 * preferences and editor are static, so every caller shares them. Each write removes the key, puts
 * the new value and calls apply(), so the disk write happens in the background. Reads give a
 * fallback (null, -1 or an empty list) for a blank key or an absent value. destroy() clears the
 * statics, and the next getInstance builds a fresh instance.
 */
package com.rendara.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 缓存数据操作
 *
 */

public class AppAdapter {

    private final String TAG = getClass().getSimpleName();
    private static SharedPreferences preferences;
    private static SharedPreferences.Editor editor;
    private static AppAdapter appAdapter;

    /**
     * Sets the static fields, so building a new instance replaces the shared preferences and
     * editor for every holder.
     */
    private AppAdapter(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
    }

    public static AppAdapter getInstance(Context $context) {
        // Checks preferences as well as the instance, so a new one is built after destroy(). Once
        // an instance exists, the Context passed on later calls is ignored.
        if (appAdapter == null || preferences == null) {
            synchronized (AppAdapter.class) {
                if (appAdapter == null || preferences == null)
                    appAdapter = new AppAdapter($context);
            }
        }
        return appAdapter;
    }

    /**
     * Host支持多个
     */
    public void saveHost(List<String> list) {
        // Each entry gets a trailing ';': ["a","b"] is stored as "a;b;" and an empty list as "".
        // Entries must not contain ';', or getHost splits them.
        editor.remove(VAL.HOST_KEY);
        StringBuilder builder = new StringBuilder();
        int len = list.size();
        for (int i = 0; i < len; i++) {
            builder.append(list.get(i));
            builder.append(";");
        }
        editor.putString(VAL.HOST_KEY, builder.toString());
        editor.apply();
    }

    /**
     * 获取Host支持多个
     */

    public List<String> getHost() {
        List<String> list = new ArrayList<>();
        String hosts = preferences.getString(VAL.HOST_KEY, null);
        // An absent or empty value gives an empty list. split drops trailing empty pieces, so
        // "a;b;" comes back as [a, b].
        if (TextUtils.isEmpty(hosts)) return list;
        String[] strs = hosts.split(";");
        for (String str : strs) {
            list.add(str);
        }
        return list;
    }

    /**
     * String存储
     *
     * @param key
     * @param value
     */
    public void saveStr(String key, String value) {
        if (TextUtils.isEmpty(key)) return;
        // An empty value is ignored rather than stored, so saveStr cannot clear a key and the old
        // value stays; use remove() for that.
        if (TextUtils.isEmpty(value)) return;
        editor.remove(key);
        editor.putString(key, value);
        editor.apply();
    }

    public String getStr(String key) {
        if (TextUtils.isEmpty(key)) return null;
        return preferences.getString(key, null);
    }

    /**
     * Int存储
     *
     * @param key
     * @param value
     */
    public void saveInt(String key, int value) {
        if (TextUtils.isEmpty(key)) return;
        editor.remove(key);
        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * @param key
     * @return -1异常,其它正常
     */
    public int getInt(String key) {
        // -1 means both a blank key and a missing value, so a stored -1 cannot be told apart from
        // "not set".
        if (TextUtils.isEmpty(key)) return -1;
        return preferences.getInt(key, -1);
    }

    public void saveLong(String key, long value) {
        if (TextUtils.isEmpty(key)) return;
        editor.remove(key);
        editor.putLong(key, value);
        editor.apply();
    }

    public long getLong(String key) {
        // As with getInt, -1 stands for a blank key or a missing value.
        if (TextUtils.isEmpty(key)) return -1;
        return preferences.getLong(key, -1);
    }

    /**
     * 任意对象存储Object
     *
     * @param key
     * @param $Obj
     */
    public boolean saveObj(String key, Object $Obj) {
        boolean success = false;

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {

            ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            // The object and everything it references must be Serializable. Otherwise writeObject
            // throws, nothing is stored and false is returned.
            objectOutputStream.writeObject($Obj);
            // Base64.DEFAULT inserts line breaks, which Base64.decode in getObj accepts.
            String str = new String(Base64.encode(byteArrayOutputStream.toByteArray(), Base64.DEFAULT));
            editor.remove(key);
            editor.putString(key, str);
            editor.apply();
            success = true;
        } catch (Exception e) {
            Log.e(TAG, "Save Fav list err " + e);
        }

        return success;
    }

    /**
     * 获取存储的Obj
     *
     * @param key
     * @return
     */
    public Object getObj(String key) {
        try {
            // For an absent key, "" decodes to zero bytes. The ObjectInputStream constructor then
            // fails to read the stream header, so the method returns null.
            String saveData = preferences.getString(key, "");
            byte[] savedData = Base64.decode(saveData, Base64.DEFAULT);
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(savedData);
            ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);
            return objectInputStream.readObject();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public boolean keyExists(String key) {
        if (!TextUtils.isEmpty(key)) {
            return preferences.contains(key);
        }
        return false;
    }

    public void remove(String key) {
        if (!TextUtils.isEmpty(key)) {
            editor.remove(key);
            editor.apply();
        }
    }

    public void destroy() {
        // Anyone still holding the old instance must call getInstance again, because every method
        // reads these static fields.
        editor = null;
        preferences = null;
        appAdapter = null;
    }

}
