/*
 * Exposes three native methods from the cylib library, loaded on class initialization.
 */
package com.rendara.utils;

public class CYUtil
{
    public native static String[] genS(String code);

    public native static void genGW(String SN);

    public native static void ns();

    static
    {
        System.loadLibrary("cylib");
    }
}
