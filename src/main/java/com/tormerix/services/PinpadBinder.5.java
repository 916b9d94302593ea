package com.tormerix.services;
import android.webkit.JavascriptInterface;
import com.tormerix.base.application.BaseService;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.BCDASCII;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.SpFunctions;
import com.pos.sdk.security.PosSecurityManager;

public class PinpadBinder extends BaseService {

    private SpFunctions spdev = new SpFunctions();
    private PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();
    private int MAXROWS = MAXINDEX / ONEROW;

    @JavascriptInterface
    public boolean loadPinKeyBytesNew(int mkid, byte[] keyValue, byte[] check) throws Exception {
        LogUtil.si(getClass(), "loadPinKeyBytes");
        validateW9110();
        if (keyValue == null) {
            throw new Exception("KeyValue should not be null");
        }
        byte[] bufchk = new byte[5];
        int iRet;
        if (check != null) {
            bufchk[0] = 4;
            System.arraycopy(check, 0, bufchk, 1, 4);
            LogUtil.si(getClass(), "loadWorkKey[bufIn]:" + BCDHelper.hex2DebugHexString(keyValue, keyValue.length));
            LogUtil.si(getClass(), "loadWorkKey[bufchk]:" + BCDHelper.hex2DebugHexString(bufchk, bufchk.length));
            iRet = spdev.PedWriteTPK(mkid, getKeyIndex(3, mkid), keyValue, keyValue.length, bufchk);
        } else {
            LogUtil.si(getClass(), "loadWorkKey[bufIn]:" + BCDHelper.hex2DebugHexString(keyValue, keyValue.length));
            iRet = spdev.PedWriteTPK(mkid, getKeyIndex(3, mkid), keyValue, keyValue.length, null);
        }
        LogUtil.si(getClass(), "loadPinKey[iRet]:" + iRet);
        return iRet == 0;
    }


    @JavascriptInterface
    public boolean loadTDKeyBytesNew(int mkid, byte[] keyValue, byte[] check) throws Exception {
        LogUtil.si(getClass(), "loadTDKeyBytes");
        validateW9110();
        if (keyValue == null) {
            throw new Exception("KeyValue should not be null");
        }
        byte[] bufchk = new byte[5];
        int iRet;
        if (check != null) {
            bufchk[0] = 4;
            System.arraycopy(check, 0, bufchk, 1, 4);
            LogUtil.si(getClass(), "loadWorkKey[bufIn]:" + BCDHelper.hex2DebugHexString(keyValue, keyValue.length));
            LogUtil.si(getClass(), "loadWorkKey[bufchk]:" + BCDHelper.hex2DebugHexString(bufchk, bufchk.length));
            iRet = spdev.PedWriteTRK(mkid, getKeyIndex(6, mkid), keyValue, keyValue.length, bufchk);
        } else {
            LogUtil.si(getClass(), "loadWorkKey[bufIn]:" + BCDHelper.hex2DebugHexString(keyValue, keyValue.length));
            iRet = spdev.PedWriteTRK(mkid, getKeyIndex(6, mkid), keyValue, keyValue.length, null);
        }
        LogUtil.si(getClass(), "loadTDKey[iRet]:" + iRet);

        return iRet == 0;
    }


    @JavascriptInterface
    public boolean loadProtectKeySM4New(String keyValue) throws Exception {
        LogUtil.si(getClass(), "loadProtectKeyNew");
        validateW9110();
        if (keyValue == null) {
            throw new Exception("KeyValue should not be null");
        }
        byte[] tlkBuf = BCDHelper.stringToBcd(keyValue, keyValue.length());
        boolean ret = LoadKeySM4(0, 0, 1, 1, tlkBuf.length, tlkBuf, 0, null);
        if (ret){

            try {
                mPosSecManager.SysSetWriteKeyResult(0);
            } catch (Exception e) {
            }
        }else {
            try {
                mPosSecManager.SysSetWriteKeyResult(2);
            } catch (Exception e) {
            }
        }
        return ret;
    }

