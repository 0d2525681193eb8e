/*
 * Parses a heartbeat JSON reply by streaming it with Gson's JsonReader and keeps the results in
 * fields that callers read through the getters after parse returns. The root gives code and msg,
 * and its data object goes to parseDataObj, which sends app to parseAppObj and client to
 * parseCliObj; parseAppObj in turn sends the notice and img objects down to the array parsers.
 * State persists across calls: the image and notice lists, the version code and the update flags
 * are compared with the previous heartbeat, so a set flag means a change since an earlier reply.
 * The Acter passed in is shared and receives the token.
 */
package com.rendara.handler;

import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.rendara.data.Acter;
import com.rendara.utils.AppAdapter;
import com.rendara.utils.MLog;
import com.rendara.utils.Utils;
import com.rendara.utils.VAL;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;

public class HeartParser {
	private final static String TAG = "HeartParser";
	/**
	 * Margin in milliseconds taken off the remaining token lifetime in parseCliObj when that
	 * lifetime is longer than it.
	 */
	private long offsetTime = 120 * 1000;// 客户端定时120秒，误差
	
	/**
	 * Stays -1 until a numeric code is read at the root; a code sent as a string is consumed but
	 * not stored.
	 */
	private int code;
	/**
	 * Last upgrade_version seen, -1 before any; parseAppObj compares each new value against it to
	 * detect a change.
	 */
	private int verCode;
	private String msgStr; 
	private String updateStr;
	
	private boolean restart;
	private boolean updateImg;
	private boolean updateNotice;
	private boolean updateApp;
	
	/**
	 * Milliseconds left before the token expires, less the margin; set only when a five-part token
	 * is read and is not yet expired.
	 */
	private long duration;

	/**
	 * These lists keep dense keys 0 to size()-1 so they can be walked with get(i); noticeTimeArr
	 * shares its keys with noticeArr.
	 */
	private SparseArray<String> imgArr;
	private SparseArray<String> noticeArr;
	private SparseIntArray noticeTimeArr;
	/**
	 * Used only to format times for the debug log.
	 */
	private SimpleDateFormat sdf;
	
	private Acter actCls;
	
	public HeartParser(Acter act) {
		this.actCls = act;
		this.code = -1;
		this.verCode=-1;
		noticeArr = new SparseArray<String>();
		noticeTimeArr=new SparseIntArray();
		imgArr = new SparseArray<String>();
		sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}

