package com.tormerix.services;

import android.webkit.JavascriptInterface;
import com.tormerix.base.application.BaseService;
import com.tormerix.define.GlobalDef;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.DES;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.KeyTools;
import com.tormerix.utils.SMS4;
import com.tormerix.utils.SpFunctions;
import com.pos.sdk.security.PosSecurityManager;

public class PinpadBinder extends BaseService {
    private SpFunctions spdev = new SpFunctions();
    private PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();
    private GlobalTransData mPosApp = GlobalTransData.getInstance();
    private PinEventListener pinEventListener = new PinEventListener();
    private boolean ListenerLock = false;
    private boolean isDukptKey = false;

    /**
     * @param mkid     主密钥索引
     * @param panBlock 卡号；为 null 时按全 0 处理，不足 13 位时左补 0，取除最后一位外的右 12 位参与 pin 加密
     * @param lenLimit 密码长度
     */
    @JavascriptInterface
    public void inputOnlinePinNew(int mkid, String panBlock, byte[] lenLimit) throws Exception {
        LogUtil.si(getClass(), "进入inputOnlinePin");
        LogUtil.si(getClass(), "Enter the inputOnlinePin");
        LogUtil.si(getClass(), "panBlock为 " + panBlock);
        LogUtil.si(getClass(), "panBlock is " + panBlock);
        validateW9110();
        ListenerLock = false;
        isDukptKey = false;
        mPosSecManager.registerListener(pinEventListener);
        // 将密码长度拼成使用符','分隔的字符串
        String limit = "";
        for (int i = 0; i < lenLimit.length; i++) {
            limit += lenLimit[i];
            if (i < lenLimit.length - 1){
                limit += ',';
            }
        }
        LogUtil.si(getClass(), "设置长度为 " + limit);
        LogUtil.si(getClass(), "Set length to " + limit);

        LogUtil.si(getClass(), "设置卡号为 " + mPosApp.mCurrTran.getCardNumber());
        LogUtil.si(getClass(), "Set the card number as " + mPosApp.mCurrTran.getCardNumber());
        // 卡号加密块的获取
        String pan;
        if (panBlock == null) {
            pan = "0000000000000000";
        } else if (panBlock.length() >= 13) {
            pan = panBlock;
        } else {
            String fmt = String.format("%%0%dd", Integer.valueOf(16 - panBlock.length()));
            String val = String.format(fmt, Integer.valueOf(0));
            pan = val + panBlock;
        }
        String pan1 = pan.substring(pan.length() - 13, pan.length() - 1);
        byte[] pPan = new byte[24];
        int leftLen = 16 - pan1.length();
        for (int i = 0; i < leftLen; i++) pan1 = "0" + pan1;
        byte[] ptmp = pan1.getBytes();
        System.arraycopy(ptmp, 0, pPan, 0, 16);
        System.arraycopy(new byte[8], 0, pPan, 16, 8);

        // 由主密钥索引得到pin密钥用的索引
        int pinkeyindex = getKeyIndex(3, mkid);
        LogUtil.si(getClass(), "pinkeyindex = " + pinkeyindex);
        int iRet = mPosSecManager.PedGetPinBlock(1, pinkeyindex, 0, 60000, pPan, limit);
        LogUtil.si(getClass(), "setPinLengthLimit iRet = " + iRet);
    }

    @JavascriptInterface
    public boolean loadSM4KeyWithoutEncrypt(int index, byte[] keyValue) throws Exception {
        LogUtil.si(getClass(), "loadSM4KeyWithoutEncrypt");
        validateW9110();
        validateNull(keyValue, "keyValue");
        int iRet = spdev.PedWriteSM4(index, keyValue, keyValue.length);
        LogUtil.si(getClass(), "loadSM4KeyWithoutEncrypt[iRet]:" + iRet);
        return iRet == 0;
    }

