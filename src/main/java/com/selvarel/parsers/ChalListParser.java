/*
 * Turns a channel-list JSON string into the category keys and channel lists held in AppMain's
 * static fields. parse resets those fields, seeds an "all" category and hands the "data" array to
 * parseDataArr. parseDataArr passes each object to parseDataItemObj, which files one Channel under
 * its category and under "all" and counts it in chalTotalNum. When channels were read, parse adds
 * favorites, restores the saved selection, and appends pay and decoder categories. release drops
 * the parser's references once parse is done.
 */
package com.selvarel.parsers;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Log;

import com.selvarel.ExActCls;
import com.selvarel.datas.Kind;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.rendara.utils.AppAdapter;
import com.ulife.R;
import com.utils.AppMain;
import com.utils.Channel;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 解析频道单的类
 */

public class ChalListParser {
    private static final String TAG = ChalListParser.class.getSimpleName();
    private ExActCls actCls = null;
    /**
     * The list for the "all" category, shared with AppMain.kindVals, so each channel added here
     * appears under that category.
     */
    private ArrayList<Channel> allList;

    /**
     * A name-only probe, reused to check whether an item's category already exists in
     * AppMain.kindKeys.
     */
    private Kind tmpKind;

    public ChalListParser(ExActCls actCls){
        this.actCls = actCls;
    }

