package com.tormerix.services;
import android.webkit.JavascriptInterface;
import com.tormerix.base.application.BaseService;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.KeyTools;
import com.tormerix.utils.SpFunctions;
import com.pos.sdk.security.PosSecurityManager;
import com.pos.sdk.utils.PosByteArray;

public class PinpadBinder extends BaseService {

    private SpFunctions spdev = new SpFunctions();
    private PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();
    private int ONEROW = 6;
    private int MAXROWS = MAXINDEX / ONEROW;

    @JavascriptInterface
    public PosByteArray GM_RAW(byte[] tlvData) {
        PosByteArray respArray = new PosByteArray();
        int ret = -1;
        try {
            ret = mPosSecManager.GmTransmitData(tlvData, respArray);
        } catch (Exception e) {//not sup
            LogUtil.se(getClass(), "GM_RAW接口不支持或不存在，请确认设备是否有国密芯片");
            LogUtil.se(getClass(), "GM_RAW interface does not support or exist，Please confirm whether the device has a state chip");
        }

        if (ret != 0) {
            respArray = null;
        }
        return respArray;
    }

    /**
     * @param publicKey SM2公钥
     * @param plainData 待加密数据
     * @return 密文数据，失败时为null
     */
    @JavascriptInterface
    public PosByteArray GM_SM2_Encrypt(byte[] publicKey, byte[] plainData) {
        PosByteArray respArray = new PosByteArray();
        int ret = -1;
        try {
            ret = mPosSecManager.GmSM2Encrypt(publicKey, plainData, respArray);
        } catch (Exception e) {//not sup
            LogUtil.se(getClass(), "GM_SM2_Encrypt接口不支持或不存在，请确认设备是否有国密芯片");
            LogUtil.se(getClass(), "The GM_SM2_Encrypt interface does not support or does not exist，Please confirm whether the device has a state chip");
        }

        if (ret != 0) {
            respArray = null;
        }
        return respArray;
    }

    /**
     * @param privateKey SM2私钥
     * @param ciperData  密文数据
     * @return 明文数据，失败时为null
     */
    @JavascriptInterface
    public PosByteArray GM_SM2_Decrypt(byte[] privateKey, byte[] ciperData) {
        PosByteArray respArray = new PosByteArray();
        int ret = -1;
        try {
            ret = mPosSecManager.GmSM2Decrypt(privateKey, ciperData, respArray);
        } catch (Exception e) {//not sup
            LogUtil.se(getClass(), "GM_SM2_Decrypt接口不支持或不存在，请确认设备是否有国密芯片");
            LogUtil.se(getClass(), "GM_SM2_Decrypt interface does not support or does not exist，Please confirm whether the device has a state chip");
        }

        if (ret != 0) {
            respArray = null;
        }
        return respArray;
    }

    /**
     * @param privateKey SM2私钥
     * @param hashData   待签名数据的HASH数据
     * @return 签名数据，失败时为null
     */
    @JavascriptInterface
    public PosByteArray GM_SM2_Sign(byte[] privateKey, byte[] hashData) {
        PosByteArray respArray = new PosByteArray();
        int ret = -1;
        try {
            ret = mPosSecManager.GmSM2Sign(privateKey, hashData, respArray);
        } catch (Exception e) {//not sup
            LogUtil.se(getClass(), "GM_SM2_Sign接口不支持或不存在，请确认设备是否有国密芯片");
            LogUtil.se(getClass(), "The GM_SM2_Sign interface does not support or does not exist，Please confirm whether the device has a state chip");
        }

        if (ret != 0) {
            respArray = null;
        }
        return respArray;
    }

    /**
     * @param privateKey SM2私钥
     * @param hashData   待签名数据的HASH数据
     * @param signData   签名数据
     * @return 验签结果
     */
    @JavascriptInterface
    public boolean GM_SM2_Verify(byte[] privateKey, byte[] hashData, byte[] signData) {
        int ret = -1;
        try {
            ret = mPosSecManager.GmSM2Verify(privateKey, hashData, signData);
        } catch (Exception e) {//not sup
            LogUtil.se(getClass(), "GM_SM2_Verify接口不支持或不存在，请确认设备是否有国密芯片");
            LogUtil.se(getClass(), "The GM_SM2_Verify interface does not support or does not exist，Please confirm whether the device has a state chip");
        }

        return (ret == 0);
    }

