/*
 * Gives each ActListener callback an empty body, so a caller can pass this object, or a subclass
 * that overrides only the callbacks it cares about, and every other event is quietly dropped.
 */
package com.rendara.listeners;

import android.util.SparseArray;
import android.util.SparseIntArray;

import com.rendara.callback.ActListener;

import java.io.File;

/**
 * 简单版act listener,可为空,方便调用
 *
 */
public class OnSimpleActListener implements ActListener {
    @Override
    public void onUpdate(File updateFile, String md5) {

    }

    @Override
    public void onPay(boolean payOK, String msg) {

    }

    @Override
    public void onImg(SparseArray<String> img) {

    }

    @Override
    public void onInfo(SparseArray<String> info, SparseIntArray noticeTimes) {

    }

    @Override
    public void onAct(boolean actOK, String msg) {

    }
}
