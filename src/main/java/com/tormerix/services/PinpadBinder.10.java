package com.tormerix.services;
import android.os.RemoteException;
import android.webkit.JavascriptInterface;
import com.tormerix.base.application.BaseService;
import com.tormerix.define.GlobalDef;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.FileOperate;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.KeyTools;
import com.pos.sdk.security.PedKcvInfo;
import com.pos.sdk.security.PosSecurityManager;
import com.pos.sdk.utils.PosByteArray;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PinpadBinder extends BaseService {
    private PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();
    private GlobalTransData mPosApp = GlobalTransData.getInstance();
    private PinEventListener pinEventListener = new PinEventListener();
    private boolean beep = true;
    private boolean ListenerLock = false;
    private boolean isDukptKey = false;

    @JavascriptInterface
    public void inputOnlinePinSM4ByArea(int area, int mkid, String panBlock, byte[] lenLimit) throws Exception {
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        if (OwnerPermission(area, mkid, 3) == false) {
            LogUtil.se(getClass(), "用户非法，请添加owner列表");
            LogUtil.se(getClass(), "Users of illegal，please add the owner list");
            throw new Exception("Users of illegal，please add the owner list");
        }
        // 加载密钥
        if (LoadTpkSM4OfArea(area, mkid) == false) {
            throw new Exception("Load TPK failure");
        }
        LogUtil.si(getClass(), "进入inputOnlinePinSM4ByArea");
        LogUtil.si(getClass(), "Enter the inputOnlinePinSM4ByArea");
        LogUtil.si(getClass(), "panBlock为 " + panBlock);
        LogUtil.si(getClass(), "panBlock is " + panBlock);
        ListenerLock = false;
        isDukptKey = false;
        mPosSecManager.registerListener(pinEventListener);
        String limits = "";
        for (int i = 0; i < lenLimit.length; i++) {
            limits += String.valueOf(lenLimit[i]);
            if (i < (lenLimit.length - 1)) {
                limits += String.valueOf(',');
            }
        }
        LogUtil.si(getClass(), "设置长度为 " + limits);
        LogUtil.si(getClass(), "Set length to " + limits);

        // 信用卡刷卡输入密码时，取后12位卡号，长度不足，前补‘0’。
        LogUtil.si(getClass(), "设置卡号为 " + mPosApp.mCurrTran.getCardNumber());
        LogUtil.si(getClass(), "Set the card number as " + mPosApp.mCurrTran.getCardNumber());
        String tpan = panBlock;
        String pan;
        if (tpan == null) {
            pan = "0000000000000000";
        } else if (tpan.length() >= 13) {
            pan = tpan;
        } else {
            String fmt = String.format("%%0%dd", (16 - tpan.length()));
            String val = String.format(fmt, 0);
            pan = val + tpan;
        }
        String pan1 = pan.substring(pan.length() - 13, pan.length() - 1);

        byte[] pPan = new byte[24];
        int leftlen = 16 - pan1.length();
        for (int idx = 0; idx < leftlen; idx++) {
            pan1 = "0" + pan1;
        }
        byte[] ptmp = pan1.getBytes();
        // 16 bytes of card number digits
        System.arraycopy(ptmp, 0, pPan, 0, 16);
        // 8byte backup
        byte[] pBackup = new byte[8];
        System.arraycopy(pBackup, 0, pPan, 16, 8);

        int pinkeyindex = 62;
        LogUtil.si(getClass(), "pinkeyindex = " + pinkeyindex);
        int iRet = mPosSecManager.PedGetPinBlock(1, pinkeyindex, 0, 60000, pPan, limits);
        LogUtil.si(getClass(), "setPinLengthLimit iRet = " + iRet);
    }

    @JavascriptInterface
    public boolean addKeyOwner(int area, int mkid, int keyType, String ownerPackName) throws Exception {
        validateNull(ownerPackName, "ownerPackName");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        validateInclude(keyType, "keyType", GlobalDef.keyTypes);
        List<Object> allReadyHaveOwnerL = KeyTools.GetKeyOwnerStringList(getKeyIndex(area, keyType, mkid), keyType);
        if (allReadyHaveOwnerL != null) {
            if (!allReadyHaveOwnerL.contains(ownerPackName)) {
                allReadyHaveOwnerL.add(ownerPackName);
            }
        } else {
            allReadyHaveOwnerL = new ArrayList<>();
            allReadyHaveOwnerL.add(ownerPackName);
        }
        return KeyTools.SaveKeyOwner(getKeyIndex(area, keyType, mkid), keyType, allReadyHaveOwnerL);

    }

    @JavascriptInterface
    public boolean deleteKeyOwner(int area, int mkid, int keyType, String ownerPackName) throws Exception {
        validateNull(ownerPackName, "ownerPackName");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        validateInclude(keyType, "keyType", GlobalDef.keyTypes);
        List<Object> allReadyHaveOwnerL = KeyTools.GetKeyOwnerStringList(getKeyIndex(area, keyType, mkid), keyType);
        if (allReadyHaveOwnerL != null) {
            LogUtil.se(getClass(), "删除之前的owner " + allReadyHaveOwnerL.toString());
            LogUtil.se(getClass(), "Delete the previous owner " + allReadyHaveOwnerL.toString());
            allReadyHaveOwnerL.remove(ownerPackName);
            LogUtil.se(getClass(), "删除之后的owner " + allReadyHaveOwnerL.toString());
            LogUtil.se(getClass(), "The owner after the deletion " + allReadyHaveOwnerL.toString());
        }
        return true;
    }

    @JavascriptInterface
    public boolean OwnerPermission(int area, int mkid, int keyType) throws Exception {
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        validateInclude(keyType, "keyType", GlobalDef.keyTypes);
        List<Object> allReadyHaveOwnerL = KeyTools.GetKeyOwnerStringList(getKeyIndex(area, keyType, mkid), keyType);
        if (allReadyHaveOwnerL != null) {
            if (allReadyHaveOwnerL.size() > 0) {
                if (allReadyHaveOwnerL.contains(GlobalTransData.getInstance().vData.appPackageName) == false) {
                    LogUtil.se(this.getClass(), "[area] " + area + " [mkid] " + mkid + " [keyType] " + keyType + "密钥owner设置，不包含" + GlobalTransData.getInstance().vData.appPackageName);
                    LogUtil.se(this.getClass(), "[area] " + area + " [mkid] " + mkid + " [keyType] " + keyType + "Key owner setup，exclude" + GlobalTransData.getInstance().vData.appPackageName);
                    return false;
                }
            }
        }
        return true;
    }

    public boolean loadDukptTLK(String tlk) throws Exception {
        LogUtil.si(getClass(), "loadDukptTLK");
        validateNull(tlk, "tlk");
        boolean ret = true;
        byte[] tlkvalue = BCDHelper.stringToBcd(tlk, tlk.length());
        int iRet = LoadKeyI(0, 0, 1, 1, tlkvalue.length, tlkvalue, 0, new byte[5]);
        LogUtil.se(this.getClass(), "loadDukptTLK [ret] = " + iRet);
        if (iRet != 0) {
            if (iRet == 65223) {
                LogUtil.se(this.getClass(), "原来设备存在TLK，准备执行format操作");
                LogUtil.se(this.getClass(), "The original device has TLK，prepare to perform the format operation");
                try {
                    format();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                ret = loadDukptTLK(tlk);
            } else {
                ret = false;
            }
        }
        return ret;
    }

    public boolean loadDukptTLK(byte[] tlk) throws Exception {
        LogUtil.si(getClass(), "loadDukptTLK");
        validateNull(tlk, "tlk");
        boolean ret = true;
        int iRet = LoadKeyI(0, 0, 1, 1, tlk.length, tlk, 0, new byte[5]);
        LogUtil.se(this.getClass(), "loadDukptTLK [ret] = " + iRet);
        if (iRet != 0) {
            if (iRet == 65223) {
                LogUtil.se(this.getClass(), "原来设备存在TLK，准备执行format操作");
                LogUtil.se(this.getClass(), "The original device has TLK，prepare to perform the format operation");
                try {
                    format();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                ret = loadDukptTLK(tlk);
            } else {
                ret = false;
            }
        }
        return ret;
    }

    public boolean loadDukptEncTIK(int grpid, String tik, String ksn, String kcv) throws Exception {
        LogUtil.si(getClass(), "loadDukptTIK");
        validateNull(tik, "tik");
        validateNull(ksn, "ksn");
        boolean ret = true;
        byte[] tikvalue = BCDHelper.stringToBcd(tik, tik.length());
        if (tikvalue.length != 8 && tikvalue.length != 16) {
            throw new Exception("tikvalue length error，must be 8 or 16");
        }
        byte[] ksnvalue = BCDHelper.stringToBcd(ksn, ksn.length());

        PedKcvInfo kcvInfo = new PedKcvInfo();
        kcvInfo.checkMode = 0;
        kcvInfo.checkBuf = new byte[5];
        int result = -1;
        if (kcv == null) {
            LogUtil.si(this.getClass(), "不校验kcv");
            LogUtil.si(this.getClass(), "Don't check KCV");
            result = mPosSecManager.PedWriteTIK(grpid, 1, tikvalue.length, tikvalue, ksnvalue, kcvInfo);
            LogUtil.si(getClass(), "ret = " + result);
        } else {
            LogUtil.si(this.getClass(), "校验kcv");
            LogUtil.si(this.getClass(), "Check KCV");
            kcvInfo.checkMode = 1;
            byte[] kcvvalue = BCDHelper.stringToBcd(kcv, kcv.length());
            kcvInfo.checkBuf = new byte[kcvvalue.length + 1];
            kcvInfo.checkBuf[0] = (byte) kcvvalue.length;
            System.arraycopy(kcvvalue, 0, kcvInfo.checkBuf, 1, kcvvalue.length);
            result = mPosSecManager.PedWriteTIK(grpid, 1, tikvalue.length, tikvalue, ksnvalue, kcvInfo);
            LogUtil.si(getClass(), "ret = " + result);
        }
        if (result != 0) {
            ret = false;
        }
        return ret;
    }

    public boolean loadDukptEncTIK(int grpid, byte[] tik, byte[] ksn, byte[] kcv) throws Exception {
        LogUtil.si(getClass(), "loadDukptTIK");
        validateNull(tik, "tik");
        validateNull(ksn, "ksn");
        boolean ret = true;
        if (tik.length != 8 && tik.length != 16) {
            throw new Exception("tikvalue length error，must be 8 or 16");
        }
        PedKcvInfo kcvInfo = new PedKcvInfo();
        kcvInfo.checkMode = 0;
        kcvInfo.checkBuf = new byte[5];
        int result = -1;
        if (kcv == null) {
            LogUtil.si(this.getClass(), "不校验kcv");
            LogUtil.si(this.getClass(), "Don't check KCV");
            result = mPosSecManager.PedWriteTIK(grpid, 1, tik.length, tik, ksn, kcvInfo);
            LogUtil.si(getClass(), "ret = " + result);
        } else {
            LogUtil.si(this.getClass(), "校验kcv");
            LogUtil.si(this.getClass(), "Check KCV");
            kcvInfo.checkMode = 1;
            kcvInfo.checkBuf = new byte[kcv.length + 1];
            kcvInfo.checkBuf[0] = (byte) kcv.length;
            System.arraycopy(kcv, 0, kcvInfo.checkBuf, 1, kcv.length);
            result = mPosSecManager.PedWriteTIK(grpid, 1, tik.length, tik, ksn, kcvInfo);
            LogUtil.si(getClass(), "ret = " + result);
        }
        if (result != 0) {
            ret = false;
        }
        return ret;
    }

    public boolean loadDukptTIK(int grpid, String tik, String ksn, String kcv) throws Exception {
        LogUtil.si(getClass(), "loadDukptTIK");
        validateNull(tik, "tik");
        validateNull(ksn, "ksn");
        boolean ret = true;
        byte[] tikvalue = BCDHelper.stringToBcd(tik, tik.length());
        if (tikvalue.length != 8 && tikvalue.length != 16) {
            throw new Exception("tikvalue length error，must be 8 or 16");
        }
        byte[] ksnvalue = BCDHelper.stringToBcd(ksn, ksn.length());
        PedKcvInfo kcvInfo = new PedKcvInfo();
        kcvInfo.checkMode = 0;
        kcvInfo.checkBuf = new byte[5];
        int result = -1;
        if (kcv == null) {
            LogUtil.si(this.getClass(), "不校验kcv");
            LogUtil.si(this.getClass(), "Don't check KCV");
            result = mPosSecManager.PedWriteTIK(grpid, 0, tikvalue.length, tikvalue, ksnvalue, kcvInfo);
            LogUtil.si(getClass(), "ret = " + result);
        } else {
            LogUtil.si(this.getClass(), "校验kcv");
            LogUtil.si(this.getClass(), "Check KCV");
            kcvInfo.checkMode = 1;
            byte[] kcvvalue = BCDHelper.stringToBcd(kcv, kcv.length());
            kcvInfo.checkBuf = new byte[kcvvalue.length + 1];
            kcvInfo.checkBuf[0] = (byte) kcvvalue.length;
            System.arraycopy(kcvvalue, 0, kcvInfo.checkBuf, 1, kcvvalue.length);
            result = mPosSecManager.PedWriteTIK(grpid, 0, tikvalue.length, tikvalue, ksnvalue, kcvInfo);
            LogUtil.si(getClass(), "ret = " + result);
        }
        if (result != 0) {
            ret = false;
        }
        return ret;
    }

    public boolean loadDukptTIK(int grpid, byte[] tik, byte[] ksn, byte[] kcv) throws Exception {
        LogUtil.si(getClass(), "loadDukptTIK");
        validateNull(tik, "tik");
        validateNull(ksn, "ksn");
        boolean ret = true;
        if (tik.length != 8 && tik.length != 16) {
            throw new Exception("tikvalue length error，must be 8 or 16");
        }
        PedKcvInfo kcvInfo = new PedKcvInfo();
        kcvInfo.checkMode = 0;
        kcvInfo.checkBuf = new byte[5];
        int result = -1;
        if (kcv == null) {
            LogUtil.si(this.getClass(), "不校验kcv");
            LogUtil.si(this.getClass(), "Don't check KCV");
            result = mPosSecManager.PedWriteTIK(grpid, 0, tik.length, tik, ksn, kcvInfo);
            LogUtil.si(getClass(), "ret = " + result);
        } else {
            LogUtil.si(this.getClass(), "校验kcv");
            LogUtil.si(this.getClass(), "Check KCV");
            kcvInfo.checkMode = 1;
            kcvInfo.checkBuf = new byte[kcv.length + 1];
            kcvInfo.checkBuf[0] = (byte) kcv.length;
            System.arraycopy(kcv, 0, kcvInfo.checkBuf, 1, kcv.length);
            result = mPosSecManager.PedWriteTIK(grpid, 0, tik.length, tik, ksn, kcvInfo);
            LogUtil.si(getClass(), "ret = " + result);
        }
        if (result != 0) {
            ret = false;
        }
        return ret;
    }

    public void inputOnlinePinDukpt(int grpid, int fmt, int timeout, String panBlock,
                                    byte[] lenLimit) throws Exception {
        LogUtil.si(getClass(), "进入inputOnlinePinDukpt");
        LogUtil.si(getClass(), "grpid " + grpid);
        LogUtil.si(getClass(), "fmt " + fmt);
        LogUtil.si(getClass(), "timeout " + timeout);
        LogUtil.si(getClass(), "panBlock " + panBlock);
        validateNull(lenLimit, "lenLimit");
        ListenerLock = false;
        isDukptKey = true;
        LogUtil.si(getClass(), "lenLimit " + BCDHelper.bcdToString(lenLimit, 0, lenLimit.length));
        mPosSecManager.registerListener(pinEventListener);

        String limits = "";
        for (int i = 0; i < lenLimit.length; i++) {
            limits += String.valueOf(lenLimit[i]);
            if (i < (lenLimit.length - 1)) {
                limits += String.valueOf(',');
            }
        }
        // 信用卡刷卡输入密码时，取后12位卡号，长度不足，前补‘0’。
        String tpan = panBlock;
        String pan;
        if (tpan == null) {
            pan = "0000000000000000";
        } else if (tpan.length() >= 13) {
            pan = tpan;
        } else {
            String fmts = String.format("%%0%dd", (16 - tpan.length()));
            String val = String.format(fmts, 0);
            pan = val + tpan;
        }
        String pan1 = pan.substring(pan.length() - 13, pan.length() - 1);

        byte[] pPan = new byte[24];
        int leftlen = 16 - pan1.length();
        for (int idx = 0; idx < leftlen; idx++) {
            pan1 = "0" + pan1;
        }
        byte[] ptmp = pan1.getBytes();
        // 16 bytes of card number digits
        System.arraycopy(ptmp, 0, pPan, 0, 16);
        // 8byte backup
        byte[] pBackup = new byte[8];
        System.arraycopy(pBackup, 0, pPan, 16, 8);

        int iRet = mPosSecManager.PedGetPinBlock(2, grpid, fmt, timeout * 1000, pPan, limits);
        LogUtil.si(this.getClass(), "PedGetPinBlock iRet = " + iRet);
    }

    public int calMacForDukpt(int grpid, int mode, byte[] data, PosByteArray mac,
                              PosByteArray ksn) {
        LogUtil.si(getClass(), "进入calMacForDukpt");
        return mPosSecManager.PedGetMacDukpt(grpid, mode, data, mac, ksn);
    }

    public int calDesForDukpt(int grpid, int keyType, byte[] initVector, int mode, byte[] data,
                              PosByteArray rspBuf, PosByteArray rspKsn) {
        LogUtil.si(getClass(), "进入calDesForDukpt");
        byte[] bs = null;
        if (initVector == null) {
            bs = new byte[16];
        } else {
            bs = initVector;
        }
        return mPosSecManager.PedDukptDes(grpid, keyType, bs, mode, data, rspKsn, rspBuf);
    }

    public int getKsnForNextTime(int grpid, PosByteArray rspKsn) {
        LogUtil.si(getClass(), "进入getKsnForNextTime");
        return mPosSecManager.PedGetDukptKsn(grpid, rspKsn);
    }

    public int IncreaseKsn(int grpid) {
        LogUtil.si(getClass(), "进入IncreaseKsn");
        return mPosSecManager.PedDukptIncreaseKsn(grpid);
    }

    public void setPinpadBeep(boolean beep) {
        this.beep = beep;
    }

    public void setPinpadClickBeepAssert(String fileName) throws IOException {
        FileOperate.copyFileToSD(androidContext, fileName, "/sdcard/pinpadService/raw/", "beep.wav");
        File file = new File("/sdcard/pinpadService/raw/beep.wav");
        LogUtil.si(getClass(), "Click文件是否存在" + file.exists());
        LogUtil.si(getClass(), "Is it The Click file exists " + file.exists());
    }

    public void setPinpadVoiceAssert(String fileName) throws IOException {
        FileOperate.copyFileToSD(androidContext, fileName, "/sdcard/pinpadService/raw/", "voice.wav");
        File file = new File("/sdcard/pinpadService/raw/voice.wav");
        LogUtil.si(getClass(), "Click文件是否存在" + file.exists());
        LogUtil.si(getClass(), "Is it The Click file exists " + file.exists());
    }
}