	/**
	 * Reads token and time from the client object, stores the token on the shared Acter, then
	 * compares the token's second dash-separated field, taken as an expiry in epoch seconds, with
	 * the server time, also in seconds. A token without exactly five fields leaves restart and
	 * duration as they were, and so does a time that fails to parse, since the exception is
	 * caught.
	 */
	private void parseCliObj(JsonReader reader) {
		boolean isend = false;
		try {
			reader.beginObject();
			JsonToken peek;
			String key = null;
			// Stays 0 when no time key arrives, so the server time becomes the epoch.
			long heartbeatTime_ser = 0;
			Date des_tracker = null;
			long duration_tracker = 0;
			// The loop ends when hasNext turns false at the closing brace, so isend normally stays
			// false and the finally block's endObject is what consumes the brace.
			while (reader.hasNext()) {
				peek = reader.peek();
				if (JsonToken.NAME.equals(peek)) {
					key = reader.nextName();
					// key is remembered so the value tokens that follow can be matched to it;
					// values under any other name are skipped here.
					if (isNeedKey(key, "expire_time", "time", "token"))
						continue;
					reader.skipValue();
				} else if (JsonToken.STRING.equals(peek)) {
					String value = reader.nextString();
					if (key.equals("token")) {
						actCls.tokenStr=value;
					} else if (key.equals("time")) {
						heartbeatTime_ser = Long.parseLong(value);
					}
				} else if (JsonToken.NUMBER.equals(peek)) {
					long lvalue = reader.nextLong();
					if (key.equals("expire_time")) {
						// expire_time 不使用
					} else if (key.equals("time")) {
						heartbeatTime_ser = lvalue;
					}
				} else if (JsonToken.END_OBJECT.equals(peek)) {
					isend = true;
					reader.endObject();
				} else {
					reader.skipValue();
				}
			}
			
			// The token is read back from Acter, so a token from an earlier heartbeat is used
			// again when this reply carries none.
			if(!TextUtils.isEmpty(actCls.tokenStr)){
				String[] toksArr = actCls.tokenStr.split("-");
				if (toksArr.length == 5) {
					// 心跳服务端时间
					Date sert = new Date(heartbeatTime_ser * 1000);
					Date now = new Date();
					long timeOut = Long.parseLong(toksArr[1]);// token过期时间 秒
					long timeOutMillis = timeOut * 1000;

					des_tracker = new Date(timeOutMillis);// 把毫秒转化成date
					String tokenTimeStr = sdf.format(des_tracker);

					String serTimeStr = sdf.format(sert);

					String nowTimeStr = sdf.format(now);

					MLog.d(TAG, "tokenTime "+tokenTimeStr);
					MLog.d(TAG, "ser Time "+ serTimeStr);
					MLog.d(TAG, "cur Time "+ nowTimeStr);

					duration_tracker = timeOutMillis;// 追踪过期时间，初始化时间
					duration_tracker -= sert.getTime();// 剩余过期时间
					// token过期时间早于服务端时间，需要重新注册
					if (timeOutMillis < sert.getTime()) {
						this.restart = true;
					}else{
						this.restart = false;
						this.duration = duration_tracker;
						if (this.duration < 0) {
							this.duration = 0;
						}else if(this.duration>offsetTime){
							this.duration-=offsetTime;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (!isend) {
				try {
					reader.endObject();
				} catch (Exception e1) {
				}
			}
		}
	}

	/**
	 * Collects the non-empty strings of an image array, then rewrites imgArr to hold only those
	 * not already in it, starting at key 0, and removes the keys after them. Example: old [A, B]
	 * and incoming [B, C]: B matches, C goes to key 0 and key 1 is removed, leaving [C] with
	 * updateImg true. Incoming [A] or an empty array sets updateImg false and leaves imgArr
	 * unchanged.
	 */
	private void parseImgArr(JsonReader reader) {
		boolean isend=false;
		SparseArray<String> arr = new SparseArray<String>();
		try {
			reader.beginArray();
			while (reader.hasNext()) {
				JsonToken peek = reader.peek();
				if (JsonToken.NAME.equals(peek)) {
					reader.nextName();
				} else if (JsonToken.STRING.equals(peek)) {
					String str=reader.nextString();
					if(!TextUtils.isEmpty(str)){
						// Using size() as the key appends at the next dense index.
						arr.put(arr.size(), str);
					}
				} else if (JsonToken.END_ARRAY.equals(peek)) {
					isend = true;
					reader.endArray();
				} else {
					reader.skipValue();
				}
			}
			
			int insize=arr.size();
			int oldsize=this.imgArr.size();
			// 替换原来图片
			if (insize > 0) {
				// 去取相同
				String tempstr;
				int aflen=0;
				boolean isContain=false;
				for(int i=0;i<insize;i++){
					tempstr=arr.get(i);
					isContain=false;
					for(int k=0;k<oldsize;k++){
						if(tempstr.equals(this.imgArr.get(k))){
							isContain=true;
							break;
						}
					}
					if(!isContain){
						this.imgArr.put(aflen, tempstr);
						aflen++;
					}
				}
				if(aflen>0){
					this.updateImg = true;
					oldsize=this.imgArr.size();
					// Keys from aflen up to the old size are removed so entries from the previous
					// list do not stay behind the new ones.
					for(int i=aflen;i<oldsize;i++){
						this.imgArr.remove(i);
					}
				}else{
					this.updateImg = false;
				}
			} else {
				this.updateImg = false;
			}
			arr.clear();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (!isend) {
				try {
					reader.endArray();
				} catch (Exception e1) {
				}
			}
		}
	}

	/**
	 * Only an array under the name held in actCls.txtImgTAG reaches parseImgArr; any other name
	 * has its value skipped.
	 */
	private void parseImgObj(JsonReader reader) {
		boolean isend = false;
		try {
			reader.beginObject();
			while (reader.hasNext()) {
				JsonToken peek = reader.peek();
				if (JsonToken.NAME.equals(peek)) {
					String key = reader.nextName();
					if(isNeedKey(key,actCls.txtImgTAG)){
						
					}else{
						reader.skipValue();
					} 
				} else if (JsonToken.BEGIN_ARRAY.equals(peek)) {
					parseImgArr(reader);
				} else if (JsonToken.END_OBJECT.equals(peek)) {
					isend = true;
					reader.endObject();
				} else {
					reader.skipValue();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (!isend) {
				try {
					reader.endObject();
				} catch (Exception e1) {
				}
			}
		}
	}

	/**
	 * Reads one notice entry and appends txt and time under the same new key in both arrays so
	 * they stay paired; an entry whose txt is empty or missing is dropped. nextString accepts both
	 * strings and numbers, and a missing or non-integer time becomes 0, so
	 * {"time":"30","txt":"hi"} adds hi with 30.
	 */
	private void parseNoticeArrObj(JsonReader reader,SparseArray<String> strArr,SparseIntArray timeArr) {
		boolean isend=false;
		try {
			reader.beginObject();
			JsonToken peek;
			String key=null;
		    String value=null;
		    int ivalue=0;
			while (reader.hasNext()) {
				peek = reader.peek();
				if (JsonToken.NAME.equals(peek)) {
					key = reader.nextName();
					if (isNeedKey(key, "time", "txt"))
						continue;
					reader.skipValue();
				} else if (JsonToken.STRING.equals(peek) || JsonToken.NUMBER.equals(peek)) {
					String str = reader.nextString();
					if (key.equals("time")) {
						try {
							ivalue=Integer.valueOf(str);
						} catch (Exception e) {
							ivalue=0;
						}
					} else if (key.equals("txt")) {
						value = str;
					}
				} else if (JsonToken.END_OBJECT.equals(peek)) {
					isend = true;
					reader.endObject();
				} else {
					reader.skipValue();
				}
			}
			
			if(!TextUtils.isEmpty(value)){
				strArr.put(strArr.size(), value);
				timeArr.put(timeArr.size(), ivalue);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (!isend) {
				try {
					reader.endObject();
				} catch (Exception e1) {
				}
			}
		}
	}

	/**
	 * Applies the same diff as parseImgArr to notice texts, carrying each time to its text's new
	 * key. Only the text is compared, so a notice whose time alone changed counts as already
	 * present.
	 */
	private void parseNoticeArr(JsonReader reader) {
		boolean isend=false;
		SparseArray<String> arr=new SparseArray<String>();
		SparseIntArray timeArr=new SparseIntArray();
		try {
			reader.beginArray();
			int size=0;
			while (reader.hasNext()) {
				JsonToken peek = reader.peek();
				if (JsonToken.NAME.equals(peek)) {
					reader.nextName();
				} else if (JsonToken.BEGIN_OBJECT.equals(peek)) {
					parseNoticeArrObj(reader,arr,timeArr);
				} else if (JsonToken.END_ARRAY.equals(peek)) {
					isend = true;
					reader.endArray();
				} else {
					reader.skipValue();
				}
			}
			
			size=arr.size();
		 
			// 如果不一样的话替换 原来noticeStr
			if (size > 0) {
				// 去取相同
				String tempstr;
				int aflen=0;
				int insize=this.noticeArr.size();
				boolean isContain=false;
				for(int i=0;i<size;i++){
					tempstr=arr.get(i);
				  
					isContain=false;
					for(int k=0;k<insize;k++){
						if(tempstr.equals(this.noticeArr.get(k))){
							isContain=true;
							break;
						}
					}
					if(!isContain){
						this.noticeArr.put(aflen,tempstr);
						// timeArr shares keys with arr, so timeArr.get(i) is the time that belongs
						// to tempstr.
						this.noticeTimeArr.put(aflen,timeArr.get(i));
						aflen++;
					}
				}
				
				if(aflen>0){
					insize=this.noticeArr.size();
					this.updateNotice=true;
					// Both arrays drop the same keys so that their keys stay aligned.
					for(int i=aflen;i<insize;i++){
						this.noticeTimeArr.delete(i);
						this.noticeArr.remove(i);
					}
				}else{
					this.updateNotice=false;
				}
			}else{
				this.updateNotice=false;
			}
			arr.clear();
			timeArr.clear();
 
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (!isend) {
				try {
					reader.endArray();
				} catch (Exception e1) {
				}
			}
		}
	}

	/**
	 * As in parseImgObj, only an array under actCls.txtImgTAG is parsed, here into the notice
	 * lists.
	 */
	private void parseNoticeObj(JsonReader reader) {
		boolean isend = false;
		try {
			reader.beginObject();
			while (reader.hasNext()) {
				JsonToken peek = reader.peek();
				if (JsonToken.NAME.equals(peek)) {
					String key = reader.nextName();
					if(isNeedKey(key,actCls.txtImgTAG)){
						
					}else{
						reader.skipValue();
					} 
				} else if (JsonToken.BEGIN_ARRAY.equals(peek)) {
					parseNoticeArr(reader);
				} else if (JsonToken.END_OBJECT.equals(peek)) {
					isend = true;
					reader.endObject();
				} else {
					reader.skipValue();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (!isend) {
				try {
					reader.endObject();
				} catch (Exception e1) {
				}
			}
		}
	}

	/**
	 * Field order matters here: upgrade_url is kept only when an upgrade_version earlier in the
	 * same object changed verCode, so a URL sent before the version, or with an unchanged version,
	 * is not stored.
	 */
	private void parseAppObj(JsonReader reader) {
		boolean isend = false;
		try {
			reader.beginObject();
			JsonToken peek;
			String key=null;
			boolean isVerChanged=false;
			while (reader.hasNext()) {
				peek = reader.peek();
				if (JsonToken.NAME.equals(peek)) {
					key = reader.nextName();
					if (isNeedKey(key, "contact",
							"notice",
							"img",
							"upgrade_version",
							"upgrade_url",
							"upgrade_notes"))
						continue;
					else
						reader.skipValue();
				} else if (JsonToken.STRING.equals(peek) || JsonToken.NUMBER.equals(peek)) {
					String value = reader.nextString();
					if (key.equals("upgrade_version")) {// 版本号
						int ver=0;
						try {
							ver=Integer.valueOf(value);
						} catch (Exception e) {
							ver=0;
						}
						// Example: stored verCode 5 and incoming 6 set updateApp to whether 6
						// exceeds what Utils.getVerCode returns; a later heartbeat repeating 6
						// skips this block and leaves updateApp as it was. A non-integer version
						// counts as 0.
						if(verCode!=ver){
							isVerChanged=true;
							verCode=ver;
							updateApp=verCode>Utils.getVerCode(actCls.context, actCls.appPckName);
						}
					} else if (key.equals("upgrade_url")) {// 下载地址
						if(isVerChanged){
							updateStr=value;
						}
					} else if (key.equals("contact")) {// 联系人
						MLog.d(VAL.APP_TAG, String.format("heart contact=%s", value));
						// contact is saved through AppAdapter under VAL.CONTACT_KEY on each
						// heartbeat that carries it.
						AppAdapter.getInstance(actCls.context).saveStr(VAL.CONTACT_KEY, value);
					}
				} else if (JsonToken.BEGIN_OBJECT.equals(peek)) {
					// key is the name read just before this object, which routes notice and img;
					// an object under any other name is skipped.
					if (key.equals("notice")) {
						parseNoticeObj(reader);
					} else if (key.equals("img")) {
						parseImgObj(reader);
					} else {
						reader.skipValue();
					}
				} else if (JsonToken.END_OBJECT.equals(peek)) {
					isend = true;
					reader.endObject();
				} else {
					reader.skipValue();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (!isend) {
				try {
					reader.endObject();
				} catch (Exception e1) {
				}
			}
		}
	}

	/**
	 * Routes the data object's app and client values; values under names outside app, client and
	 * server are skipped.
	 */
	private void parseDataObj(JsonReader reader) {
		boolean isend = false;
		try {
			reader.beginObject();
			JsonToken peek;
			String key=null;
			while (reader.hasNext()) {
				peek = reader.peek();
				if (JsonToken.NAME.equals(peek)) {
					key = reader.nextName();
					if (isNeedKey(key, "app", "client", "server"))
						continue;
					reader.skipValue();
				} else if (JsonToken.BEGIN_OBJECT.equals(peek)) {
					if (key.equals("app")) {// server,client
						parseAppObj(reader);
					} else if (key.equals("client")) {
						parseCliObj(reader);
					} else {
						reader.skipValue();
					}
				} else if (JsonToken.END_OBJECT.equals(peek)) {
					isend = true;
					reader.endObject();
				} else {
					// Any other value, such as a "client" given as an array or a "server", carries
					// nothing used and is skipped. Only the object forms of app and client are parsed.
					reader.skipValue();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (!isend) {
				try {
					reader.endObject();
				} catch (Exception e1) {
				}
			}
		}
	}

	/**
	 * Streams one heartbeat reply; a null or empty string does nothing. Any exception is logged
	 * and caught, and fields set before it stay set, so after a failure the results can mix values
	 * from this reply and earlier ones.
	 */
	public void parse(String packetStr) {
		if (!TextUtils.isEmpty(packetStr)) {
			StringReader stringReader = new StringReader(packetStr);
			JsonReader reader = new JsonReader(stringReader);
			try {
				JsonToken peek;
				String key = null;
				while (reader.hasNext()) {
					peek = reader.peek();
					if (JsonToken.BEGIN_OBJECT.equals(peek)) {
						// With no name read yet this object is the root, so the reader steps into
						// it; later objects are matched by the last name.
						if (TextUtils.isEmpty(key)){
							reader.beginObject();
						}
						else {
							if (key.equals("data"))
								parseDataObj(reader);
							else
								reader.skipValue();
						}

					} else if (JsonToken.END_OBJECT.equals(peek)) {
						reader.endObject();
					} else if (JsonToken.NAME.equals(peek)) {
						key = reader.nextName();
						if (isNeedKey(key, "data", "code", "msg"))
							continue;
						else
							reader.skipValue();
					} else if (JsonToken.STRING.equals(peek)) {
						String value = reader.nextString();
						if (key.equals("msg")) {
							msgStr=value;
						}
					} else if (JsonToken.NUMBER.equals(peek)) {
						// nextInt throws on a number that is not an int, and the catch below then
						// ends the whole parse.
						int ivalue = reader.nextInt();
						if (key.equals("code")) {
							code=ivalue; 
						}
					} else {
						// A "data" array, a null or a true/false value holds nothing used and is
						// skipped.
						reader.skipValue();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "parseAct err");
			} finally {
				try {
					reader.close();
				} catch (Exception e) {
				}
				try {
					stringReader.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Exact, case-sensitive match against the given names; a null key gives false.
	 */
	private boolean isNeedKey(String key, String... keys) {
		for (int i = 0, c = keys.length; i < c; i++) {
			if (keys[i].equals(key))
				return true;
		}
		return false;
	}
	
	/**
	 * Must be the last call: it nulls actCls and the three lists, which parseCliObj, the diff code
	 * and toString dereference.
	 */
	public void release(){
		actCls=null;
		msgStr=null;
		updateStr=null;
		noticeArr.clear();
		noticeArr=null;
		noticeTimeArr.clear();
		noticeTimeArr=null;
		imgArr.clear();
		imgArr=null;
	}

	public int getCode() {
		return code;
	}

	public String getMsgStr() {
		return msgStr;
	}

	public String getUpdateStr() {
		return updateStr;
	}

	public int getVerCode() {
		return verCode;
	}

	/**
	 * Returns the live array that the next parse edits in place.
	 */
	public SparseArray<String> getImgArr() {
		return imgArr;
	}

	public SparseArray<String> getNoticeArr() {
		return noticeArr;
	}

	public SparseIntArray getNoticeTimeArr() {
		return noticeTimeArr;
	}


	/**
	 * Notices print as time-text pairs by shared key; actCls is read for the token, so this needs
	 * release not to have run.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[HeartParser:");
		sb.append(" code=");
		sb.append(code);
		sb.append(" msg=");
		sb.append(msgStr);
		sb.append(" restart=");
		sb.append(restart);
		sb.append(" duration=");
		sb.append(duration);
		sb.append(" vercode=");
		sb.append(verCode);
		sb.append(" update url=");
		sb.append(updateStr);
		sb.append(" token=");
		sb.append(actCls.tokenStr);
		sb.append("]");
		
		sb.append("\n[imgUrl:");
		int s=imgArr.size();
		for(int i=0;i<s;i++){
			sb.append(" ");
			sb.append(imgArr.get(i));
		}
		sb.append("]");
		
		sb.append("\n[notice txt:");
		s=noticeArr.size();
		for(int i=0;i<s;i++){
			sb.append(" ");
			sb.append(this.noticeTimeArr.get(i));
			sb.append("-");
			sb.append(noticeArr.get(i));
		}
		sb.append("]");
		return sb.toString();
	}

	public boolean isRestart() {
		return restart;
	}

	public long getDuration() {
		return duration;
	}

	 

	public boolean isUpdateImg() {
		return updateImg;
	}

	/**
	 * updateImg stays true until reset here or changed by a later img array; a heartbeat without
	 * one leaves it alone.
	 */
	public void resetUpdateImg() {
		this.updateImg = false;
	}
	
	public void resetUpdateNotice(){
		this.updateNotice=false;
	}

	public boolean isUpdateNotice() {
		return updateNotice;
	}

	public boolean isUpdateApp() {
		return updateApp;
	}

	/**
	 * updateApp is recomputed only when upgrade_version changes, so a value set here holds until
	 * then.
	 */
	public void setUpdateApp(boolean updateApp) {
		this.updateApp = updateApp;
	}

	/**
	 * restart is recomputed only when a five-part token is read, so a value set here holds until
	 * then.
	 */
	public void setRestart(boolean restart) {
		this.restart = restart;
	}

}
