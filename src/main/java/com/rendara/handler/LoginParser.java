/*
 * Parses the JSON reply to a login request and keeps two rotating lists of endpoints to call.
 * initData seeds the lists from hosts saved earlier, and parse walks the reply's top-level code,
 * msg and data, handing data's app, client and server objects to their own readers. The server
 * reader replaces both lists and saves them for the next initData. Client values land in this
 * object's fields or on the shared Acter (token, expire), and the contact string is saved through
 * AppAdapter. getHost and getNonInnerHost rotate through the lists, so initData or a reply with
 * server hosts must fill them first.
 */
package com.rendara.handler;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.rendara.data.Acter;
import com.rendara.utils.AppAdapter;
import com.rendara.utils.MLog;
import com.rendara.utils.Utils;
import com.rendara.utils.VAL;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class LoginParser {

    private static final String TAG = "LoginParser";

    /**
     * Shared with the caller: parsing writes tokenStr and expire into it, and its context, appID
     * and hostStr feed the host lists.
     */
    private Acter actCls;

    /**
     * hostArr holds full request URLs, the first two built from appID and hostStr, then one per
     * extra host with the api path appended; exHostArr holds the extra hosts bare, so index i in
     * exHostArr matches index i + 2 in hostArr.
     */
    private List<String> hostArr, exHostArr;
    /**
     * Rotation cursors for getHost and getNonInnerHost; initData and parse put both back to 0.
     */
    private int hostIndex, exHostIndex;
    /**
     * Cached list sizes that bound the rotation; each is updated whenever its list is replaced.
     */
    private int hostNum, exHostNum;
    private String msgStr, expireTimeStr, cliID, cliPS;
    /**
     * Stays -1 when the reply carries no numeric code.
     */
    private int code;

    public LoginParser(Acter actCls) {
        this.actCls = actCls;
        // -1 marks that no reply code has been read yet.
        code = -1;
    }

    /**
     * Rebuilds hostArr from the two fixed entries plus the hosts saved by an earlier server reply,
     * and resets both cursors; with three saved hosts, for example, hostNum becomes 5 and
     * exHostNum 3.
     */
    public void initData() {
        // Count of the fixed entries ahead of the saved hosts, used only to presize the list.
        int cnt = 2;
        if (hostArr != null)
            hostArr.clear();
        exHostArr = AppAdapter.getInstance(actCls.context).getHost();
        MLog.d(TAG, "actCls.hostStr " + actCls.hostStr);
        exHostNum = exHostArr.size();
        hostArr = new ArrayList<String>(cnt + exHostNum);
        hostArr.add(0, String.format("https://api.%s.host.example/api/endpoint", actCls.appID));
        hostArr.add(1, actCls.hostStr);
        // saved hosts are bare, as the reply gives them: each gets the api path saved with them
        String apiStr = AppAdapter.getInstance(actCls.context).getStr("api");
        for (String exHostStr : exHostArr)
            hostArr.add(exHostStr + apiStr);
        hostNum = hostArr.size();
        hostIndex = 0;
        exHostIndex = 0;
    }

    /**
     * Returns the last "url" string in one host object, or null when there is none; other keys are
     * skipped whatever their type.
     */
    private String parseHostObj(JsonReader reader) {
        String urlStr = null;
        boolean isClosed = false;
        try {
            JsonToken token;
            reader.beginObject();
            // hasNext turns false at the closing brace, so the END_OBJECT branch below is not
            // reached in practice and the finally block is what consumes the brace; it also tries
            // to close the object after an error.
            while (reader.hasNext()) {
                token = reader.peek();
                if (JsonToken.NAME.equals(token)) {
                    String name = reader.nextName();
                    if (name.equals("url"))
                        urlStr = reader.nextString();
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
        }
        return urlStr;
    }

    private List<String> parseHostArr(JsonReader reader) {
        JsonToken token;
        List<String> arr = new ArrayList<String>();
        boolean isClosed = false;
        try {
            reader.beginArray();
            while (reader.hasNext()) {
                token = reader.peek();
                if (JsonToken.BEGIN_OBJECT.equals(token)) {
                    String hostStr = parseHostObj(reader);
                    if (!TextUtils.isEmpty(hostStr))
                        arr.add(hostStr);
                } else if (JsonToken.END_ARRAY.equals(token)) {
                    isClosed = true;
                    reader.endArray();
                } else {
                    reader.skipValue();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (!isClosed) {
                try {
                    reader.endArray();
                } catch (Exception e) {
                }
            }
        }

        return arr;
    }

    /**
     * Reads "hosts" and "api" from the server object and, when at least one url came back,
     * replaces both host lists and saves them so the next initData starts from them.
     */
    private void parseSerObj(JsonReader reader) {
        boolean isClosed = false;
        List<String> arr = null;
        String apiStr = null;
        List<String> list = null;
        List<String> list1 = null;
        StringBuilder sb = new StringBuilder();
        try {
            JsonToken token;
            reader.beginObject();
            while (reader.hasNext()) {
                token = reader.peek();
                if (JsonToken.NAME.equals(token)) {
                    String name = reader.nextName();
                    if (name.equals("hosts"))
                        arr = parseHostArr(reader);
                    else if (name.equals("api"))
                        apiStr = reader.nextString();
                    else
                        reader.skipValue();
                } else if (JsonToken.END_OBJECT.equals(token)) {
                    isClosed = true;
                    reader.endObject();
                } else {
                    reader.skipValue();
                }
            }
            // An empty hosts array leaves the current lists and the saved values untouched.
            int size = arr.size();
            if (size > 0) {
                list1 = new ArrayList<String>();
                list = new ArrayList<String>();
                // Same two leading entries as initData, so both builders keep the extra hosts at
                // index 2 onward.
                list.add(0, String.format("https://api.%s.host.example/api/endpoint", actCls.appID));
                list.add(1, actCls.hostStr);
                for (int i = 0; i < size; i++) {
                    String exHostStr = arr.get(i);
                    sb.setLength(0);
                    sb.append(exHostStr);
                    sb.append(apiStr);
                    String host = sb.toString();
                    list1.add(exHostStr);
                    list.add(host);
                }
                // New lists are swapped in before the old ones are cleared, and clearing empties
                // those old list objects, so a list obtained earlier from getHostArr becomes
                // empty; the cursors are not touched here because parse has already set them to 0.
                List<String> tmp = exHostArr;
                exHostArr = list1;
                exHostNum = exHostArr.size();
                if (tmp != null)
                    tmp.clear();

                List<String> tmp1 = hostArr;
                hostArr = list;
                hostNum = hostArr.size();
                if (tmp1 != null)
                    tmp1.clear();

                // Persisted so that initData rebuilds the same lists on a later start.
                AppAdapter.getInstance(actCls.context).saveHost(exHostArr);
                AppAdapter.getInstance(actCls.context).saveStr("api", apiStr);

                arr.clear();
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
     * Stores the client credentials here and writes token and duration onto the shared Acter;
     * nextString also accepts a JSON number and returns its text, so a numeric duration or
     * expire_time is kept as a string.
     */
    private void parseCliObj(JsonReader reader) {
        boolean isClosed = false;
        try {
            JsonToken token;
            reader.beginObject();
            while (reader.hasNext()) {
                token = reader.peek();
                if (JsonToken.NAME.equals(token)) {
                    String name = reader.nextName();
                    if (name.equals("expire_time"))
                        expireTimeStr = reader.nextString();
                    else if (name.equals("token"))
                        actCls.tokenStr = reader.nextString();
                    else if (name.equals("client_id"))
                        cliID = reader.nextString();
                    else if (name.equals("password"))
                        cliPS = reader.nextString();
                    else if (name.equals("duration"))
                        actCls.expire = reader.nextString();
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
        }
    }

    /**
     * Keeps only a string "contact" value, saved under VAL.CONTACT_KEY; the name read last decides
     * what a following value means, and a non-string value is skipped.
     */
    private void parseAppObj(JsonReader reader) {
        boolean isClosed = false;
        try {
            JsonToken token;
            String name = null;
            reader.beginObject();
            while (reader.hasNext()) {
                token = reader.peek();
                if (JsonToken.NAME.equals(token)) {
                    name = reader.nextName();
                    // A name that isNeedKey rejects has its value skipped at once; an accepted one
                    // leaves the value for the next pass, where its token type picks the branch.
                    if (!Utils.isNeedKey(name, new String[]{"contact"}))
                        reader.skipValue();
                } else if (JsonToken.STRING.equals(token)) {
                    String value = reader.nextString();
                    if (name.equals("contact")) {
                        MLog.d(VAL.APP_TAG, String.format("login contact=%s", value));
                        AppAdapter.getInstance(actCls.context).saveStr(VAL.CONTACT_KEY, value);
                    }
                } else if (JsonToken.END_OBJECT.equals(token)) {
                    isClosed = true;
                    reader.endObject();
                } else {
                    reader.skipValue();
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
     * Routes the app, client and server objects of "data" to their readers, chosen by the name
     * read just before each object.
     */
    private void parseDataObj(JsonReader reader) {
        boolean isClosed = false;
        try {
            JsonToken token;
            String name = null;
            reader.beginObject();

            while (reader.hasNext()) {
                token = reader.peek();
                Log.d(TAG, "parseDataObj token " + token);
                if (JsonToken.NAME.equals(token)) {
                    name = reader.nextName();
                    if (!Utils.isNeedKey(name, new String[]{"app", "client", "server"}))
                        reader.skipValue();
                } else if (JsonToken.BEGIN_OBJECT.equals(token)) {
                    if (name.equals("app"))
                        parseAppObj(reader);
                    else if (name.equals("client"))
                        parseCliObj(reader);
                    else if (name.equals("server"))
                        parseSerObj(reader);
                } else if (JsonToken.END_OBJECT.equals(token)) {
                    isClosed = true;
                    reader.endObject();
                } else {
                    // an array, a string or a null under app, client or server carries nothing used
                    reader.skipValue();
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
     * Resets the cursors, code and msg, then walks the reply and takes code and msg by token type.
     * cliID, cliPS, expireTimeStr and the host lists are not reset, so a reply without client or
     * server keeps the earlier values.
     */
    public void parse(String actStr) {
        JsonToken token;
        JsonReader reader;
        StringReader sReader;
        String name = null;

        hostIndex = 0;
        exHostIndex = 0;
        code = -1;
        msgStr = null;
        // An empty or null reply leaves code at -1 and msgStr null.
        if (TextUtils.isEmpty(actStr))
            return;

        sReader = new StringReader(actStr);
        reader = new JsonReader(sReader);
        try {
            while (reader.hasNext()) {
                token = reader.peek();
                Log.d(TAG, "parseAct token = " + token);
                if (JsonToken.BEGIN_OBJECT.equals(token)) {
                    // No name read yet means this is the root object, so it is entered rather than
                    // treated as a field value.
                    if (TextUtils.isEmpty(name))
                        reader.beginObject();
                    else if (name.equals("data"))
                        parseDataObj(reader);
                    else
                        reader.skipValue();
                } else if (JsonToken.END_OBJECT.equals(token)) {
                    reader.endObject();
                } else if (JsonToken.NAME.equals(token)) {
                    name = reader.nextName();

                    // As in the data readers, an accepted name leaves its value for the next pass.
                    if (!Utils.isNeedKey(name, new String[]{"data", "code", "msg"}))
                        reader.skipValue();
                } else if (JsonToken.STRING.equals(token)) {
                    String value = reader.nextString();

                    if (name.equals("msg"))
                        msgStr = value;
                } else if (JsonToken.NUMBER.equals(token)) {
                    // Only a JSON number reaches here, so a code sent as the string "0" lands in
                    // the STRING branch and code stays -1.
                    int value = reader.nextInt();
                    if (name.equals("code"))
                        code = value;
                } else {
                    // a data array, a null or a true/false value holds nothing used
                    reader.skipValue();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "parseAct err");
        } finally {
            // Both readers are closed whether parsing finished or threw.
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

    /**
     * Empties and drops both lists and the Acter link; initData, getHost, getNonInnerHost and
     * toString all read these, so the object cannot be reused after this.
     */
    public void release() {
        if (hostArr != null) {
            hostArr.clear();
            hostArr = null;
        }
        if (exHostArr != null) {
            exHostArr.clear();
            exHostArr = null;
        }
        actCls = null;
        cliID = null;
        cliPS = null;
        msgStr = null;
        expireTimeStr = null;
    }

    public int getCode() {
        return code;
    }

    public String getMsgStr() {
        return msgStr;
    }

    public String getCliID() {
        return cliID;
    }

    public String getCliPS() {
        return cliPS;
    }

    public String getExpireTimeStr() {
        return expireTimeStr;
    }

    public int getHostNum() {
        return hostNum;
    }

    public int getExHostNum() {
        return exHostNum;
    }

    /**
     * Returns the current full URL, first advancing the cursor when needSwitch is set and wrapping
     * past the end: with hostNum 4 and hostIndex 3, a switch gives index 0.
     */
    public String getHost(boolean needSwitch) {
        if (needSwitch)
            hostIndex++;
        if (hostIndex >= hostNum)
            hostIndex = 0;

        return hostArr.get(hostIndex);
    }

    /**
     * Same rotation over the bare hosts; with exHostNum 0 the list is empty, so this call needs
     * getExHostNum() above 0.
     */
    public String getNonInnerHost(boolean needSwitch) {
        if (needSwitch)
            exHostIndex++;
        if (exHostIndex >= exHostNum) {
            exHostIndex = 0;
        }

        return exHostArr.get(exHostIndex);
    }

    /**
     * Returns the live list, which parseSerObj clears when a server reply replaces it.
     */
    public List<String> getHostArr() {
        return hostArr;
    }

    @Override
    public String toString() {
        // Reads actCls and hostArr, so it needs initData or a server reply first and cannot follow
        // release.
        StringBuilder sb = new StringBuilder();
        sb.append("[LoginParser:");

        sb.append(" code=");
        sb.append(code);

        sb.append(" msg=");
        sb.append(msgStr);

        sb.append(" cliID=");
        sb.append(cliID);

        sb.append(" cliPS=");
        sb.append(cliPS);

        sb.append(" expireTime=");
        sb.append(expireTimeStr);

        sb.append(" token=");
        sb.append(actCls.tokenStr);

        sb.append(" host=[");
        int size = hostArr.size();
        for (int i = 0; i < size; i++) {
            sb.append(hostArr.get(i));
            sb.append(" ");
        }

        sb.append("]]");
        return sb.toString();
    }
}