    @JavascriptInterface
    public boolean loadMainKeyWithKcvSM4New(int index, String key, String kcv) throws Exception {
        LogUtil.si(getClass(), "loadMainKeyNew");
        validateW9110();
        if (key == null) {
            throw new Exception("Key should not be null");
        }
        if (index < 0 || index > MAXROWS) {
            throw new Exception("Main key index overlimit[1-" + MAXROWS + "]:" + index);
        }
        byte[] buf = new byte[key.length() / 2 + key.length() % 2];
        byte[] buf_Kcv = null;
        byte[] bufchk = null;
        if (kcv != null) {
            buf_Kcv = BCDHelper.stringToBcd(kcv, kcv.length());
            // length-prefixed check value block
            bufchk = new byte[buf_Kcv.length + 1];
            bufchk[0] = (byte) buf_Kcv.length;
            System.arraycopy(buf_Kcv, 0, bufchk, 1, buf_Kcv.length);
        }

        buf = BCDHelper.stringToBcd(key, key.length());
        LogUtil.si(getClass(), (new StringBuilder("AIDL主密钥索引为:")).append(index).toString());
        LogUtil.si(getClass(), (new StringBuilder("AIDL master key index is:")).append(index).toString());
        LogUtil.si(getClass(), (new StringBuilder("AIDL主密钥为:")).append("******").toString());
        LogUtil.si(getClass(), (new StringBuilder("AIDL master key is:")).append("******").toString());
        LogUtil.si(getClass(), (new StringBuilder("AIDL主密钥byte为:")).append("******").toString());
        LogUtil.si(getClass(), (new StringBuilder("AIDL master key byte is:")).append("******").toString());
        LogUtil.si(getClass(), (new StringBuilder("AIDL主密钥kcv为:")).append(kcv).toString());
        LogUtil.si(getClass(), (new StringBuilder("AIDL master key KCV is:")).append(kcv).toString());
        if (buf_Kcv != null) {
            LogUtil.si(getClass(), (new StringBuilder("AIDL主密钥kcv byte为:")).append(BCDHelper.bcdToString(buf_Kcv, 0, buf_Kcv.length)).toString());
            LogUtil.si(getClass(), (new StringBuilder("AIDL master key KCV byte is:")).append(BCDHelper.bcdToString(buf_Kcv, 0, buf_Kcv.length)).toString());
        }

        if (spdev.PedWriteTMKSM4(buf, index, buf.length, bufchk) != 0) {
            LogUtil.si(getClass(), "载入主密钥失败");
            LogUtil.si(getClass(), "The main key failed");
            try {
                mPosSecManager.SysSetWriteKeyResult(2);
            } catch (Exception e) {
            }
            return false;
        } else {

            try {
                mPosSecManager.SysSetWriteKeyResult(0);
            } catch (Exception e) {
            }

            return true;
        }
    }
    @JavascriptInterface
    public boolean loadMainKeySM4New(int index, String key) throws Exception {
        LogUtil.si(getClass(), "loadMainKeyNew");
        validateW9110();
        if (key == null) {
            throw new Exception("Key should not be null");
        }
        byte[] buf = new byte[key.length() / 2 + key.length() % 2];
        buf = BCDHelper.stringToBcd(key, key.length());
        LogUtil.si(getClass(), (new StringBuilder("AIDL主密钥索引为:")).append(index).toString());
        LogUtil.si(getClass(), (new StringBuilder("AIDL master key index is:")).append(index).toString());
        LogUtil.si(getClass(), (new StringBuilder("AIDL主密钥为:")).append("******").toString());
        LogUtil.si(getClass(), (new StringBuilder("AIDL master key is:")).append("******").toString());
        LogUtil.si(getClass(), (new StringBuilder("AIDL主密钥byte为:")).append("******").toString());
        LogUtil.si(getClass(), (new StringBuilder("AIDL master key byte is:")).append("******").toString());

        if (spdev.PedWriteTMKSM4(buf, index, buf.length) != 0) {
            LogUtil.si(getClass(), "载入主密钥失败");
            LogUtil.si(getClass(), "The main key failed");
            try {
                mPosSecManager.SysSetWriteKeyResult(2);
            } catch (Exception e) {
            }
            return false;
        } else {

            try {
                mPosSecManager.SysSetWriteKeyResult(0);
            } catch (Exception e) {
            }

            return true;
        }
    }

