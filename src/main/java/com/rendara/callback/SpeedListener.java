/*
 * Callback that receives a network speed reading already formatted as a string.
 */
package com.rendara.callback;

public interface SpeedListener {
    void onSpeed(String netSpeed);
}
