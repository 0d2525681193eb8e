/*
 * Pulls the code and msg fields out of a JSON reply into a SparseArray, with code as a string
 * under key 0 and msg under key 1. Other fields are skipped, and on malformed input whatever was
 * read before the error is kept.
 */
package com.rendara.handler;

import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.rendara.utils.MLog;
import com.rendara.utils.Utils;

import java.io.StringReader;

public class ActParser {
    private static final String TAG = ActParser.class.getSimpleName();

    /**
     * Walks tokens in one flat loop instead of by structure; empty or null input yields an empty
     * array, and a missing field leaves its key absent. Example: {"code":0,"msg":"ok","data":{}}
     * gives 0 -> "0" and 1 -> "ok".
     */
    public SparseArray<String> parse(final String infoStr) {
        SparseArray<String> result = new SparseArray<String>(2);
        if (!TextUtils.isEmpty(infoStr)) {
            StringReader sr = new StringReader(infoStr);
            JsonReader reader = new JsonReader(sr);
            String name = null;
            try {
                while (reader.hasNext()) {
                    JsonToken jsonToken = reader.peek();
                    MLog.d(TAG, "parseAct token = " + jsonToken);
                    if (JsonToken.BEGIN_OBJECT.equals(jsonToken)) {
                        reader.beginObject();
                    } else if (JsonToken.END_OBJECT.equals(jsonToken)) {
                        reader.endObject();
                    } else if (JsonToken.NAME.equals(jsonToken)) {
                        name = reader.nextName();
                        // Values under any other name, nested objects included, are skipped whole,
                        // so only code and msg values reach the branches below.
                        if (!Utils.isNeedKey(name, "code", "msg")) {
                            reader.skipValue();
                        }
                    } else if (JsonToken.STRING.equals(jsonToken)) {
                        String val = reader.nextString();
                        // name holds the most recent field name; a string under code is ignored.
                        if (name.equals("msg")) {
                            result.put(1, val);
                        }
                    } else if (JsonToken.NUMBER.equals(jsonToken)) {
                        // nextInt throws on a fractional or out-of-range number, ending the loop
                        // through the catch with only earlier fields kept; a number under msg is
                        // ignored.
                        int val = reader.nextInt();
                        if (name.equals("code")) {
                            result.put(0, String.valueOf(val));
                        }
                    } else {
                        // null, true/false or an array under code or msg carries nothing used
                        reader.skipValue();
                    }
                }
            } catch (Exception e) {
                // Errors are logged and swallowed, so callers always get the array back, possibly
                // partial.
                e.printStackTrace();
                Log.e(TAG, "parseAct err");
            } finally {
                // Each close is tried separately, so a failure closing the JsonReader still lets
                // the StringReader close.
                try {
                    reader.close();
                } catch (Exception e) {
                }
                try {
                    sr.close();
                } catch (Exception e) {
                }
            }
        }
        return result;
    }
}
