/*
 * Stores and reads key material and key-owner lists in the terminal's key store through
 * PosSecurityManager entries, whose names are built from an index and a numeric key type. The
 * String and List methods convert their input (GBK text, StringListConvert) and hand it to byte[]
 * methods. Those byte[] methods first run the AppTools SDK-version and persist-API checks, then
 * call PedSetKeyEntry or PedGetKeyEntry, where a return code of 0 counts as success. getFileName
 * and getOwnerFileName share one suffix table, so a key and its owner list sit in parallel
 * entries. deleteAllPersistFiles and createEncFile both scan the full entry list with
 * ifNeedDelete, and createEncFile stores a fresh 16-byte random ENCKEY entry only when no 16-byte
 * ENCKEY entry exists and no matching key entry is present.
 */
package com.tormerix.utils;

import com.tormerix.log.LogUtil;
import com.tormerix.services.ServiceManager;
import com.pos.sdk.security.PosSecurityManager;
import com.pos.sdk.utils.PosByteArray;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class KeyTools {

    /**
     * Created once in the static block and used only by createEncKey to draw random bytes.
     */
    private static SpFunctions spdev;
    /**
     * Security manager handle from the static block; every read, write, list and delete of key
     * entries goes through it.
     */
    private static PosSecurityManager mPosSecManager;

    /**
     * Entry-name suffixes appended after the index (or after "owner" plus the index). ifNeedDelete
     * matches entries by these substrings, and SNKFILESUFFIX is not among them, so SNK entries
     * survive deleteAllPersistFiles.
     */
    private static final String TLKFILESUFFIX = "TLK.key";
    private static final String TMKFILESUFFIX = "TMK.key";
    private static final String TAKFILESUFFIX = "TAK.key";
    private static final String TDKFILESUFFIX = "TDK.key";
    private static final String TEKFILESUFFIX = "TEK.key";
    private static final String TPKFILESUFFIX = "TPK.key";
    private static final String RSAPUBFILESUFFIX = "RSAPUB.key";
    private static final String RSAPRIFILESUFFIX = "RSAPRI.key";
    private static final String SNKFILESUFFIX = "SNK.key";
    /**
     * Upload entries are named from Timestamp.GetTimesTamp() plus this suffix rather than from an
     * index and key type.
     */
    private static final String UPLOADFILESUFFIX = ".UPLOAD";
    /**
     * Fixed name of the protection-key entry; it contains none of the substrings checked by
     * ifNeedDelete, so the delete scan leaves it in place.
     */
    private static final String ENCKEY = "ENCKEY.key";

    static {
        spdev = new SpFunctions();
        mPosSecManager = PosSecurityManager.getDefault();
    }

    /**
     * 保存密钥
     *
     * @param version 版本
     * @param keytype 密钥类型
     * @param area    区域
     * @param index   索引
     * @param key     密钥数据
     * @param alg     算法定义
     * @return boolean 是否保存成功
     * @throws Exception the exception
     */
    public static boolean SaveUploadKeyFile(int version, int keytype, int area, int index,
                                                   String key, int alg) throws Exception {
        boolean isSec = false;
        // A null key or one under 16 characters returns false before any version, type or
        // algorithm check, so such input never throws.
        if (key == null || key.length() < 16) {//异常判断
            LogUtil.si(KeyTools.class, "SaveKey[key data exception，null or not a multiple of 8]");
        } else {
            String keyName = String.valueOf(Timestamp.GetTimesTamp()) + UPLOADFILESUFFIX;
            // Builds a comma-separated record version,type,area,index,key,alg; for example version
            // 2, keytype 2, area 0, index 7, key "0123456789ABCDEF", alg 2 gives
            // "V2,TMK,,7,0123456789ABCDEF,SM4".
            String value = "";
            switch (version) {
                case 1:
                    value += "V1,";
                    break;
                case 2:
                    value += "V2,";
                    break;
                case 3:
                    value += "V3,";
                    break;
                default:
                    // Unsupported codes throw rather than return false, so callers must handle
                    // both outcomes.
                    throw new Exception("version not support!");
            }
            switch (keytype) {
                case 1:
                    value += "TLK,";
                    break;
                case 2:
                    value += "TMK,";
                    break;
                default:
                    throw new Exception("keytype not support!");
            }
            // A zero or negative area or index leaves an empty field, which keeps the record at
            // six fields.
            if (area > 0) {
                value += (area + ",");
            } else {
                value += ",";
            }
            if (index > 0) {
                value += (index + ",");
            } else {
                value += ",";
            }
            value += (key + ",");
            switch (alg) {
                case 1:
                    value += "3DES";
                    break;
                case 2:
                    value += "SM4";
                    break;
                default:
                    throw new Exception("alg not support!");
            }
            // The record is stored as UTF-8 text directly and does not pass through encyptKey as
            // SaveKey's bytes do.
            int re = mPosSecManager.PedSetKeyEntry(keyName,
                    value.getBytes("UTF-8"));
            if(re==0){
                isSec = true;
            }
        }
        return isSec;
    }

    /**
     * 保存密钥
     *
     * @param keyType 密钥类型
     * @param key     密钥
     * @return boolean 是否保存成功
     * @throws Exception the exception
     */
    public static boolean SaveKey(int index, int keyType, String key) throws Exception {
        boolean isSec = false;
        // This check counts characters; the byte overload checks again after GBK encoding, where
        // 16 ASCII characters give exactly 16 bytes.
        if (key == null || key.length() < 16) {//异常判断
            LogUtil.si(KeyTools.class, "SaveKey[key data exception，null or not a multiple of 8]");
        } else {
            try {
                // An UnsupportedEncodingException is only printed, leaving the result false.
                isSec = SaveKey(index,keyType, key.getBytes("GBK"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return isSec;
    }

    /**
     * 保存密钥
     *
     * @param keyType 密钥类型
     * @param key     密钥
     * @return boolean 是否保存成功
     * @throws Exception the exception
     */
    public static boolean SaveKey(int index,int keyType, byte[] key) throws Exception {
        boolean isSec = false;
        // Both validations run before the null and length check, so they can throw even for a key
        // that would then be rejected.
        AppTools.validateSdkVersion("2.0.17_20161222");
        AppTools.validateApiIsExist(ServiceManager.getInstence().isPersistApiExist());
        LogUtil.si(KeyTools.class, "SaveKey>>>>>>>");
        // Example: index 3 with keyType 2 gives the entry name "3TMK.key".
        String filePath = getFileName(index, keyType);

        if (key == null) {
            LogUtil.si(KeyTools.class, "SaveKey[key == null]");
        } else {
            LogUtil.si(KeyTools.class, "SaveKey[key.length] " + key.length);
        }
        LogUtil.si(KeyTools.class, "key ");
        if (key == null || key.length < 16) {//异常判断
            LogUtil.si(KeyTools.class, "SaveKey[key data exception，null or less than 16]");
        } else {
            LogUtil.si(KeyTools.class, "SaveKey[prepare encrypted data]");
            byte[] enckey = encyptKey(key);
            int re = mPosSecManager.PedSetKeyEntry(filePath, enckey);
            // Any nonzero return code from the store is reported only as false; the code itself is
            // not logged.
            if (re == 0) {
                isSec = true;
            }
        }
        return isSec;
    }

    /**
     * 获取密钥
     *
     * @param keyType 密钥类型
     * @return String 获取的密钥
     * @throws Exception the exception
     */
    public static String GetKeyString(int index, int keyType) throws Exception {
        String key = null;
        byte[] keybytes = GetKeyBytes(index, keyType);
        if (keybytes != null) {
            try {
                // Decoded as GBK, the same encoding SaveKey(String) uses, so keys saved as text
                // read back as the same string.
                key = new String(keybytes, "GBK");//采用GBK解码
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return key;
    }

    /**
     * 获取密钥
     *
     * @param keyType 密钥类型
     * @return byte[] 获取的密钥
     * @throws Exception the exception
     */
    public static byte[] GetKeyBytes(int index, int keyType) throws Exception {

        AppTools.validateSdkVersion("2.0.17_20161222");
        AppTools.validateApiIsExist(ServiceManager.getInstence().isPersistApiExist());

        String filePath = getFileName(index,keyType);
        PosByteArray posByteArray = new PosByteArray();
        int re;
        // A nonzero code makes the method return null, and the length is logged whichever way the
        // read went.
        re = mPosSecManager.PedGetKeyEntry(filePath, posByteArray);
        LogUtil.si(KeyTools.class, "get key successful " + posByteArray.len);
        return (re == 0) ? decyptKey(posByteArray.buffer) : null;
    }

    /**
     * 保存密钥所有者
     *
     * @param keyType 密钥类型
     * @param owner   密钥所有者
     * @return boolean 是否保存成功
     * @throws Exception the exception<br>
     */
    public static boolean SaveKeyOwner(int index, int keyType,List<Object> owner) throws Exception {
        boolean b;
        if (owner == null){//异常判断
            LogUtil.si(KeyTools.class, "SaveKeyOwner[Key owner data exception，is null]");
            b = false;
        } else {
            LogUtil.si(KeyTools.class, "The owner list is " + owner.toString());
            // The list is flattened to one string by StringListConvert.ListToString;
            // GetKeyOwnerStringList reverses this with StringToList.
            b = SaveKeyOwner(index,keyType, StringListConvert.ListToString(owner));
        }
        return b;
    }

    /**
     * 保存密钥所有者(String)
     *
     * @param keyType 密钥类型
     * @param owner   密钥所有者
     * @return boolean 是否保存成功
     * @throws Exception the exception
     */
    public static boolean SaveKeyOwner(int index, int keyType,String owner) throws Exception {
        boolean isSec = false;
        if (owner == null){//异常判断
            LogUtil.si(KeyTools.class, "SaveKeyOwner[key owner data exception，is null]");
        } else {
            try {
                // Owner text is GBK-encoded, matching the GBK decode in GetKeyOwnerString.
                isSec = SaveKeyOwner(index,keyType, owner.getBytes("GBK"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return isSec;
    }

    /**
     * 保存密钥所有者(byte[])
     *
     * @param keyType 密钥类型
     * @param owner   密钥所有者
     * @return boolean 是否保存成功
     * @throws Exception the exception
     */
    public static boolean SaveKeyOwner(int index, int keyType, byte[] owner) throws Exception {
        boolean isSec = false;
        AppTools.validateSdkVersion("2.0.17_20161222");
        AppTools.validateApiIsExist(ServiceManager.getInstence().isPersistApiExist());
        String filePath = getOwnerFileName(index,keyType);
        // Unlike SaveKey there is no length rule: any non-null array, even an empty one, is
        // written as is, without an encyptKey step.
        if (owner == null) {//异常判断
            LogUtil.si(KeyTools.class, "SaveKeyOwner[key owner data exception，is null]");
        } else {
            int re;
            re = mPosSecManager.PedSetKeyEntry(filePath, owner);
            if(re==0){
                isSec = true;
            }
        }
        return isSec;
    }

    /**
     * 获得密钥所有者列表
     *
     * @param keyType 密钥类型
     * @throws Exception the exception
     */

    public static List<Object> GetKeyOwnerStringList(int index,int keyType) throws Exception {
        String data = GetKeyOwnerString(index,keyType);
        LogUtil.si(KeyTools.class, "data list is " + data);
        // A missing or unreadable owner entry gives null rather than an empty list.
        return (data == null) ? null : StringListConvert.StringToList(data);
    }

    /**
     * 获得密钥所有者(String)
     *
     * @param keyType 密钥类型
     * @throws Exception the exception
     */

    public static String GetKeyOwnerString(int index,int keyType) throws Exception {
        String key = null;
        byte[] keybytes = GetKeyOwnerBytes(index,keyType);
        if (keybytes != null) {
            try {
                key = new String(keybytes, "GBK");//采用GBK解码
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return key;
    }

    /**
     * 获得密钥所有者(byte[])
     *
     * @param keyType 密钥类型
     * @throws Exception the exception
     */

    public static byte[] GetKeyOwnerBytes(int index,int keyType) throws Exception {
        AppTools.validateSdkVersion("2.0.17_20161222");
        AppTools.validateApiIsExist(ServiceManager.getInstence().isPersistApiExist());
        String filePath = getOwnerFileName(index,keyType);
        PosByteArray posByteArray = new PosByteArray();
        int re = mPosSecManager.PedGetKeyEntry(filePath, posByteArray);
        // Owner bytes come back raw with no decyptKey pass, matching the raw write in
        // SaveKeyOwner.
        return re == 0 ? posByteArray.buffer : null;
    }

    /**
     * 获取密钥文件名
     *
     * @param index
     * @param keyType
     * @return 文件名
     */
    public static String getFileName(int index, int keyType) {
        // The name is the decimal index followed by a suffix chosen by keyType: 1 TLK, 2 TMK, 3
        // TPK, 4 TAK, 5 TDK, 6 TEK, 16 SNK, 17 RSAPUB, 18 RSAPRI.
        String filePath = "";
        filePath += index;
        switch (keyType) {
            case 16:
                filePath += SNKFILESUFFIX;
                break;
            case 17:
                //RSA公钥
                filePath += RSAPUBFILESUFFIX;
                break;
            case 18:
                //RSA私钥
                filePath += RSAPRIFILESUFFIX;
                break;
            case 1:
                filePath += TLKFILESUFFIX;
                break;
            case 2:
                filePath += TMKFILESUFFIX;
                break;
            case 4:
                filePath += TAKFILESUFFIX;
                break;
            case 5:
                filePath += TDKFILESUFFIX;
                break;
            case 3:
                filePath += TPKFILESUFFIX;
                break;
            case 6:
                filePath += TEKFILESUFFIX;
                break;
            // Any other keyType falls back to the index plus ".key", so types 7 and 9 at index 3
            // both map to "3.key" and share one entry, a name ifNeedDelete does not match.
            default:
                //default not ok
                LogUtil.si(KeyTools.class, "getFileName[Pass in the exception KeyType]");
                filePath += ".key";
                break;
        }
        LogUtil.si(KeyTools.class, "getFileName >>>>>" + filePath);
        return filePath;
    }

    /***
     * 获取所有者文件名
     *
     * @param index
     * @param keyType
     * @return 文件名
     */
    public static String getOwnerFileName(int index, int keyType) {
        String owner = "owner";
        // Same suffix table as getFileName behind an "owner" prefix; index 3 with keyType 2 gives
        // "owner3TMK.key", which still contains "TMK.key", so deleteAllPersistFiles removes owner
        // entries along with their keys, except the SNK ones.
        String filePath =owner+index;
        switch (keyType) {
            case 16:
                filePath += SNKFILESUFFIX;
                break;
            case 17:
                filePath += RSAPUBFILESUFFIX;
                break;
            case 18:
                filePath += RSAPRIFILESUFFIX;
                break;
            case 1:
                filePath += TLKFILESUFFIX;
                break;
            case 2:
                filePath += TMKFILESUFFIX;
                break;
            case 4:
                filePath += TAKFILESUFFIX;
                break;
            case 5:
                filePath += TDKFILESUFFIX;
                break;
            case 3:
                filePath += TPKFILESUFFIX;
                break;
            case 6:
                filePath += TEKFILESUFFIX;
                break;
            default:
                LogUtil.si(KeyTools.class, "getOwnerFileName[Pass in the exception KeyType]");
                filePath += ".key";
                break;
        }
        LogUtil.si(KeyTools.class, "getOwnerFileName >>>>>" + filePath);
        return filePath;
    }

    /***
     *
     * 删除所有密钥文件
     *
     *  @throws Exception
     */

    public static void deleteAllPersistFiles() throws Exception {
        AppTools.validateSdkVersion("2.0.17_20161222");
        AppTools.validateApiIsExist(ServiceManager.getInstence().isPersistApiExist());
        LogUtil.si(KeyTools.class, "----deleteAllPersistFiles----");

        String[] needDeleteFiles = mPosSecManager.PedListKeyEntry("");
        // A null listing is logged and nothing is deleted.
        if (needDeleteFiles != null) {
            LogUtil.si(KeyTools.class, "needDeleteFiles.length" + needDeleteFiles.length);
            for (String needDeleteFile : needDeleteFiles) {
                LogUtil.si(KeyTools.class, "deleteAllPersistFiles[" + needDeleteFile + "]");
                // Only names matched by ifNeedDelete are removed, so ENCKEY, SNK entries and
                // fallback ".key" entries are kept; the PedDeleteKeyEntry result is ignored, so a
                // failed delete does not stop the loop.
                if (ifNeedDelete(needDeleteFile)) {
                    LogUtil.si(KeyTools.class, "Execute delete");
                    mPosSecManager.PedDeleteKeyEntry(needDeleteFile);
                }
            }
        } else {
            LogUtil.si(KeyTools.class, "needDeleteFiles为null");
        }
    }

    /**
     * 选择性删除
     *
     * @param name
     * @return
     */
    private static boolean ifNeedDelete(String name) {
        // A substring test, not a suffix test: a name holding any listed suffix anywhere matches,
        // which is why "owner3TMK.key" and ".UPLOAD" entries are caught.
        return name.contains(TLKFILESUFFIX) ||
                name.contains(TMKFILESUFFIX) ||
                name.contains(TAKFILESUFFIX) ||
                name.contains(TDKFILESUFFIX) ||
                name.contains(TEKFILESUFFIX) ||
                name.contains(TPKFILESUFFIX) ||
                name.contains(UPLOADFILESUFFIX) ||
                name.contains(RSAPUBFILESUFFIX) ||
                name.contains(RSAPRIFILESUFFIX);
    }

    /***
     * 加密密钥
     *
     * @param key
     * @return byte[]
     * @throws Exception the exception
     */
    private static byte[] encyptKey(byte[] key) throws Exception {
        return key;
    }

    /**
     * 解密密钥
     *
     * @param key
     * @return byte[]
     * @throws Exception the exception
     */
    private static byte[] decyptKey(byte[] key) throws Exception {
        return key;
    }

    /**
     * 创建简单的加密key
     *
     * @throws Exception the exception
     */
    public static void createEncFile() throws Exception {
        LogUtil.si(KeyTools.class, "createEncFile");
        AppTools.validateSdkVersion("2.0.17_20161222");
        AppTools.validateApiIsExist(ServiceManager.getInstence().isPersistApiExist());
        boolean isNoKey = true;
        PosByteArray snkencfile = new PosByteArray();

        int re = mPosSecManager.PedGetKeyEntry(ENCKEY, snkencfile);
        // An existing ENCKEY entry counts only if the read succeeded and its length is exactly 16,
        // the size createEncKey writes; otherwise the key is generated again below.
        if (re == 0&&snkencfile.len==16) {
            LogUtil.si(KeyTools.class, "ENCKEY files already exist");
            return;
        }
        String[] allFiles = mPosSecManager.PedListKeyEntry("");
        if (allFiles != null) {
            LogUtil.si(KeyTools.class, "allFiles.length" + allFiles.length);
            for (String needDeleteFile : allFiles) {
                LogUtil.si(KeyTools.class, "deleteAllPersistFiles[" + needDeleteFile + "]");
                // Any matching key, owner or upload entry blocks creation, so the protection key
                // is only made on a store without such entries; the loop keeps going after the
                // first hit, but the outcome stays the same.
                if (ifNeedDelete(needDeleteFile)) {
                    LogUtil.si(KeyTools.class, "There are key files in use,the terminal does not create a security key before the format");
                    isNoKey = false;
                }
            }
        }
        if (isNoKey) {
            // 创建加密的key
            createEncKey();
        }
    }

    /**
     * 创建key
     *
     * @throws Exception the exception<br>
     */
    private static void createEncKey() throws Exception {
        AppTools.validateSdkVersion("2.0.17_20161222");
        AppTools.validateApiIsExist(ServiceManager.getInstence().isPersistApiExist());
        LogUtil.si(KeyTools.class, "createEncKey");
        // Asks spdev for 16 random bytes; a null result or a length other than 16 throws before
        // anything is stored.
        PosByteArray snkencbytes = spdev.getRandom(16);
        LogUtil.si(KeyTools.class, "The protection key is successfully generated");
        if (snkencbytes == null || snkencbytes.len != 16) {
            LogUtil.si(KeyTools.class, "Failed to protect key generation");
            throw new Exception("Failed to protect key generation");
        }
        //保存保护密钥
        int re = mPosSecManager.PedSetKeyEntry(ENCKEY,
                snkencbytes.buffer);
        // A nonzero store code throws, so callers of createEncFile see a failed write as an
        // exception rather than a return value.
        if (re != 0) {
            LogUtil.si(KeyTools.class, "Failed to protect key load");
            throw new Exception("Failed to protect key load");
        }
        LogUtil.si(KeyTools.class, "Protect the key load successfully!!!");
    }
}
