/*
 * Keeps two process-wide host lists, one for API hosts and one for data hosts, plus a separate
 * playback URL. Hosts are added without duplicates; the getCur methods pick a host on first use,
 * and the switchNext methods step through the list in turn, wrapping back to index 0. reset zeroes
 * the counts and current picks and hands both lists to Utils.releaseList; release also drops the
 * instance so the next Ins call builds a new one.
 */
package com.rendara.utils;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class HostUtil
{
    //api
    private List<String> apiHosts;
    private String curApiHost;
    /**
     * The counts track how many hosts were added; an index of -1 means no host has been chosen
     * yet.
     */
    private int apiHostNum;
    private int curApiHostIndex;
    //data
    private List<String> dataHosts;
    private String curDataHost;
    private int dataHostNum;
    private int curDataHostIndex;
    //视频播放专用
    private String vodUrl;

    private HostUtil()
    {
        reset();
        apiHosts = new ArrayList<>();
        dataHosts = new ArrayList<>();
    }

    private static HostUtil ins = null;

    public static HostUtil Ins()
    {
        if (ins == null)
        {
            synchronized (HostUtil.class)
            {
                if (ins == null)
                {
                    ins = new HostUtil();
                }
            }
        }
        return ins;
    }

    /**
     * After release this object ignores adds and has no current host, while Ins builds a new
     * instance.
     */
    public void release()
    {
        reset();
        dataHosts = null;
        apiHosts = null;
        ins = null;
    }

    public void addApiHost(String host)
    {
        // Only hosts containing the text "api" are kept; empty strings and duplicates are ignored.
        if (!TextUtils.isEmpty(host) && host.contains("api"))
        {
            if (apiHosts != null)
            {
                if (apiHosts.indexOf(host) < 0)
                {
                    apiHosts.add(host);
                    apiHostNum++;
                }
            }
        }
    }

    /**
     * A negative index is ignored; an index greater than the list size makes ArrayList.add throw
     * IndexOutOfBoundsException.
     */
    public void addApiHost(int index, String host)
    {
        if (!TextUtils.isEmpty(host) && host.contains("api"))
        {
            if (apiHosts != null)
            {
                if (apiHosts.indexOf(host) < 0 && index>=0)
                {
                    apiHosts.add(index, host);
                    apiHostNum++;
                }
            }
        }
    }

    public void addDataHost(String host)
    {
        if (!TextUtils.isEmpty(host))
        {
            if (dataHosts != null)
            {
                if (dataHosts.indexOf(host) < 0)
                {
                    dataHosts.add(host);
                    dataHostNum++;
                }
            }
        }
    }

    public List<String> getApiHosts()
    {
        return apiHosts;
    }

    /**
     * With three hosts and index -1, the first call picks index 0; after index 2 the next call
     * wraps back to 0. With no hosts nothing changes.
     */
    public void switchNextApiHost()
    {
        if (apiHostNum <= 0)
        {
            return;
        }
        curApiHostIndex++;
        if (curApiHostIndex >= apiHostNum)
        {
            curApiHostIndex = 0;
        }
        curApiHost = apiHosts.get(curApiHostIndex);
    }

    public void switchNextDataHost()
    {
        if (dataHostNum <= 0)
        {
            return;
        }
        curDataHostIndex++;
        if (curDataHostIndex >= dataHostNum)
        {
            curDataHostIndex = 0;
        }
        curDataHost = dataHosts.get(curDataHostIndex);
    }

    /**
     * If no host has been chosen yet, moves to the next one, which is the first after reset;
     * returns null when no hosts exist.
     */
    public String getCurApiHost()
    {
        if (TextUtils.isEmpty(curApiHost))
        {
            switchNextApiHost();
        }
        return curApiHost;
    }

    public String getCurDataHost()
    {
        if (TextUtils.isEmpty(curDataHost))
        {
            switchNextDataHost();
        }
        return curDataHost;
    }

    /**
     * Indices go to -1 so the next switch lands on index 0.
     */
    public void reset()
    {
        curDataHostIndex = curApiHostIndex = -1;
        dataHostNum = apiHostNum = 0;
        Utils.releaseList(apiHosts);
        Utils.releaseList(dataHosts);
        curDataHost = curApiHost = null;
    }

    public String getVodUrl()
    {
        return vodUrl;
    }

    public void setVodUrl(String url)
    {
        vodUrl = url;
    }
}