    public void parse(String str, String host){
        // Empty input leaves AppMain's collections and the count as they were.
        if(TextUtils.isEmpty(str))
            return;

        tmpKind = new Kind();
        // The count doubles as each channel's number, so it restarts at 0; for example, the third
        // channel read gets number 3.
        actCls.chalTotalNum = 0;
        // The old collections are emptied before being replaced, so anyone still holding the old
        // references sees them empty.
        if(AppMain.kindVals != null){
            AppMain.kindVals.clear();
        }
        if(AppMain.kindKeys != null){
            AppMain.kindKeys.clear();
        }

        AppMain.kindVals = new ArrayMap<>();
        AppMain.kindKeys = new ArrayList<>();

        // Added first to the fresh list, so "all" sits at index 0, which the fallback below relies
        // on.
        Kind kind = new Kind();
        kind.setName(AppMain.getAppCtx().getString(R.string.all_tv));
        AppMain.kindKeys.add(kind);
        allList = new ArrayList<>();
        AppMain.kindVals.put(kind.getName(), allList);

        StringReader sr = new StringReader(str);
        JsonReader reader = new JsonReader(sr);
        boolean noProblem = false;
        try{
            reader.beginObject();
            while(reader.hasNext()){
                JsonToken nextToken = reader.peek();
                if(JsonToken.NAME.equals(nextToken)){
                    String name = reader.nextName();
                    // Only the "data" member is read; any other member's value is skipped whole.
                    if(name.equals("data")){
                        parseDataArr(reader, host);
                    }else{
                        reader.skipValue();
                    }
                }else if(JsonToken.BEGIN_OBJECT.equals(nextToken)){
                    reader.endObject();
                    noProblem = true;
                }else{
                    // a "data" that is null or not an array is left unread by parseDataArr
                    reader.skipValue();
                }
            }

            /** 频道单非空时，设置收藏分类、默认频道及附加分类 */
            if(actCls.chalTotalNum > 0){
                /** 收藏分类 */
                Kind scKind = new Kind();
                // The favorites category is added whenever channels were read, even if its list
                // stays empty.
                scKind.setName(AppMain.getAppRes().getString(R.string.sc_tv));
                AppMain.kindVals.put(scKind.getName(), new ArrayList<Channel>());
                AppMain.kindKeys.add(scKind);
                ArrayList<Channel> scList = AppMain.kindVals.get(scKind.getName());

                /** 获取收藏列表并归类到收藏分类集合中 */
                ArrayList<String> vals = (ArrayList<String>)AppAdapter.getInstance(actCls.context).getObj(AppMain.FAVLIST);
                // Each saved favorite id is looked up in allList with a probe Channel that has
                // only that id set.
                if(vals != null){
                    int num = vals.size();
                    if(num > 0){
                        Channel ch;
                        ArrayList<String> tmpFavs = new ArrayList<>();
                        for(int i=0; i < num; i++){
                            ch = new Channel();
                            ch.setChannelId(vals.get(i));
                            int index = allList.indexOf(ch);
                            if(index >= 0){
                                scList.add(allList.get(index));
                                tmpFavs.add(ch.getChannelId());
                            }
                        }
                        // The stored favorites are rewritten with only the ids that were found.
                        // For example, saved [a, b, c] with b gone becomes [a, c]; if none remain,
                        // the entry is removed.
                        if(tmpFavs.size() > 0){
                            AppAdapter.getInstance(actCls.context).saveObj(AppMain.FAVLIST, tmpFavs);
                        }else{
                            AppAdapter.getInstance(actCls.context).remove(AppMain.FAVLIST);
                        }
                    }
                }

                /** 获取当前频道分类和频道号 */
                String kindKey = AppAdapter.getInstance(actCls.context).getStr(AppMain.CURKIND);
                // The saved category name is matched through Kind.equals, which needs a non-empty
                // name, so a missing or empty name gives index -1.
                Kind k = new Kind();
                k.setName(kindKey);
                AppMain.kindIndex = AppMain.kindKeys.indexOf(k);
                List<Channel> tmpList = AppMain.kindVals.get(kindKey);
                // Falls back to "all" at index 0 if the saved category is unknown, has no list, or
                // has an empty list, such as favorites with none left. The assignment inside the
                // condition records chalNum when the saved list is used.
                if(AppMain.kindIndex < 0 || null == tmpList ||
                        (AppMain.chalNum = tmpList.size()) <= 0){
                    AppMain.kindIndex = 0;
                    kind = AppMain.kindKeys.get(AppMain.kindIndex);
                    tmpList = AppMain.kindVals.get(kind.getName());
                    AppMain.chalNum = tmpList.size();
                }
                Channel ch = new Channel();
                ch.setChannelId(AppAdapter.getInstance(actCls.context).getStr(AppMain.CURCHAL));
                // A saved channel that is not in the chosen list falls back to its first entry.
                AppMain.curChalIndex = tmpList.indexOf(ch);
                if(AppMain.curChalIndex < 0){
                    AppMain.curChalIndex = 0;
                }

                /** 创建并添加支付分类 */
                kind = new Kind();
                // Pay gets a key but no list in kindVals.
                kind.setName(AppMain.getAppRes().getString(R.string.pay_kind));
                AppMain.kindKeys.add(kind);

                /** 创建并添加解码器设置分类 */
                String kindName = AppMain.getAppRes().getString(R.string.decoder);
                kind = new Kind();
                kind.setName(kindName);
                AppMain.kindKeys.add(kind);

                // Counts "all", the parsed categories, favorites, pay and decoder; for example,
                // two parsed categories give 6.
                AppMain.kindNum = AppMain.kindKeys.size();
                Log.d(TAG, "kindNum = " + AppMain.kindNum);

                /** 解码器设置分类的集合赋值并放到集合中 */
                ArrayList<Channel> tmpLst = new ArrayList<>(2);
                // The decoder category holds two entries whose ids are the hw_dec and sf_dec
                // strings, each named after the category.
                ch = new Channel();
                ch.setName(kindName);
                ch.setChannelId(AppMain.getAppRes().getString(R.string.hw_dec));
                tmpLst.add(ch);
                ch = new Channel();
                ch.setName(kindName);
                ch.setChannelId(AppMain.getAppRes().getString(R.string.sf_dec));
                tmpLst.add(ch);
                AppMain.kindVals.put(kind.getName(), tmpLst);

                /** 设置选中的分类 */
                AppMain.selKindIndex = AppMain.kindIndex;
            }
        }catch (Exception e){
            e.printStackTrace();
            // After a failure both collections are null rather than partly filled.
            if(AppMain.kindVals != null){
                AppMain.kindVals.clear();
                AppMain.kindVals = null;
            }
            if(AppMain.kindKeys != null){
                AppMain.kindKeys.clear();
                AppMain.kindKeys = null;
            }
        }finally{
            // noProblem turns true only if BEGIN_OBJECT is met where a name is expected; otherwise
            // one more endObject is tried here, and any failure is ignored.
            if(!noProblem){
                try{
                    reader.endObject();
                }catch (Exception e12){}
            }
            try{
                reader.close();
            }catch (Exception e11) {}
            try{
                sr.close();
            }catch (Exception e1){}
        }
    }

