package com.tormerix.services;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.JavascriptInterface;

import com.tormerix.aidl.OnPinInputListener;
import com.tormerix.base.application.BaseService;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.BCDASCII;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.SpFunctions;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.security.PosSecurityManager;

public class PinpadBinder extends BaseService {
    private OnPinInputListener pinpad_listener = null;
    private SpFunctions spdev = new SpFunctions();
    private PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();
    private GlobalTransData mPosApp = GlobalTransData.getInstance();
    private PinEventListener pinEventListener = new PinEventListener();
    private PinpadBroadcastReceiver pinpadBroadcastReceiver = null;
    private boolean beep = true;
    private boolean ListenerLock = false;
    private boolean isDukptKey = false;

    @JavascriptInterface
    public String decryptDataByArea(int Area, int MKID, int keyType, String data) throws Exception {
        if (Area == 0) {
            return decryptDataNew(MKID, keyType, data);
        }
        validateNull(data, "data");
        validateMinNumber(Area, "area", 1);
        validateMaxNumber(Area, "area", 60);
        validateMinNumber(MKID, "mkid", 1);
        validateMaxNumber(MKID, "mkid", 1000);
        if (!OwnerPermission(Area, MKID, keyType)) {
            LogUtil.se(getClass(), "用户非法，请添加owner列表");
            LogUtil.se(getClass(), "Users of illegal，please add the owner list");
            throw new Exception("Users of illegal，please add the owner list");
        }
        byte[] bcdData = new byte[(data.length() / 2) + (data.length() % 2)];
        byte[] assicData = BCDHelper.stringToBcd(data, data.length());
        LogUtil.si(getClass(), "bcdData[" + assicData.length + "] :" + BCDHelper.hex2DebugHexString(assicData, assicData.length));
        byte[] plainData = new byte[assicData.length];
        switch (keyType) {
            case 1:
                throw new Exception("KeyType.PIN_KEY cannot be used to decrypt");
            case 2:
                if (LoadTekOfArea(Area, MKID)) {
                    this.spdev.PedDes(63, assicData.length, assicData, plainData, 0);
                    break;
                } else {
                    return null;
                }
            case 3:
                if (LoadTakOfArea(Area, MKID)) {
                    this.spdev.PedDes(63, assicData.length, assicData, plainData, 0);
                    break;
                } else {
                    return null;
                }
            default:
                throw new Exception("KeyType does not exist");
        }
        LogUtil.si(getClass(), "解密后的数据:" + new String(plainData));
        LogUtil.si(getClass(), "Decryption data:" + new String(plainData));
        LogUtil.si(getClass(), BCDHelper.hex2DebugHexString(plainData, plainData.length));
        return BCDHelper.bcdToString(plainData, 0, plainData.length);
    }

    @JavascriptInterface
    public String decryptDataSM4ByArea(int Area, int MKID, int keyType, String data) throws Exception {
        validateNull(data, "data");
        validateMinNumber(Area, "area", 1);
        validateMaxNumber(Area, "area", 60);
        validateMinNumber(MKID, "mkid", 1);
        validateMaxNumber(MKID, "mkid", 1000);
        if (!OwnerPermission(Area, MKID, keyType)) {
            LogUtil.se(getClass(), "用户非法，请添加owner列表");
            LogUtil.se(getClass(), "Users of illegal，please add the owner list");
            throw new Exception("Users of illegal，please add the owner list");
        }
        byte[] bcdData = new byte[(data.length() / 2) + (data.length() % 2)];
        byte[] assicData = BCDHelper.stringToBcd(data, data.length());
        LogUtil.si(getClass(), "bcdData[" + assicData.length + "] :" + BCDHelper.hex2DebugHexString(assicData, assicData.length));
        byte[] plainData = new byte[assicData.length];
        switch (keyType) {
            case 1:
                throw new Exception("KeyType.PIN_KEY cannot be used to decrypt");
            case 2:
                if (LoadTekSM4OfArea(Area, MKID)) {
                    this.spdev.PedDes(63, assicData.length, assicData, plainData, 0);
                    break;
                } else {
                    throw new Exception("Failed to load tek");
                }
            case 3:
                if (LoadTakSM4OfArea(Area, MKID)) {
                    this.spdev.PedDes(63, assicData.length, assicData, plainData, 0);
                    break;
                } else {
                    throw new Exception("Failed to load tak");
                }
            default:
                throw new Exception("KeyType does not exist");
        }
        LogUtil.si(getClass(), "解密后的数据:" + new String(plainData));
        LogUtil.si(getClass(), "Decryption data:" + new String(plainData));
        LogUtil.si(getClass(), BCDHelper.hex2DebugHexString(plainData, plainData.length));
        return BCDHelper.bcdToString(plainData, 0, plainData.length);
    }

