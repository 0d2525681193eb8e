/*
 * Parses a payment reply, keeping its msg and the client's recharge_days from data. parse opens
 * the root object and reads code, msg and data in the order they arrive. data is entered through
 * parseData and parseClient only when code 0 has already been read, so a reply listing data before
 * code leaves rechargeDays unset. Values stay until a later reply overwrites them or release
 * clears them.
 */
package com.rendara.handler;

import android.text.TextUtils;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.StringReader;

public class PayParser {

    /**
     * Not reset by parse, so a reply lacking these keys leaves the previous values.
     */
    private String msgStr, rechargeDays;

    public void parse(String str) {
        if (TextUtils.isEmpty(str))
            return;
        StringReader sReader = new StringReader(str);
        JsonReader reader = new JsonReader(sReader);
        // Local only: it gates data and is not kept, so callers see the outcome only through the
        // fields.
        int code = -1;

        boolean isClosed = false;
        try {
            JsonToken token;
            String name;
            reader.beginObject();

            // hasNext is false at the closing brace, so the finally block's endObject is what
            // normally consumes it.
            while (reader.hasNext()) {
                token = reader.peek();

                // Example: {"code":0,"data":{"client":{"recharge_days":"30"}}} sets rechargeDays
                // to "30"; with code 1 the data object is skipped whole.
                if (JsonToken.NAME.equals(token)) {
                    name = reader.nextName();
                    if (name.equals("code")) {
                        code = reader.nextInt();
                    } else if (name.equals("msg"))
                        msgStr = reader.nextString();
                    else if (name.equals("data") && code == 0)
                        parseData(reader);
                    else
                        reader.skipValue();
                } else if (JsonToken.END_OBJECT.equals(token)) {
                    isClosed = true;
                    reader.endObject();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (!isClosed) {
                try {
                    reader.endObject();
                } catch (Exception e) {
                }
            }
            // Both readers are closed whether or not parsing threw.
            try {
                reader.close();
            } catch (Exception e) {
            }
            try {
                sReader.close();
            } catch (Exception e) {
            }
        }
    }

    private void parseData(JsonReader reader) {
        boolean isClosed = false;
        try {
            JsonToken token;
            reader.beginObject();

            while (reader.hasNext()) {
                token = reader.peek();

                if (JsonToken.NAME.equals(token)) {
                    String name = reader.nextName();
                    if (name.equals("client")) {
                        parseClient(reader);
                    } else {
                        reader.skipValue();
                    }
                } else if (JsonToken.END_OBJECT.equals(token)) {
                    isClosed = true;
                    reader.endObject();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (!isClosed) {
                try {
                    reader.endObject();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * recharge_days is read with nextString, which also returns the text of a JSON number, so 30
     * gives "30".
     */
    private void parseClient(JsonReader reader) {
        boolean isClosed = false;
        try {
            JsonToken token;
            reader.beginObject();

            while (reader.hasNext()) {
                token = reader.peek();

                if (JsonToken.NAME.equals(token)) {
                    String name = reader.nextName();
                    if (name.equals("recharge_days")) {
                        rechargeDays = reader.nextString();
                    } else {
                        reader.skipValue();
                    }
                } else if (JsonToken.END_OBJECT.equals(token)) {
                    isClosed = true;
                    reader.endObject();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (!isClosed) {
                try {
                    reader.endObject();
                } catch (Exception e) {
                }
            }
        }
    }

    public String getMsg() {
        return msgStr;
    }

    public String getRechargeDays() {
        return rechargeDays;
    }

    /**
     * Clears only the results; no other state is kept, so the instance can parse again afterwards.
     */
    public void release() {
        msgStr = null;
        rechargeDays = null;
    }
}
