/*
 * Callback that receives tokens as a map of string names to string values.
 */
package com.rendara.callback;

import java.util.Map;

public interface TokenListener {
    void onToken(Map<String, String> tokenMap);
}
