package com.selvarel.interfaces;

import com.rendara.callback.ActListener;

/**
 * callback for business
 */

public interface OnExActListener extends ActListener{
    /**
     * callback of reading channel list finish.
     */
    void onChalList();
}