    @JavascriptInterface
    public String calcMACByArea(int Area, int MKID, String data, int mode) throws Exception {
        if (Area == 0) {
            return calcMACNew(MKID, data, mode);
        }
        validateNull(data, "data");
        validateMinNumber(Area, "area", 1);
        validateMaxNumber(Area, "area", 60);
        validateMinNumber(MKID, "mkid", 1);
        validateMaxNumber(MKID, "mkid", 1000);
        if (mode != 0 && mode != 1 && mode != 2 && mode != 3) {
            LogUtil.se(getClass(), new Exception("MAC加密模式错误"));
            LogUtil.se(getClass(), new Exception("MAC encryption mode error"));
            throw new Exception("MAC encryption mode error");
        } else if (!OwnerPermission(Area, MKID, 4)) {
            LogUtil.se(getClass(), "用户非法，请添加owner列表");
            LogUtil.se(getClass(), "Users of illegal，please add the owner list");
            throw new Exception("Users of illegal，please add the owner list");
        } else if (!LoadTakOfArea(Area, MKID)) {
            throw new Exception("Failed to load TAK");
        } else {
            byte[] buffer = new byte[16];
            if (mode == 3) {
                try {
                    byte[] out = mac(data, 63);
                    return BCDHelper.bcdToString(out, 0, out.length);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            } else {
                byte[] buffer_mac8 = new byte[8];
                int mkey = 62;
                byte[] bcdData = new byte[(data.length() / 2) + (data.length() % 2)];
                byte[] assicData = data.toString().getBytes();
                byte[] bcdInput = BCDASCII.fromASCIIToBCD(assicData, 0, assicData.length, false);
                this.spdev.PedGetMac(mkey, bcdInput.length, bcdInput, buffer, mode);
                System.arraycopy(buffer, 0, buffer_mac8, 0, 8);
                LogUtil.si(getClass(), "计算MAC后的数据：" + BCDHelper.hex2DebugHexString(buffer_mac8, buffer_mac8.length));
                LogUtil.si(getClass(), "Calculate the data after the MAC：" + BCDHelper.hex2DebugHexString(buffer_mac8, buffer_mac8.length));
                return BCDHelper.bcdToString(buffer_mac8, 0, buffer_mac8.length);
            }
        }
    }

    @JavascriptInterface
    public String calcMACSM4ByArea(int Area, int MKID, String data, int mode) throws Exception {
        validateNull(data, "data");
        validateMinNumber(Area, "area", 1);
        validateMaxNumber(Area, "area", 60);
        validateMinNumber(MKID, "mkid", 1);
        validateMaxNumber(MKID, "mkid", 1000);
        if (mode != 0 && mode != 1 && mode != 2 && mode != 3) {
            LogUtil.se(getClass(), new Exception("MAC加密模式错误"));
            LogUtil.se(getClass(), new Exception("MAC encryption mode error"));
            throw new Exception("MAC encryption mode error");
        } else if (!OwnerPermission(Area, MKID, 4)) {
            LogUtil.se(getClass(), "用户非法，请添加owner列表");
            LogUtil.se(getClass(), "Users of illegal，please add the owner list");
            throw new Exception("Users of illegal，please add the owner list");
        } else if (!LoadTakSM4OfArea(Area, MKID)) {
            throw new Exception("Failed to load TAK");
        } else {
            byte[] buffer = new byte[16];
            if (mode == 3) {
                try {
                    byte[] out = macSM4(data, 63);
                    return BCDHelper.bcdToString(out, 0, out.length);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            } else {
                byte[] buffer_mac8 = new byte[8];
                int mkey = 62;
                byte[] bcdData = new byte[(data.length() / 2) + (data.length() % 2)];
                byte[] assicData = data.toString().getBytes();
                byte[] bcdInput = BCDASCII.fromASCIIToBCD(assicData, 0, assicData.length, false);
                this.spdev.PedGetMac(mkey, bcdInput.length, bcdInput, buffer, mode);
                System.arraycopy(buffer, 0, buffer_mac8, 0, 8);
                LogUtil.si(getClass(), "计算MAC后的数据：" + BCDHelper.hex2DebugHexString(buffer_mac8, buffer_mac8.length));
                LogUtil.si(getClass(), "Calculate the data after the MAC：" + BCDHelper.hex2DebugHexString(buffer_mac8, buffer_mac8.length));
                return BCDHelper.bcdToString(buffer_mac8, 0, buffer_mac8.length);
            }
        }
    }

    @JavascriptInterface
    public String encryptMagTrackByArea(int Area, int MKID, String data) throws Exception {
        if (Area == 0) {
            return encryptMagTrackNew(MKID, data);
        }
        validateNull(data, "data");
        validateMinNumber(Area, "area", 1);
        validateMaxNumber(Area, "area", 60);
        validateMinNumber(MKID, "mkid", 1);
        validateMaxNumber(MKID, "mkid", 1000);
        if (!OwnerPermission(Area, MKID, 6)) {
            LogUtil.se(getClass(), "用户非法，请添加owner列表");
            LogUtil.se(getClass(), "Users of illegal，please add the owner list");
            throw new Exception("Users of illegal，please add the owner list");
        } else if (!LoadTekOfArea(Area, MKID)) {
            throw new Exception("Failed to load TEK");
        } else {
            LogUtil.si(getClass(), "TrackValue = " + new String(data));
            SpFunctions spDev = new SpFunctions();
            String str = data.replace('=', 'D');
            LogUtil.si(getClass(), "等号替换为D以后的数据srcData" + str);
            LogUtil.si(getClass(), "The equal sign is replaced by the data srcData after D " + str);
            int srcDataLen = str.length();
            String srcData = srcDataLen <= 50 ? new StringBuilder(String.valueOf(srcDataLen)).append(str).toString() : new StringBuilder(String.valueOf(AppUtil.fillZeroLeft(new StringBuilder(String.valueOf(srcDataLen)).toString(), 4))).append(str).toString();
            LogUtil.si(getClass(), "len:" + srcDataLen);
            LogUtil.si(getClass(), "加长度以后的数据srcData" + srcData);
            LogUtil.si(getClass(), "Add length to the data srcData " + srcData);
            String KEY = "0000000000000000";
            int len = srcData.length();
            if (len % 16 != 0) {
                srcData = new StringBuilder(String.valueOf(srcData)).append(KEY.substring(0, 16 - (len % 16))).toString();
            }
            LogUtil.si(getClass(), "补0以后的数据srcData" + srcData);
            LogUtil.si(getClass(), "Data srcData after 0 " + srcData);
            byte[] assicData = srcData.getBytes();
            byte[] bcdData = new byte[(srcData.length() / 2) + (srcData.length() % 2)];
            byte[] bcdTrack = BCDHelper.stringToBcd(srcData, srcData.length());
            LogUtil.si(getClass(), "bcdData[" + bcdTrack.length + "] :" + BCDHelper.hex2DebugHexString(bcdTrack, bcdTrack.length));
            int assiclen = bcdTrack.length;
            byte[] encBuf = new byte[bcdTrack.length];
            spDev.PedDes(63, assiclen, bcdTrack, encBuf, 1);
            LogUtil.si(getClass(), "磁道加密后的数据:" + new String(encBuf));
            LogUtil.si(getClass(), "Data after the magnetic track is encrypted:" + new String(encBuf));
            LogUtil.si(getClass(), BCDHelper.hex2DebugHexString(encBuf, encBuf.length));
            return BCDHelper.bcdToString(encBuf, 0, encBuf.length);
        }
    }

    @JavascriptInterface
    public String encryptMagTrackSM4ByArea(int Area, int MKID, String data) throws Exception {
        validateNull(data, "data");
        validateMinNumber(Area, "area", 1);
        validateMaxNumber(Area, "area", 60);
        validateMinNumber(MKID, "mkid", 1);
        validateMaxNumber(MKID, "mkid", 1000);
        if (!OwnerPermission(Area, MKID, 6)) {
            LogUtil.se(getClass(), "用户非法，请添加owner列表");
            LogUtil.se(getClass(), "Users of illegal，please add the owner list");
            throw new Exception("Users of illegal，please add the owner list");
        } else if (!LoadTekSM4OfArea(Area, MKID)) {
            throw new Exception("Failed to load TEK");
        } else {
            LogUtil.si(getClass(), "TrackValue = " + new String(data));
            SpFunctions spDev = new SpFunctions();
            String srcData = data.replace('=', 'D');
            LogUtil.si(getClass(), "等号替换为D以后的数据srcData" + srcData);
            LogUtil.si(getClass(), "The equal sign is replaced by the data srcData after D" + srcData);
            int len = srcData.length();
            if (len % 2 != 0) {
                srcData = new StringBuilder(String.valueOf(srcData)).append("0").toString();
                len++;
            }
            LogUtil.si(getClass(), "len:" + len);
            LogUtil.si(getClass(), "补0以后的数据srcData" + srcData);
            LogUtil.si(getClass(), "Data srcData after 0" + srcData);
            int DateLen = srcData.length();
            byte[] assicData = BCDHelper.stringToBcd(srcData, srcData.length());
            LogUtil.si(getClass(), "bcdData[" + assicData.length + "] :" + BCDHelper.hex2DebugHexString(assicData, assicData.length));
            byte[] encBuf = new byte[16];
            BCDHelper.memset(encBuf, (byte) -1, 16);
            if (assicData.length >= 17) {
                System.arraycopy(assicData, assicData.length - 17, encBuf, 0, 16);
            } else {
                System.arraycopy(assicData, 0, encBuf, 0, assicData.length - 1);
            }
            byte[] handled = new byte[16];
            LogUtil.si(getClass(), "enctrack " + BCDHelper.bcdToString(encBuf, 0, encBuf.length));
            spDev.PedDes(63, DateLen, encBuf, handled, 1);
            LogUtil.si(getClass(), "enCodeTrack " + BCDHelper.bcdToString(handled, 0, handled.length));
            return BCDHelper.bcdToString(handled, 0, handled.length);
        }
    }

    @JavascriptInterface
    public void inputOnlinePinByArea(int Area, int MKID, String panBlock, byte[] lenLimit) throws Exception {
        if (Area != 0) {
            validateMinNumber(Area, "area", 1);
            validateMaxNumber(Area, "area", 60);
            validateMinNumber(MKID, "mkid", 1);
            validateMaxNumber(MKID, "mkid", 1000);
            if (!OwnerPermission(Area, MKID, 3)) {
                LogUtil.se(getClass(), "用户非法，请添加owner列表");
                LogUtil.se(getClass(), "Users of illegal，please add the owner list");
                PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(-13);
                throw new Exception("Users of illegal，please add the owner list");
            } else if (!LoadTpkOfArea(Area, MKID)) {
                PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(-13);
                throw new Exception("Load TPK failure");
            } else {
                LogUtil.si(getClass(), "进入inputOnlinePin");
                LogUtil.si(getClass(), "panBlock为 " + panBlock);
                String mCardLen_str = "";
                int i = 0;
                while (i < lenLimit.length) {
                    mCardLen_str = new StringBuilder(String.valueOf(mCardLen_str)).append((int) lenLimit[i]).toString();
                    if (i < lenLimit.length - 1) {
                        mCardLen_str = new StringBuilder(String.valueOf(mCardLen_str)).append(',').toString();
                    }
                    i++;
                }
                if (!AppUtil.getProp("ro.scan.ifpinpadservicesupport", "false").equals("true")) {
                    this.ListenerLock = false;
                    this.isDukptKey = false;
                    this.mPosSecManager.registerListener(this.pinEventListener);
                    LogUtil.si(getClass(), "设置长度为 " + mCardLen_str);
                    LogUtil.si(getClass(), "Set length to " + mCardLen_str);
                    LogUtil.si(getClass(), "设置卡号为 " + this.mPosApp.mCurrTran.getCardNumber());
                    LogUtil.si(getClass(), "Set the card number as " + this.mPosApp.mCurrTran.getCardNumber());
                    int pinkeyindex = 62;
                    String tmpPan = panBlock;
                    if (tmpPan == null) {
                        tmpPan = "0000000000000000";
                    } else if (tmpPan.length() < 13) {
                        // Left-pad the PAN with zeros up to 16 digits
                        tmpPan = String.format(String.format("%%0%dd", Integer.valueOf(16 - tmpPan.length())), Integer.valueOf(0)) + tmpPan;
                    }
                    String tmpPan2 = tmpPan.substring(tmpPan.length() - 13, tmpPan.length() - 1);
                    byte[] szPan = new byte[24];
                    int leftLen = 16 - tmpPan2.length();
                    for (int idx = 0; idx < leftLen; idx++) {
                        tmpPan2 = "0" + tmpPan2;
                    }
                    System.arraycopy(tmpPan2.getBytes(), 0, szPan, 0, 16);
                    System.arraycopy(new byte[8], 0, szPan, 16, 8);
                    LogUtil.si(getClass(), "pinkeyindex = " + pinkeyindex);
                    int iRet = this.mPosSecManager.PedGetPinBlock(1, pinkeyindex, 0, 60000, szPan, mCardLen_str);
                    LogUtil.si(getClass(), "setPinLengthLimit iRet = " + iRet);
                    return;
                }
                LogUtil.si(getClass(), "存在系统pinpad服务！！使用系统服务");
                LogUtil.si(getClass(), "Exist pinpad system service!Use system services");
                this.pinpadBroadcastReceiver = new PinpadBroadcastReceiver(this.pinpad_listener, this.androidContext);
                this.androidContext.registerReceiver(this.pinpadBroadcastReceiver, new IntentFilter("recvpinblock"));
                Intent intent = new Intent("startgetpinblock");
                intent.putExtra("amount", GlobalTransData.getInstance().vData.amt);
                intent.putExtra("panblock", panBlock);
                intent.putExtra("timeout", "60000");
                intent.putExtra("tpkindex", String.valueOf(63));
                intent.putExtra("lenlimit", mCardLen_str);
                intent.putExtra("format", "0");
                intent.putExtra("beep", this.beep);
                this.androidContext.sendBroadcast(intent);
            }
        } else {
            inputOnlinePinNew(MKID, panBlock, lenLimit);
        }
    }
}