    @JavascriptInterface
    public String encryptDataSM4(int index, String data) throws Exception {
        validateW9110();
        validateNull(data, "data");
        int ilentemp = data.length();
        ilentemp = ilentemp/2+ilentemp%2;
        byte[] bs = new byte[ilentemp];
        byte[] bcdData = BCDHelper.stringToBcd(data, data.length());
        LogUtil.si(getClass(), "bcdData[" + bcdData.length + "] :" + BCDHelper.hex2DebugHexString(bcdData, bcdData.length));
        byte[] enCodeTrack = new byte[bcdData.length];
        spdev.PedDes(index, bcdData.length, bcdData, enCodeTrack, 1);
        LogUtil.si(getClass(), "加密后的数据:" + BCDHelper.hex2DebugHexString(enCodeTrack, enCodeTrack.length));
        LogUtil.si(getClass(), "Encrypted data:" + BCDHelper.hex2DebugHexString(enCodeTrack, enCodeTrack.length));
        return BCDHelper.bcdToString(enCodeTrack, 0, enCodeTrack.length);
    }

    @JavascriptInterface
    public String decryptDataSM4(int index, String data) throws Exception {
        validateW9110();
        validateNull(data, "data");
        int ilentemp = data.length();

        ilentemp = ilentemp/2+ilentemp%2;

        byte[] bs = new byte[ilentemp];

        byte[] bcdData = BCDHelper.stringToBcd(data, data.length());

        LogUtil.si(getClass(), "bcdData[" + bcdData.length + "] :" + BCDHelper.hex2DebugHexString(bcdData, bcdData.length));

        byte[] enCodeTrack = new byte[bcdData.length];

        spdev.PedDes(index, bcdData.length, bcdData, enCodeTrack, 0);

        LogUtil.si(getClass(), "解密后的数据:" + new String(enCodeTrack));
        LogUtil.si(getClass(), "Decryption data:" + new String(enCodeTrack));
        LogUtil.si(getClass(), BCDHelper.hex2DebugHexString(enCodeTrack, enCodeTrack.length));

        return  BCDHelper.bcdToString(enCodeTrack, 0, enCodeTrack.length);
    }

    /**
     * 根据区域号、密钥类型和主密钥索引获得对应的PED库的密钥索引
     *
     * @param area    区域号，取值 1 到 60
     * @param keyType 密钥类型，为 1 时直接返回区域号
     * @param mkid    主密钥索引，取值 1 到 1000
     * @return 密钥索引
     * @throws Exception
     */
    private int getKeyIndex(int area, int keyType, int mkid) throws Exception {
        LogUtil.si(getClass(),"getKeyIndex");
        validateInclude(keyType, "keyType", GlobalDef.keyTypes);
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);

        int keyid;
        if (keyType == 1) {
            keyid = area;
        } else {
            // 每个区域占 1000 个索引
            keyid = (area - 1) * 1000 + mkid;
        }