    @JavascriptInterface
    public boolean loadMacKeySM4New(int mkid, String keyValue, String check) throws Exception {
        LogUtil.si(getClass(), "loadWorkKey");
        validateW9110();
        validateNull(keyValue, "keyValue");
        if (keyValue.length() % 2 > 0) {
            throw new Exception("KeyValue cannot be divisible by 2");
        }
        return check != null ? loadMacKeyBytesSM4New(mkid, BCDHelper.stringToBcd(keyValue, keyValue.length()), BCDHelper.stringToBcd(check, check.length())) : loadMacKeyBytesSM4New(mkid, BCDHelper.stringToBcd(keyValue, keyValue.length()), null);
    }

    @JavascriptInterface
    public boolean loadPinKeySM4New(int mkid, String keyValue, String check) throws Exception {
        LogUtil.si(getClass(), "loadPinKey");
        validateW9110();
        validateNull(keyValue, "keyValue");
        if (keyValue.length() % 2 > 0) {
            throw new Exception("KeyValue cannot be divisible by 2");
        }
        return check != null ? loadPinKeyBytesSM4New(mkid, BCDHelper.stringToBcd(keyValue, keyValue.length()), BCDHelper.stringToBcd(check, check.length())) : loadPinKeyBytesSM4New(mkid, BCDHelper.stringToBcd(keyValue, keyValue.length()), null);
    }

    @JavascriptInterface
    public boolean loadTDKeySM4New(int mkid, String keyValue, String check) throws Exception {
        LogUtil.si(getClass(), "loadEncKey");
        validateW9110();
        validateNull(keyValue, "keyValue");
        if (keyValue.length() % 2 > 0) {
            throw new Exception("KeyValue cannot be divisible by 2");
        }
        return check != null ? loadTDKeyBytesSM4New(mkid, BCDHelper.stringToBcd(keyValue, keyValue.length()), BCDHelper.stringToBcd(check, check.length())) : loadTDKeyBytesSM4New(mkid, BCDHelper.stringToBcd(keyValue, keyValue.length()), null);
    }


    @JavascriptInterface
    public boolean loadMacKeyBytesSM4New(int mkid, byte[] keyValue, byte[] check) throws Exception {
        LogUtil.si(getClass(), "loadMacKeyBytes");
        validateW9110();
        validateNull(keyValue, "keyValue");
        byte[] bufchk = new byte[5];
        int iRet;
        if (check != null) {
            bufchk[0] = 4;
            System.arraycopy(check, 0, bufchk, 1, 4);
            LogUtil.si(getClass(), "loadWorkKey[bufIn]:" + BCDHelper.hex2DebugHexString(keyValue, keyValue.length));
            LogUtil.si(getClass(), "loadWorkKey[bufchk]:" + BCDHelper.hex2DebugHexString(bufchk, bufchk.length));
            iRet = spdev.PedWriteTAKSM4(mkid, getKeyIndex(4, mkid), keyValue, keyValue.length, bufchk);
        } else {
            LogUtil.si(getClass(), "loadWorkKey[bufIn]:" + BCDHelper.hex2DebugHexString(keyValue, keyValue.length));
            iRet = spdev.PedWriteTAKSM4(mkid, getKeyIndex(4, mkid), keyValue, keyValue.length, null);
        }
        LogUtil.si(getClass(), "loadWorkKey[iRet]:" + iRet);

        return iRet == 0;
    }

    @JavascriptInterface
    public boolean loadPinKeyBytesSM4New(int mkid, byte[] keyValue, byte[] check) throws Exception {
        LogUtil.si(getClass(), "loadPinKeyBytes");
        validateW9110();
        validateNull(keyValue, "keyValue");
        byte[] bufchk = new byte[5];
        int iRet;
        if (check != null) {
            bufchk[0] = 4;
            System.arraycopy(check, 0, bufchk, 1, 4);
            LogUtil.si(getClass(), "loadWorkKey[bufIn]:" + BCDHelper.hex2DebugHexString(keyValue, keyValue.length));
            LogUtil.si(getClass(), "loadWorkKey[bufchk]:" + BCDHelper.hex2DebugHexString(bufchk, bufchk.length));
            iRet = spdev.PedWriteTPKSM4(mkid, getKeyIndex(3, mkid), keyValue, keyValue.length, bufchk);
        } else {
            LogUtil.si(getClass(), "loadWorkKey[bufIn]:" + BCDHelper.hex2DebugHexString(keyValue, keyValue.length));
            iRet = spdev.PedWriteTPKSM4(mkid, getKeyIndex(3, mkid), keyValue, keyValue.length, null);
        }
        LogUtil.si(getClass(), "loadPinKey[iRet]:" + iRet);
        return iRet == 0;
    }

