/*
 * Both methods ignore their arguments, so nothing is logged.
 */
package com.rendara.utils;

/**
 * log工具类
 */

public class MLog {

    public static void e(String tag, String msg) {
    }

    public static void d(String tag, String msg) {
    }

}