    /**
     * @param publicKey SM2公钥
     * @param id        公钥所对应的UID
     * @param hashData  待摘要数据
     * @return 消息摘要，失败时为null
     */
    @JavascriptInterface
    public PosByteArray GM_SM2_Digest(byte[] publicKey, byte[] id, byte[] hashData) {
        PosByteArray respArray = new PosByteArray();
        int ret = -1;
        try {
            ret = mPosSecManager.GmSM2Digest(publicKey, id, hashData, respArray);
        } catch (Exception e) {//not sup
            LogUtil.se(getClass(), "GM_SM2_Digest接口不支持或不存在，请确认设备是否有国密芯片");
            LogUtil.se(getClass(), "The GM_SM2_Digest interface does not support or exist，Please confirm whether the device has a state chip");
        }

        if (ret != 0) {
            respArray = null;
        }
        return respArray;
    }

    /**
     * @param Data 待消息摘要数据
     * @return 消息摘要数据，失败时为null
     */
    @JavascriptInterface
    public PosByteArray GM_SM3_Digest(byte[] Data) {
        PosByteArray respArray = new PosByteArray();
        int ret = -1;
        try {
            ret = mPosSecManager.GmSM3Digest(Data, respArray);
        } catch (Exception e) {//not sup
            LogUtil.se(getClass(), "GM_SM3_Digest接口不支持或不存在，请确认设备是否有国密芯片");
            LogUtil.se(getClass(), "GM_SM3_Digest interface does not support or exist，Please confirm whether the device has a state chip");
        }

        if (ret != 0) {
            respArray = null;
        }
        return respArray;
    }

    private int getKeyIndex(int keyType, int mkid) {
        int keyid = -1;
        LogUtil.si(getClass(), "getKeyIndex");
        if ((keyType == 0x04) || (keyType == 0x03) || (keyType == 0x06)) {
            if ((mkid >= 1) && (mkid <= MAXROWS)) {
                switch (keyType) {
                    case 0x03:
                        keyid = ((ONEROW * (mkid - 1)) + 3);
                        break;
                    case 0x04:
                        keyid = ((ONEROW * (mkid - 1)) + 1);
                        break;
                    case 0x06:
                        keyid = ((ONEROW * (mkid - 1)) + 5);
                        break;
                    default:
                        keyid = -1;
                }
                LogUtil.si(getClass(), "mkid:" + mkid + " keytype:" + keyType + " keyid:" + keyid);
            } else {
                LogUtil.se(getClass(), "主密钥索引非法!");
                LogUtil.se(getClass(), "Primary key index is illegal!");
                keyid = -1;
            }
        } else {
            LogUtil.se(getClass(), "工作密钥类型错误!");
            LogUtil.se(getClass(), "Work key type error!");
            keyid = -1;
        }
        return keyid;
    }

    @JavascriptInterface
    public boolean loadProtectKeyNew(String keyValue) throws Exception
    {
        LogUtil.si(getClass(), "loadProtectKeyNew");
        validateW9110();

        if (keyValue == null) {
            throw new Exception("KeyValue should not be null");
        }
        String key = null;
        try {
            key = KeyTools.GetKeyString(1, 16);
        } catch (Exception e) {//not sup
        }
        if (key != null) {
            throw new Exception("There is the SN serial number key，this interface cannot be used，please use the third set of ByArea key interface instead!");
        }
        byte[] tlk = BCDHelper.stringToBcd(keyValue, keyValue.length());
        int ret = LoadKeyI(0, 0, 1, 1, tlk.length, tlk, 0, null);
        LogUtil.se(getClass(), "loadProtectKeyNew [ret] = " + ret);
        if (ret == 0) {
            try {
                mPosSecManager.SysSetWriteKeyResult(0);
            } catch (Exception e) {//not sup
            }
            KeyTools.SaveUploadKeyFile(2, 1, 0, 0, keyValue, 1);
            sTlk();
            return true;
        } else if (ret == 65223) {//原来设备存在TLK，准备执行format操作
            LogUtil.se(getClass(), "原来设备存在TLK，准备执行format操作");
            LogUtil.se(getClass(), "The original device has TLK，prepare to perform the format operation");
            format();
            return loadProtectKeyNew(keyValue);
        } else {
            try {
                mPosSecManager.SysSetWriteKeyResult(2);
            } catch (Exception e) {//not sup
            }
            return false;
        }
    }

