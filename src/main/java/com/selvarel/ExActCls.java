/*
 * Adds channel-list loading to the activation manager. scanChalList submits one task to the
 * inherited taskPool and sets a flag so that repeat calls are ignored while a scan runs. The task
 * reads a raw value through getOthMethodVal and cuts the login host before its last "/api". It
 * then runs ChalListParser over the value, notifies the listener if one is set, and finally clears
 * the flag.
 */
package com.selvarel;

import android.text.TextUtils;
import android.util.Log;

import com.selvarel.interfaces.OnExActListener;
import com.selvarel.parsers.ChalListParser;
import com.rendara.activation.ActivationManager;

import java.lang.ref.WeakReference;

/**
 * 业务相关类
 */

public class ExActCls extends ActivationManager{
    private static final String TAG = ExActCls.class.getSimpleName();
    /** 扫描ch-lst的任务标记 */
    private boolean scanChalListF = false;
    /** 频道总数 */
    public int chalTotalNum;

    /**
     * 启动扫描频道列表的线程
     */
    public void scanChalList(){
        /** 防止将本线程启动多次 */
        if(!scanChalListF){
            // Set before submitting; the task clears it as the last step of run.
            scanChalListF = true;
            Log.d(TAG, "scanChalList");
            taskPool.execute(new ScanChalListTask(this));
        }
    }
    /**
     * Set by the parser: reset to 0 at the start of each parse and raised by one per channel read.
     */
    public int getChalTotalNum(){
        return chalTotalNum;
    }

    /**
     * 扫描Channel List的线程
     */
    private static class ScanChalListTask implements Runnable{
        /**
         * Holds the manager weakly so the queued task does not keep it alive; a collected manager
         * ends the task early.
         */
        final private WeakReference<ExActCls> ref;

        public ScanChalListTask(ExActCls actCls){
            ref = new WeakReference<>(actCls);
        }

        @Override
        public void run() {
            ExActCls actCls = ref.get();
            if(actCls == null){
                Log.e(TAG, "ScanChalListTask ExActCls null");
                return;
            }
            String valStr = actCls.getOthMethodVal("1-1-4");
            Log.d(TAG, String.format("ScanChalListTask valStr = %s", valStr));
            String tmpHost = actCls.getLoginParser().getHost(false);
            String host = tmpHost;
            if(!TextUtils.isEmpty(tmpHost)){
                // Cuts the host at the last "/api", e.g. "x/api/v1" becomes "x"; a host without it
                // stays whole.
                int index = tmpHost.lastIndexOf("/api");
                host = index >= 0 ? tmpHost.substring(0, index) : tmpHost;
            }
            if(!TextUtils.isEmpty(valStr)){
                ChalListParser parser = new ChalListParser(actCls);
                // The parser writes its results into AppMain's shared category collections and
                // into chalTotalNum.
                parser.parse(valStr, host);
                parser.release();
            }

            /** 回调函数，通知频道列表获取完毕。 */
            if(actCls.onActListener != null){
                ((OnExActListener)actCls.onActListener).onChalList();
            }

            // Clearing last lets the next scanChalList start a new scan.
            actCls.scanChalListF = false;
        }
    }
}