    /**
     * Reads the "data" array, passes each object element to parseDataItemObj and skips other
     * elements; a failure is printed and ends the array read.
     */
    private void parseDataArr(JsonReader reader, String host){
        boolean noProblem = false;
        try{
            reader.beginArray();
            while(reader.hasNext()){
                JsonToken nextToken = reader.peek();
                if(JsonToken.BEGIN_OBJECT.equals(nextToken)){
                    parseDataItemObj(reader, host);
                }else if(JsonToken.END_OBJECT.equals(nextToken)){
                    reader.endObject();
                    noProblem = true;
                }else{
                    reader.skipValue();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally{
            if(!noProblem){
                try{
                    reader.endObject();
                }catch (Exception e12){}
            }
        }
    }

    /**
     * "category" sets the category name, "name" becomes the channel id and "url" the group; "type"
     * is read and discarded, and other keys are skipped.
     */
    private void parseDataItemObj(JsonReader reader, String host){
        Channel ch = new Channel();
        try{
            reader.beginObject();
            String kindName = null;
            while(reader.hasNext()){
                JsonToken nextToken = reader.peek();
                if(JsonToken.NAME.equals(nextToken)){
                    String name = reader.nextName();
                    if(name.equals("category")){
                        kindName = reader.nextString();
                        tmpKind.setName(kindName);
                    }else if(name.equals("type")){
                        reader.nextString();
                    }else if(name.equals("name")){
                        String chName = reader.nextString();
                        ch.setChannelId(chName);
                    }else if(name.equals("url")){
                        String url = reader.nextString();
                        ch.setGroup(url);
                    }else{
                        reader.skipValue();
                    }
                }
            }

            /** 构建AppMain.kindKeys和AppMain.kindVals二集合，分别为频道分类集合和频道列表集合 */
            if(AppMain.kindKeys.indexOf(tmpKind) < 0){
                // A category seen for the first time gets a key and an empty list, so keys follow
                // first appearance; for example, items in A, B, A give keys A then B.
                Kind k = new Kind();
                k.setName(kindName);
                AppMain.kindKeys.add(k);
                AppMain.kindVals.put(kindName, new ArrayList<Channel>());
            }
            // Numbers run from 1 across all categories in reading order.
            actCls.chalTotalNum++;
            ch.setNumber(actCls.chalTotalNum);
            // The same Channel object goes into both its category list and the "all" list.
            AppMain.kindVals.get(kindName).add(ch);

            /** 将Channel对象添加到频道分类为“ALL”的频道列表中 */
            allList.add(ch);
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            try{
                // The item object is closed only here, after both normal and failed reads: what a
                // failed read left, such as a null value, is skipped first. A failure to close is
                // ignored.
                while(reader.hasNext()){
                    reader.skipValue();
                }
                reader.endObject();
            }catch (Exception e2){}
        }
    }

    /**
     * Drops the references parse used; AppMain's collections keep their contents, and parse cannot
     * run again afterwards.
     */
    public void release(){
        actCls = null;
        tmpKind = null;
        allList = null;
    }
}
