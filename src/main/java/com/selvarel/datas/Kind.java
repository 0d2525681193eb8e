/*
 * Holds one channel category's name, page count, list mode and channel count. Equality goes by
 * name, so a list of kinds can be searched with a probe that has only its name set.
 */
package com.selvarel.datas;

import android.text.TextUtils;

/**
 * 频道分类信息存放类
 */

public class Kind {
    /** 分类名 */
    private String name;
    /** 该分类所占的页数 */
    private int pageNum;
    /** 该分类的频道列表显示模式 */
    private int listMod;
    /** 该分类的频道总数 */
    private int chalNum;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public int getListMod() {
        return listMod;
    }

    public void setListMod(int listMod) {
        this.listMod = listMod;
    }

    public int getChalNum() {
        return chalNum;
    }

    public void setChalNum(int chalNum) {
        this.chalNum = chalNum;
    }

    @Override
    public boolean equals(Object o) {
        // Two kinds match when both names are non-empty and equal; for example, two kinds named
        // "News" match whatever their counts. In every other case it falls back to identity.
        if((o != null) && (o.getClass() == Kind.class)){
            Kind kind = (Kind)o;
            if(!TextUtils.isEmpty(name) && !TextUtils.isEmpty(kind.getName()) &&
                    kind.getName().equals(name)){
                return true;
            }
        }

        return super.equals(o);
    }
}