    @JavascriptInterface
    private boolean loadProtectKeyNew2(String keyValue) throws Exception
    {
        LogUtil.si(getClass(), "loadProtectKeyNew");

        if (keyValue != null) {
            byte[] tlk = BCDHelper.stringToBcd(keyValue, keyValue.length());
            int ret = LoadKeyI(0, 0, 2, 64, tlk.length, tlk, 0, null);
            LogUtil.se(getClass(), "loadProtectKeyNewTMK [ret] = " + ret);
            if (ret == 0) {
                try {
                    mPosSecManager.SysSetWriteKeyResult(0);
                } catch (Exception e) {//not sup
                }
                return true;
            } else {
                try {
                    mPosSecManager.SysSetWriteKeyResult(2);
                } catch (Exception e) {//not sup
                }
            }
        }
        return false;
    }

    /**
     * 载入指定索引的主密钥，提供密钥校验能力
     *
     * @param index 主密钥索引值
     * @param key   主密钥值，字符串格式，如"11111111111111110000000000000000"
     * @param kcv   密钥校验值，字符串格式，如"0123456789ABCDEF"
     * @return 是否载入成功
     * @throws Exception
     */
    @JavascriptInterface
    public boolean loadMainKeyWithKcvNew(int index, String key, String kcv) throws Exception {
        LogUtil.si(getClass(), "loadMainKeyNew");
        validateW9110();

        if (key == null) {
            throw new Exception("Key should not be null");
        }

        if (index < 0 || index > MAXROWS) {
            throw new Exception("Main key index overlimit[1-" + MAXROWS + "]:" + index);
        }

        byte[] bs = new byte[key.length() / 2 + key.length() % 2];

        byte[] tmp = null;
        byte[] kcvblock = null;

        if (kcv != null) {
            kcvblock = BCDHelper.stringToBcd(kcv, kcv.length());
            tmp = new byte[kcvblock.length + 1];
            tmp[0] = (byte) kcvblock.length;
            System.arraycopy(kcvblock, 0, tmp, 1, kcvblock.length);
        }

        byte[] keyblock = BCDHelper.stringToBcd(key, key.length());
        LogUtil.si(getClass(), "AIDL主密钥索引为:" + index);
        LogUtil.si(getClass(), "AIDL master key index is:" + index);
        LogUtil.si(getClass(), "AIDL主密钥kcv为:" + kcv);
        LogUtil.si(getClass(), "AIDL master key KCV is:" + kcv);
        if (kcvblock != null) {
            LogUtil.si(getClass(), "AIDL主密钥kcv byte为:" + BCDHelper.bcdToString(kcvblock, 0, kcvblock.length));
            LogUtil.si(getClass(), "AIDL master key KCV byte is:" + BCDHelper.bcdToString(kcvblock, 0, kcvblock.length));
        }

        if (spdev.PedWriteTMKByTlk(keyblock, index, keyblock.length, tmp) != 0) {
            LogUtil.si(getClass(), "载入主密钥失败");
            LogUtil.si(getClass(), "Failed to load the primary key");
            try {
                mPosSecManager.SysSetWriteKeyResult(2);
            } catch (Exception e) {//not sup
            }
            return false;
        } else {
            try {
                mPosSecManager.SysSetWriteKeyResult(0);
            } catch (Exception e) {//not sup
            }
            return true;
        }
    }

