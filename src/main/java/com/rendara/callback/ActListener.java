/*
 * Callbacks for device info with notice counts, activation and payment outcomes, image data, and a
 * downloaded update file with its MD5.
 */
package com.rendara.callback;

import android.util.SparseArray;
import android.util.SparseIntArray;

import java.io.File;

public interface ActListener {
    void onInfo(SparseArray<String> info, SparseIntArray noticeTimes);
    void onAct(boolean actOK,String msg);
    void onImg(SparseArray<String> img);
    void onPay(boolean payOK,String msg);
    void onUpdate(File updateFile, String md5);
}