    @JavascriptInterface
    public boolean loadTDKeyBytesSM4New(int mkid, byte[] keyValue, byte[] check) throws Exception {
        LogUtil.si(getClass(), "loadTDKeyBytes");
        validateW9110();
        validateNull(keyValue, "keyValue");
        byte[] bufchk = new byte[5];
        int iRet;
        if (check != null) {
            bufchk[0] = 4;
            System.arraycopy(check, 0, bufchk, 1, 4);
            LogUtil.si(getClass(), "loadWorkKey[bufIn]:" + BCDHelper.hex2DebugHexString(keyValue, keyValue.length));
            LogUtil.si(getClass(), "loadWorkKey[bufchk]:" + BCDHelper.hex2DebugHexString(bufchk, bufchk.length));
            iRet = spdev.PedWriteTRKSM4(mkid, getKeyIndex(6, mkid), keyValue, keyValue.length, bufchk);
        } else {
            LogUtil.si(getClass(), "loadWorkKey[bufIn]:" + BCDHelper.hex2DebugHexString(keyValue, keyValue.length));
            iRet = spdev.PedWriteTRKSM4(mkid, getKeyIndex(6, mkid), keyValue, keyValue.length, null);
        }
        LogUtil.si(getClass(), "loadTDKey[iRet]:" + iRet);

        return iRet == 0;
    }

    @JavascriptInterface
    public String encryptDataNew(int mkid, int keyType, String data) throws Exception {
        validateW9110();
        validateNull(data, "data");
        byte[] track = new byte[data.length() / 2 + data.length() % 2];
        byte[] srcData = BCDHelper.stringToBcd(data, data.length());
        LogUtil.si(getClass(), "bcdData[" + srcData.length + "] :" + "******");

        byte[] enCodeTrack = new byte[srcData.length];
        switch (keyType) {
            case 1:
                spdev.PedDes((getKeyIndex(3, mkid) + 1), srcData.length, srcData, enCodeTrack, 1);
                break;
            case 2:
                spdev.PedDes((getKeyIndex(6, mkid) + 1), srcData.length, srcData, enCodeTrack, 1);
                break;
            case 3:
                spdev.PedDes((getKeyIndex(4, mkid) + 1), srcData.length, srcData, enCodeTrack, 1);
                break;
            default:
                throw new Exception("KeyType does not exist");
        }
        LogUtil.si(getClass(), "加密后的数据:" + BCDHelper.hex2DebugHexString(enCodeTrack, enCodeTrack.length));
        LogUtil.si(getClass(), "Encrypted data:" + BCDHelper.hex2DebugHexString(enCodeTrack, enCodeTrack.length));
        return BCDHelper.bcdToString(enCodeTrack, 0, enCodeTrack.length);
    }

    @JavascriptInterface
    public String decryptDataNew(int mkid, int keyType, String data) throws Exception {
        validateW9110();
        validateNull(data, "data");
        byte[] track = new byte[data.length() / 2 + data.length() % 2];
        byte[] srcData = BCDHelper.stringToBcd(data, data.length());
        LogUtil.si(getClass(), "bcdData[" + srcData.length + "] :" + BCDHelper.hex2DebugHexString(srcData, srcData.length));
        byte[] enCodeTrack = new byte[srcData.length];
        switch (keyType) {
            case 1:
                throw new Exception("KeyType.PIN_KEY cannot be used for decryption");
            case 2:
                spdev.PedDes((getKeyIndex(6, mkid) + 1), srcData.length, srcData, enCodeTrack, 0);
                break;
            case 3:
                spdev.PedDes((getKeyIndex(4, mkid) + 1), srcData.length, srcData, enCodeTrack, 0);
                break;
            default:
                throw new Exception("KeyType does not exist");
        }
        LogUtil.si(getClass(), "解密后的数据:" + "******");
        LogUtil.si(getClass(), "Decryption data:" + "******");
        return BCDHelper.bcdToString(enCodeTrack, 0, enCodeTrack.length);
    }