    private boolean loadMainKeyWithKcvNew2(int index, String key, String kcv)
            throws Exception {
        LogUtil.si(getClass(), "loadMainKeyNew");

        if (key == null) {
            throw new Exception("Key should not be null");
        }

        if (index < 0 || index > MAXROWS) {
            throw new Exception("Main key index overlimit[1-" + MAXROWS + "]:" + index);
        }

        byte[] bs = new byte[key.length() / 2 + key.length() % 2];

        byte[] tmp = null;
        byte[] kcvblock = null;

        if (kcv != null) {
            kcvblock = BCDHelper.stringToBcd(kcv, kcv.length());
            tmp = new byte[kcvblock.length + 1];
            tmp[0] = (byte) kcvblock.length;
            System.arraycopy(kcvblock, 0, tmp, 1, kcvblock.length);
        }

        byte[] keyblock = BCDHelper.stringToBcd(key, key.length());
        LogUtil.si(getClass(), "AIDL主密钥索引为:" + index);
        LogUtil.si(getClass(), "AIDL master key index is:" + index);
        LogUtil.si(getClass(), "AIDL主密钥kcv为:" + kcv);
        LogUtil.si(getClass(), "AIDL master key KCV is:" + kcv);
        if (kcvblock != null) {
            LogUtil.si(getClass(), "AIDL主密钥kcv byte为:" + BCDHelper.bcdToString(kcvblock, 0, kcvblock.length));
            LogUtil.si(getClass(), "AIDL master key KCV byte is:" + BCDHelper.bcdToString(kcvblock, 0, kcvblock.length));
        }

        if (spdev.PedWriteTMK(keyblock, index, keyblock.length, tmp) != 0) {
            LogUtil.si(getClass(), "载入主密钥失败");
            LogUtil.si(getClass(), "Failed to load the primary key");
            try {
                mPosSecManager.SysSetWriteKeyResult(2);
            } catch (Exception e) {//not sup
            }
            return false;
        } else {
            try {
                mPosSecManager.SysSetWriteKeyResult(0);
            } catch (Exception e) {//not sup
            }
            return true;
        }
    }

    /**
     * 载入指定索引的主密钥，不提供密钥校验能力
     *
     * @param index 主密钥索引值
     * @param key   主密钥值，字符串格式，如"11111111111111110000000000000000"
     * @return 是否载入成功
     * @throws Exception
     */
    @JavascriptInterface
    public boolean loadMainKeyNew(int index, String key) throws Exception
    {
        LogUtil.si(getClass(), "loadMainKeyNew");
        validateW9110();

        if (key == null) {
            throw new Exception("Key should not be null");
        }

        byte[] keyblock = BCDHelper.stringToBcd(key, key.length());
        LogUtil.si(getClass(), "AIDL主密钥索引为:" + index);
        LogUtil.si(getClass(), "AIDL master key index is:" + index);

        int ret = spdev.PedWriteTMK(keyblock, index, keyblock.length);
        if (ret != 0) {
            LogUtil.si(getClass(), "载入主密钥失败 " + ret);
            LogUtil.si(getClass(), "Failed to load the primary key " + ret);
            try {
                mPosSecManager.SysSetWriteKeyResult(2);
            } catch (Exception e) {//not sup
            }
            return false;
        } else {
            try {
                mPosSecManager.SysSetWriteKeyResult(0);
            } catch (Exception e) {//not sup
            }
            KeyTools.SaveUploadKeyFile(2, 2, 0, index, key, 1);
            sTlk();
            return true;
        }
    }

    /**
     * 载入Mac密钥
     *
     * @param mkid     主密钥索引,用于加密工作密钥
     * @param keyValue Mac密钥值，字符串格式,如"11111111111111110000000000000000",明文或密文需与输入的主密钥对应
     * @param check    密钥校验值,字符串格式,如"0123456789ABCDEF"
     * @return 是否载入成功
     * @throws Exception
     */
    @JavascriptInterface
    public boolean loadMacKeyNew(int mkid, String keyValue, String check) throws Exception {
        LogUtil.si(getClass(), "loadWorkKey");
        validateW9110();

        if (keyValue == null) {
            throw new Exception("KeyValue should not be null");
        }

        if ((keyValue.length() % 2) > 0) {
            throw new Exception("The length of keyValue cannot be divisible by 2");
        }

        if (check != null) {
            return loadMacKeyBytesNew(mkid, BCDHelper.stringToBcd(keyValue, keyValue.length()),
                    BCDHelper.stringToBcd(check, check.length()));
        } else {
            return loadMacKeyBytesNew(mkid, BCDHelper.stringToBcd(keyValue, keyValue.length()), null);
        }
    }

