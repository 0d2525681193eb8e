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
    /**
     * Every callback here has an empty body, so subclasses override only the events they care
     * about and ignore the rest.
     */
    @Override
    public void onUpdate(File file, String version) {

    }

    @Override
    public void onPay(boolean pay, String data) {

    }

    @Override
    public void onImg(SparseArray<String> imgs) {

    }

    @Override
    public void onInfo(SparseArray<String> ver, SparseIntArray status) {

    }

    @Override
    public void onAct(boolean act, String uri) {

    }
}