        LogUtil.si(getClass(), "keyid:" + keyid);
        return keyid;
    }

    /**
     * 设置保护密钥
     *
     * @param area          区域号，为 0 时走新版组件，其他取值为 1 到 60
     * @param keyValue      密钥 16 进制
     * @return true为装载成功，false为装载失败
     * @throws Exception
     */
    @JavascriptInterface
    public boolean loadProtectKeyByArea(int area, String keyValue) throws Exception {
        boolean bRet;
        LogUtil.si(getClass(), "loadProtectKeyByArea");
        if (area == 0) {
            bRet = loadProtectKeyNew2(keyValue);
        } else {
            validateNull(keyValue, "keyValue");
            validateMinNumber(area, "area", 1);
            validateMaxNumber(area, "area", 60);

            bRet = loadTlk(area, keyValue);
        }
        return bRet;
    }

    /**
     * 设置SM4保护密钥
     *
     * @param area          区域号，取值为 1 到 60
     * @param keyValue      密钥 16 进制，长度为 32
     * @return true为装载成功，false为装载失败
     * @throws Exception
     */
    @JavascriptInterface
    public boolean loadProtectKeySM4ByArea(int area, String keyValue) throws Exception {
        LogUtil.si(getClass(), "loadProtectKeyByArea");
        validateNull(keyValue, "keyValue");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateEqual(keyValue.length(), "The length of the keyValue ", 16 * 2);
        return loadTlkSM4(area, keyValue);
    }

    /**
     * 装载主密钥(加密的密钥、含校验)
     *
     * @param area   区域号，为 0 时走新版组件，其他取值为 1 到 60
     * @param tmkid 主密钥索引
     * @param key    密钥密文 16 进制
     * @param kcv    密钥的 kcv 值，无 KCV 时可以传 null
     * @return true为装载成功，false为装载失败
     * @throws Exception
     */
    @JavascriptInterface
    public boolean loadMainKeyWithKcvByArea(int area, int tmkid, String key, String kcv) throws Exception {
        LogUtil.si(getClass(), "loadMainKeyWithKcvByArea");
        boolean bRet;
        if (area == 0) {
            bRet = loadMainKeyWithKcvNew2(tmkid, key, kcv);
        } else {
            validateNull(key, "key");
            validateMinNumber(area, "area", 1);
            validateMaxNumber(area, "area", 60);
            validateMinNumber(tmkid, "tmkid", 1);
            validateMaxNumber(tmkid, "tmkid", 1000);

            LoadTlkOfArea(area);
            byte[] keyblock = new byte[key.length() / 2 + key.length() % 2];
            byte[] kcvblock = null;
            if (kcv != null) {
                kcvblock = BCDHelper.stringToBcd(kcv, kcv.length());
                byte[] tempBlock = new byte[kcvblock.length + 1];
                tempBlock[0] = (byte) kcvblock.length;
                System.arraycopy(kcvblock, 0, tempBlock, 1, kcvblock.length);
            }
            keyblock = BCDHelper.stringToBcd(key, key.length());

            LogUtil.si(getClass(), "AIDL主密钥索引为:" + tmkid);
            LogUtil.si(getClass(), "AIDL master key index is:" + tmkid);
            LogUtil.si(getClass(), "AIDL主密钥kcv为:" + kcv);
            LogUtil.si(getClass(), "AIDL master key KCV is:" + kcv);
            if (kcvblock != null) {
               LogUtil.si(getClass(), "AIDL主密钥kcv byte为:" + BCDHelper.bcdToString(kcvblock, 0, kcvblock.length));
               LogUtil.si(getClass(), "AIDL main key KCV byte is:" + BCDHelper.bcdToString(kcvblock, 0, kcvblock.length));
            }
            if (kcvblock != null) {
                // 先把kcv设置进去
                LogUtil.si(getClass(), "kcv不为null");
                LogUtil.si(getClass(), "KCV not null");

                bRet = LoadKey(2, 61, 2, 62,
                        keyblock.length, keyblock, 1, kcvblock);
                if (bRet) {
                    bRet = KeyTools.SaveKey(getKeyIndex(area, 2, tmkid),
                    2, "havetlk&" + key + "&" + kcv);
                }

            } else {
                LogUtil.si(getClass(), "kcv为null");
                LogUtil.si(getClass(), "KCV is null");

                bRet = LoadKey(2, 61, 2, 62,
                        keyblock.length, keyblock, 0, new byte[5]);
                if (bRet) {
                    bRet = KeyTools.SaveKey(getKeyIndex(area, 2, tmkid),
                            2, "havetlk&" + key);
                }
            }
        }
        return bRet;
    }

    /**
     * 装载SM4主密钥(加密的密钥、含校验)
     *
     * @param area   区域号，取值为 1 到 60
     * @param tmkid 主密钥索引
     * @param key    密钥密文 16 进制，长度为 32
     * @param kcv    密钥的 kcv 值，无 KCV 时可以传 null
     * @return true为装载成功，false为装载失败
     * @throws Exception
     */
    @JavascriptInterface
    public boolean loadMainKeyWithKcvSM4ByArea(int area, int tmkid, String key, String kcv) throws Exception {
        LogUtil.si(getClass(), "loadMainKeyWithKcvByArea");
        boolean bRet;
        validateNull(key, "key");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(tmkid, "tmkid", 1);
        validateMaxNumber(tmkid, "tmkid", 1000);
        validateEqual(key.length(), "key.length()", 16*2);

        LoadTlkSM4OfArea(area);
        byte[] keyblock = new byte[key.length() / 2 + key.length() % 2];
        byte[] kcvblock = null;
        if (kcv != null) {
            kcvblock = BCDHelper.stringToBcd(kcv, kcv.length());
            byte[] tempBlock = new byte[kcvblock.length + 1];
            tempBlock[0] = (byte) kcvblock.length;
            System.arraycopy(kcvblock, 0, tempBlock, 1, kcvblock.length);
        }
        keyblock = BCDHelper.stringToBcd(key, key.length());

        LogUtil.si(getClass(), "AIDL主密钥索引为:" + tmkid);
        LogUtil.si(getClass(), "AIDL master key index is:" + tmkid);
        LogUtil.si(getClass(), "AIDL主密钥kcv为:" + kcv);
        LogUtil.si(getClass(), "AIDL master key KCV is:" + kcv);
        if (kcvblock != null) {
            LogUtil.si(getClass(), "AIDL主密钥kcv byte为:" + BCDHelper.bcdToString(kcvblock, 0, kcvblock.length));
            LogUtil.si(getClass(), "AIDL master key KCV byte is:" + BCDHelper.bcdToString(kcvblock, 0, kcvblock.length));
        }
        if (kcvblock != null) {
            // 先把kcv设置进去
            LogUtil.si(getClass(), "kcv不为null");
            LogUtil.si(getClass(), "KCV not null");
            bRet = LoadKeySM4(2, 61, 2, 62,
                    keyblock.length, keyblock, 1, kcvblock);
            if (bRet) {
                bRet = KeyTools.SaveKey(getKeyIndex(area, 2, tmkid),
                        2, "havetlk&" + key + "&" + kcv);
            }
        } else {
            LogUtil.si(getClass(), "kcv为null");
            LogUtil.si(getClass(), "kcv is null");

            bRet = LoadKeySM4(2, 61, 2, 62,
                    keyblock.length, keyblock, 0, new byte[5]);
            if (bRet) {
                bRet = KeyTools.SaveKey(getKeyIndex(area, 2, tmkid),
                        2, "havetlk&" + key);
            }
        }
        return bRet;
    }

    /**
     * 装载主密钥
     *
     * @param area   区域号，为 0 时走新版组件，其他取值为 1 到 60
     * @param index 主密钥索引
     * @param key    密钥 16 进制
     * @return true为装载成功，false为装载失败
     * @throws Exception
     */
    @JavascriptInterface
    public boolean loadMainKeyByArea(int area, int index, String key) throws Exception {
        LogUtil.si(getClass(), "loadMainKeyByArea");
        boolean bRet;
        if (area == 0) {
            bRet = loadMainKeyNew(index, key);
        } else {
            validateMinNumber(area, "area", 1);
            validateMaxNumber(area, "area", 60);
            validateMinNumber(index, "index", 1);
            validateMaxNumber(index, "index", 1000);

            byte[] keyblock;
            keyblock = BCDHelper.stringToBcd(key, key.length());

            LogUtil.si(getClass(), "AIDL主密钥索引为:" + index);
            LogUtil.si(getClass(), "AIDL master key index is:" + index);

            bRet = LoadKey(0, 0, 2, 62, keyblock.length, keyblock, 0, new byte[5]);
            if (bRet) {
                try {
                    mPosSecManager.SysSetWriteKeyResult(0);
                } catch (Exception e) {
                }
                bRet = KeyTools.SaveKey(getKeyIndex(area, 2, index), 2, key);
                if (bRet) {

                    KeyTools.SaveUploadKeyFile(3, 2,
                            area, index, key, 1);
                    sTlk();

                }
            } else {
                try {
                    mPosSecManager.SysSetWriteKeyResult(2);
                } catch (Exception e) {
                }
            }
        }
        return bRet;
    }


    /**
     * 装载SM4算法主密钥
     *
     * @param area   区域号，取值为 1 到 60
     * @param index 主密钥索引
     * @param key    密钥 16 进制，长度为 32
     * @return true为装载成功，false为装载失败
     * @throws Exception
     */
    @JavascriptInterface
    public boolean loadMainKeySM4ByArea(int area, int index, String key) throws Exception {
        LogUtil.si(getClass(), "loadMainKeySM4ByArea");
        boolean bRet;
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(index, "index", 1);
        validateMaxNumber(index, "index", 1000);
        validateEqual(key.length(), "key.length()", 16*2);

        byte[] keyblock;
        keyblock = BCDHelper.stringToBcd(key, key.length());

        LogUtil.si(getClass(), "AIDL主密钥索引为:" + index);
        LogUtil.si(getClass(), "AIDL master key index is:" + index);

        bRet = LoadKeySM4(0, 0, 2, 62, keyblock.length, keyblock, 0, new byte[5]);
        if (bRet) {
            try {
                mPosSecManager.SysSetWriteKeyResult(0);
            } catch (Exception e) {
            }
            bRet = KeyTools.SaveKey(getKeyIndex(area, 2, index), 2, key);
            if (bRet) {
                KeyTools.SaveUploadKeyFile(3, 2, area, index, key, 2);
                sTlk();
            }
        }

        return bRet;
    }


    /**
     * 以旧主密钥加密的方式更新主密钥
     *
     * @param area    区域号
     * @param index  密钥索引
     * @param key    使用旧主密钥加密的新主密钥 16 进制
     * @return true为装载成功，false为装载失败
     * @throws Exception
     */
    @JavascriptInterface
    public boolean UpdateMainKeyByArea(int area, int index, String key) throws Exception {
        LogUtil.si(getClass(), "UpdateMainKeyByArea");
        validateNull(key, "key");

        // 取出原主密钥
        String tmk = KeyTools.GetKeyString(getKeyIndex(area, 2, index), 2);

        if (tmk == null) {
            throw new Exception("The main key is not loaded,unable to update," +
                    "use the loadMainKeyByArea interface for the first time");
        }
        if (tmk.startsWith("havetlk")) {
            throw new Exception("This interface cannot support TMK updates with top-level TLK");
        }
        String decryKey = DES.DES_3_ECB(key, tmk, 1);
        // 直接调用区域码存储
        return loadMainKeyByArea(area, index, decryKey);
    }

    /**
     * 以旧主密钥加密的方式更新SM4主密钥
     *
     * @param area    区域号
     * @param index  密钥索引
     * @param key    使用旧主密钥加密的新主密钥 16 进制，长度为 32
     * @return true为装载成功，false为装载失败
     * @throws Exception
     */
    @JavascriptInterface
    public boolean UpdateMainKeySM4ByArea(int area, int index, String key) throws Exception {
        LogUtil.si(getClass(), "UpdateMainKeySM4ByArea");
        validateNull(key, "key");
        validateEqual(key.length(), "key.length()", 16*2);

        // 取出原主密钥
        String headerKey = KeyTools.GetKeyString(getKeyIndex(area, 2, index), 2);

        if (headerKey == null) {
            throw new Exception("The main key is not loaded,unable to update," +
                    "use the loadMainKeyByArea interface for the first time");
        }
        if (headerKey.startsWith("havetlk")) {
            throw new Exception("This interface cannot support TMK updates with top-level TLK");
        }
        byte[] decryKey = SMS4.decodeSMS4(BCDHelper.stringToBcd(key, key.length()),
                BCDHelper.stringToBcd(headerKey, headerKey.length()));
        // 直接调用区域码存储
        return loadMainKeySM4ByArea(area, index, BCDHelper.bcdToString(decryKey, 0, decryKey.length));
    }

}
