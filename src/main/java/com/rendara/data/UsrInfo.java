/*
 * Holds the current user's data in one process-wide instance: five string slots (ID, PS, MAC, SN
 * and TOKEN) plus login, payment and expiry state. readUserInfo and writeUserInfo keep the slots
 * as newline-separated text in a file named by confName under Utils.getRootPath, so setConfName
 * has to be called first or both do nothing. Writing also creates one or two empty dot-named
 * marker files in the same folder, and reading loads the file only if one of those markers exists.
 * After a read, an empty MAC or SN slot is filled from device identifiers.
 */
package com.rendara.data;

import android.content.Context;
import android.text.TextUtils;

import com.rendara.utils.CYUtil;
import com.rendara.utils.Utils;
import com.rendara.utils.VAL;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class UsrInfo
{
    private boolean isLoginOk;
    private boolean needPay;
    private String confName;
    private final int USR_INFO_NUM = 5;
    /**
     * Slot order is fixed: 0 ID, 1 PS, 2 MAC, 3 SN, 4 TOKEN, and the file keeps the same order,
     * one slot per line.
     */
    private String[] usrInfos = new String[USR_INFO_NUM];
    private String expire;
    private static UsrInfo ins = null;

    private UsrInfo()
    {

    }

    /**
     * Builds the single instance on first call, locking on the class so that two threads racing on
     * the first call create only one.
     */
    public static UsrInfo Ins()
    {
        if (ins == null)
        {
            synchronized (UsrInfo.class)
            {
                if (ins == null)
                {
                    ins = new UsrInfo();
                }
            }
        }
        return ins;
    }

    public void setUsrID(String id)
    {
        if(USR_INFO_NUM > 0)
        usrInfos[0] = id;
    }

    public String getUsrID()
    {
        return usrInfos[0];
    }

    public void setUsrPS(String pWord)
    {
        if(USR_INFO_NUM > 1)
        usrInfos[1] = pWord;
    }

    public String getUsrPS()
    {
        return usrInfos[1];
    }

    /**
     * Slot 2 has no setter here; readUserInfo is the only code that fills it.
     */
    public String getUsrMAC()
    {
        return usrInfos[2];
    }

    public void setUsrSN(String sn)
    {
        if(USR_INFO_NUM>3)
        usrInfos[3] = sn;
    }

    public String getUsrSN()
    {
        return usrInfos[3];
    }


    public String getUsrTOKEN()
    {
        return usrInfos[4];
    }

    public void setUsrTOKEN(String token)
    {
        usrInfos[4] = token;
    }

    /**
     * 读取账号记录
     *
     * @param context
     */
    public void readUserInfo(Context context)
    {
        // Without confName neither the file path nor the marker names can be built, so the slots
        // keep their current values.
        if (!TextUtils.isEmpty(confName))
        {
            if (context == null)
            {
                return;
            }
            FileInputStream instm = null;
            StringBuilder strBd = new StringBuilder();
            try
            {
                // len marks the end of "<root>/", so the builder can be cut back there to build
                // marker names beside the config file.
                strBd.append(Utils.getRootPath(context)).append(File.separator);
                int len = strBd.length();
                strBd.append(confName);
                String path = strBd.toString();
                String pa = Utils.enF(path);
                boolean hasPA = false;
                // First marker is "<root>/." followed by the string Utils.enF returns for the full
                // config path; it is not checked when that string is empty.
                if (!TextUtils.isEmpty(pa))
                {
                    strBd.setLength(len);
                    strBd.append(".").append(pa);
                    File temp = new File(strBd.toString());
                    hasPA = temp.exists();
                }
                File conFigF = new File(path);
                // Fallback marker is named after the config file's modification time, so changing
                // the file after it was written stops this marker from matching.
                if (!hasPA)
                {
                    strBd.setLength(len);
                    strBd.append(".").append(conFigF.lastModified());
                    hasPA = new File(strBd.toString()).exists();
                }
                if (hasPA)
                {
                    // The whole file is read into one buffer and split on "\n", and line i goes to
                    // slot i; empty lines and the text "null" leave the slot unchanged. For
                    // example, "42\nnull\n..." sets the ID to 42 and keeps the old PS.
                    instm = new FileInputStream(conFigF);
                    byte[] bf = new byte[instm.available()];
                    instm.read(bf);
                    String[] infos = new String(bf).split("\n");
                    int num = infos==null?0:infos.length;
                    for (int i=0;i<num;++i)
                    {
                        String temp = infos[i];
                        if (!TextUtils.isEmpty(temp) && !temp.equals("null"))
                        {
                            usrInfos[i] = infos[i];
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // A failed read clears all slots and both flags, so no partly loaded values stay
                // behind.
                e.printStackTrace();
                reset();
            }
            finally
            {
                if (instm != null)
                {
                    try
                    {
                        instm.close();
                    }
                    catch (Exception e)
                    {

                    }
                }
            }
            //尝试生成id
            if (TextUtils.isEmpty(getUsrMAC()) || TextUtils.isEmpty(
                    getUsrSN()))
            {
                // Runs even when no file or marker was found. On OEM devices MAC comes from
                // Utils.getOemID; for one specific package it is passed to the native CYUtil.genGW
                // and SN is not set here, otherwise MAC is copied into SN. Other devices use
                // Utils.getDevID for both.
                String pkNmae = context.getPackageName();
                if (Dev.Ins().getDevType() == VAL.TYPE_DEV_OEM)
                {
                    usrInfos[2] = Utils.getOemID(context);
                    if(pkNmae.equals("com.GuavaTv"))
                    {
                        CYUtil.genGW(getUsrMAC());
                    }
                    else
                    {
                        usrInfos[3] = getUsrMAC();
                    }
                }
                else
                {
                    usrInfos[2] = Utils.getDevID(context);
                    usrInfos[3] = getUsrMAC();
                }

            }
        }
    }

    /**
     * 写入账号记录
     *
     * @param context
     */
    public void writeUserInfo(Context context)
    {
        if (!TextUtils.isEmpty(confName))
        {
            if (context == null)
            {
                return;
            }
            StringBuilder strBd = new StringBuilder();
            // The old file is removed first; if opening or writing then fails, succ stays false,
            // no markers are created and no config file remains.
            File configF = new File(Utils.getRootPath(context), confName);
            if (configF.exists())
            {
                configF.delete();
            }
            FileOutputStream outFs = null;
            boolean succ = false;
            try
            {
                outFs = new FileOutputStream(configF);
                // A null slot is appended as the text "null", which readUserInfo skips when
                // loading.
                for (int i = 0; i < USR_INFO_NUM; ++i)
                {
                    strBd.append(usrInfos[i]).append("\n");
                }
                outFs.write(strBd.toString().getBytes());
                outFs.flush();
                // Set only after the bytes are flushed, so markers are made only for a fully
                // written file.
                succ = true;
            }
            catch (Exception e)
            {
            }
            finally
            {
                try
                {
                    if (outFs != null)
                    {
                        outFs.close();
                    }
                }
                catch (Exception e)
                {
                }
            }
            //生成
            if (succ)
            {
                // This marker name matches the first one readUserInfo checks; if the enF string is
                // empty the method returns before making either marker.
                String p = Utils.enF(configF.getAbsolutePath());
                if (TextUtils.isEmpty(p))
                {
                    return;
                }
                strBd.setLength(0);
                strBd.append(Utils.getRootPath(context)).append(File.separator).append(".");
                int len = strBd.length();
                strBd.append(p);
                File temp = new File(strBd.toString());
                if (!temp.exists())
                {
                    try
                    {
                        // Markers are empty files; only whether they exist is ever checked.
                        temp.createNewFile();
                    }
                    catch (Exception e)
                    {

                    }
                }
                // This reuses the "<root>/." prefix and names the second marker after the config
                // file's modification time in milliseconds, as readUserInfo looks for it; a time of
                // 1234 gives ".1234".
                strBd.setLength(len);
                strBd.append(configF.lastModified());
                File stimpF = new File(strBd.toString());
                if (!stimpF.exists())
                {
                    try
                    {
                        stimpF.createNewFile();
                    }
                    catch (Exception e)
                    {

                    }
                }
            }
        }
    }

    /**
     * Clears all five slots and both flags; confName and expire keep their values.
     */
    public void reset()
    {
        for (int i = 0; i < USR_INFO_NUM; ++i)
        {
            usrInfos[i] = null;
        }
        needPay = false;
        isLoginOk = false;
    }

    public String getConfName()
    {
        return confName;
    }

    public void setConfName(String confName)
    {
        this.confName = confName;
    }

    public boolean isLoginOk()
    {
        return isLoginOk;
    }

    public void setLoginOk(boolean loginOk)
    {
        isLoginOk = loginOk;
    }

    public boolean isNeedPay()
    {
        return needPay;
    }

    public void setNeedPay(boolean needPay)
    {
        this.needPay = needPay;
    }

    public String getExpire()
    {
        return expire;
    }

    public void setExpire(String expire)
    {
        this.expire = expire;
    }

    /**
     * True only when all five slots are non-empty; a single null or empty slot, such as a missing
     * TOKEN, makes it false.
     */
    public boolean isInfoOK()
    {
        boolean ret = false;
        int num = usrInfos == null ? 0 : usrInfos.length;
        for (int i = 0; i < num; ++i)
        {
            if (TextUtils.isEmpty(usrInfos[i]))
            {
                return ret;
            }
        }
        return true;
    }
}
