/*
 * Holds shared constants: preference key names, among them HOST_KEY used by AppAdapter.saveHost
 * and getHost, plus two device-type codes and a pair of header key names.
 */
package com.rendara.utils;

/**
 * 存储键
 *
 */

public class VAL {

    public static final String APP_TAG = "CYLIB";
    /**
     * HOST键
     */
    public static final String HOST_KEY = "host";
    /**
     * contact键
     */
    public static final String CONTACT_KEY = "contact";

    /**
     * 设备类型 dealer
     */
    public static final int TYPE_DEV_DEALER = 16166161;

    /**
     * 设备类型 oem
     */
    public static final int TYPE_DEV_OEM = 18188181;

    /**
     * 测试SpeedKey 检测
     */
    public static final String SPEED_KEY = "speed";

    public static final String[] HEADER_KEYS = new String[]{"userid", "usertoken"};

}