    @JavascriptInterface
    public String calcMACNew(int mkid, String data, int mode) throws Exception {
        validateW9110();
        validateNull(data, "data");
        if (mode == 0 || mode == 1 || mode == 2 || mode == 3) {
            if (mode == 3)
            {
                byte[] sm4 = null;
                try {
                    sm4 = mac(data, getKeyIndex(4, mkid) + 1);
                    return BCDHelper.bcdToString(sm4, 0, sm4.length);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            } else {
                byte[] mac = new byte[16];
                byte[] enCodeTrack = new byte[8];
                byte[] track = new byte[data.length() / 2 + data.length() % 2];
                byte[] assicData = data.toString().getBytes();
                byte[] srcData = BCDASCII.fromASCIIToBCD(assicData, 0, assicData.length, false);
                spdev.PedGetMac(getKeyIndex(4, mkid), srcData.length, srcData, mac, mode);
                System.arraycopy(mac, 0, enCodeTrack, 0, 8);
                LogUtil.si(getClass(), "计算MAC后的数据：" + BCDHelper.hex2DebugHexString(enCodeTrack, enCodeTrack.length));
                LogUtil.si(getClass(), "Calculate the data after the MAC：" + BCDHelper.hex2DebugHexString(enCodeTrack, enCodeTrack.length));
                return BCDHelper.bcdToString(enCodeTrack, 0, enCodeTrack.length);
            }
        } else {
            throw new Exception("MAC encryption mode error");
        }
    }

    @JavascriptInterface
    public String encryptMagTrackNew(int mkid, String data) throws Exception {
        validateW9110();
        validateNull(data, "data");
        LogUtil.si(this.getClass(), "TrackValue = " + "******");
        SpFunctions spDev = new SpFunctions();
        data = data.replace('=', 'D');
        LogUtil.si(this.getClass(), "等号替换为D以后的数据srcData" + "******");
        LogUtil.si(this.getClass(), "The equal sign is replaced by the data srcData after D" + "******");
        int len = data.length();
        String datawithlen;
        // prefix the track with its length, zero-filled to 4 digits when longer than 50
        if (len > 50) {
            String hexlen = AppUtil.fillZeroLeft(len + "", 4);
            datawithlen = hexlen + data;
        } else {
            datawithlen = len + data;
        }
        LogUtil.si(this.getClass(), "len:" + len);
        LogUtil.si(this.getClass(), "加长度以后的数据srcData" + "******");
        LogUtil.si(this.getClass(), "Add length to the data srcData" + "******");
        String zero16 = "0000000000000000";
        len = datawithlen.length();
        // pad with zeros to a multiple of 16 digits
        if (len % 16 != 0) {
            int v2 = len % 16;
            v2 = 16 - v2;
            datawithlen += zero16.substring(0, v2);
        }
        LogUtil.si(this.getClass(), "补0以后的数据srcData" + "******");
        LogUtil.si(this.getClass(), "Data srcData after 0" + "******");
        datawithlen.getBytes();
        byte[] bcdData = new byte[datawithlen.length() / 2 + datawithlen.length() % 2];
        bcdData = BCDHelper.stringToBcd(datawithlen, datawithlen.length());
        LogUtil.si(this.getClass(), "bcdData[" + bcdData.length + "] :" + "******");
        int slen = bcdData.length;
        byte[] encodeData = new byte[bcdData.length];
        spDev.PedDes(getKeyIndex(6, mkid), slen, bcdData, encodeData, 1);
        LogUtil.si(this.getClass(), "磁道加密后的数据:" + new String(encodeData));
        LogUtil.si(this.getClass(), "Data after the magnetic track is encrypted:" + new String(encodeData));
        LogUtil.si(this.getClass(), BCDHelper.hex2DebugHexString(encodeData, encodeData.length));
        return BCDHelper.bcdToString(encodeData, 0, encodeData.length);

    }

}