    /**
     * 载入PIN密钥
     *
     * @param mkid     主密钥索引,用于加密工作密钥
     * @param keyValue  Pin密钥值，字符串格式,如"11111111111111110000000000000000",明文或密文需与输入的主密钥对应
     * @param check     密钥校验值,字符串格式,如"0123456789ABCDEF"
     * @return 是否载入成功
     * @throws Exception
     */
    @JavascriptInterface
    public boolean loadPinKeyNew(int mkid, String keyValue, String check) throws Exception {
        LogUtil.si(getClass(), "loadPinKey");
        validateW9110();

        if (keyValue == null) {
            throw new Exception("KeyValue should not be null");
        }

        if ((keyValue.length() % 2) > 0) {
            throw new Exception("The length of keyValue cannot be divisible by 2");
        }

        if (check != null) {
            return loadPinKeyBytesNew(mkid, BCDHelper.stringToBcd(keyValue, keyValue.length()),
                    BCDHelper.stringToBcd(check, check.length()));
        } else {
            return loadPinKeyBytesNew(mkid, BCDHelper.stringToBcd(keyValue, keyValue.length()), null);
        }
    }

    /**
     * 载入Des磁道密钥
     *
     * @param mkid     主密钥索引,用于加密工作密钥
     * @param keyValue  Des磁道密钥值，字符串格式,如"11111111111111110000000000000000",明文或密文需与输入的主密钥对应
     * @param check     密钥校验值,字符串格式,如"0123456789ABCDEF"
     * @return 是否载入成功
     * @throws Exception
     */
    @JavascriptInterface
    public boolean loadTDKeyNew(int mkid, String keyValue, String check) throws Exception {
        LogUtil.si(getClass(), "loadEncKey");
        validateW9110();

        if (keyValue == null) {
            throw new Exception("KeyValue should not be null");
        }

        if ((keyValue.length() % 2) > 0) {
            throw new Exception("The length of keyValue cannot be divisible by 2");
        }

        if (check != null) {
            return loadTDKeyBytesNew(mkid, BCDHelper.stringToBcd(keyValue, keyValue.length()),
                    BCDHelper.stringToBcd(check, check.length()));
        } else {
            return loadTDKeyBytesNew(mkid, BCDHelper.stringToBcd(keyValue, keyValue.length()), null);
        }
    }

    /**
     * 载入Mac密钥
     *
     * @param mkid     主密钥索引,用于加密工作密钥
     * @param keyValue  Mac密钥值，二进制格式,需与输入的主密钥对应
     * @param check     密钥校验值,二进制格式
     * @return 是否载入成功
     * @throws Exception
     */
    @JavascriptInterface
    public boolean loadMacKeyBytesNew(int mkid, byte[] keyValue, byte[] check) throws Exception {
        LogUtil.si(getClass(), "loadMacKeyBytes");
        validateW9110();

        if (keyValue == null) {
            throw new Exception("KeyValue should not be null");
        }

        int iRet;
        byte[] tmp = new byte[5];
        if (check != null) {
            tmp[0] = (byte) 0x04;
            System.arraycopy(check, 0, tmp, 1, 4);
            LogUtil.si(getClass(), "loadWorkKey[bufchk]:" + BCDHelper.hex2DebugHexString(tmp, tmp.length));
            iRet = spdev.PedWriteTAK(mkid, getKeyIndex(0x04, mkid), keyValue, keyValue.length, tmp);
        } else {
            iRet = spdev.PedWriteTAK(mkid, getKeyIndex(0x04, mkid), keyValue, keyValue.length, null);
        }
        LogUtil.si(getClass(), "loadWorkKey[iRet]:" + iRet);

        if (iRet == 0) {
            return true;
        } else {
            return false;
        }
    }

}
