package com.tormerix.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.RemoteException;
import android.webkit.JavascriptInterface;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.security.PedKcvInfo;
import com.pos.sdk.security.PosSecurityManager;
import com.pos.sdk.utils.PosByteArray;
import com.pos.sdk.utils.PosUtils;
import com.tormerix.aidl.OnPinInputListener;
import com.tormerix.base.application.BaseService;
import com.tormerix.define.GlobalDef;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.AppTools;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.BCDASCII;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.DES;
import com.tormerix.utils.FileOperate;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.KeyTools;
import com.tormerix.utils.PSAM;
import com.tormerix.utils.PinpadBeepManager;
import com.tormerix.utils.SMS4;
import com.tormerix.utils.SpFunctions;
import java.io.File;
import java.io.IOException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import javax.crypto.Cipher;

public class PinpadBinder extends BaseService {


    // 硬件传感器触发时的处理
    public class sensorBroadcastReceiver extends BroadcastReceiver {
        /**
         * Handles the hardware-sensor broadcast that the context constructor registers. Only a
         * "state" extra of 1 does anything; a missing extra reads as -1 and falls to the default
         * branch. With state 1, it first checks for a stored serial-number key string (index 1,
         * type 16, where loadSnKey saves it). If one exists, it checks the SDK version and calls
         * PedSetWriteKeyResult(1, 0). It then deletes all persisted key files. All of this sits in
         * one try block, so an exception from the version check or the result call skips the file
         * deletion; the exception is only printed.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.si(getClass(), "进入sensorBroadcastReceiver");
            LogUtil.si(getClass(), "Enter the sensorBroadcastReceiver");
            switch (intent.getIntExtra("state", -1)) {
                case 1:
                    try {
                        String key = KeyTools.GetKeyString(1, 16);
                        if (key != null) {
                            PinpadBinder.this.validateSdkVersion("2.1.26_20170608");
                            PinpadBinder.this.mPosSecManager.PedSetWriteKeyResult(1, 0);
                        }
                        KeyTools.deleteAllPersistFiles();
                        break;
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        break;
                    }
                default:
                    break;
            }
        }
    }

    private static final String TAG = "AIDLPinpad";

    /**
     * Values for keyBoardMode, and setPinpadMode accepts only these two. In MODE_FIXED (0),
     * onKeyboardShow gives the app a keyboard with digits in fixed order, and setPinpadLayout
     * later permutes the app's layout into the device's random order. MODE_RANDOM passes the
     * device order through unchanged.
     */
    public static final int MODE_FIXED = 0;
    public static final int MODE_RANDOM = 1;
    /**
     * These equal the literal "what" codes that PinEventListener.onError compares. The listener
     * treats 131 as online PIN block entry and 134 as offline plain PIN, and uses them to choose
     * between EmvSetOnlinePinResult and EmvSetPlainVerifyResult.
     */
    public static final int OFFLINE_PIN = 134;
    public static final int ONLINE_PIN = 131;

    /**
     * Receives every PIN pad callback from PinEventListener. It stays null until
     * setOnPinInputListener runs, and the callbacks call it without a null check. It therefore has
     * to be set before any inputOnlinePin, inputOfflinePin or DUKPT entry starts.
     */
    private OnPinInputListener pinpad_listener = null;
    /**
     * Shared device handle used by nearly every key write, DES/SM4 and MAC call; the context
     * constructor sets its interval time to 10. The track-encryption methods create their own
     * SpFunctions instance instead.
     */
    private SpFunctions spdev = new SpFunctions();

    private PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();
    /**
     * Shared transaction data. The online PIN entries log the card number from mCurrTran,
     * setPinpadLayout reads spVersion, the by-area loaders and OwnerPermission read
     * vData.appPackageName, and the system pin pad path reads vData.amt.
     */
    private GlobalTransData mPosApp =GlobalTransData
            .getInstance();
    /**
     * A single listener instance is reused. Each PIN entry method registers it, and
     * onPedPinBlockRet or onError unregisters it when the entry ends.
     */
    private PinEventListener pinEventListener = new PinEventListener();

    /**
     * Starts as MODE_RANDOM, but the context constructor overwrites it with the mode saved in
     * GlobalTransData. A mode chosen with setPinpadMode therefore carries over into later
     * instances built with a context.
     */
    private int keyBoardMode = MODE_RANDOM;
    /**
     * Copy of the device's random key order, captured by onKeyboardShow in fixed mode and passed
     * by setPinpadLayout to switchFixToRandomBytes. It stays null until a keyboard has been shown
     * in fixed mode, and it keeps the last entry's order until the next show.
     */
    private byte[] randomKeys = null;
    /**
     * Created and registered only by inputOnlinePinByArea, when the system pin pad service
     * property reads "true".
     */
    private PinpadBroadcastReceiver pinpadBroadcastReceiver = null;

    /**
     * Sent as the "beep" extra of the system pin pad broadcast in inputOnlinePinByArea and changed
     * only by setPinpadBeep. Key clicks from PinBeepStart ignore it.
     */
    private boolean beep = true;
    /**
     * Key count from the last onKeyboardShow (the length of the device's random array); it is 0
     * before any show. setPinpadLayout uses it to choose a 96-byte layout (12 keys) or a 104-byte
     * one (13 keys).
     */
    private int SpButtonNum = 0;
    /**
     * Every PIN entry method clears this flag and the first onKeyboardShow sets it. As a result
     * only the first keyboard-show event of an entry reaches the app and refreshes SpButtonNum and
     * randomKeys.
     */
    private boolean ListenerLock = false;
    /**
     * Set to true only by inputOnlinePinDukpt. onPedPinBlockRet then passes the raw result to
     * onConfirm instead of extracting a length-prefixed block. Every other PIN entry method resets
     * it to false.
     */
    private boolean isDukptKey = false;

    private sensorBroadcastReceiver receiver = null;

    /**
     * Assigned only here, so LoadKeySM4 always takes its else branch and passes 32 as the fifth
     * PedWriteKey argument.
     */
    private boolean ifDebufSN = false;
    /**
     * Layout of the non-area key table used by getKeyIndex(keyType, mkid). Each master key index
     * owns a row of ONEROW = 6 device slots out of MAXINDEX = 64. MAXROWS is therefore 64 / 6 = 10
     * by integer division, which is the highest mkid that mapping accepts.
     */
    private int ONEROW = 6;
    private int MAXINDEX = 64;
    private int MAXROWS = MAXINDEX / ONEROW;

	/**
	 * Builds the service for a context. It restores the pin pad mode, creates the encryption file
	 * (a failure is logged and construction goes on), registers the sensor receiver and
	 * initialises the beep player. Only this constructor sets androidContext, which sTlk,
	 * judgePhysicalKeyBoard, the sound-file setters and the system pin pad path all use.
	 */
	public PinpadBinder(Context c) {
        super();
        this.androidContext = c;
        spdev.PedSetIntervaltime(10);

        LogUtil.se(getClass(), "获取PinpadBinder");
        LogUtil.se(getClass(), "Get the PinpadBinder");

        keyBoardMode = GlobalTransData.getInstance().getPinpadMode();

        try{
            KeyTools.createEncFile();
        }catch (Exception e){
            e.printStackTrace();
            LogUtil.se(getClass(), "创建Enc文件失败 " + e.getMessage());
            LogUtil.se(getClass(), "Failed to create Enc file " + e.getMessage());
        }

        //Register receiver for hardware sensor triggers, which the system sends; from Android 13 no other app reaches it
        receiver = new sensorBroadcastReceiver();
        IntentFilter filter = new IntentFilter("com.pos.action.HW_SENSOR_TRIGGERED");
        if (Build.VERSION.SDK_INT >= 33) {
            androidContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            androidContext.registerReceiver(receiver, filter);
        }

        PinpadBeepManager.getInstance().InitRadio();
    }

    //声音控制相关
    @JavascriptInterface
    public void  PinBeepStart() {
        // Plays the key click. PinEventListener also calls it for each accepted key, on PIN block
        // return, and for the confirm and cancel error codes.
        PinpadBeepManager.getInstance().beep();
    }

    /**
     * Rejects any value other than 0 or 1 before changing anything. It then saves the mode in
     * GlobalTransData for future instances and in the field, where the next onKeyboardShow and
     * setPinpadLayout pick it up.
     */
    @JavascriptInterface
    public void setPinpadMode(int mode) throws Exception {
        if(mode != MODE_FIXED && mode != MODE_RANDOM){
            throw new Exception("The pinpad mode went wrong");
        }

        GlobalTransData.getInstance().setPinpadMode(mode);

        keyBoardMode = mode;
    }

    /**
     * Writes a plaintext hex master key into TMK index 1. The hex text becomes bytes two digits
     * per byte, so a 32-digit key yields a 16-byte block. The write result is reported to the
     * security manager as 0 or 2, and any exception from that report is ignored. Only on success
     * is the key saved to the upload key file and the sTlk backup broadcast sent.
     * loadMainKeyWithKcv uses this method for its final write.
     */
    @JavascriptInterface
    public boolean loadMainKey(String key) throws Exception{
        LogUtil.si(getClass(),"loadMainKey");
        validateW9110();
        if(key == null){
            throw new Exception("The key cannot be null");
        }

        boolean ret = false;
        // 把将原来输入的String类型的密钥转换为BCD码
        byte[] bcd = new byte[key.length() / 2 + key.length() % 2];
        byte[] keyblock = BCDHelper.stringToBcd(key, key.length());
        LogUtil.si(getClass(),"AIDL主密钥为:***");
        LogUtil.si(getClass(),"AIDL master key is:***");
        LogUtil.si(getClass(),"AIDL主密钥byte为:***");

        LogUtil.si(getClass(),"The AIDL master key byte is:***");
        int k = spdev.PedWriteTMK(keyblock, 1, keyblock.length);
        if (k != 0) {
            // 下载主密钥失败
            LogUtil.si(getClass(),"Failed to load the primary key");
            try {
                mPosSecManager.SysSetWriteKeyResult(2);
            }
            catch (Exception ex)
            {
            }
        } else {
            // 主密钥下载成功
            try {
                mPosSecManager.SysSetWriteKeyResult(0);
            }
            catch (Exception ex)
            {
            }
            KeyTools.SaveUploadKeyFile(1, 2, 0x00, 0x00, key, 0x01);
            sTlk();
            ret = true;
        }
        return ret;
    }

    /**
     * Same write as loadMainKey(String), but at a TMK index chosen by the caller. It saves no
     * upload key file and sends no sTlk broadcast, so only the device and the write-result report
     * change.
     */
    @JavascriptInterface
    public boolean loadMainKey(int index, String key) throws Exception{
        LogUtil.si(getClass(),"loadMainKey");
        validateW9110();
        if(key == null){
            throw new Exception("The key cannot be null");
        }

        boolean ret = false;
        // 把将原来输入的String类型的密钥转换为BCD码
        byte[] bcd = new byte[key.length() / 2 + key.length() % 2];
        byte[] keyblock = BCDHelper.stringToBcd(key, key.length());
        LogUtil.si(getClass(),"AIDL主密钥索引为:" + index);
        LogUtil.si(getClass(),"AIDL master key index is:" + index);
        LogUtil.si(getClass(),"AIDL主密钥为:***");
        LogUtil.si(getClass(),"AIDL master key is:***");
        LogUtil.si(getClass(),"AIDL主密钥byte为:***");
        LogUtil.si(getClass(),"The AIDL master key byte is:***");

        int k = spdev.PedWriteTMK(keyblock, index, keyblock.length);
        if (k != 0) {
            // 下载主密钥失败
            LogUtil.si(getClass(),"Failed to load the primary key");
            try {
                mPosSecManager.SysSetWriteKeyResult(2);
            }
            catch (Exception ex)
            {
            }
        } else {
            // 主密钥下载成功
            try {
                mPosSecManager.SysSetWriteKeyResult(0);
            }
            catch (Exception ex)
            {
            }
            ret = true;
        }
        return ret;
    }

    /**
     * Hex front end for loadWorkKeyBytes. Odd-length key text returns false here, where the other
     * hex loaders throw, and a null kcv means no check. When given, the kcv text must convert to
     * at least 4 bytes (8 hex digits), because loadWorkKeyBytes copies exactly 4.
     */
    @JavascriptInterface
    public boolean loadWorkKey(int tmkid,int keytype, int keyid, String keyValue, String kcv) throws Exception {
        LogUtil.si(getClass(),"loadWorkKey tmkid = " + tmkid + " keytype = " + keytype + " keyid = " + keyid + " keyValue = " + keyValue + " kcv = " + kcv);
        validateW9110();
        if(keyValue == null){
            throw new Exception("KeyValue cannot be null");
        }

        byte[] bKeyValue ;

        if(keyValue.length() % 2 > 0){
            return false;
        }else{
            bKeyValue = BCDHelper.stringToBcd(keyValue,keyValue.length());
        }

        if(kcv != null){
            byte[] bchk = BCDHelper.stringToBcd(kcv,kcv.length());
            return loadWorkKeyBytes(tmkid,keytype,keyid,bKeyValue,bchk);
        }else{
            return loadWorkKeyBytes(tmkid,keytype,keyid,bKeyValue,null);
        }
    }

    /**
     * Writes a work key of a given type and index under master key tmkid. With a kcv, it builds a
     * 5-byte check block (a length byte of 4 followed by the first 4 kcv bytes) and passes check
     * mode 1. A shorter kcv throws ArrayIndexOutOfBoundsException, and bytes past the fourth are
     * ignored. Without a kcv it passes mode 0 and null. Success means a device return of 0.
     */
    @JavascriptInterface
    private boolean loadWorkKeyBytes(int tmkid,int keytype, int keyid, byte[] keyValue, byte[] kcv) throws Exception {
        LogUtil.si(getClass(),"loadWorkKeyBytes tmkid = " + tmkid + " keytype = " + keytype + " keyid = " + keyid);
        validateW9110();

        int iRet = -1;
        if(keyValue == null){
            throw new Exception("KeyValue cannot be null");
        }
        byte[] tmp = new byte[5];
        if(kcv != null){
            tmp[0] = 0x04;
            System.arraycopy(kcv,0,tmp,1,4);
            LogUtil.si(getClass(),"loadWorkKeyBytes[bufIn]:" + BCDHelper.hex2DebugHexString(keyValue,keyValue.length));
            LogUtil.si(getClass(),"loadWorkKeyBytes[bufchk]:" + BCDHelper.hex2DebugHexString(tmp,tmp.length));
            iRet = spdev.PedWriteKey(keytype,keyid,tmkid,keyValue,0x01,tmp);
        }else{
            LogUtil.si(getClass(),"loadWorkKeyBytes[bufIn]:" + BCDHelper.hex2DebugHexString(keyValue,keyValue.length));
            iRet = spdev.PedWriteKey(keytype,keyid,tmkid,keyValue,0x00,kcv);
        }
        LogUtil.si(getClass(),"loadWorkKeyBytes[iRet]:" + iRet);
        return iRet == 0;
    }

    /**
     * Accepts the concatenated 54-character key records that loadKey parses. Only the null test
     * happens here; a badly formed string comes back as false from loadKey.
     */
    @JavascriptInterface
    public boolean loadWorkKey(String data) throws Exception {
        LogUtil.si(getClass(),"loadWorkKey");
        validateW9110();
        if(data == null){
            throw new Exception("KeyValue cannot be null");
        }

        return loadKey(data);
    }

    // 下载MAC密钥
    @JavascriptInterface
    public boolean loadMacKey(String keyValue, String checkValue) throws Exception{
        // Hex front end for loadMacKeyBytes, which writes a MAC key at index 1. Odd-length key
        // text throws before conversion, and a null checkValue sends no check.
        LogUtil.si(getClass(),"loadWorkKey");
        validateW9110();
        if(keyValue == null){
            throw new Exception("KeyValue cannot be null");
        }
        if(keyValue.length() % 2 > 0){
            throw new Exception("The length of keyValue cannot be divisible by 2");
        }

        byte[] bKeyValue = BCDHelper.stringToBcd(keyValue,keyValue.length());

        if(checkValue != null){
            byte[] bcheckValue = BCDHelper.stringToBcd(checkValue,checkValue.length());
            return loadMacKeyBytes(bKeyValue,bcheckValue);
        }else{
            return loadMacKeyBytes(bKeyValue,null);
        }
    }

    // 下载MAC密钥
    @JavascriptInterface
    public boolean loadMacKeyNotDecrpt(String keyValue) throws Exception{
        // Writes a MAC key through PedWriteTAKNotDecrpt, with no check value. Unlike the other
        // loaders, success here is any return greater than 0, not a return of 0.
        LogUtil.si(getClass(),"loadWorkKey");
        validateW9110();

        int iRet = -1;
        if(keyValue == null){
            throw new Exception("KeyValue cannot be null");
        }
        if(keyValue.length() % 2 > 0){
            throw new Exception("The length of keyValue cannot be divisible by 2");
        }

        byte[] bKeyValue = BCDHelper.stringToBcd(keyValue,keyValue.length());
        iRet = spdev.PedWriteTAKNotDecrpt(bKeyValue,bKeyValue.length);
        return iRet >0;
    }

    // 下载PIN密钥
    @JavascriptInterface
    public boolean loadPinKey(String keyValue, String checkValue) throws Exception{
        // Hex front end for loadPinKeyBytes (PIN key at index 1), with the same odd-length and
        // null-check rules as loadMacKey.
        LogUtil.si(getClass(),"loadPinKey");
        validateW9110();
        if(keyValue == null){
            throw new Exception("KeyValue cannot be null");
        }
        if(keyValue.length() % 2 > 0){
            throw new Exception("The length of keyValue cannot be divisible by 2");
        }

        byte[] bKeyValue = BCDHelper.stringToBcd(keyValue,keyValue.length());

        if(checkValue != null){
            byte[] bcheckValue = BCDHelper.stringToBcd(checkValue,checkValue.length());
            return loadPinKeyBytes(bKeyValue,bcheckValue);
        }else{
            return loadPinKeyBytes(bKeyValue,null);
        }
    }

    // 下载TD密钥
    @JavascriptInterface
    public boolean loadTDKey(String keyValue, String checkValue) throws Exception{
        // Hex front end for loadTDKeyBytes (track key at index 1), with the same odd-length and
        // null-check rules as loadMacKey.
        LogUtil.si(getClass(),"loadEncKey");
        validateW9110();
        if(keyValue == null){
            throw new Exception("KeyValue cannot be null");
        }
        if(keyValue.length() % 2 > 0){
            throw new Exception("The length of keyValue cannot be divisible by 2");
        }

        byte[] bKeyValue = BCDHelper.stringToBcd(keyValue,keyValue.length());

        if(checkValue != null){
            byte[] bcheckValue = BCDHelper.stringToBcd(checkValue,checkValue.length());
            return loadTDKeyBytes(bKeyValue,bcheckValue);
        }else{
            return loadTDKeyBytes(bKeyValue,null);
        }
    }

    // 设置密码键盘与用户交互的监听接口
    @JavascriptInterface
    public void setOnPinInputListener(OnPinInputListener listener) throws Exception{
        // Both branches store the new listener, so each call replaces the previous one; only the
        // log line differs. A null listener throws and keeps the old one in place.
        LogUtil.si(getClass(),"setOnPinInputListener---0");
        if(listener == null){
            throw new Exception("The OnPinInputListener cannot be null");
        }

        if (pinpad_listener == null) {
            LogUtil.si(getClass(),"pinpad_listener为空");
            LogUtil.si(getClass(),"Pinpad_listener is empty");
            pinpad_listener = listener;
        } else {
            LogUtil.si(getClass(),"pinpad_listener不为空");
            LogUtil.si(getClass(),"Pinpad_listener isn't empty");
            pinpad_listener = listener;
        }
    }

    /**
     * Computes an 8-byte MAC over hex text. Algorithms 0 to 2 run on the device through PedGetMac
     * with key index 0x02, on the ASCII-to-BCD form of the text. Algorithm 3 runs in this class:
     * mac(String) XOR-chains the blocks and encrypts twice through encryptData(3, ...), which is
     * PedDes index 11. Any other algorithm value throws before any work is done.
     */
    @JavascriptInterface
    public String calcMAC(String data,int algorithm)throws Exception{
        validateW9110();
        if(data == null){
            throw new Exception("Data should not be null");
        }
        if(algorithm != 0 && algorithm != 1 && algorithm != 2 && algorithm != 3) {
            throw new Exception("MAC encryption mode error");
        }

        if(algorithm == 0x03){
            byte []mac=  mac(data);
            LogUtil.si(getClass(),"计算MAC后的数据："+ BCDHelper.hex2DebugHexString(mac, mac.length));
            LogUtil.si(getClass(),"Calculate the data after the MAC："+ BCDHelper.hex2DebugHexString(mac, mac.length));
            // mac returns eight ASCII characters of its final hex text rather than binary MAC
            // bytes, and they are rendered here like any other byte array.
            return BCDHelper.bcdToString(mac,0,mac.length);
        }else{
            byte[] pOut_tmp = new byte[16];
            byte[] macout = new byte[8];
            byte[] bcd = new byte[(data.length() / 2)
                    + (data.length() % 2)];
            byte[] assicData = data.toString().getBytes();
            byte[] bcdData = BCDASCII.fromASCIIToBCD(assicData, 0,assicData.length, false);
            // PedGetMac fills a 16-byte buffer; only its first 8 bytes form the returned MAC.
            spdev.PedGetMac(0x02, bcdData.length, bcdData, pOut_tmp, algorithm);
            System.arraycopy(pOut_tmp, 0, macout, 0, 8);
            LogUtil.si(getClass(),"计算MAC后的数据："+ BCDHelper.hex2DebugHexString(macout, macout.length));
            LogUtil.si(getClass(),"Calculate the data after the MAC："+ BCDHelper.hex2DebugHexString(macout, macout.length));
            return BCDHelper.bcdToString(macout, 0, macout.length);
        }
    }

    /**
     * Byte-array twin of calcMAC(String, int). The bytes go to PedGetMac or mac(byte[]) as given,
     * with no hex conversion and no odd-length padding.
     */
    @JavascriptInterface
    public String calcMAC(byte[] msg,int algorithm)throws Exception{
        validateW9110();
        if(msg == null){
            throw new Exception("Data should not be null");
        }
        if(algorithm != 0 && algorithm != 1 && algorithm != 2 && algorithm != 3) {
            throw new Exception("MAC encryption mode error");
        }

        if(algorithm == 0x03){
            byte []mac=  mac(msg);
            LogUtil.si(getClass(),"计算MAC后的数据："+ BCDHelper.hex2DebugHexString(mac, mac.length));
            LogUtil.si(getClass(),"Calculate the data after the MAC："+ BCDHelper.hex2DebugHexString(mac, mac.length));
            return BCDHelper.bcdToString(mac,0,mac.length);
        }else{
            byte[] pOut_tmp = new byte[16];
            byte[] macout = new byte[8];
            spdev.PedGetMac(0x02, msg.length, msg, pOut_tmp, algorithm);
            System.arraycopy(pOut_tmp, 0, macout, 0, 8);
            LogUtil.si(getClass(),"计算MAC后的数据："+ BCDHelper.hex2DebugHexString(macout, macout.length));
            LogUtil.si(getClass(),"Calculate the data after the MAC："+ BCDHelper.hex2DebugHexString(macout, macout.length));
            return BCDHelper.bcdToString(macout, 0, macout.length);
        }
    }

    /**
     * Encrypts magnetic track text with the track key at PedDes index 0x06, after framing it as
     * hex digits. Each '=' separator becomes 'D', the decimal character count is prefixed, and
     * zeros pad the text to a multiple of 16 digits. Apart from '=', the track must contain only
     * hex digits for the byte conversion to work. A private SpFunctions instance does the
     * encryption, and the result is returned as hex of the same byte length as the padded input.
     */
    @JavascriptInterface
    public String encryptMagTrack(final String trackData) throws Exception{
        validateW9110();
        if(trackData == null){
            throw new Exception("Data should not be null");
        }

        LogUtil.si(getClass(), "TrackValue length = " + trackData.length());
        SpFunctions spDev = new SpFunctions();// 密码键盘对象

        String srcData = trackData;
        srcData = srcData.replace('=', 'D');
        LogUtil.si(getClass(),"等号替换为D以后的数据长度" + srcData.length());
        LogUtil.si(getClass(),"The equal sign is replaced by D, data length " + srcData.length());
        int len = srcData.length();
        // Counts above 50 get a 4-digit zero-filled prefix; others get the plain number. Example:
        // a 37-character track gets "37", making 39 digits, and 9 zeros pad it to 48 digits, or 24
        // bytes. A 120-character track gets "0120". A 5-character track gets "5".
        if (len > 50) {
            String strBlock = AppUtil.fillZeroLeft("" + len, 4);
            srcData = strBlock + "" + srcData;
        } else {
            srcData = len + "" + srcData;
        }
        LogUtil.si(getClass(),"len:" + len);
        LogUtil.si(getClass(),"加长度以后的数据长度" + srcData.length());
        LogUtil.si(getClass(),"Data length after adding length " + srcData.length());
        String str = "0000000000000000";
        int mod = srcData.length() % 16;
        if (mod != 0) {
            mod = 16 - mod;
            srcData = srcData + str.substring(0, mod);
        }
        LogUtil.si(getClass(),"补0以后的数据长度" + srcData.length());
        LogUtil.si(getClass(),"Data length after 0 " + srcData.length());
        byte[] trckDataByte = srcData.getBytes();
        // 把将原来输入的String类型的密钥转换为BCD码
        byte[] bcd = new byte[(srcData.length() / 2)
                + (srcData.length() % 2)];
        byte[] bcdData = BCDHelper.stringToBcd(srcData, srcData.length());
        LogUtil.si(getClass(),"bcdData[" + bcdData.length + "]");
        byte[] desTrckdata = new byte[bcdData.length];
        len = bcdData.length;
        // 0x06:表示加密磁道
        spDev.PedDes(0x06, len, bcdData, desTrckdata, 0x01);
        LogUtil.si(getClass(),"磁道加密后的数据:"+new String(desTrckdata));
        LogUtil.si(getClass(),"Data after the magnetic track is encrypted:"+new String(desTrckdata));
        LogUtil.si(getClass(), BCDHelper.hex2DebugHexString(desTrckdata, desTrckdata.length));
        return BCDHelper.bcdToString(desTrckdata, 0, desTrckdata.length);
    }

    /**
     * Starts an online PIN entry with the PIN key at index 1 and returns at once; the block
     * arrives later through PinEventListener.onPedPinBlockRet or onError. It is the only online
     * entry that calls AppUtil.TransStart, which the listener balances with TransEnd when the
     * entry ends. lenLimit lists the allowed PIN lengths and is sent as comma-joined text, so {4,
     * 6, 12} becomes "4,6,12"; a null array throws in the loop.
     */
    @JavascriptInterface
    public void inputOnlinePin(String panBlock, byte[] lenLimit) throws Exception {
        LogUtil.si(getClass(), "进入inputOnlinePin");
        LogUtil.si(getClass(),"Enter the inputOnlinePin");
        LogUtil.si(getClass(), "panBlock为 " + panBlock);
        LogUtil.si(getClass(),"PanBlock for " + panBlock);
        validateW9110();
        // The flags are reset before the listener is registered. This lets the coming
        // keyboard-show event through and makes the block parse as length-prefixed.
        ListenerLock = false;
        isDukptKey = false;
        AppUtil.TransStart();
        mPosSecManager.registerListener(pinEventListener);
        // Only this entry method clears SpButtonNum. Until this entry's keyboard is shown,
        // setPinpadLayout therefore falls back to the version-based size.
        SpButtonNum = 0;

        // 传入PIN键盘允许的PIN长度
        String pinLenAllowed = "";
        for (int i = 0; i < lenLimit.length; i ++){
            pinLenAllowed +=  lenLimit[i];
            if(i < lenLimit.length - 1)
            {
                pinLenAllowed += ',';
            }
        }
        LogUtil.si(getClass(), "设置长度为 " + pinLenAllowed);
        LogUtil.si(getClass(),"Set length to " + pinLenAllowed);
        LogUtil.si(getClass(), "设置卡号为 " + mPosApp.mCurrTran.getCardNumber());
        LogUtil.si(getClass(),"Set the card number as " + mPosApp.mCurrTran.getCardNumber());

        int keyIndex = 1;
        String accountNumOrig;
        // The PAN field takes the 12 digits before the last one. A null PAN becomes 16 zeros, and
        // text shorter than 13 characters is left-padded to 16 first so the substring has room.
        // Example: "1234567890123456" gives "456789012345", padded to "0000456789012345". "12345"
        // is padded to "0000000000012345", which gives "000000001234" and then "0000000000001234".
        if(panBlock == null){
            panBlock = "0000000000000000";
        }
        else if(panBlock.length() < 13)  //补PAN_BLOCK至16位
        {
            String fmt = String.format("%%0%dd", 16-panBlock.length());
            String val = String.format(fmt, 0);
            panBlock = val + panBlock;
        }
        accountNumOrig = panBlock.substring(panBlock.length()-13,panBlock.length()-1);
        byte[] randomBuf = new byte[24];
        byte[] random = new byte[8];
        int leftlen = 16 - accountNumOrig.length();
        for(int idx = 0; idx < leftlen; idx++){
            accountNumOrig = "0"+accountNumOrig;
        }
        // The 24-byte buffer for PedGetPinBlock holds the 16 ASCII PAN characters followed by the
        // 8 zero bytes of the never-filled random array.
        byte[] accountNumOrigByte = accountNumOrig.getBytes();
        System.arraycopy(accountNumOrigByte, 0, randomBuf, 0, 16);
        System.arraycopy(random, 0, randomBuf, 16, random.length);
        // The third argument, 0, sits in the slot that inputOnlinePinDukpt fills with its fmt
        // parameter. 60 * 1000 is a 60-second timeout in milliseconds. The return code is only
        // logged.
        int iRet = mPosSecManager.PedGetPinBlock(keyIndex, 0x01, 0, 60 * 1000,randomBuf, pinLenAllowed);
        LogUtil.si(getClass(), "setPinLengthLimit iRet = " + iRet);
    } // 是否导入dukpt密钥
    
    
	/**
	 * Builds an instance without a context. It does not register the sensor receiver, start the
	 * beep player, create the encryption file or read the saved pin pad mode. keyBoardMode
	 * therefore stays MODE_RANDOM, and androidContext is not assigned here.
	 */
	public PinpadBinder(){
		spdev = new SpFunctions();
		mPosSecManager = PosSecurityManager.getDefault();
		mPosApp = GlobalTransData.getInstance();
		pinEventListener = new PinEventListener();
	}
	

	/**
	 * @functin 输入脱机明文密码
	 * @param LenLimit pin的长度范围
	 * @param timeout 超时时间，小于0时使用300000，不大于1000时按秒计
	 */
    @JavascriptInterface
    public void inputOfflinePin(byte[] LenLimit, int timeout) throws Exception {
        // Starts an offline plain PIN verification and returns once the request is sent. Status
        // bytes arrive in PinEventListener.onPedVerifyPin, and errors arrive in onError with what
        // 134. Unlike inputOnlinePin(String, byte[]), it calls no TransStart. Timeout examples: -1
        // gives 300000 ms, 30 gives 30000 ms, 1000 gives 1000000 ms, and 1001 is taken as 1001 ms.
        mPosSecManager.registerListener(pinEventListener);
        ListenerLock = false;
        isDukptKey = false;

        String sLen = "";

        for (int i = 0; i < LenLimit.length; i++) {
            sLen += LenLimit[i];
            if (i < LenLimit.length - 1) {
                sLen += ',';
            }
        }
        LogUtil.si(this.getClass(), "设置长度为 " + sLen);
        LogUtil.si(this.getClass(), "Set length to  " + sLen);
        LogUtil.si(this.getClass(), "卡槽为 " + 1);
        LogUtil.si(this.getClass(), "The slot for " + 1);
        LogUtil.si(this.getClass(), "timeout " + timeout);
        
        int iRet = -1;
        if (timeout < 0) {
        	iRet = mPosSecManager.PedVerifyPlainPin(0, 0, 300000, sLen); 
        } else {
        	iRet = mPosSecManager.PedVerifyPlainPin(0,0, (timeout <=1000 ) ? (timeout *1000) : timeout, sLen);
        }
        LogUtil.si(this.getClass(), "PedVerifyPlainPin iRet = " + iRet);

    }
	    
	    /**
		 * @functin 格式化
		 * @throws Exception 
		 */
	    @JavascriptInterface
        public boolean format() throws Exception {
        	// Erases the device keys. If a serial-number key string is still stored, it then
        	// reports write result (1, 0), and afterwards it deletes all persisted key files
        	// whether or not the erase worked. It returns false only when PedErase returned
        	// non-zero. loadProtectKeyNew and loadDukptTLK call it after a key load returns 65223,
        	// then retry.
        	boolean RetVal = true;
        	int ret = spdev.PedErase();
           
            //恢复无主密钥操作结果标志
            String key = KeyTools.GetKeyString(1, 16);
            if(key != null){
            	try {
            		 validateSdkVersion("2.1.26_20170608");
					mPosSecManager.PedSetWriteKeyResult(1, 0);
				} catch (Exception e) {
				} 
            }
            
            try {
				KeyTools.deleteAllPersistFiles();
			} catch (Exception e) {}
            if (ret == 0){
                 LogUtil.si(this.getClass(), "format() sucess");
            }else
                RetVal = false;
            return RetVal;   
        }
        
        
        
        /**
    	 * @functin 载入密钥数据
    	 * @param strFeild 需要载入的密钥数据
    	 * @return 是否成功
		 * @throws Exception 
    	 */
        @JavascriptInterface
        private boolean loadKey(String strFeild) throws Exception{
            // Loads PIN, MAC and track keys, all at index 1, from one string of 54-character
            // records. The length must be a positive multiple of 54, otherwise it returns false.
            // In each record, characters 4 to 35 are a 32-digit key (16 bytes) and characters 38
            // to 53 are a 16-digit check value (8 bytes) passed as is. The first two characters
            // choose the writer: 97 PedWriteTRK, 98 PedWriteTPK, 99 PedWriteTAK. Characters 2-3
            // and 36-37 are not read. The first non-zero write returns false.
            boolean RetVal = false;
            validateW9110();

            int pos = 0;
            int iRet = 0;
            String strTmp = strFeild;

            if(strFeild.length() < 54 || strFeild.length() % 54 != 0){
                return RetVal;
            }else {
                LogUtil.si(this.getClass(), "需要载入的密钥数据为 :" + strFeild);
                LogUtil.si(this.getClass(), "The key data that needs to be loaded is :" + strFeild);
            }

            while (pos < strFeild.length()) {
                String strData = strFeild.substring(pos + 4, pos + 4 + 32);	//密文密钥
                String strChk = strFeild.substring(pos + 38, pos + 38 + 16);	//密钥校验值

                byte[] bufIn = BCDHelper.stringToBcd(strData, strData.length());
                byte[] bufchk = BCDHelper.stringToBcd(strChk, strChk.length());

                LogUtil.si(this.getClass(), "strData :"+  strData);
                LogUtil.si(this.getClass(), "strChk :"+ strChk);

                /**根据前缀97/98/99分别载入对应的密钥*/
                if(strTmp.startsWith("97")){
                    LogUtil.si(this.getClass(), " 准备载入97密钥");
                    LogUtil.si(this.getClass(), " Prepare to load the 97 key");
                    iRet = spdev.PedWriteTRK(1, bufIn, 16, bufchk);
                    LogUtil.si(this.getClass(), " iRet97>>>>>>>>>" + iRet);
                }
                if(strTmp.startsWith("98")){
                    LogUtil.si(this.getClass(), " 准备载入98密钥");
                    LogUtil.si(this.getClass(), " Prepare to load the 98 key");
                    iRet = spdev.PedWriteTPK(1, bufIn, 16, bufchk);
                    LogUtil.si(this.getClass(), "iRet98>>>>>>>>>" + iRet);
                }
                if(strTmp.startsWith("99")){
                    LogUtil.si(this.getClass(), " 准备载入99密钥");
                    LogUtil.si(this.getClass(), " Prepare to load the 99 key");
                    iRet = spdev.PedWriteTAK(1, bufIn, 16, bufchk);
                    LogUtil.si(this.getClass(), "iRet99>>>>>>>>>" + iRet);
                }
                // A record with another prefix writes nothing and leaves iRet at its previous
                // value (0 for the first record), so it is skipped rather than rejected.
                if(iRet!=0){
                    return RetVal;
                }
                // strTmp always begins at the next record, so the prefix tests read that record's
                // first two characters. After the last record it becomes empty and the loop ends.
                pos = pos + 54;
                strTmp = strFeild.substring(pos,strFeild.length());
            }
            if(iRet==0){
                RetVal=true;

            }
            return RetVal;
        }
        
        
        /**
		 * @functin 设置小键盘键位布局
		 * @param layout 小键盘键值布局长度
		 * @throws Exception 
		 */
	     @JavascriptInterface
	     public void setPinpadLayout(byte[] layout) throws Exception {
	    	 
	    	 // Sends the app's key layout to the device, 8 bytes per key. The accepted size
	    	 // depends on SpButtonNum from the last onKeyboardShow: 12 keys need exactly 96 bytes,
	    	 // and 13 keys take 96 or 104 bytes into a 104-byte buffer (with 96, the last 8 stay
	    	 // zero). Before any show, or for other counts, AppUtil.ifSpVersionDown356(spVersion)
	    	 // decides: true needs 96, false takes 96 or 104. A wrong size throws before anything
	    	 // is sent.
	    	 byte[] keylayout;
	    	 
	    	 if (SpButtonNum == 0) {
	    		 if (AppUtil.ifSpVersionDown356(mPosApp.spVersion) ) {
	    			keylayout = new byte[96];
	    			if (layout.length != 96) {
	    				throw new Exception("SetPinpadLayout error of key-value length");
	    			}
	    		 } else {
	    			 keylayout = new byte[104];
	    			 if (layout.length != 96 && layout.length != 104) {
	    				 throw new Exception("SetPinpadLayout error of key-value length");
	    			 }
	    		 }
	    	 } else if(SpButtonNum==12) {
	    		 keylayout = new byte[96];
	    		 if (layout.length != 96) {
	    			 throw new Exception("SetPinpadLayout error of key-value length");
	    		 }
	    	 } else if(SpButtonNum==13) {
	    		 keylayout = new byte[104];
	    		 if (layout.length != 96 && layout.length != 104) {
	    			 throw new Exception("SetPinpadLayout error of key-value length");
	    		 }
	    	 } else {
	    		 if (AppUtil.ifSpVersionDown356(mPosApp.spVersion) ) {
	    			 keylayout = new byte[96];
		    		 if (layout.length != 96) {
		    			 throw new Exception("SetPinpadLayout error of key-value length");
		    		 }
	    		 } else {
	    			 keylayout = new byte[104];
		    		 if (layout.length != 96 && layout.length != 104) {
		    			 throw new Exception("SetPinpadLayout error of key-value length");
		    		 }
	    		 }
	    	 }
			 
	    	System.arraycopy(layout, 0, keylayout, 0, layout.length);
	    

            int iret = -1;
	    	//转换顺序键盘值到乱序键盘值

            if(keyBoardMode == 0) {
                byte[] random = new byte[keylayout.length];
                switchFixToRandomBytes(random, keylayout, randomKeys);
                LogUtil.si(this.getClass(), "inputOnlinePin:转换完成的乱序按键位置为 = " + BCDHelper
                        .hex2DebugHexString(random, random.length));
                LogUtil.si(this.getClass(), "InputOnlinePin: the switch completes the chaotic sequence key position = " + BCDHelper
                        .hex2DebugHexString(random, random.length));
                iret = mPosSecManager.PedSetKeyLayout(random, 0);
            } else {
                iret = mPosSecManager.PedSetKeyLayout(keylayout, 0);
            }
            LogUtil.si(this.getClass(), "inputOnlinePin:PedSetKeyLayout iret = " + iret);
	     }
	     
	     /**
	     * @functin 根据随机乱序键值(82345678>>>26345781)，转换 正序布局 到乱序布局
	     * @param fix_src 正序布局键盘键值
	     * @param random 随机乱序键值
	     */
	    @JavascriptInterface
	    private void switchFixToRandomBytes(byte[] des, byte[] fix_src, byte[] random){
	        LogUtil.si(this.getClass(), "switchFixToRandomBytes");
	        LogUtil.si(this.getClass(), "random>>>" + BCDHelper.hex2DebugHexString(random, random.length));
	        System.arraycopy(fix_src, 0, des, 0, fix_src.length);
	        LogUtil.si(this.getClass(), "step1>>>" + BCDHelper.hex2DebugHexString(des, des.length));
	        int pos = 0;
	        for (int i = 0; i < random.length;i++){
	            if (i != 9 && i <= 10) {
	                LogUtil.si(this.getClass(), "i = " + i + " random[i] = " + random[i]);
	                if (random[i] - 0x30 != 0) {
	                	pos = (random[i] - 0x30 - 1) * 8;
	                } else {
	                    pos = 10 * 8;
	                }
	                LogUtil.si(this.getClass(), "pos = " + (random[i] - 0x30 - 1) * 8);
	                // random needs at least 11 entries and fix_src at least 88 bytes, since
	                // position 10 reads and writes bytes 80 to 87.
	                System.arraycopy(fix_src, pos, des, i * 8, 8);
	            }
	        }
	    }
	    
	    
	    /**
	     * Reports a physical keypad when the package manager lists the system feature
	     * "com.pos.service.keypad", otherwise a virtual one. It needs androidContext from the
	     * context constructor.
	     */
	    @JavascriptInterface
	    private boolean judgePhysicalKeyBoard(){

	    	LogUtil.si(this.getClass(), "judgePhysicalKeyBoard1");
	    	
	    	PackageManager pm = androidContext.getPackageManager();
	    	
	    	LogUtil.si(this.getClass(), "judgePhysicalKeyBoard2");
	    	
	    	boolean isPhysicalKB;
			if (pm.hasSystemFeature("com.pos.service.keypad")) {
				isPhysicalKB = true;
				LogUtil.si(this.getClass(), "judgePhysicalKeyBoard--physical");
			} else {
				isPhysicalKB = false;
				LogUtil.si(this.getClass(), "judgePhysicalKeyBoard--virtual");
			}
	    	return isPhysicalKB;
	    }
	    
	    /**
	     * Writes a MAC key at index 1 through PedWriteTAK. A check value becomes a 5-byte block
	     * (length byte 4 plus its first 4 bytes), so it must hold at least 4 bytes; null sends no
	     * check. The method returns true only for a device return of 0.
	     */
	    @JavascriptInterface
	    public boolean loadMacKeyBytes(byte[] keyValue, byte[] check) throws Exception{
	    	boolean result = false;
	    	LogUtil.si(this.getClass(), "loadMacKeyBytes");
	    	validateW9110();
	    	if (keyValue == null) {
	    		throw new Exception("KeyValue should not be null");
	    	}
	    	int iRet = -1;
	    	byte[] tmp = new byte[5];
	    	if (check != null) {
	    		tmp[0] = 0x4;
	    		System.arraycopy(check, 0, tmp, 1, 4);
	    		LogUtil.si(this.getClass(), "loadWorkKey[bufIn]:" + BCDHelper.hex2DebugHexString(keyValue, keyValue.length));
	    		LogUtil.si(this.getClass(), "loadWorkKey[bufchk]:" + BCDHelper.hex2DebugHexString(tmp, tmp.length));
	    		iRet = spdev.PedWriteTAK(1, keyValue, keyValue.length, tmp);
	        } else {
	        	LogUtil.si(this.getClass(), "loadWorkKey[bufIn]:" + BCDHelper.hex2DebugHexString(keyValue, keyValue.length));
	        	iRet = spdev.PedWriteTAK(1, keyValue, keyValue.length, null);
	        }
	    	LogUtil.si(this.getClass(), "loadWorkKey[iRet]:" + iRet);
	    	if (iRet == 0) {
	    		result = true;
	    	}
	    	return result;
	    }
	    
	    /**
		 * @functin 导入PIN传输密钥
		 * @param keyValue 密钥内容
		 * @param check 密钥校验值
		 * @return
		 * @throws Exception
		 */
	    @JavascriptInterface
		public boolean loadPinKeyBytes(byte[] keyValue, byte[] check) throws Exception {
	    	// Same as loadMacKeyBytes, but writes the PIN key through PedWriteTPK at index 1.
	    	boolean result = false;
	    	LogUtil.si(this.getClass(), "loadPinKeyBytes");
	    	validateW9110();
	    	if (keyValue == null) {
	    		throw new Exception("KeyValue should not be null");
	    	}
	    	int iRet = -1;
	    	byte[] tmp = new byte[5];
	    	if (check != null) {
	    		tmp[0] = 0x4;
	    		System.arraycopy(check, 0, tmp, 1, 4);
	    		LogUtil.si(this.getClass(), "loadWorkKey[bufIn]:" + BCDHelper.hex2DebugHexString(keyValue, keyValue.length));
	    		LogUtil.si(this.getClass(), "loadWorkKey[bufchk]:" + BCDHelper.hex2DebugHexString(tmp, tmp.length));
	    		iRet = spdev.PedWriteTPK(1, keyValue, keyValue.length, tmp);
	        } else {
	        	LogUtil.si(this.getClass(), "loadWorkKey[bufIn]:" + BCDHelper.hex2DebugHexString(keyValue, keyValue.length));
	        	iRet = spdev.PedWriteTPK(1, keyValue, keyValue.length, null);
	        }
	    	LogUtil.si(this.getClass(), "loadPinKey[iRet]:" + iRet);
	    	if (iRet == 0) {
	    		result = true;
	    	}
	    	return result;
		}
		
		/**
		 * @functin 导入磁道密钥
		 * @param keyValue 密钥内容
		 * @param check 密钥校验值
		 * @return
		 * @throws Exception
		 */
	    @JavascriptInterface
		public boolean loadTDKeyBytes(byte[] keyValue, byte[] check) throws Exception {
	    	// Same as loadMacKeyBytes, but writes the track key through PedWriteTRK at index 1.
	    	boolean result = false;
	    	LogUtil.si(this.getClass(), "loadTDKeyBytes");
	    	validateW9110();
	    	if (keyValue == null) {
	    		throw new Exception("KeyValue should not be null");
	    	}
	    	int iRet = -1;
	    	byte[] tmp = new byte[5];
	    	if (check != null) {
	    		tmp[0] = 0x4;
	    		System.arraycopy(check, 0, tmp, 1, 4);
	    		LogUtil.si(this.getClass(), "loadWorkKey[bufIn]:" + BCDHelper.hex2DebugHexString(keyValue, keyValue.length));
	    		LogUtil.si(this.getClass(), "loadWorkKey[bufchk]:" + BCDHelper.hex2DebugHexString(tmp, tmp.length));
	    		iRet = spdev.PedWriteTRK(1, keyValue, keyValue.length, tmp);
	        } else {
	        	LogUtil.si(this.getClass(), "loadWorkKey[bufIn]:" + BCDHelper.hex2DebugHexString(keyValue, keyValue.length));
	        	iRet = spdev.PedWriteTRK(1, keyValue, keyValue.length, null);
	        }
	    	LogUtil.si(this.getClass(), "loadTDKey[iRet]:" + iRet);
	    	if (iRet == 0) {
	    		result = true;
	    	}
	    	return result;
		}
		
		/**
		 * @functin 入密明文返回密文
		 * @param keyType 密钥类型
		 * @param data 数据
		 * @return 密文数据
		 * @throws Exception
		 */
	    @JavascriptInterface
		public String encryptData(int keyType, String data) throws Exception {
			// Encrypts hex data on the device and returns hex of the same byte length. keyType
			// selects the PedDes key index: 1 gives 10, 2 gives 6, 3 gives 11, 4 gives 9 and 5
			// gives 12; anything else throws. mac(byte[]) calls it with type 3, and
			// loadMainKeyWithKcv with type 5 to compute its check value.
			validateW9110();
			if (data == null) {
				 throw new Exception("Data should not be null");
			}
			byte[] enCodeTrack = null;
	        byte[] bcdData = null;
	        byte[] temp = new byte[data.length() / 2 + data.length() % 2];

	        bcdData = BCDHelper.stringToBcd(data, data.length());
	        LogUtil.si(this.getClass(), "bcdData[" + bcdData.length + "] :" + BCDHelper.hex2DebugHexString(bcdData, bcdData.length));
	        enCodeTrack = new byte[bcdData.length];
	        
	        switch (keyType) {
			case 1:
				spdev.PedDes(10, bcdData.length, bcdData, enCodeTrack, 1);
				break;
			case 2:
				spdev.PedDes(6, bcdData.length, bcdData, enCodeTrack, 1);
				break;
			case 3:
				spdev.PedDes(11, bcdData.length, bcdData, enCodeTrack, 1);
				break;
			case 4:
				spdev.PedDes(9, bcdData.length, bcdData, enCodeTrack, 1);
				break;
			case 5:
				spdev.PedDes(12, bcdData.length, bcdData, enCodeTrack, 1);
				break;
			default:
				 throw new Exception("KeyType does not exist");		
			}
	        LogUtil.si(this.getClass(), "加密后的数据:" + BCDHelper.hex2DebugHexString(enCodeTrack, enCodeTrack.length));
	        LogUtil.si(this.getClass(), "Encrypted data:" + BCDHelper.hex2DebugHexString(enCodeTrack, enCodeTrack.length));
	        
	        return BCDHelper.bcdToString(enCodeTrack, 0, enCodeTrack.length);
		}
		
		/**
		 * @functin 解密密文
		 * @param keyType 密钥类型
		 * @param data 密文数据
		 * @return 明文数据
		 * @throws Exception
		 */
	    @JavascriptInterface
		public String decryptData(int keyType, String data) throws Exception {
			// Decrypts with the same type-to-index map as encryptData (2 gives 6, 3 gives 11, 4
			// gives 9, 5 gives 12) and PedDes mode 0. Type 1 is refused. loadMainKeyWithKcv
			// decrypts incoming master keys here with type 4.
			validateW9110();
			if (data == null) {
				 throw new Exception("Data should not be null");
			}
			byte[] enCodeTrack = null;
	        byte[] bcdData = null;
	        byte[] temp = new byte[data.length() / 2 + data.length() % 2];

	        bcdData = BCDHelper.stringToBcd(data, data.length());
	        LogUtil.si(this.getClass(), "bcdData[" + bcdData.length + "] :" + BCDHelper.hex2DebugHexString(bcdData, bcdData.length));
	        enCodeTrack = new byte[bcdData.length];
	        
	        switch (keyType) {
			case 1:
				throw new Exception("KeyType.PIN_KEY cannot be used to decrypt");
			case 2:
				spdev.PedDes(6, bcdData.length, bcdData, enCodeTrack, 0);
				break;
			case 3:
				spdev.PedDes(11, bcdData.length, bcdData, enCodeTrack, 0);
				break;
			case 4:
				spdev.PedDes(9, bcdData.length, bcdData, enCodeTrack, 0);
				break;
			case 5:
				spdev.PedDes(12, bcdData.length, bcdData, enCodeTrack, 0);
				break;
			default:
				 throw new Exception("KeyType does not exist");		
			}
	        // 明文可能是密钥，只记录长度
	        LogUtil.si(this.getClass(), "解密后的数据长度:" + enCodeTrack.length);
	        LogUtil.si(this.getClass(), "Decryption data length:" + enCodeTrack.length);
	        return BCDHelper.bcdToString(enCodeTrack, 0, enCodeTrack.length);
		}
		
		
		/**
		 * @功能 加载主密钥
		 * @param key 主密钥密文
		 * @param kcv  kcv
		 * @return
		 * @throws Exception
		 */
		@JavascriptInterface
		public boolean loadMainKeyWithKcv(String key, String kcv) throws Exception {
			// Decrypts the master key ciphertext with keyType 4 (PedDes index 9) and writes the
			// plaintext to TMK index 1 through loadMainKey. A null kcv skips the check. Entry
			// logging prints both the ciphertext and the kcv.
			boolean result = false;
			LogUtil.si(this.getClass(), "loadMainKeyWithKcv: key = " + key + " kcv = " + kcv);
			validateW9110();
			if (key == null) {
				throw new Exception("Key should not be null");
			}
			String mainKey = null;
			mainKey = decryptData(4, key);
			LogUtil.si(this.getClass(), "使用protect密钥解密之后的主密钥长度为 = " + mainKey.length());
			LogUtil.si(this.getClass(), "Use the protect key to decrypt the master key, length = " + mainKey.length());
			if (kcv != null) {
				byte[] temp = new byte[mainKey.length() / 2 + mainKey.length() % 2];
		        byte[] bcdData = BCDHelper.stringToBcd(mainKey, mainKey.length());
		        // The plaintext first goes into the temporary key slot. The check can then run
		        // without touching TMK index 1, which loadMainKey writes only after a match.
		        spdev.PedWriteTmpKeyWithoutKcv(bcdData, bcdData.length);
		        LogUtil.si(this.getClass(), "将主密钥明文写入tmp密钥");
		        LogUtil.si(this.getClass(), "Writes the master key to the TMP key");
		        // Sixteen zero digits (eight zero bytes) are encrypted with keyType 5 to make the
		        // check value. startsWith compares only as many leading digits as kcv has, so an
		        // 8-digit kcv checks the first 4 bytes.
		        String encKcvString = encryptData(5, "0000000000000000");
		        LogUtil.si(this.getClass(), "tmp密钥计算kcv为 = " + encKcvString);
		        LogUtil.si(this.getClass(), "TMP key calculates KCV = " + encKcvString);
		        if (encKcvString.startsWith(kcv)) {
		        	 LogUtil.si(this.getClass(), "kcv比对正确");
		        	 LogUtil.si(this.getClass(), "KCV is correct");
		        	 result = loadMainKey(mainKey);
		        } else {
		        	LogUtil.si(this.getClass(), "kcv比对错误");
		        	LogUtil.si(this.getClass(), "KCV comparison error");
		        	result = false;
		        }
			} else {
				LogUtil.si(this.getClass(), "kcv 为null,直接写入主密钥");
				LogUtil.si(this.getClass(), "KCV is null,write directly to the main key");
				result =  loadMainKey(mainKey);
			}
        return result;
		
		}
		
		/**
		 * @functin 载入protect密钥
		 * @param keyValue protect密钥明文
		 * @return
		 * @throws Exception
		 */
		@JavascriptInterface
		public boolean loadProtectKey(String keyValue) throws Exception {
			// Writes a plaintext protect key without a check value. On success it reports 0, saves
			// the key to the upload key file and sends sTlk. On failure it reports 2 and returns
			// false. Exceptions from the result report are ignored.
			boolean result = true;
			LogUtil.si(this.getClass(), "loadProtectKey");
			validateW9110();
			if (keyValue == null) {
				throw new Exception("KeyValue should not be null");
			}
			byte[] temp = new byte[keyValue.length() / 2 + keyValue.length() % 2];
	        byte[] bcdData = BCDHelper.stringToBcd(keyValue, keyValue.length());
	        int iret = spdev.PedWriteProtectKeyWithoutKcv(bcdData, bcdData.length);
	        LogUtil.si(this.getClass(), "loadProtectKey " + iret);
	        if (iret == 0) {
	        	try {
	        		mPosSecManager.SysSetWriteKeyResult(0); 
	        	}catch(Exception e){}
	        	
	        	KeyTools.SaveUploadKeyFile(1, 1, 0, 0, keyValue, 1);
	        	sTlk();
	        } else {
	        	try {
	        		mPosSecManager.SysSetWriteKeyResult(2);
	        	}catch(Exception e){}
	        	result = false;
	        }
			return result;
		}
	    
		/**
		 * @functin 获取随机数
		 * @param len 随机数长度
		 * @return
		 * @throws Exception
		 */
		@JavascriptInterface
		public String getRandom(int len) throws Exception {
			// Asks the device for len random bytes, logs the whole buffer, and returns only the
			// first len bytes rendered as text. The buffer must hold at least len bytes.
			PosByteArray randomArray = spdev.getRandom(len);
			LogUtil.si(this.getClass(), "获取随机数byte为：" +BCDHelper.bcdToString(randomArray.buffer, 0, randomArray.buffer.length));
			LogUtil.si(this.getClass(), "Get the random number byte is：" +BCDHelper.bcdToString(randomArray.buffer, 0, randomArray.buffer.length));	
			return BCDHelper.bcdToString(randomArray.buffer, 0, len);
		}

        /**
         * Hex-text entry to mac(byte[]). Odd-length text gets a '0' appended, so "ABC" becomes
         * "ABC0", which is two bytes.
         */
        @JavascriptInterface
        private byte[] mac(String data) throws Exception {
            if(data.length()%2 != 0){
                LogUtil.si(this.getClass(), "传入计算mac的数据长度为 "+ data.length() + "非整数，需要补齐");
                LogUtil.si(this.getClass(), "The data length of the incoming calculation of MAC is " + data.length() + "noninteger，Need to be complemented");
                data += '0';
            }
            LogUtil.si(this.getClass(), "传入计算mac的数据为 "+ data);
            LogUtil.si(this.getClass(), "The data passed into the MAC is calculated " + data);
            return mac(BCDHelper.stringToBcd(data, data.length()));

        }
	/**
	 * 计算MAC：数据按8字节分组异或后，两次调用encryptData(3, ...)加密
	 * 
	 * @param data
	 *            输入数据流
	 * @return 返回8个字节的MAC
	 * @throws Exception
	 */
	@JavascriptInterface
	private byte[] mac(byte[] data) throws Exception {
		// Builds a MAC in software around the device's DES at encryptData type 3. The data is
		// XORed in 8-byte groups; the 8-byte result is written as 16 hex characters, and their
		// ASCII codes fill allBuff. The hex of the first 8 codes is encrypted, the ciphertext is
		// XORed with the last 8 codes, and the result is encrypted again. Empty input leaves edata
		// null when it is first used.
		byte[] edata = null;
		// Ceiling division: 12 bytes give (12 + 7) / 8 = 2 groups. The second group holds 4 data
		// bytes and 4 zero bytes from the fresh temp array.
		int group = (data.length + 7) / 8;
		int offset = 0;
		for (int i = 0; i < group; i++) {
			byte[] temp = new byte[8];
			if (i != group - 1) {
				System.arraycopy(data, offset, temp, 0, 8);
				offset += 8;
			} else {
				System.arraycopy(data, offset, temp, 0, data.length - offset);
			}
			if (i != 0) {
				edata = PSAM.XOR(edata, temp);
			} else {
				edata = temp;
			}
		}
		LogUtil.si(getClass(), "TM2--edate:" + PSAM.bytes2HexString(edata));
		// Example: an XOR result of 1122334455667788 makes allBuff the ASCII codes of
		// "1122334455667788". The first encryption input is then the hex of "11223344", which is
		// "3131323233333434".
		byte[] allBuff = PSAM.bytes2HexString(
				PSAM.subByte(edata, edata.length - 8, edata.length)).getBytes();
		LogUtil.si(getClass(), "TM2:" + PSAM.bytes2HexString(allBuff));
		String hex = PSAM.bytes2HexString(PSAM.subByte(allBuff, 0, 8));
		LogUtil.si(getClass(), "TM3:" + hex);
		String das = encryptData(3, hex);
		LogUtil.si(getClass(), "TM4--das:" + das);
		edata = PSAM.hexString2Bytes(das);
		LogUtil.si(getClass(), "TM4:" + PSAM.bytes2HexString(edata));
		// XORing with the ASCII codes of the last eight hex characters brings the second half of
		// the text into the MAC.
		hex = PSAM.bytes2HexString(PSAM.XOR(edata, PSAM.subByte(allBuff,
				8, 16)));
		das = encryptData(3, hex);
		LogUtil.si(getClass(), "TM5:" + das);
		// Returns the first 8 characters of the final hex text as ASCII bytes, not 8 binary bytes.
		return PSAM.subByte(das.getBytes(), 0, 8);
	}

	/**
	 * Hex-text entry to mac(byte[], int). Odd-length text gets a trailing '0', as in mac(String).
	 */
	@JavascriptInterface
	private byte[] mac(String data, int index) throws Exception {
		if (data.length() % 2 != 0) {
			LogUtil.si(getClass(), "传入计算mac的数据长度为 "+data.length()+"非整数，需要补齐");
			LogUtil.si(getClass(), "The data length of the incoming calculation of MAC is "+data.length()+"noninteger，need to be complemented");
			data += '0';
		}
		return mac(BCDHelper.stringToBcd(data, data.length()), index);
	}

	/**
	 * Same chain as mac(byte[]), but both encryptions go through encryptDataByindex with the
	 * caller's index. calcMAC(data, 3, index), calcMACNew (MAC slot plus one) and calcMACByArea
	 * (index 63) reach it.
	 */
	@JavascriptInterface
	private byte[] mac(byte[] data, int index) throws Exception {
		byte[] edata = null;
		int group = (data.length + 7) / 8;
		int offset = 0;
		for (int i = 0; i < group; i++) {
			byte[] temp = new byte[8];
			if (i != group - 1) {
				System.arraycopy(data, offset, temp, 0, 8);
				offset += 8;
			} else {
				System.arraycopy(data, offset, temp, 0, data.length - offset);
			}
			if (i != 0) {
				edata = PSAM.XOR(edata, temp);
			} else {
				edata = temp;
			}
		}
		LogUtil.si(getClass(), "TM2--edate:" + PSAM.bytes2HexString(edata));
		byte[] allBuff = PSAM.bytes2HexString(
				PSAM.subByte(edata, edata.length - 8, edata.length)).getBytes();
		LogUtil.si(getClass(), "TM2:" + PSAM.bytes2HexString(allBuff));
		String hex = PSAM.bytes2HexString(PSAM.subByte(allBuff, 0, 8));
		LogUtil.si(getClass(), "TM3:" + hex);
		LogUtil.si(getClass(), "encryptDataByindex:[index] = " + index + " [data] = " + hex);
		String das = encryptDataByindex(index, hex);
		LogUtil.si(getClass(), "TM4--das:" + das);
		edata = PSAM.hexString2Bytes(das);
		LogUtil.si(getClass(), "TM4:" + PSAM.bytes2HexString(edata));
		hex = PSAM.bytes2HexString(PSAM.XOR(edata, PSAM.subByte(allBuff,
				8, 16)));
		das = encryptDataByindex(index, hex);
		LogUtil.si(getClass(), "TM5:" + das);
		return PSAM.subByte(das.getBytes(), 0, 8);
	}


	/**
	 * 采用SM4模式计算mac，数据按16字节分组，末尾块不足16字节时以0x00补齐
	 *
	 * @param data
	 *            需要计算mac的数据
	 * @param index
	 *            计算密钥索引
	 * @return 计算的mac
	 * @throws Exception
	 */
	private byte[] macSM4(String data, int index) throws Exception {
		// Hex-text entry to macSM4(byte[], int). Odd-length text gets a trailing '0' before
		// conversion.
		if (data.length() % 2 != 0) {
			LogUtil.si(getClass(), "传入计算macSM4的数据长度为 "+data.length()+"非整数，需要补齐");
			LogUtil.si(getClass(), "The data length of the incoming calculation of macSM4 is "+data.length()+"noninteger，need to be complemented");
			data += '0';
		}
		return macSM4(BCDHelper.stringToBcd(data, data.length()), index);
	}

	/**
	 * SM4 version of the mac(byte[]) chain. The 16-byte XOR result becomes 32 hex characters,
	 * whose ASCII codes fill allBuff. The hex of the first 16 codes is encrypted with
	 * encryptDataByindex, XORed with the last 16 codes, and encrypted again. calcMACSM4ByArea
	 * calls it with index 63.
	 */
	private byte[] macSM4(byte[] data, int index) throws Exception {
		byte[] edata = null;
		LogUtil.si(getClass(), "唯一标识计算数据bytes " + BCDHelper.bcdToString(data, 0, data.length));
		LogUtil.si(getClass(), "The unique identification of the calculated data bytes  " + BCDHelper.bcdToString(data, 0, data.length));
		//SM4以分组长度为单位进行分组，SM4使用16个字节
		int smGroup = 16;
		//计算分组数
		int group = (data.length + smGroup - 1) / smGroup;
		int offset = 0;
		for (int i = 0; i < group; i++) {
			byte[] temp = new byte[16];
			if (i != group - 1) {
				System.arraycopy(data, offset, temp, 0, 16);
				offset += 16;
			} else {
				System.arraycopy(data, offset, temp, 0, data.length - offset);
			}
			if (i != 0) {
				edata = PSAM.XOR(edata, temp);
			} else {
				edata = temp;
			}
		}
		LogUtil.si(getClass(), "TM2--edate:" + PSAM.bytes2HexString(edata));
		byte[] allBuff = PSAM.bytes2HexString(
				PSAM.subByte(edata, 0, 16)).getBytes();
		LogUtil.si(getClass(), "TM2:" + PSAM.bytes2HexString(allBuff));
		String hex = PSAM.bytes2HexString(PSAM.subByte(allBuff, 0, 16));
		LogUtil.si(getClass(), "TM3:" + hex);
		String das = encryptDataByindex(index, hex);
		LogUtil.si(getClass(), "TM4--das:" + das);
		edata = PSAM.hexString2Bytes(das);
		LogUtil.si(getClass(), "TM4:" + PSAM.bytes2HexString(edata));
		hex = PSAM.bytes2HexString(PSAM.XOR(edata, PSAM.subByte(allBuff, 16, 32)));
		das = encryptDataByindex(index, hex);
		LogUtil.si(getClass(), "TM5:" + das);
		// Unlike mac(byte[]), the final hex text is converted back to bytes, so the 8 returned
		// bytes are binary.
		return PSAM.subByte(BCDHelper.stringToBcd(das, das.length()), 0, 8);
	}

	/**
	 * 中断输入密码
	 */
	@JavascriptInterface
	public void ClosePinpad(){
		// Asks the security manager to cancel a PIN request in progress. No listener is
		// unregistered here.
		mPosSecManager.PedCancelPinBlock();
	}

	/**
	 * 装载明文TDK密钥
	 */
	@JavascriptInterface
	public boolean loadTDKeyWithoutEncrypt(byte[] keyValue) throws Exception {
		// Writes a plaintext track key through PedWriteTDK, with 6 as the first argument. It
		// returns true on 0 and logs only the key length.
		LogUtil.si(getClass(), "loadTDKeyWithoutEncrypt");
		this.validateW9110();
		if (keyValue == null) {
			throw new Exception("KeyValue should not be null");
		}
		LogUtil.si(getClass(), "loadTDKeyWithoutEncrypt[bufIn] length:" + keyValue.length);
		int iRet = spdev.PedWriteTDK(6,keyValue,keyValue.length);
		LogUtil.si(getClass(), "loadTDKey[iRet]:" + iRet);
		return iRet == 0;
	}

	/**
	 * 计算MAC
	 *
	 * @param data
	 *            输入数据流
	 * @param mode
	 *            计算模式，
	 * @return 返回8个字节的MAC
	 */
	@JavascriptInterface
	public String calcMAC(String data, int mode, int index) throws Exception {
		// calcMAC with an explicit key index. Mode 3 goes through mac(data, index), and any
		// exception there returns null instead of propagating. Modes 0 to 2 call PedGetMac at that
		// index on the ASCII-to-BCD form of the text and return the first 8 bytes. Null data or
		// another mode throws.
		this.validateW9110();
		if (data == null) {
			throw new Exception("Data should not be null");
		}
		if (!(mode == 0 || mode == 1 || mode == 2 || mode == 3)) {
			throw new Exception("MAC encryption mode error");
		}
		String result = null;
		if (mode == 3) {
			try {
				byte[] mac = mac(data, index);
				result = BCDHelper.bcdToString(mac, 0, mac.length);
			} catch (Exception e1) {
				e1.printStackTrace();
				result = null;
			}
		} else {
			byte[] out = new byte[8];
			byte[] out_tmp = new byte[16];
			byte[] bs = new byte[data.toString().length()
					/ 2 + data.toString().length() % 2];
			byte[] assicData = data.toString().getBytes();
			byte[] bcdData = BCDASCII.fromASCIIToBCD(assicData, 0,
					assicData.length, false);
			spdev.PedGetMac(index, bcdData.length,
					bcdData, out_tmp, mode);
			System.arraycopy(out_tmp, 0, out, 0, 8);
			LogUtil.si(getClass(), "计算MAC后的数据：" + BCDHelper.hex2DebugHexString(out, out.length));
			LogUtil.si(getClass(), "Calculate the data after the MAC："+BCDHelper.hex2DebugHexString(out, out.length));
			result = BCDHelper.bcdToString(out, 0, out.length);
		}
		return result;
	}

	/**
     * 磁道加密
     */
	@JavascriptInterface
	public String encryptMagTrack(String data, int index) throws Exception {
		// Same framing as encryptMagTrack(String): '=' becomes 'D', a decimal length is prefixed,
		// and zeros pad to 16 digits. The difference is a PedDes index chosen by the caller.
		this.validateW9110();
		if (data == null) {
			throw new Exception("Data should not be null");
		}

		LogUtil.si(getClass(), "TrackValue length = " + data.length());
		SpFunctions spDev = new SpFunctions();
		/**
		 * 在转bcd前需要先将原始数据中的"="替换成D
		 */
		String src = data.replace('=', 'D');
		LogUtil.si(getClass(), "等号替换为D以后的数据长度" + src.length());
		LogUtil.si(getClass(), "The equal sign is replaced by D, data length " + src.length());
		int len = src.length();
		String srcData;
		if (len > 50) {
			// Example: a 60-character track gets "0060", a 20-character one gets "20".
			String lengthLX = AppUtil.fillZeroLeft(len + "", 4);
			srcData = lengthLX + src;

		} else {
			srcData = len + src;
		}
		LogUtil.si(getClass(), "len:" + len);
		LogUtil.si(getClass(), "加长度以后的数据长度" + srcData.length());
		LogUtil.si(getClass(), "Data length after adding length " + srcData.length());
		/**
		 * 如果源数据长度不是16的倍数，则填充0
		 */
		String str = "0000000000000000";
		len = srcData.length();
		if(len %16 != 0) {
			len = 16 - len %16;
			srcData += str.substring(0, len);

		}
		LogUtil.si(getClass(), "填0以后的数据长度"+srcData.length());
		LogUtil.si(getClass(), "Data length after 0 "+srcData.length());
		srcData.getBytes();
		byte[] bs = new byte[srcData.length() / 2+ srcData.length()% 2 ];
		byte[] bcdData = BCDHelper.stringToBcd(srcData, srcData.length());
		LogUtil.si(getClass(), "bcdData[" + bcdData.length + "]");
		byte[] enCodeTrack;
		len = bcdData.length;
		enCodeTrack = new byte[bcdData.length];
		spDev.PedDes(index, len, bcdData, enCodeTrack, 1);
		LogUtil.si(getClass(), "磁道加密后的数据:"+new String(enCodeTrack));
		LogUtil.si(getClass(), "Data after the magnetic track is encrypted:"+new String(enCodeTrack));
		LogUtil.si(getClass(),
				BCDHelper.hex2DebugHexString(enCodeTrack, enCodeTrack.length));

		return BCDHelper.bcdToString(enCodeTrack, 0, enCodeTrack.length);
	}

	/**
	 * 装载密钥
	 */
	@JavascriptInterface
	public boolean LoadKey(int srcKeyType, int srcKeyIdx, int dstKeyType, int dstKeyIdx, int dstKeyLen,
						   byte[] bufIn, int mode, byte[] aucCheckBufIn) throws Exception {
		// Generic key write. It writes bufIn to slot (dstKeyType, dstKeyIdx) with (srcKeyType,
		// srcKeyIdx) as the source key; plaintext loads in this class use source (0, 0). Both
		// types must be in GlobalDef.keyTypes. The check block is the check length followed by its
		// bytes, so 4 bytes become [4, b0..b3] and a null check becomes one zero byte. Callers
		// passing new byte[5] send [5, 0, 0, 0, 0, 0]. bufIn is read by the log before any
		// validation.
		byte[] kcv = new byte[aucCheckBufIn == null ? 1 : aucCheckBufIn.length + 1];

		boolean bool = false;
		LogUtil.si(getClass(), "LoadKey:");
		LogUtil.si(getClass(), "srcKeyType:" + srcKeyType + " srcKeyIdx:" + srcKeyIdx + " dstKeyType:" + dstKeyType
				+ " dstKeyIdx:" + dstKeyIdx + " dstKeyLen:" + dstKeyLen + " bufIn length:"
				+ bufIn.length);
		LogUtil.si(getClass(), "mode:" + mode);
		this.validateInclude(srcKeyType, "srcKeyType", GlobalDef.keyTypes);
		this.validateInclude(dstKeyType, "dstKeyType", GlobalDef.keyTypes);
		if (aucCheckBufIn != null) {
			LogUtil.si(getClass(), "aucCheckBufIn:" + BCDHelper.hex2DebugHexString(aucCheckBufIn, aucCheckBufIn.length));
			kcv[0] = (byte) aucCheckBufIn.length;
			System.arraycopy(aucCheckBufIn, 0, kcv, 1, aucCheckBufIn.length);
		}

		int ret = spdev.PedWriteKey(srcKeyType, srcKeyIdx, dstKeyType, dstKeyIdx, 0, dstKeyLen, bufIn, mode, kcv);

		if (ret == 0) {
			bool = true;
			LogUtil.si(getClass(), "LoadKey:" + bool);
		} else {
			LogUtil.si(getClass(), "LoadKey:" + bool + " " + ret);
		}
		return bool;
	}


	/**
	 * Same as LoadKey, but returns the raw device code. This lets loadProtectKeyNew and
	 * loadDukptTLK react to 65223 by formatting and retrying.
	 */
	@JavascriptInterface
	public int LoadKeyI(int srcKeyType, int srcKeyIdx, int dstKeyType, int dstKeyIdx, int dstKeyLen,
						   byte[] bufIn, int mode, byte[] aucCheckBufIn) throws Exception {
		byte[] kcv = new byte[aucCheckBufIn == null ? 1 : aucCheckBufIn.length + 1];

		LogUtil.si(getClass(), "LoadKey:");
		LogUtil.si(getClass(), "srcKeyType:" + srcKeyType + " srcKeyIdx:" + srcKeyIdx + " dstKeyType:" + dstKeyType
				+ " dstKeyIdx:" + dstKeyIdx + " dstKeyLen:" + dstKeyLen + " bufIn length:"
				+ bufIn.length);
		LogUtil.si(getClass(), "mode:" + mode);
		this.validateInclude(srcKeyType, "srcKeyType", GlobalDef.keyTypes);
		this.validateInclude(dstKeyType, "dstKeyType", GlobalDef.keyTypes);
		if (aucCheckBufIn != null) {
			LogUtil.si(getClass(), "aucCheckBufIn:" + BCDHelper.hex2DebugHexString(aucCheckBufIn, aucCheckBufIn.length));
			kcv[0] = (byte) aucCheckBufIn.length;
			System.arraycopy(aucCheckBufIn, 0, kcv, 1, aucCheckBufIn.length);
		}

		int ret = spdev.PedWriteKey(srcKeyType, srcKeyIdx, dstKeyType, dstKeyIdx, 0, dstKeyLen, bufIn, mode, kcv);

		return ret;
	}


	/**
	 * LoadKey for SM4 keys, with the same type checks and check block. The fifth PedWriteKey
	 * argument is 32 instead of 0, because ifDebufSN stays false.
	 */
	@JavascriptInterface
	public boolean LoadKeySM4(int srcKeyType, int srcKeyIdx, int dstKeyType, int dstKeyIdx, int dstKeyLen,
					byte[] bufIn, int mode, byte[] aucCheckBufIn) throws Exception {
		byte[] kcv = new byte[aucCheckBufIn == null ? 1 : aucCheckBufIn.length + 1];

		boolean bool = false;
		LogUtil.si(getClass(), "LoadKey:");
		LogUtil.si(getClass(), "srcKeyType:" + srcKeyType + " srcKeyIdx:" + srcKeyIdx + " dstKeyType:" + dstKeyType
				+ " dstKeyIdx:" + dstKeyIdx + " dstKeyLen:" + dstKeyLen + " bufIn length:"
				+ bufIn.length);
		LogUtil.si(getClass(), "mode:" + mode);
		this.validateInclude(srcKeyType, "srcKeyType", GlobalDef.keyTypes);
		this.validateInclude(dstKeyType, "dstKeyType", GlobalDef.keyTypes);
		if (aucCheckBufIn != null) {
			LogUtil.si(getClass(), "aucCheckBufIn:" + BCDHelper.hex2DebugHexString(aucCheckBufIn, aucCheckBufIn.length));
			kcv[0] = (byte) aucCheckBufIn.length;
			System.arraycopy(aucCheckBufIn, 0, kcv, 1, aucCheckBufIn.length);
		}

		int ret;
		if (ifDebufSN) {
			ret = spdev.PedWriteKey(srcKeyType, srcKeyIdx, dstKeyType, dstKeyIdx, 0, dstKeyLen, bufIn, mode, kcv);

		} else {
			ret = spdev.PedWriteKey(srcKeyType, srcKeyIdx, dstKeyType, dstKeyIdx, 32, dstKeyLen, bufIn, mode, kcv);

		}
		if (ret == 0) {
			bool = true;
			LogUtil.si(getClass(), "LoadKey:" + bool);
		} else {
			LogUtil.si(getClass(), "LoadKey:" + bool + " " + ret);
		}
		return bool;
	}

	/**
	 * 输入联机PIN
	 */
	@JavascriptInterface
	public void inputOnlinePin(String panBlock,byte[] lenLimit, int index) throws Exception {
		// Online PIN entry with an explicit key index. PAN handling matches inputOnlinePin(String,
		// byte[]): null becomes 16 zeros, under 13 characters is padded to 16, and then the 12
		// digits before the last are used. Unlike that method, it calls no TransStart.
		LogUtil.si(getClass(), "进入inputOnlinePin");
		LogUtil.si(getClass(), "Enter the inputOnlinePin");
		LogUtil.si(getClass(), "panBlock为 " + panBlock);
		LogUtil.si(getClass(), "panBlock is " + panBlock);
		this.validateW9110();
		// 注册输入密码事件监听
		ListenerLock = false;
		isDukptKey = false;
		mPosSecManager.registerListener(pinEventListener);
		String limits = "";
		for (int i = 0; i < lenLimit.length; i++) {
			limits += lenLimit[i];
			if (i < lenLimit.length - 1) {
				limits += ',';
			}
		}
		LogUtil.si(getClass(), "设置长度为 " + limits);
		LogUtil.si(getClass(), "Set length to " + limits);

		LogUtil.si(getClass(), "Set the card number as " + mPosApp.mCurrTran.getCardNumber());
		String tpan = panBlock;
		String pan = null;
		if (tpan == null) {
			pan = "0000000000000000";
		} else if (tpan.length() >= 13) {
			pan = tpan;
		} else {
			String fmt = null;
			String val = null;
			fmt = String.format("%%0%dd", 16 - tpan.length());
			val = String.format(fmt, 0);
			pan = val + tpan;
		}
		pan = pan.substring(pan.length() - 13, pan.length() - 1);
		byte[] pPan = new byte[24];
		for (int i = 0, leftlen = 16 - pan.length(); i < leftlen; i++) {
			pan = "0" + pan;
		}
		byte[] ptmp = pan.getBytes();
		System.arraycopy(ptmp, 0, pPan, 0, 16);
		System.arraycopy(new byte[8], 0, pPan, 16, 8);
		int iRet = mPosSecManager
				.PedGetPinBlock(1, index, 0, 60000, pPan, limits);
		LogUtil.si(getClass(), "setPinLengthLimit iRet = " + iRet);
	}

	/**
     * 加密数据
     */
	@JavascriptInterface
	public String encryptDataByindex(int index,String data) throws Exception {

		// Encrypts hex data at a raw PedDes index and returns hex. The MAC chains call it with
		// index 63 for the by-area MAC and with the MAC slot plus one for calcMACNew.
		if (data == null) {
			throw new Exception("Data should not be null");
		}

		byte[] bs = new byte[data.length() / 2+ data.length()% 2 ];
		byte[] bcdData = BCDHelper.stringToBcd(data, data.length());
		LogUtil.si(getClass(), "bcdData[" + bcdData.length + "] :" + BCDHelper.hex2DebugHexString(bcdData, bcdData.length));
		 byte[] enCodeTrack;

		enCodeTrack = new byte[bcdData.length];
		spdev.PedDes(index, bcdData.length, bcdData, enCodeTrack, 1);
		LogUtil.si(getClass(), "加密后的数据:"+BCDHelper.hex2DebugHexString(enCodeTrack, enCodeTrack.length));
		LogUtil.si(getClass(), "Encrypted data:"+BCDHelper.hex2DebugHexString(enCodeTrack, enCodeTrack.length));

		return BCDHelper.bcdToString(enCodeTrack, 0, enCodeTrack.length);
	}


	/**
	 * 解密数据
	 */
	@JavascriptInterface
	public String decryptDataByindex(int index,String data) throws Exception {
		// Decrypts hex data at a raw PedDes index with mode 0, logging only the length of the
		// result.
		this.validateW9110();
		if (data == null) {
			throw new Exception("Data should not be null");
		}

		byte[] bs = new byte[data.length() / 2 + data.length() % 2];
		byte[] bcdData = BCDHelper.stringToBcd(data, data.length());
		LogUtil.si(getClass(), "bcdData[" + bcdData.length + "] :" + BCDHelper.hex2DebugHexString(bcdData, bcdData.length));
		byte[] enCodeTrack;

		enCodeTrack = new byte[bcdData.length];
		spdev.PedDes(index, bcdData.length, bcdData, enCodeTrack, 0);

		LogUtil.si(getClass(), "解密后的数据长度:" + enCodeTrack.length);
		LogUtil.si(getClass(), "Decryption data length:" + enCodeTrack.length);

		return BCDHelper.bcdToString(enCodeTrack, 0, enCodeTrack.length);
	}

    /**
     * Sends raw TLV data through GmTransmitData. If the call throws (the log names devices without
     * the required chip), ret stays -1. A non-zero return and an exception both give null.
     */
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
        // SM2 encryption through the security manager. As in GM_RAW, a device error or an
        // exception gives null.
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
        // SM2 decryption; any non-zero return or exception gives null.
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
        // SM2 signature over a given hash; any non-zero return or exception gives null.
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
        // Returns true only for a device return of 0. An exception leaves -1 and gives false, the
        // same answer as a failed verification.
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
        // SM2 digest with a public key and user id; any non-zero return or exception gives null.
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
        // SM3 digest; any non-zero return or exception gives null.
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

    /**
     * Maps a key type and master key index 1..MAXROWS (10) to a device slot in the non-area table.
     * The row starts at ONEROW * (mkid - 1); add 1 for type 0x04, 3 for type 0x03 and 5 for type
     * 0x06. Example: mkid 1 gives 1, 3 and 5; mkid 10 gives 55, 57 and 59. Any other type or mkid
     * gives -1, which callers pass to the device unchanged.
     */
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

    /**
     * Loads a plaintext protect key into slot (1, 1) through LoadKeyI. It refuses when a
     * serial-number key string is stored, and the exception points to the by-area interface. On 0
     * it reports success, saves the upload key file and sends sTlk; on 65223 it formats and calls
     * itself again; other codes report failure and return false.
     */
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
            // format also erases the device keys and calls KeyTools.deleteAllPersistFiles, so this
            // path clears more than the one conflicting key. The recursion repeats for as long as
            // the device keeps returning 65223.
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

    /**
     * Area-0 branch of loadProtectKeyByArea. It writes the plaintext key into slot (2, 64), with
     * no serial-key test, no upload file and no broadcast. A null key returns false instead of
     * throwing.
     */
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
        // Writes a master key at index 0..MAXROWS through PedWriteTMKByTlk. The kcv goes in as a
        // length-prefixed check block (4 bytes become [4, b0..b3]), or null when absent. The
        // result is reported as 0 or 2. Nothing is saved to KeyTools or the upload file.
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

    /**
     * Area-0 branch of loadMainKeyWithKcvByArea. It has the same index check and check block as
     * loadMainKeyWithKcvNew, but writes with the four-argument PedWriteTMK and makes no
     * validateW9110 call.
     */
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
        // Writes a plaintext master key at any index through PedWriteTMK, with no range check. On
        // success it also saves the upload key file under area 0 and sends sTlk. loadMainKeyByArea
        // uses it for area 0.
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
        // Hex front end for loadMacKeyBytesNew. Odd-length key text throws; a null check means no
        // check block.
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
        // Hex front end for loadPinKeyBytesNew, with the same odd-length and null-check rules.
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
        // Hex front end for loadTDKeyBytesNew, with the same odd-length and null-check rules.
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
        // Writes a MAC key for master key mkid into slot getKeyIndex(0x04, mkid), so mkid 2 gives
        // slot 7. A check value must hold at least 4 bytes, and the block is length byte 4 plus
        // its first 4 bytes. An mkid outside 1..10 sends slot -1 to the device.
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

    /**
     * PIN key counterpart of loadMacKeyBytesNew, at slot getKeyIndex(3, mkid); for example, mkid 1
     * gives 3 and mkid 2 gives 9.
     */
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


    /**
     * Track key counterpart of loadMacKeyBytesNew, at slot getKeyIndex(6, mkid); for example, mkid
     * 1 gives 5 and mkid 2 gives 11.
     */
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


    /**
     * Writes an SM4 protect key into slot (1, 1) through LoadKeySM4 and reports 0 or 2. Unlike
     * loadProtectKeyNew, it has no serial-key test, no upload file and no broadcast. It also has
     * no 65223 retry, since LoadKeySM4 returns only a boolean.
     */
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

    /**
     * Encrypts with one of a master key's work keys from the non-area table, using the getKeyIndex
     * slot plus one: keyType 1 the PIN slot, 2 the track slot, 3 the MAC slot. Example for mkid 2:
     * PIN slot 9 gives PedDes index 10, track slot 11 gives 12, and MAC slot 7 gives 8. The input
     * is masked in the log. encryptDataByArea calls it for area 0.
     */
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

    /**
     * Decrypt counterpart of encryptDataNew, for keyType 2 (track slot plus one) and 3 (MAC slot
     * plus one); PIN keys are refused. decryptDataByArea calls it for area 0.
     */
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

    /**
     * MAC under master key mkid. Mode 3 runs the software chain mac(data, index) at the MAC slot
     * plus one and turns any exception into null. Modes 0 to 2 call PedGetMac at the MAC slot
     * itself, without the plus one. Example for mkid 1: mode 3 uses index 2, modes 0 to 2 use
     * index 1. Other modes throw.
     */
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

    /**
     * Track encryption under master key mkid, with the same framing as encryptMagTrack. It uses
     * getKeyIndex(6, mkid) itself (5 for mkid 1), not the plus-one index of encryptDataNew. Track
     * data and intermediate text are masked in the log.
     */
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

    /**
     * @param mkid     主密钥索引
     * @param panBlock 卡号；为 null 时按全 0 处理，不足 13 位时左补 0，取除最后一位外的右 12 位参与 pin 加密
     * @param lenLimit 密码长度
     */
    @JavascriptInterface
    public void inputOnlinePinNew(int mkid, String panBlock, byte[] lenLimit) throws Exception {
        // Online PIN entry under master key mkid, using PIN key slot getKeyIndex(3, mkid), for
        // example 9 for mkid 2. inputOnlinePinByArea calls it for area 0. It calls no TransStart,
        // and the block arrives through PinEventListener.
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

    /**
     * Writes a plaintext SM4 key at a raw index through PedWriteSM4; success means a return of 0.
     */
    @JavascriptInterface
    public boolean loadSM4KeyWithoutEncrypt(int index, byte[] keyValue) throws Exception {
        LogUtil.si(getClass(), "loadSM4KeyWithoutEncrypt");
        validateW9110();
        validateNull(keyValue, "keyValue");
        int iRet = spdev.PedWriteSM4(index, keyValue, keyValue.length);
        LogUtil.si(getClass(), "loadSM4KeyWithoutEncrypt[iRet]:" + iRet);
        return iRet == 0;
    }

    /**
     * Encrypts hex data at a raw index with the same PedDes call as encryptDataByindex, adding the
     * validateW9110 and null checks.
     */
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

    /**
     * Decrypt counterpart of encryptDataSM4 (PedDes mode 0), logging only the length of the
     * result.
     */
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

        LogUtil.si(getClass(), "解密后的数据长度:" + enCodeTrack.length);
        LogUtil.si(getClass(), "Decryption data length:" + enCodeTrack.length);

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
        // Storage index in KeyTools for the by-area keys. Example: area 3 with mkid 25 gives (3 -
        // 1) * 1000 + 25 = 2025; the largest value is 60000, for area 60 and mkid 1000. Type 1
        // lands on the index that loadTlk and LoadTlkOfArea use for an area's protect key. The
        // type goes to KeyTools together with the index, so the MAC, PIN and track keys of one
        // master key share that index. The validators reject out-of-range input before any
        // arithmetic.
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
        // Area 0 goes to loadProtectKeyNew2, which writes slot (2, 64) and stores nothing. Areas 1
        // to 60 go to loadTlk, which writes device slot 61 and stores the key under the area so
        // LoadTlkOfArea can put it back later. keyValue is validated only on the area path.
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
        // SM4 protect key for an area. It must be exactly 32 hex digits (16 bytes); loadTlkSM4
        // then writes it to slot 61 and stores it under the area.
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
        // Loads a master key that arrives encrypted under the area's protect key; area 0 goes to
        // loadMainKeyWithKcvNew2. Otherwise the stored protect key is written back into slot (2,
        // 61), and the ciphertext is written into (2, 62) with that slot as source, with check
        // mode 1 and the kcv or mode 0 without. On success the ciphertext is stored as
        // "havetlk&<key>&<kcv>" or "havetlk&<key>". The prefix tells LoadTmkOfArea and
        // UpdateMainKeyByArea that the stored text needs the protect key.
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

                // kcvblock is passed without a length byte, because LoadKey adds it.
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
        // SM4 version of loadMainKeyWithKcvByArea for areas 1 to 60 only. The key must be 32 hex
        // digits. The protect key restore and the write into slot 62 use LoadKeySM4, and the
        // "havetlk" storage format is the same.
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
        // Loads a plaintext master key for an area; area 0 goes to loadMainKeyNew. Otherwise the
        // key is written into slot (2, 62) from source (0, 0) and stored at getKeyIndex(area, 2,
        // index). The upload key file and the sTlk broadcast follow only if storing worked. The
        // device write is what gets reported as 0 or 2, and a failed KeyTools save still returns
        // false. A null key throws at key.length().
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
                // Stored without the "havetlk" prefix, so LoadTmkOfArea later loads it as
                // plaintext and UpdateMainKeyByArea can use it as the old key.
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
        // SM4 counterpart for areas 1 to 60. The key must be 32 hex digits and is written with
        // LoadKeySM4. Only success is reported to the security manager, and the upload file gets 2
        // as its last argument instead of 1.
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
        // Replaces an area's plaintext master key with a new one that was sent encrypted under the
        // old key. The stored old key must exist and must not start with "havetlk". The new key is
        // the value DES.DES_3_ECB(key, oldKey, 1) returns. It then goes through loadMainKeyByArea,
        // so it is written, stored, uploaded and broadcast like a first load. getKeyIndex
        // validates area and index.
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
        // SM4 counterpart: the 32-digit key is passed to SMS4.decodeSMS4 with the old stored key's
        // bytes. The result is turned back into hex and loaded by loadMainKeySM4ByArea.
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

	/**
	 * Writes an area's stored protect key (KeyTools index area, type 1) back into device slot (2,
	 * 0x3D = 61) as plaintext from source (0, 0). It returns false for area 0, a missing key or a
	 * failed write, and areas outside 1 to 60 throw. The master key paths call it before writing
	 * into slot 62.
	 */
	private boolean LoadTlkOfArea(int area) throws Exception {
		boolean result = false;
		LogUtil.si(getClass(), "LoadTlkOfArea [area] = " + area);
		if (area != 0) {
			validateMinNumber(area, "area", 1);
			validateMaxNumber(area, "area", 60);
			String TLK = KeyTools.GetKeyString(area, 1);
			LogUtil.si(getClass(), area + "区域TLK = " + (TLK != null ? "***" : null));
			LogUtil.si(getClass(), area + "Regional TLK = " + (TLK != null ? "***" : null));
			if (TLK != null) {
				byte[] keyblock = BCDHelper.stringToBcd(TLK, TLK.length());

				if (LoadKey(0, 0, 0x02, 0x3D, keyblock.length, keyblock, 0,
						new byte[5]))
					result = true;
			}
		}
		return result;
	}

	@JavascriptInterface
	public boolean loadMacKeyByArea(int area, int mkIndex, String workKey, String check) throws Exception {
		LogUtil.si(getClass(), "loadWorkKey");
		boolean result = false;

		if(area==0){
			result = loadMacKeyNew(mkIndex, workKey, check);
		}else{
			validateNull(workKey, "keyValue");
			if (workKey.length() % 2 > 0)
				throw new Exception("The length of keyValue cannot be divisible by 2");
			validateMinNumber(area, "area", 1);
			validateMaxNumber(area, "area", 60);
			validateMinNumber(mkIndex, "mkid", 1);
			validateMaxNumber(mkIndex, "mkid", 1000);

			if (LoadTmkOfArea(area, mkIndex)) {
				if (check != null) {
					byte[] keyblock = BCDHelper.stringToBcd(workKey, workKey.length());
					byte[] kcvblock = BCDHelper.stringToBcd(check, check.length());
					if (!LoadKey(0x02, 0x3E, 0x04, 0x3E, keyblock.length, keyblock,
							0x01, kcvblock))
						return result;
					addKeyOwner(area, mkIndex, 4, GlobalTransData.getInstance().vData.appPackageName);
					result = KeyTools.SaveKey(getKeyIndex(area, 4, mkIndex), 4,workKey);
				} else {
					byte[] keyblock = BCDHelper.stringToBcd(workKey, workKey.length());
					if (!LoadKey(0x02, 0x3E, 0x04, 0x3E, keyblock.length, keyblock,
							0x00, new byte[5]))
						return result;
					addKeyOwner(area, mkIndex, 4, GlobalTransData.getInstance().vData.appPackageName);
					result = KeyTools.SaveKey(getKeyIndex(area, 4, mkIndex), 4,workKey);
				}
			}			
		}
		return result;
	}
	
	/**
	 * SM4 counterpart of loadMacKeyByArea, with no area 0 branch. LoadTmkSM4OfArea restores the
	 * master key and LoadKeySM4 writes the work key; owner and storage type stay 4.
	 */
	@JavascriptInterface
	public boolean loadMacKeySM4ByArea(int area, int mkIndex, String workKey, String check) throws Exception {
		LogUtil.si(getClass(), "loadWorkKey");
		boolean result = false;

		validateNull(workKey, "keyValue");
		if (workKey.length() % 2 > 0)
			throw new Exception("The length of keyValue cannot be divisible by 2");
		validateMinNumber(area, "area", 1);
		validateMaxNumber(area, "area", 60);
		validateMinNumber(mkIndex, "mkid", 1);
		validateMaxNumber(mkIndex, "mkid", 1000);

		if (LoadTmkSM4OfArea(area, mkIndex)) {
			if (check != null) {
				byte[] keyblock = BCDHelper.stringToBcd(workKey, workKey.length());
				byte[] kcvblock = BCDHelper.stringToBcd(check, check.length());
				if (!LoadKeySM4(0x02, 0x3E, 0x04, 0x3E, keyblock.length, keyblock,
						0x01, kcvblock))
					return result;
				addKeyOwner(area, mkIndex, 4, GlobalTransData.getInstance().vData.appPackageName);
				result = KeyTools.SaveKey(getKeyIndex(area, 4, mkIndex), 4,workKey);
			} else {
				byte[] keyblock = BCDHelper.stringToBcd(workKey, workKey.length());
				if (!LoadKeySM4(0x02, 0x3E, 0x04, 0x3E, keyblock.length, keyblock,
						0x00, new byte[5]))
					return result;
				addKeyOwner(area, mkIndex, 4, GlobalTransData.getInstance().vData.appPackageName);
				result = KeyTools.SaveKey(getKeyIndex(area, 4, mkIndex), 4,workKey);
			}
		}
		return result;
	}
	
	/**
	 * PIN key version of loadMacKeyByArea: destination type 3 and owner and storage type 3, with
	 * area 0 going to loadPinKeyNew. LoadTpkOfArea reads back what is stored here.
	 */
	@JavascriptInterface
	public boolean loadPinKeyByArea(int area, int mkIndex, String workKey, String check) throws Exception {
		LogUtil.si(getClass(), "loadPinKeyByArea");
		boolean result = false;
		
		if(area==0){
			result = loadPinKeyNew(mkIndex, workKey, check);
		}else{
			validateNull(workKey, "keyValue");
			if (workKey.length() % 2 > 0)
				throw new Exception("The length of keyValue cannot be divisible by 2");
			validateMinNumber(area, "area", 1);
			validateMaxNumber(area, "area", 60);
			validateMinNumber(mkIndex, "mkid", 1);
			validateMaxNumber(mkIndex, "mkid", 1000);

			if (LoadTmkOfArea(area, mkIndex)) {
				if (check != null) {
					byte[] keyblock = BCDHelper.stringToBcd(workKey, workKey.length());
					byte[] kcvblock = BCDHelper.stringToBcd(check, check.length());
					if (!LoadKey(0x02, 0x3E, 0x03, 0x3E, keyblock.length, keyblock,
							0x01, kcvblock))
						return result;
					addKeyOwner(area, mkIndex, 3, GlobalTransData.getInstance().vData.appPackageName);
					result = KeyTools.SaveKey(getKeyIndex(area, 3, mkIndex), 3,workKey);
				} else {
					byte[] keyblock = BCDHelper.stringToBcd(workKey, workKey.length());
					if (!LoadKey(0x02, 0x3E, 0x03, 0x3E, keyblock.length, keyblock,
							0x00, new byte[5]))
						return result;
					addKeyOwner(area, mkIndex, 3, GlobalTransData.getInstance().vData.appPackageName);
					result = KeyTools.SaveKey(getKeyIndex(area, 3, mkIndex), 3,workKey);
				}
			}			
		}
		return result;
	}
	
	/**
	 * SM4 counterpart of loadPinKeyByArea, with no area 0 branch. Owner and storage type are 3,
	 * and the write uses LoadKeySM4.
	 */
	@JavascriptInterface
	public boolean loadPinKeySM4ByArea(int area, int mkIndex, String workKey, String check) throws Exception {
		LogUtil.si(getClass(), "loadPinKeyByArea");
		boolean result = false;

		validateNull(workKey, "keyValue");
		if (workKey.length() % 2 > 0)
			throw new Exception("The length of keyValue cannot be divisible by 2");
		validateMinNumber(area, "area", 1);
		validateMaxNumber(area, "area", 60);
		validateMinNumber(mkIndex, "mkid", 1);
		validateMaxNumber(mkIndex, "mkid", 1000);

		if (LoadTmkSM4OfArea(area, mkIndex)) {
			if (check != null) {
				byte[] keyblock = BCDHelper.stringToBcd(workKey, workKey.length());
				byte[] kcvblock = BCDHelper.stringToBcd(check, check.length());
				if (!LoadKeySM4(0x02, 0x3E, 0x03, 0x3E, keyblock.length, keyblock,
						0x01, kcvblock))
					return result;
				addKeyOwner(area, mkIndex, 3, GlobalTransData.getInstance().vData.appPackageName);
				result = KeyTools.SaveKey(getKeyIndex(area, 3, mkIndex), 3,workKey);
			} else {
				byte[] keyblock = BCDHelper.stringToBcd(workKey, workKey.length());
				if (!LoadKeySM4(0x02, 0x3E, 0x03, 0x3E, keyblock.length, keyblock,
						0x00, new byte[5]))
					return result;
				addKeyOwner(area, mkIndex, 3, GlobalTransData.getInstance().vData.appPackageName);
				result = KeyTools.SaveKey(getKeyIndex(area, 3, mkIndex), 3,workKey);
			}
		}
		return result;
	}
	
	/**
	 * Track key version of loadMacKeyByArea: type 6 throughout, with area 0 going to loadTDKeyNew.
	 * LoadTekOfArea reads back what is stored here.
	 */
	@JavascriptInterface
	public boolean loadTDKeyByArea(int area, int mkIndex, String workKey, String check) throws Exception {
		LogUtil.si(getClass(), "loadTDKeyByArea");
		boolean result = false;
		
		if(area==0){
			result = loadTDKeyNew(mkIndex, workKey, check);
		}else{
			validateNull(workKey, "keyValue");
			if (workKey.length() % 2 > 0)
				throw new Exception("The length of keyValue cannot be divisible by 2");
			validateMinNumber(area, "area", 1);
			validateMaxNumber(area, "area", 60);
			validateMinNumber(mkIndex, "mkid", 1);
			validateMaxNumber(mkIndex, "mkid", 1000);

			if (LoadTmkOfArea(area, mkIndex)) {
				if (check != null) {
					byte[] keyblock = BCDHelper.stringToBcd(workKey, workKey.length());
					byte[] kcvblock = BCDHelper.stringToBcd(check, check.length());
					if (!LoadKey(0x02, 0x3E, 0x06, 0x3E, keyblock.length, keyblock,
							0x01, kcvblock))
						return result;
					addKeyOwner(area, mkIndex, 6, GlobalTransData.getInstance().vData.appPackageName);
					result = KeyTools.SaveKey(getKeyIndex(area, 6, mkIndex), 6,workKey);
				} else {
					byte[] keyblock = BCDHelper.stringToBcd(workKey, workKey.length());
					if (!LoadKey(0x02, 0x3E, 0x06, 0x3E, keyblock.length, keyblock,
							0x00, new byte[5]))
						return result;
					addKeyOwner(area, mkIndex, 6, GlobalTransData.getInstance().vData.appPackageName);
					result = KeyTools.SaveKey(getKeyIndex(area, 6, mkIndex), 6,workKey);
				}
			}			
		}
		return result;
	}
	
	/**
	 * SM4 counterpart of loadTDKeyByArea, with no area 0 branch and type 6 throughout.
	 */
	@JavascriptInterface
	public boolean loadTDKeySM4ByArea(int area, int mkIndex, String workKey, String check) throws Exception {
		LogUtil.si(getClass(), "loadTDKeyByArea");
		boolean result = false;

		validateNull(workKey, "keyValue");
		if (workKey.length() % 2 > 0)
			throw new Exception("The length of keyValue cannot be divisible by 2");
		validateMinNumber(area, "area", 1);
		validateMaxNumber(area, "area", 60);
		validateMinNumber(mkIndex, "mkid", 1);
		validateMaxNumber(mkIndex, "mkid", 1000);

		if (LoadTmkSM4OfArea(area, mkIndex)) {
			if (check != null) {
				byte[] keyblock = BCDHelper.stringToBcd(workKey, workKey.length());
				byte[] kcvblock = BCDHelper.stringToBcd(check, check.length());
				if (!LoadKeySM4(0x02, 0x3E, 0x06, 0x3E, keyblock.length, keyblock,
						0x01, kcvblock))
					return result;
				addKeyOwner(area, mkIndex, 6, GlobalTransData.getInstance().vData.appPackageName);
				result = KeyTools.SaveKey(getKeyIndex(area, 6, mkIndex), 6,workKey);
			} else {
				byte[] keyblock = BCDHelper.stringToBcd(workKey, workKey.length());
				if (!LoadKeySM4(0x02, 0x3E, 0x06, 0x3E, keyblock.length, keyblock,
						0x00, new byte[5]))
					return result;
				addKeyOwner(area, mkIndex, 6, GlobalTransData.getInstance().vData.appPackageName);
				result = KeyTools.SaveKey(getKeyIndex(area, 6, mkIndex), 6,workKey);
			}
		}
		return result;
	}
	
	/**
	 * SM4 counterpart of LoadTlkOfArea, without its area 0 shortcut, so area 0 fails validation.
	 * The stored key goes back into slot (2, 61) through LoadKeySM4.
	 */
	private boolean LoadTlkSM4OfArea(int area) throws Exception {
		boolean result = false;
		LogUtil.si(getClass(), "LoadTlkOfArea [area] = " + area);
		validateMinNumber(area, "area", 1);
		validateMaxNumber(area, "area", 60);
		String TLK = KeyTools.GetKeyString(area, 1);
		LogUtil.si(getClass(), area + "区域TLK = " + (TLK != null ? "***" : null));
		LogUtil.si(getClass(), area + "Regional TLK = " + (TLK != null ? "***" : null));
		if (TLK != null) {
			byte[] keyblock = BCDHelper.stringToBcd(TLK, TLK.length());

			if (LoadKeySM4(0, 0, 0x02, 0x3D, keyblock.length, keyblock, 0,
					new byte[5]))
				result = true;
		}
		return result;
	}
	
	/**
	 * Restores an area's master key into slot (2, 0x3E = 62) from KeyTools, and returns false for
	 * area 0 or a missing key. The DES by-area work key loaders and the Load*OfArea helpers call
	 * it first, because slot 62 is shared by all areas and indices.
	 */
	private boolean LoadTmkOfArea(int area, int mkid) throws Exception {
		LogUtil.si(getClass(), "LoadTmkOfArea [area] = " + area + " [mkid] = " + mkid);
		boolean result = false;
		if (area == 0) {
			return result;
		} else {
			validateMinNumber(area, "area", 1);
			validateMaxNumber(area, "area", 60);
			validateMinNumber(mkid, "mkid", 1);
			validateMaxNumber(mkid, "mkid", 1000);

			String TMK = KeyTools.GetKeyString(getKeyIndex(area, 2, mkid), 2);
			LogUtil.si(getClass(), area + "区域TMK = " + (TMK != null ? "***" : null));
			LogUtil.si(getClass(), area + "Regional TMK = " + (TMK != null ? "***" : null));
			if (TMK != null) {
				if (TMK.startsWith("havetlk")) {
					LoadTlkOfArea(area);
					// Text starting with "havetlk" is split on '&'. Three parts mean ciphertext
					// plus kcv (check mode 1), and two parts mean ciphertext only (mode 0); any
					// other count returns false. For example, "havetlk&<32 hex>&<8 hex>" gives 3
					// parts. The source (2, 0x3D) is the protect key slot refilled just above.
					String[] tmklist = TMK.split("&");
					LogUtil.si(getClass(), "tmklist.length = " + tmklist.length);
					LogUtil.si(getClass(), "tmklist.toString = " + tmklist.toString());
					if (tmklist.length == 3) {
						LogUtil.si(getClass(), "tmklist[0] = " + tmklist[0]);
						LogUtil.si(getClass(), "tmklist[1] = " + tmklist[1]);
						LogUtil.si(getClass(), "tmklist[2] = " + tmklist[2]);
						byte[] keyblock = BCDHelper.stringToBcd(tmklist[1], tmklist[1].length());
						byte[] kcvblock = BCDHelper.stringToBcd(tmklist[2], tmklist[2].length());
						if (!LoadKey(0x02, 0x3D, 0x02, 0x3E, keyblock.length, keyblock,
								0x01, kcvblock))
							return result;
					} else if (tmklist.length == 2) {
						LogUtil.si(getClass(), "tmklist[0] = " + tmklist[0]);
						LogUtil.si(getClass(), "tmklist[1] = " + tmklist[1]);
						byte[] keyblock = BCDHelper.stringToBcd(tmklist[1], tmklist[1].length());
						if (!LoadKey(0x02, 0x3D, 0x02, 0x3E, keyblock.length, keyblock,
								0x00, new byte[5]))
							return result;
					} else {
						return result;
					}

				} else {
					byte[] keyblock = BCDHelper.stringToBcd(TMK, TMK.length());
					// Plain stored text comes from loadMainKeyByArea (also reached through
					// UpdateMainKeyByArea) and is written from source (0, 0).
					if (!LoadKey(0x00, 0x00, 0x02, 0x3E, keyblock.length, keyblock,
							0x00, new byte[5]))
						return result;
				}
				result = true;
			}
		}
		return result;
	}
	

	/**
	 * Loads the serial-number key: hex text whose length is a multiple of 16, written as plaintext
	 * by LoadKeySM4 into slot (6, 0x40 = 64), the slot encryptDataBySnKey uses. On success it
	 * reports (1, 0) after the SDK version check and stores the text at KeyTools index 1, type 16.
	 * loadSnk, format, the sensor receiver and loadProtectKeyNew read it from there. A null or
	 * badly sized key throws before any write.
	 */
	public boolean loadSnKey(String cnkey) throws Exception {

		if (cnkey == null || cnkey.length() % 16 != 0) {
			LogUtil.se(getClass(), "序列号密钥格式错误！");
			LogUtil.se(getClass(), "Key format error of serial number!");
			throw new Exception("Key format error of serial number!");
		}
		boolean result = false;
		byte[] key = BCDHelper.stringToBcd(cnkey, cnkey.length());
		// The condition both assigns result and tests it.
		if (result = LoadKeySM4(0x00, 0x00,
				0x06, 0x40, key.length, key, 0x00,
				new byte[5])) {
			LogUtil.se(getClass(), "序列号密钥载入成功！");
			LogUtil.se(getClass(), "Serial number key loaded successfully!");
			
			try {
				validateSdkVersion("2.1.26_20170608");
				mPosSecManager.PedSetWriteKeyResult(1, 0);
			} catch (Exception e) {
				
			}
			
			KeyTools.SaveKey(1, 16, cnkey);
		} else {
			LogUtil.se(getClass(), "序列号密钥载入失败！");
			LogUtil.se(getClass(), "Serial number key load failed!");
		}
		return result;
	}

	/**
	 * 根据SN和指定唯一标识获取加密后的串
	 * 
	 * @param sn
	 *            设备SN
	 * @param random
	 *            自定义唯一标识
	 * @return String类型，失败返回null
	 * @throws Exception
	 */
	public String getEncryptedUniqueCode(String sn, String random) throws Exception {
		// Produces a code from a device serial number and an identifier chosen by the caller. The
		// serial key is first written back into slot 64, and a failure throws. The serial number
		// is normalised by AppTools.getFixedDeviceSn, and macSM4 runs over the ASCII bytes of sn +
		// random. The result is a String of the first 8 characters of the final cipher hex. Any
		// exception inside the MAC is printed and gives null.
		if (sn == null || random == null) {
			LogUtil.se(getClass(), "getEncryptedUniqueCode数据不对");
			LogUtil.se(getClass(), "getEncryptedUniqueCode data is not correct");
			throw new Exception("getEncryptedUniqueCode data is not correct");
		}
		
		if(!loadSnk()){
			throw new Exception("Load the sn key error");
		}
		
		sn = AppTools.getFixedDeviceSn(sn);
		
		byte[] mac = null;
		String fianlSn = null;
		try {
			mac = macSM4(sn + random);
			LogUtil.si(this.getClass(), "计算MAC后的数据：" +  BCDHelper.hex2DebugHexString(mac, mac.length));
			LogUtil.si(this.getClass(), "Calculate the data after the MAC：" +  BCDHelper.hex2DebugHexString(mac, mac.length));
			fianlSn = new String(mac);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	
		return fianlSn;
	}
	
	/**
	 * 序列号密钥密钥加密数据
	 * 
	 * @param data
	 *            十六进制数据
	 * @return 加密后的十六进制串
	 * @throws Exception
	 */
	public String encryptDataBySnKey(String data) throws Exception {
		// Encrypts hex data with the serial-number key at fixed PedDes index 64 and returns hex of
		// the same length. The device return code is only logged, not checked.
		int key_index = 64;
		byte[] bcdData = null;
		
		byte[] dstbuffer = new byte[data.length() / 2 + data.length() % 2];
		bcdData = BCDHelper.stringToBcd(data, data.length());
		LogUtil.si(getClass(), "bcdData[" + bcdData.length + "] :"
				+ BCDHelper.hex2DebugHexString(bcdData, bcdData.length));

		byte srcTrackByte[] = bcdData;
		byte enCodeTrack[] = new byte[srcTrackByte.length];
		int ret = spdev.PedDes(key_index, bcdData.length, bcdData, enCodeTrack, 1);

		LogUtil.si(getClass(), "加密返回值为 " + ret);
		LogUtil.si(getClass(), "The encrypted return value is " + ret);
		String encryData = BCDHelper.bcdToString(enCodeTrack, 0, enCodeTrack.length);
		return encryData;
	}

	/**
	 * 通过序列号密钥计算指定Data的mac
	 * 
	 * @param data
	 *            指定Data
	 * @return 计算后的字节bytes
	 * @throws Exception 
	 */
	private byte[] macSM4(String data) throws Exception {
		// Uses the ASCII bytes of data rather than a hex conversion, so "AB" becomes 0x41 0x42.
		// macSM4(String, int) converts hex instead.
		LogUtil.si(getClass(), "唯一标识计算数据 " + data);
		LogUtil.si(getClass(), "Unique identification of calculated data  " + data);
		return macSM4(data.getBytes());
	}
	
	/**
	 * 通过序列号密钥计算指定Data的mac
	 * 
	 * @param data
	 *            指定Data
	 * @return 计算后的字节bytes
	 * @throws Exception 
	 */
	private byte[] macSM4(byte[] data) throws Exception {
		// Same 16-byte chain as macSM4(byte[], int), but the encryptions use the serial key
		// through encryptDataBySnKey. Like mac(byte[]), it returns the first 8 characters of the
		// final hex text as ASCII bytes, not 8 binary bytes.
		LogUtil.si(getClass(), "唯一标识计算数据bytes " + BCDHelper.bcdToString(data, 0, data.length));
		LogUtil.si(getClass(), "The unique identification of the calculated data bytes  " + BCDHelper.bcdToString(data, 0, data.length));

		int GROUP = (data.length + 15) / 16;// 计算以16byte分组
		int offset = 0;
		byte[] edata = null;
		for (int i = 0; i < GROUP; i++) {
			byte[] temp = new byte[16];
			if (i != GROUP - 1) {
				System.arraycopy(data, offset, temp, 0, 16);
				offset += 16;
			} else {
				System.arraycopy(data, offset, temp, 0, data.length - offset);
			}
			if (i != 0) {
				byte[] p1 = edata;
				byte[] p2 = temp;
				edata = PSAM.XOR(p1, p2);
			} else {
				edata = temp;
			}
		}

		LogUtil.si(getClass(), "TM2--edate:" + PSAM.bytes2HexString(edata));

		byte[] allBuff = PSAM.bytes2HexString(PSAM.subByte(edata, 0, 16)).getBytes();

		LogUtil.si(getClass(), "TM2:" + PSAM.bytes2HexString(allBuff));

		String temp = PSAM.bytes2HexString(PSAM.subByte(allBuff, 0, 16));

		LogUtil.si(getClass(), "TM3:" + temp);

		String das = encryptDataBySnKey(temp);

		LogUtil.si(getClass(), "TM4--das:" + das);

		edata = PSAM.hexString2Bytes(das);

		LogUtil.si(getClass(), "TM4:" + PSAM.bytes2HexString(edata));

		byte[] buffD = PSAM.XOR(edata, PSAM.subByte(allBuff, 16, 32));

		das = encryptDataBySnKey(PSAM.bytes2HexString(buffD));

		LogUtil.si(getClass(), "TM5:" + das);

		return PSAM.subByte(das.getBytes(), 0, 8);
	}
	
	/**
	 * SM4 counterpart of LoadTmkOfArea. It validates area and mkid first, restores a "havetlk" key
	 * through LoadTlkSM4OfArea and slot 61, and writes into slot 62 with LoadKeySM4. A split count
	 * other than 2 or 3 leaves ret false.
	 */
	private boolean LoadTmkSM4OfArea(int area, int mkid) throws Exception {
		LogUtil.si(this.getClass(), "LoadTmkSM4OfArea [area] = " + area
				+ " [mkid] = " + mkid);
		validateMinNumber(area, "area", 1);
		validateMaxNumber(area, "area", 60);
		validateMinNumber(mkid, "mkid", 1);
		validateMaxNumber(mkid, "mkid", 1000);
		boolean ret = false;
		String TMK = KeyTools.GetKeyString(getKeyIndex(area, 2, mkid), 2);
		LogUtil.si(this.getClass(), area + "区域TMK = ***");
		LogUtil.si(this.getClass(), area + "Regional TMK = ***");
		if (TMK != null) {
			byte[] keyblock;
			if (TMK.startsWith("havetlk")) {
				LoadTlkSM4OfArea(area);
				String[] tmklist = TMK.split("&");
				LogUtil.si(this.getClass(), "tmklist.length = " + tmklist.length);
				LogUtil.si(this.getClass(), "tmklist.toString = " + tmklist.toString());
				if (tmklist.length == 3) {
					LogUtil.si(this.getClass(), "tmklist[0] = " + tmklist[0]);
					LogUtil.si(this.getClass(), "tmklist[1] = " + tmklist[1]);
					LogUtil.si(this.getClass(), "tmklist[2] = " + tmklist[2]);
					keyblock = BCDHelper.stringToBcd(tmklist[1], tmklist[1].length());
					byte[] kcvblock = BCDHelper.stringToBcd(tmklist[2], tmklist[2].length());
					ret = LoadKeySM4(2, 61, 2,
									 62, keyblock.length, keyblock,
									 1, kcvblock);
				} else if (tmklist.length == 2) {
					LogUtil.si(this.getClass(), "tmklist[0] = " + tmklist[0]);
					LogUtil.si(this.getClass(), "tmklist[1] = " + tmklist[1]);
					keyblock = BCDHelper.stringToBcd(tmklist[1], tmklist[1].length());
					ret = LoadKeySM4(2, 61, 2,
									 62, keyblock.length, keyblock,
									 0, new byte[5]);
				}
			} else {
				keyblock = BCDHelper.stringToBcd(TMK, TMK.length());
				ret = LoadKeySM4(0, 0, 2,
								 62, keyblock.length, keyblock,
								 0, new byte[5]);
			}
		}
		return ret;
	}

	/**
	 * Restores an area's MAC key. The master key goes into slot 62 first, and a failure throws.
	 * The stored key is then written with (2, 62) as source into two places, (5, 63) and (4, 62).
	 * Callers pass 63 to PedDes and to the software MAC, and 62 to PedGetMac, matching those two
	 * destinations. Only the second write decides the result, and area 0 returns false. A missing
	 * stored key throws at TAK.length().
	 */
	private boolean LoadTakOfArea(int area, int mkid) throws Exception {
		boolean result = false;
		boolean ret = false;
		LogUtil.si(this.getClass(), "LoadTakOfArea [area] = " + area + " [mkid] = " + mkid);
		if (area != 0) {
			ret = LoadTmkOfArea(area, mkid);
			if (!ret) {
				throw new Exception("Failed to load TMK");
			}
			LogUtil.si(this.getClass(), "载入TMK成功");
			LogUtil.si(this.getClass(), "Load TMK success");
			String TAK = KeyTools.GetKeyString(getKeyIndex(area, 4, mkid), 4);
			byte[] keyblock = BCDHelper.stringToBcd(TAK, TAK.length());
			LogUtil.si(this.getClass(), "TAK = ***");
			ret = LoadKey(2, 62, 5, 63,
					keyblock.length, keyblock,
					0, new byte[5]);
			ret = LoadKey(2, 62, 4, 62,
					keyblock.length, keyblock,
					0, new byte[5]);
			LogUtil.si(this.getClass(), "ret = " + ret);
			if (ret) {
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * SM4 counterpart of LoadTakOfArea, with no area 0 shortcut; both writes use LoadKeySM4.
	 */
	private boolean LoadTakSM4OfArea(int area, int mkid) throws Exception {
		boolean result = false;
		boolean ret = false;
		LogUtil.si(this.getClass(), "LoadTakOfArea [area] = " + area + " [mkid] = " + mkid);
		ret = LoadTmkSM4OfArea(area, mkid);
		if (!ret) {
			throw new Exception("Failed to load TMK");
		}
		LogUtil.si(this.getClass(), "载入TMK成功");
		LogUtil.si(this.getClass(), "Load TMK success");
		String TAK = KeyTools.GetKeyString(getKeyIndex(area, 4, mkid), 4);
		byte[] keyblock = BCDHelper.stringToBcd(TAK, TAK.length());
		LogUtil.si(this.getClass(), "TAK = ***");
		ret = LoadKeySM4(2, 62, 5, 
				63, keyblock.length, keyblock, 
				0, new byte[5]);
		ret = LoadKeySM4(2, 62, 4, 
				62, keyblock.length, keyblock, 
				0, new byte[5]);
		LogUtil.si(this.getClass(), "ret = " + ret);
		if (ret) {
			result = true;
		}
		return result;
	}
	
	/**
	 * PIN key counterpart of LoadTakOfArea, with destinations (5, 63) and (3, 62). If the master
	 * key cannot be restored, it also sets the EMV online PIN result to -13 before throwing.
	 */
	private boolean LoadTpkOfArea(int area, int mkid) throws Exception {
		boolean result = false;
		boolean ret = false;
		LogUtil.si(this.getClass(), "LoadTpkOfArea [area] = " + area + " [mkid] = " + mkid);
		if (area != 0) {
			ret = LoadTmkOfArea(area, mkid);
			if (!ret) {
				PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(-13);
				throw new Exception("Failed to load TMK");
			}
			LogUtil.si(this.getClass(), "载入TMK成功");
			LogUtil.si(this.getClass(), "Load TMK success");
			String TPK = KeyTools.GetKeyString(getKeyIndex(area, 3, mkid), 3);
			byte[] keyblock = BCDHelper.stringToBcd(TPK, TPK.length());
			LogUtil.si(this.getClass(), "TPK = ***");
			ret = LoadKey(2, 62, 5, 63,
					keyblock.length, keyblock,
					0, new byte[5]);
			ret = LoadKey(2, 62, 3, 62,
					keyblock.length, keyblock,
					0, new byte[5]);
			LogUtil.si(this.getClass(), "ret = " + ret);
			if (ret) {
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * SM4 counterpart of LoadTpkOfArea. A master key failure throws without setting an EMV result.
	 */
	private boolean LoadTpkSM4OfArea(int area, int mkid) throws Exception {
		boolean result = false;
		boolean ret = false;
		LogUtil.si(this.getClass(), "LoadTpkSM4OfArea [area] = " + area
				+ " [mkid] = " + mkid);
		ret = LoadTmkSM4OfArea(area, mkid);
		if (!ret) {
			throw new Exception("Failed to load TMK");
		}
		LogUtil.si(this.getClass(), "载入TMK成功");
		LogUtil.si(this.getClass(), "Load TMK success");
		String TPK = KeyTools.GetKeyString(getKeyIndex(area, 3, mkid), 3);
		byte[] keyblock = BCDHelper.stringToBcd(TPK, TPK.length());
		LogUtil.si(this.getClass(), "TPK = ***");
		ret = LoadKeySM4(2, 62, 5,
				63, keyblock.length, keyblock,
				0, new byte[5]);
		ret = LoadKeySM4(2, 62, 3,
				62, keyblock.length, keyblock,
				0, new byte[5]);
		LogUtil.si(this.getClass(), "ret = " + ret);
		if (ret) {
			result = true;
		}
		return result;
	}

	/**
	 * Track key counterpart of LoadTakOfArea, with destinations (5, 63) and (6, 62).
	 */
	private boolean LoadTekOfArea(int area, int mkid) throws Exception {
		boolean result = false;
		boolean ret = false;
		LogUtil.si(this.getClass(), "LoadTekOfArea [area] = " + area + " [mkid] = " + mkid);
		if (area != 0) {
			ret = LoadTmkOfArea(area, mkid);
			if (!ret) {
				throw new Exception("Failed to load TMK");
			}
			LogUtil.si(this.getClass(), "载入TMK成功");
			LogUtil.si(this.getClass(), "Load TMK success");
			String TEK = KeyTools.GetKeyString(getKeyIndex(area, 6, mkid), 6);
			byte[] keyblock = BCDHelper.stringToBcd(TEK, TEK.length());
			LogUtil.si(this.getClass(), "TEK = ***");
			ret = LoadKey(2, 62, 5, 63,
					keyblock.length, keyblock,
					0, new byte[5]);
			ret = LoadKey(2, 62, 6, 62,
					keyblock.length, keyblock,
					0, new byte[5]);
			LogUtil.si(this.getClass(), "ret = " + ret);
			if (ret) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * SM4 counterpart of LoadTekOfArea, with no area 0 shortcut.
	 */
	private boolean LoadTekSM4OfArea(int area, int mkid) throws Exception {
		boolean result = false;
		boolean ret = false;
		LogUtil.si(this.getClass(), "LoadTekOfArea [area] = " + area + " [mkid] = " + mkid);
		ret = LoadTmkSM4OfArea(area, mkid);
		if (!ret) {
			throw new Exception("Failed to load TMK");
		}
		LogUtil.si(this.getClass(), "载入TMK成功");
		LogUtil.si(this.getClass(), "Load TMK success");
		String TEK = KeyTools.GetKeyString(getKeyIndex(area, 6, mkid), 6);
		byte[] keyblock = BCDHelper.stringToBcd(TEK, TEK.length());
		LogUtil.si(this.getClass(), "TEK = ***");
		ret = LoadKeySM4(2, 62, 5, 
				63, keyblock.length, keyblock, 
				0, new byte[5]);
		ret = LoadKeySM4(2, 62, 6, 
				62, keyblock.length, keyblock, 
				0, new byte[5]);
		LogUtil.si(this.getClass(), "ret = " + ret);
		if (ret) {
			result = true;
		}
		return result;
	}

	/**
	 * Writes an area's protect key as plaintext into device slot 61 through PedWriteTMK. On
	 * success it stores the key at KeyTools index area, type 1, reports 0, saves the upload key
	 * file and sends sTlk. A null key returns false quietly; a device failure reports 2 and
	 * returns false.
	 */
	private boolean loadTlk(int index, String key) throws Exception {
		boolean result = false;
		LogUtil.si(this.getClass(), "loadTlk");
		if (key != null) {
			validateNull(key, "key");
			byte[] keyblock = BCDHelper.stringToBcd(key, key.length());
			LogUtil.si(this.getClass(), "AIDLtlk索引为:" + index);
			LogUtil.si(this.getClass(), "AIDLtlk index is:" + index);
			LogUtil.si(this.getClass(), "AIDLtlk为:***");
			LogUtil.si(this.getClass(), "AIDLtlk is:***");
			LogUtil.si(this.getClass(), "AIDLtlkbyte为:***");
			LogUtil.si(this.getClass(), "AIDLtlkbyte is:***");
			int ret = spdev.PedWriteTMK(keyblock, 61, keyblock.length);
			if (ret != 0) {
				LogUtil.si(this.getClass(), "载入主密钥失败 " + ret);
				LogUtil.si(this.getClass(), "Failed to load the main key " + ret);
				try {
					mPosSecManager.SysSetWriteKeyResult(2);
				} catch (Exception e) {
				}
			} else {
				KeyTools.SaveKey(index, 1, key);
				try {
					mPosSecManager.SysSetWriteKeyResult(0);
				} catch (Exception e) {
				}
				KeyTools.SaveUploadKeyFile(3, 1, index, 0, key, 1);
				sTlk();
				result = true;
			}
		}
		return result;
	}

	/**
	 * SM4 version of loadTlk using PedWriteTMKSM4. The upload file gets 2 as its last argument.
	 */
	private boolean loadTlkSM4(int index, String key) throws Exception {
		boolean result = false;
		LogUtil.si(this.getClass(), "loadTlkSM4");
		if (key != null) {
			validateNull(key, "key");
			byte[] keyblock = BCDHelper.stringToBcd(key, key.length());
			LogUtil.si(this.getClass(), "AIDLtlk索引为:" + index);
			LogUtil.si(this.getClass(), "AIDLtlk index is:" + index);
			LogUtil.si(this.getClass(), "AIDLtlk为:***");
			LogUtil.si(this.getClass(), "AIDLtlk is:***");
			LogUtil.si(this.getClass(), "AIDLtlkbyte为:***");
			LogUtil.si(this.getClass(), "AIDLtlkbyte is:***");
			int ret = spdev.PedWriteTMKSM4(keyblock, 61, keyblock.length);
			if (ret != 0) {
				LogUtil.si(this.getClass(), "载入主密钥失败 " + ret);
				LogUtil.si(this.getClass(), "Failed to load the main key " + ret);
				try {
					mPosSecManager.SysSetWriteKeyResult(2);
				} catch (Exception e) {
				}
			} else {
				KeyTools.SaveKey(index, 1, key);
				try {
					mPosSecManager.SysSetWriteKeyResult(0);
				} catch (Exception e) {
				}
				KeyTools.SaveUploadKeyFile(3, 1, index, 0, key, 2);
				sTlk();
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Broadcasts "com.pos.action.instrance.backup.upload.tlk" after successful protect and master
	 * key saves such as loadTlk, loadMainKeyByArea and loadProtectKey. It needs androidContext
	 * from the context constructor.
	 */
	private void sTlk() {
		LogUtil.si(this.getClass(), "sTlk");
		Intent btlk = new Intent("com.pos.action.instrance.backup.upload.tlk");
		androidContext.sendBroadcast(btlk);
	}

	/**
	 * Writes the stored serial-number key back into slot (6, 64) before getEncryptedUniqueCode
	 * uses it; a missing key fails validateNull. After a successful write it reports (1, 0) once
	 * the SDK version check passes.
	 */
	private boolean loadSnk() throws Exception {
		boolean result = false;
		LogUtil.si(this.getClass(), "loadSnk");
		String key = KeyTools.GetKeyString(1, 16);
		validateNull(key, "key");
		byte[] keyblock = BCDHelper.stringToBcd(key, key.length());
		LogUtil.si(this.getClass(), "AIDLsnk为:***");
		LogUtil.si(this.getClass(), "AIDLsnk is:***");
		LogUtil.si(this.getClass(), "AIDLsnkbyte为:***");
		LogUtil.si(this.getClass(), "AIDLsnkbyte is:***");
		if (LoadKeySM4(0, 0, 6, 64, keyblock.length, keyblock, 0, new byte[5])) {
			LogUtil.se(this.getClass(), "序列号密钥载入成功！");
			LogUtil.se(this.getClass(), "Serial number key loaded successfully!");
			try {
				//SDK2.1.26版本新增的接口，在灌完密钥后调用
				validateSdkVersion("2.1.26_20170608");
				mPosSecManager.PedSetWriteKeyResult(1, 0);
			} catch (Exception e) {
			}
			result = true;
		} else {
			LogUtil.se(this.getClass(), "序列号密钥载入失败！");
			LogUtil.se(this.getClass(), "Serial number key load failed!");
		}
		return result;
	}
	
	/**
	 * KCV of an area's protect key. The key is written back into slot 61 (a failure throws), and
	 * PedGetKcv is asked for slot (2, 61). checkBuff is 9 bytes: 8 followed by eight zeros.
	 */
	@JavascriptInterface
	public String calcKcvForProtectKeyByArea(int area)
			throws Exception {
		String KCV = null;
		byte[] checkBuff = new byte[9];
		checkBuff[0] = 8;
		validateMinNumber(area, "area", 1);
		validateMaxNumber(area, "area", 60);
		if (!LoadTlkOfArea(area)) {
			throw new Exception("Failed to load TLK");
		}
		KCV = spdev.PedGetKcv(2, 61, 0, checkBuff);
		return KCV;
	}

	/* 计算KCV */
	@JavascriptInterface
	public String calcKcvForMainKeyByArea(int area, int mkid)
			throws Exception {
		// KCV of an area's master key, read from slot (2, 62) after LoadTmkOfArea writes the key
		// back there. A failed restore throws.
		String KCV = null;
		byte[] checkBuff = new byte[9];
		checkBuff[0] = 8;
		validateMinNumber(area, "area", 1);
		validateMaxNumber(area, "area", 60);
		validateMinNumber(mkid, "mkid", 1);
		validateMaxNumber(mkid, "mkid", 1000);
		if (!LoadTmkOfArea(area, mkid)) {
			throw new Exception("Failed to load TMK");
		}
		KCV = spdev.PedGetKcv(2, 62, 0, checkBuff);
		return KCV;
	}

	/**
	 * KCV after a work key is written back: keyType 1 uses LoadTpkOfArea, 2 uses LoadTekOfArea and
	 * 3 uses LoadTakOfArea. The value comes from the same PedGetKcv(2, 62, ...) call as
	 * calcKcvForMainKeyByArea and stays null if the helper returns false. The owner check receives
	 * this keyType of 1 to 3 as given.
	 */
	@JavascriptInterface
	public String calcKcvForWorkKeyByArea(int area, int mkid, int keyType)
			throws Exception {
		String KCV = null;
		byte[] checkBuff = new byte[9];
		checkBuff[0] = 8;
		validateMinNumber(area, "area", 1);
		validateMaxNumber(area, "area", 60);
		validateMinNumber(mkid, "mkid", 1);
		validateMaxNumber(mkid, "mkid", 1000);
		if (!OwnerPermission(area, mkid, keyType)) {
			LogUtil.se(this.getClass(), "用户非法，请添加owner列表");
			LogUtil.se(this.getClass(), "Users of illegal，please add the owner list");
			throw new Exception("Users of illegal，please add the owner list");
		}
		boolean result = false;
		switch (keyType) {
		case 1:
			result = LoadTpkOfArea(area, mkid);
			if (result) {
				KCV = spdev.PedGetKcv(2, 62, 0, checkBuff);
			}
			break;
		case 2:
			result = LoadTekOfArea(area, mkid);
			if (result) {
				KCV = spdev.PedGetKcv(2, 62, 0, checkBuff);
			}
			break;
		case 3:
			result = LoadTakOfArea(area, mkid);
			if (result) {
				KCV = spdev.PedGetKcv(2, 62, 0, checkBuff);
			}
			break;
		default:
			throw new Exception("KeyType does not exist");
		}
		return KCV;
	}

	/**
	 * Encrypts under an area's work key: keyType 1 PIN, 2 track, 3 MAC; area 0 goes to
	 * encryptDataNew. Otherwise the owner list must allow the calling app, the work key is written
	 * back, and PedDes runs at index 63. A restore that returns false gives null, while a missing
	 * master key throws from the helper.
	 */
	@JavascriptInterface
	public String encryptDataByArea(int area, int mkid, int keyType,
			String data) throws Exception {
		String ret = null;
		if (area == 0) {
			ret = encryptDataNew(mkid, keyType, data);
		} else {
			validateNull(data, "data");
			validateMinNumber(area, "area", 1);
			validateMaxNumber(area, "area", 60);
			validateMinNumber(mkid, "mkid", 1);
			validateMaxNumber(mkid, "mkid", 1000);
			if (!OwnerPermission(area, mkid, keyType)) {
				LogUtil.se(this.getClass(), "用户非法，请添加owner列表");
				LogUtil.se(this.getClass(), "Users of illegal，please add the owner list");
				throw new Exception("Users of illegal，please add the owner list");
			}
			boolean ret2;
			byte[] buffer = new byte[data.length() / 2 + data.length() % 2];
			byte[] bcdData;
			bcdData = BCDHelper.stringToBcd(data, data.length());
			LogUtil.si(this.getClass(), "bcdData[" + bcdData.length + "] :"
					+ BCDHelper.hex2DebugHexString(bcdData, bcdData.length));
			byte[] enCodeTrack = new byte[bcdData.length];
			switch (keyType) {
			case 1:
				ret2 = LoadTpkOfArea(area, mkid);
				if (ret2) {
					spdev.PedDes(63, bcdData.length, bcdData, enCodeTrack, 1);
				} else {
					return ret;
				}
				break;
			case 2:
				ret2 = LoadTekOfArea(area, mkid);
				if (ret2) {
					spdev.PedDes(63, bcdData.length, bcdData, enCodeTrack, 1);
				} else {
					return ret;
				}
				break;
			case 3:
				ret2 = LoadTakOfArea(area, mkid);
				if (ret2) {
					spdev.PedDes(63, bcdData.length, bcdData, enCodeTrack, 1);
				} else {
					return ret;
				}
				break;
			default:
				throw new Exception("KeyType does not exist");
			}
			LogUtil.si(this.getClass(), "加密后的数据:" + BCDHelper.hex2DebugHexString(enCodeTrack, enCodeTrack.length));
			LogUtil.si(this.getClass(), "Encrypted data:" + BCDHelper.hex2DebugHexString(enCodeTrack, enCodeTrack.length));
			ret = BCDHelper.bcdToString(enCodeTrack, 0, enCodeTrack.length);
		}
		return ret;
	}

	/**
	 * SM4 version of encryptDataByArea, with no area 0 branch. A failed restore throws instead of
	 * returning null.
	 */
	@JavascriptInterface
	public String encryptDataSM4ByArea(int area, int mkid, int keyType,
			String data) throws Exception {
		String ret = null;
		validateNull(data, "data");
		validateMinNumber(area, "area", 1);
		validateMaxNumber(area, "area", 60);
		validateMinNumber(mkid, "mkid", 1);
		validateMaxNumber(mkid, "mkid", 1000);
		if (!OwnerPermission(area, mkid, keyType)) {
			LogUtil.se(this.getClass(), "用户非法，请添加owner列表");
			LogUtil.se(this.getClass(), "Users of illegal，please add the owner list");
			throw new Exception("Users of illegal，please add the owner list");
		}
		byte[] buffer = new byte[data.length() / 2 + data.length() % 2];
		byte[] bcdData;
		bcdData = BCDHelper.stringToBcd(data, data.length());
		LogUtil.si(this.getClass(), "bcdData["+ bcdData.length + "] :" + BCDHelper.hex2DebugHexString(bcdData, bcdData.length));
		byte[] enCodeTrack = new byte[bcdData.length];
		switch (keyType) {
		case 1:
			if (!LoadTpkSM4OfArea(area, mkid)) {
				throw new Exception("Failed to load tpk");
			} else {
				spdev.PedDes(63, bcdData.length, bcdData, enCodeTrack, 1);
			}
			break;
		case 2:
			if (!LoadTekSM4OfArea(area, mkid)) {
				throw new Exception("Failed to load tek");
			} else {
				spdev.PedDes(63, bcdData.length, bcdData, enCodeTrack, 1);
			}
			break;
		case 3:
			if (!LoadTakSM4OfArea(area, mkid)) {
				throw new Exception("Failed to load tak");
			} else {
				spdev.PedDes(63, bcdData.length, bcdData, enCodeTrack, 1);
			}
			break;
		default:
			throw new Exception("KeyType does not exist");
		}
		LogUtil.si(this.getClass(), "加密后的数据:" + BCDHelper.hex2DebugHexString(enCodeTrack, enCodeTrack.length));
		LogUtil.si(this.getClass(), "Encrypted data:" + BCDHelper.hex2DebugHexString(enCodeTrack, enCodeTrack.length));
		ret = BCDHelper.bcdToString(enCodeTrack, 0, enCodeTrack.length);
		return ret;
	}

    /**
     * Decrypts under an area's track key (2) or MAC key (3) at PedDes index 63; PIN keys are
     * refused, and area 0 goes to decryptDataNew. A restore that returns false gives null, and
     * only the output length is logged.
     */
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
        LogUtil.si(getClass(), "解密后的数据长度:" + plainData.length);
        LogUtil.si(getClass(), "Decryption data length:" + plainData.length);
        return BCDHelper.bcdToString(plainData, 0, plainData.length);
    }

    /**
     * SM4 version of decryptDataByArea, with no area 0 branch. A failed restore throws instead of
     * returning null.
     */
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
        LogUtil.si(getClass(), "解密后的数据长度:" + plainData.length);
        LogUtil.si(getClass(), "Decryption data length:" + plainData.length);
        return BCDHelper.bcdToString(plainData, 0, plainData.length);
    }

    /**
     * MAC under an area's MAC key; area 0 goes to calcMACNew. The owner check uses type 4, the
     * type loadMacKeyByArea registers owners under. After the key is written back, mode 3 runs
     * mac(data, 63) and turns exceptions into null, and modes 0 to 2 call PedGetMac at 62 on the
     * ASCII-to-BCD input and return its first 8 bytes.
     */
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

    /**
     * SM4 version of calcMACByArea, with no area 0 branch. Mode 3 uses macSM4(data, 63), which
     * returns binary MAC bytes. Modes 0 to 2 make the same PedGetMac call at 62.
     */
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

    /**
     * Track encryption under an area's track key; area 0 goes to encryptMagTrackNew. The owner
     * check uses type 6, LoadTekOfArea writes the key back, and the framing matches
     * encryptMagTrack before a PedDes call at 63 on a private SpFunctions instance.
     */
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
            LogUtil.si(getClass(), "TrackValue length = " + data.length());
            SpFunctions spDev = new SpFunctions();
            String str = data.replace('=', 'D');
            LogUtil.si(getClass(), "等号替换为D以后的数据长度" + str.length());
            LogUtil.si(getClass(), "The equal sign is replaced by D, data length " + str.length());
            int srcDataLen = str.length();
            // Example: a 37-character track becomes "37" plus the track (39 digits) and is padded
            // to 48; a 60-character track gets "0060".
            String srcData = srcDataLen <= 50 ? new StringBuilder(String.valueOf(srcDataLen)).append(str).toString() : new StringBuilder(String.valueOf(AppUtil.fillZeroLeft(new StringBuilder(String.valueOf(srcDataLen)).toString(), 4))).append(str).toString();
            LogUtil.si(getClass(), "len:" + srcDataLen);
            LogUtil.si(getClass(), "加长度以后的数据长度" + srcData.length());
            LogUtil.si(getClass(), "Data length after adding length " + srcData.length());
            String KEY = "0000000000000000";
            int len = srcData.length();
            if (len % 16 != 0) {
                srcData = new StringBuilder(String.valueOf(srcData)).append(KEY.substring(0, 16 - (len % 16))).toString();
            }
            LogUtil.si(getClass(), "补0以后的数据长度" + srcData.length());
            LogUtil.si(getClass(), "Data length after 0 " + srcData.length());
            byte[] assicData = srcData.getBytes();
            byte[] bcdData = new byte[(srcData.length() / 2) + (srcData.length() % 2)];
            byte[] bcdTrack = BCDHelper.stringToBcd(srcData, srcData.length());
            LogUtil.si(getClass(), "bcdData[" + bcdTrack.length + "]");
            int assiclen = bcdTrack.length;
            byte[] encBuf = new byte[bcdTrack.length];
            spDev.PedDes(63, assiclen, bcdTrack, encBuf, 1);
            LogUtil.si(getClass(), "磁道加密后的数据:" + new String(encBuf));
            LogUtil.si(getClass(), "Data after the magnetic track is encrypted:" + new String(encBuf));
            LogUtil.si(getClass(), BCDHelper.hex2DebugHexString(encBuf, encBuf.length));
            return BCDHelper.bcdToString(encBuf, 0, encBuf.length);
        }
    }

    /**
     * SM4 track encryption with no length prefix: '=' becomes 'D' and odd text gets a trailing
     * '0'. After conversion, one 16-byte block is encrypted at 63 and returned as hex. With at
     * least 17 bytes, the block is the 16 bytes that end one byte before the last, so 38 digits
     * (19 bytes) encrypt bytes 2 to 17. With fewer bytes, all but the last are copied from the
     * start and the rest stays 0xFF.
     */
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
            LogUtil.si(getClass(), "TrackValue length = " + data.length());
            SpFunctions spDev = new SpFunctions();
            String srcData = data.replace('=', 'D');
            LogUtil.si(getClass(), "等号替换为D以后的数据长度" + srcData.length());
            LogUtil.si(getClass(), "The equal sign is replaced by D, data length " + srcData.length());
            int len = srcData.length();
            if (len % 2 != 0) {
                srcData = new StringBuilder(String.valueOf(srcData)).append("0").toString();
                len++;
            }
            LogUtil.si(getClass(), "len:" + len);
            LogUtil.si(getClass(), "补0以后的数据长度" + srcData.length());
            LogUtil.si(getClass(), "Data length after 0 " + srcData.length());
            byte[] assicData = BCDHelper.stringToBcd(srcData, srcData.length());
            LogUtil.si(getClass(), "bcdData[" + assicData.length + "]");
            byte[] encBuf = new byte[16];
            BCDHelper.memset(encBuf, (byte) -1, 16);
            if (assicData.length >= 17) {
                System.arraycopy(assicData, assicData.length - 17, encBuf, 0, 16);
            } else {
                System.arraycopy(assicData, 0, encBuf, 0, assicData.length - 1);
            }
            byte[] handled = new byte[16];
            spDev.PedDes(63, encBuf.length, encBuf, handled, 1);
            LogUtil.si(getClass(), "enCodeTrack " + BCDHelper.bcdToString(handled, 0, handled.length));
            return BCDHelper.bcdToString(handled, 0, handled.length);
        }
    }

    /**
     * Online PIN entry under an area's PIN key; area 0 goes to inputOnlinePinNew. An owner failure
     * (type 3) or a failed PIN key restore sets the EMV online result to -13 and throws. Without
     * the system pin pad property, the device is asked directly at key index 62 with the usual
     * 24-byte PAN buffer. With it, a "startgetpinblock" broadcast carries the amount, the raw PAN,
     * a 60000 ms timeout, key index 63, the lengths, format "0" and the beep flag.
     */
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
                // The property defaults to "false", so a device without it takes the direct path.
                // That path returns right after PedGetPinBlock, and the block arrives through
                // PinEventListener.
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
                // Each call through this branch registers a new receiver for "recvpinblock" and
                // hands it the current pinpad_listener.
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

    /**
     * SM4 area PIN entry. It validates, checks owner type 3, restores the PIN key with
     * LoadTpkSM4OfArea, then asks the device at key index 62 with the usual 24-byte PAN buffer.
     * Failures throw without setting an EMV result, and there is no area 0 branch or
     * system-service branch.
     */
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

    /**
     * Adds a package to the owner list of one stored key (area, mkid, keyType) and saves it,
     * returning the save result. A missing list is created, and a package already present is not
     * added twice. The by-area work key loaders call it with the calling app's package after each
     * successful load.
     */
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

    /**
     * Removes a package from a key's owner list and saves the list. With no list it returns true
     * without saving. Removing the last owner leaves an empty list, which OwnerPermission treats
     * as open to every app.
     */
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
            return KeyTools.SaveKeyOwner(getKeyIndex(area, keyType, mkid), keyType, allReadyHaveOwnerL);
        }
        return true;
    }

    /**
     * Allows use when the key has no owner list or an empty one. Otherwise the calling app's
     * vData.appPackageName must be in the list. Example: owners [A] with caller B give false,
     * while no owners give true.
     */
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

    /**
     * Loads a DUKPT protect key from hex into slot (1, 1) through LoadKeyI, with the check block
     * [5, 0, 0, 0, 0, 0]. A return of 65223 leads to format and a recursive retry, repeated as
     * long as 65223 comes back; other non-zero codes return false. Only a RemoteException from
     * format is caught here, so any other exception propagates.
     */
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

    /**
     * Byte-array version of loadDukptTLK, with the same format-and-retry handling of 65223.
     */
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

    /**
     * Writes a DUKPT initial key for group grpid with its KSN, passing 1 as the second PedWriteTIK
     * argument; loadDukptTIK passes 0 there. The key must convert to 8 or 16 bytes (16 or 32 hex
     * digits), otherwise it throws. Without a kcv, check mode 0 and five zero bytes are sent. With
     * one, mode 1 and a length-prefixed block are sent, so 3 bytes become [3, b0, b1, b2].
     */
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

    /**
     * Byte-array version of loadDukptEncTIK, with the same length rule, the same kcv block and 1
     * as the second argument.
     */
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

    /**
     * Same as loadDukptEncTIK(String...), except it passes 0 as the second PedWriteTIK argument.
     */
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

    /**
     * Byte-array version of loadDukptTIK, with 0 as the second argument and the same kcv block.
     */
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

    /**
     * Online PIN entry for a DUKPT group. isDukptKey is set, so onPedPinBlockRet forwards the raw
     * result. PedGetPinBlock gets 2 as its first argument instead of 1, the caller's format, and
     * timeout times 1000 with no clamping (30 gives 30000 ms). lenLimit is null-checked, and the
     * PAN field is built as in the other online entries.
     */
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

    /**
     * Passes straight to PedGetMacDukpt; the security manager fills mac and ksn, and its code is
     * returned.
     */
    public int calMacForDukpt(int grpid, int mode, byte[] data, PosByteArray mac,
                              PosByteArray ksn) {
        LogUtil.si(getClass(), "进入calMacForDukpt");
        return mPosSecManager.PedGetMacDukpt(grpid, mode, data, mac, ksn);
    }

    /**
     * A null IV becomes 16 zero bytes. The security manager takes the KSN output before the data
     * output, the reverse of this method's parameter order.
     */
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

    /**
     * Reads the KSN that the next DUKPT operation of the group will use into rspKsn.
     */
    public int getKsnForNextTime(int grpid, PosByteArray rspKsn) {
        LogUtil.si(getClass(), "进入getKsnForNextTime");
        return mPosSecManager.PedGetDukptKsn(grpid, rspKsn);
    }

    /**
     * Advances the group's KSN on the device and returns the security manager's code.
     */
    public int IncreaseKsn(int grpid) {
        LogUtil.si(getClass(), "进入IncreaseKsn");
        return mPosSecManager.PedDukptIncreaseKsn(grpid);
    }

    /**
     * Only the system pin pad broadcast in inputOnlinePinByArea reads this flag; PinBeepStart
     * plays regardless.
     */
    public void setPinpadBeep(boolean beep) {
        this.beep = beep;
    }

    /**
     * Copies fileName into /sdcard/pinpadService/raw/ as beep.wav with FileOperate.copyFileToSD,
     * then logs whether the file exists. A missing file is only logged.
     */
    public void setPinpadClickBeepAssert(String fileName) throws IOException {
        FileOperate.copyFileToSD(androidContext, fileName, "/sdcard/pinpadService/raw/", "beep.wav");
        File file = new File("/sdcard/pinpadService/raw/beep.wav");
        LogUtil.si(getClass(), "Click文件是否存在" + file.exists());
        LogUtil.si(getClass(), "Is it The Click file exists " + file.exists());
    }

    /**
     * Same as setPinpadClickBeepAssert, but writes voice.wav; the log text is shared with it.
     */
    public void setPinpadVoiceAssert(String fileName) throws IOException {
        FileOperate.copyFileToSD(androidContext, fileName, "/sdcard/pinpadService/raw/", "voice.wav");
        File file = new File("/sdcard/pinpadService/raw/voice.wav");
        LogUtil.si(getClass(), "Click文件是否存在" + file.exists());
        LogUtil.si(getClass(), "Is it The Click file exists " + file.exists());
    }

    /**
     * Creates a 2048-bit RSA key pair in software and stores both encodings through KeyTools at
     * index rsalen, which must be 0 to 20. An invalid index is printed and returns with nothing
     * stored. A generation or save error is printed too, and it may leave the private key stored
     * without the public one.
     */
    public void GenerateRsaKeyPair(int rsalen) {
        try {
            validateMinNumber(rsalen, "rsa index", 0);
            validateMaxNumber(rsalen, "rsa index", 20);
        } catch (Exception e1) {
            e1.printStackTrace();
            return;
        }
        KeyPairGenerator keyPairGen;
        try {
            keyPairGen = KeyPairGenerator.getInstance("RSA");
            final int KEYSIZE = 2048;
            SecureRandom secureRandom;
            secureRandom = new SecureRandom();
            keyPairGen.initialize(KEYSIZE, secureRandom);
            KeyPair keyPair = keyPairGen.genKeyPair();
            byte[] pubByte = keyPair.getPublic().getEncoded();
            byte[] priByte = keyPair.getPrivate().getEncoded();
            LogUtil.e(getClass(), "rsa publickey format:"+keyPair.getPublic().getFormat()+" alg:"+keyPair.getPublic().getAlgorithm());
            LogUtil.e(getClass(), "rsa privatekey format:"+keyPair.getPrivate().getFormat()+" alg:"+keyPair.getPrivate().getAlgorithm());
            LogUtil.e(getClass(),
                    "generate rsa publickey:"
                            + BCDHelper.bcdToString(pubByte, 0,
                            pubByte.length));
            // key type 18 = RSA private key, 17 = RSA public key
            KeyTools.SaveKey(rsalen, 18, priByte);
            KeyTools.SaveKey(rsalen, 17, pubByte);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the stored public key encoding for index 0 to 20, or null when the index is invalid
     * or reading fails.
     */
    public byte[] getRsaPublicKey(int rsalen) {
        byte[] keyBytes = null;
        try {
            validateMinNumber(rsalen, "rsa index", 0);
            validateMaxNumber(rsalen, "rsa index", 20);
            keyBytes = KeyTools.GetKeyBytes(rsalen, 17);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return keyBytes;
    }

    /**
     * Decodes the X.509 encoding that getEncoded produced for the public key in
     * GenerateRsaKeyPair. Decoding errors give null, which encryptByRSA and decryptByRSA then
     * reject.
     */
    private PublicKey getPublicKey(byte[] keyBytes) {
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
        PublicKey pubkey = null;
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            pubkey = keyFactory.generatePublic(keySpec);
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }

        return pubkey;
    }

    /**
     * Decodes the PKCS#8 encoding stored for the private key; decoding errors give null.
     */
    private PrivateKey getPrivateKey(byte[] keyBytes) {
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);
        PrivateKey privkey = null;
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            privkey = keyFactory.generatePrivate(keySpec);
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }
        return privkey;
    }

    /**
     * Encrypts with the stored public key at index rsalen. Any failure (bad index, decoding or
     * cipher error) is printed and gives null.
     */
    public byte[] encrypByRsaPub(int rsalen, byte[] plainBytes) {
        byte[] encryptBytes = null;
        try {
            validateMinNumber(rsalen, "rsa index", 0);
            validateMaxNumber(rsalen, "rsa index", 20);
            PublicKey pubkey = getPublicKey(KeyTools.GetKeyBytes(rsalen,
                    17));
            encryptBytes = encryptByRSA(pubkey, plainBytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encryptBytes;
    }

    /**
     * Encrypts with the stored private key, with the same null-on-failure rule.
     */
    public byte[] encrypByRsaPri(int rsalen, byte[] plainBytes) {
        byte[] encryptBytes = null;
        try {
            validateMinNumber(rsalen, "rsa index", 0);
            validateMaxNumber(rsalen, "rsa index", 20);
            PrivateKey privKey = getPrivateKey(KeyTools.GetKeyBytes(
                    rsalen, 18));
            encryptBytes = encryptByRSA(privKey, plainBytes);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return encryptBytes;
    }

    /**
     * Decrypts with the stored public key, with the same null-on-failure rule.
     */
    public byte[] decryptByRsaPub(int rsalen, byte[] encryptBytes) {

        byte[] plainBytes = null;
        try {
            validateMinNumber(rsalen, "rsa index", 0);
            validateMaxNumber(rsalen, "rsa index", 20);
            PublicKey pubKey = getPublicKey(KeyTools.GetKeyBytes(rsalen,
                    17));
            plainBytes = decryptByRSA(pubKey, encryptBytes);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return plainBytes;
    }

    /**
     * Decrypts with the stored private key, with the same null-on-failure rule.
     */
    public byte[] decryptByRsaPri(int rsalen, byte[] encryptBytes) {
        byte[] plainBytes = null;
        try {
            validateMinNumber(rsalen, "rsa index", 0);
            validateMaxNumber(rsalen, "rsa index", 20);
            PrivateKey privKey = getPrivateKey(KeyTools.GetKeyBytes(
                    rsalen, 18));
            plainBytes = decryptByRSA(privKey, encryptBytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return plainBytes;
    }

    /**
     * Runs one RSA Cipher pass with the provider's default "RSA" transformation, so the input must
     * fit in a single 2048-bit block for that padding. A null key or input is logged and gives
     * null, as does any cipher exception.
     */
    private byte[] encryptByRSA(Key key, byte[] plainBytes) {
        byte[] encryptBytes = null;
        if (key != null && plainBytes != null) {
            try {
                Cipher cipher = Cipher.getInstance("RSA");
                cipher.init(Cipher.ENCRYPT_MODE, key);
                encryptBytes = cipher.doFinal(plainBytes);
                LogUtil.i(PinpadBinder.class,
                        "encryptByRSA:plainBytes length: "
                                + plainBytes.length
                                + "\n encryptByRSA: encryptBytes length: "
                                + (encryptBytes == null ? 0 : encryptBytes.length)
                );

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            LogUtil.e(PinpadBinder.class, "encryptByRSA:: invalid parameters!");
        }
        return encryptBytes;
    }

    /**
     * Decrypt counterpart of encryptByRSA; a null key or ciphertext gives null.
     */
    private byte[] decryptByRSA(Key key, byte[] encryptBytes) {
        byte[] plainBytes = null;
        if (key != null && encryptBytes != null) {
            try {
                Cipher cipher = Cipher.getInstance("RSA");
                cipher.init(Cipher.DECRYPT_MODE, key);
                plainBytes = cipher.doFinal(encryptBytes);
                LogUtil.i(PinpadBinder.class,
                        "decryptByRSA: encryptBytes length: "
                                + encryptBytes.length
                                + "\n decryptByRSA: plainBytes length: "
                                + (plainBytes == null ? 0 : plainBytes.length)
                );

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            LogUtil.e(PinpadBinder.class, "encryptByRSA:: invalid parameters!");
        }
        return plainBytes;
    }

    /**
     * Receives the security manager's PIN events for the entry methods that register it, and turns
     * them into OnPinInputListener calls and EMV core results. Pin block and error events
     * unregister it and call AppUtil.TransEnd, ending the entry. Keyboard, key and verify events
     * leave it registered.
     */
    private class PinEventListener implements PosSecurityManager.EventListener {

        /**
         * Forwards the keyboard once per entry and records the key count in SpButtonNum. In fixed
         * mode it keeps the device's random order in randomKeys and gives the app a copy with
         * positions 0 to 8 set to '1' to '9' (0x31 to 0x39) and position 10 to '0' (0x30); 9 and
         * 11 up stay as sent. setPinpadLayout later maps the fixed layout back. Fixed mode needs
         * at least 11 entries, and random mode forwards the array unchanged.
         */
        @Override
        public void onKeyboardShow(PosSecurityManager secMgr, byte[] random,
                                   int timeout) {
            LogUtil.si(getClass(), "onKeyboardShow: length = " + random.length + " data = " + BCDHelper.hex2DebugHexString(random, random.length));
            LogUtil.si(getClass(), "onKeyboardShow: timeout = " + timeout);

            if (!ListenerLock) {
                ListenerLock = true;
                try {
                    SpButtonNum = random.length;

                    if (keyBoardMode == 0) {
                        randomKeys = new byte[random.length];
                        byte[] keyboard = new byte[random.length];

                        System.arraycopy(random, 0, randomKeys, 0, random.length);
                        System.arraycopy(random, 0, keyboard, 0, random.length);

                        keyboard[0] = 0x31;
                        keyboard[1] = 0x32;
                        keyboard[2] = 0x33;
                        keyboard[3] = 0x34;
                        keyboard[4] = 0x35;
                        keyboard[5] = 0x36;
                        keyboard[6] = 0x37;
                        keyboard[7] = 0x38;
                        keyboard[8] = 0x39;
                        keyboard[10] = 0x30;

                        LogUtil.si(getClass(), "onKeyboardShow: 乱序按键 " + BCDHelper.hex2DebugHexString(randomKeys, randomKeys.length));
                        LogUtil.si(getClass(), "onKeyboardShow: Random button " + BCDHelper.hex2DebugHexString(randomKeys, randomKeys.length));
                        LogUtil.si(getClass(), "onKeyboardShow: 顺序按键" + BCDHelper.hex2DebugHexString(keyboard, keyboard.length));
                        LogUtil.si(getClass(), "onKeyboardShow: Sequence button " + BCDHelper.hex2DebugHexString(keyboard, keyboard.length));

                        pinpad_listener.onPinpadShow(keyboard);
                    } else {
                        pinpad_listener.onPinpadShow(random);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Keys 0 to 36 play a click and go to the listener with 0 as the second argument; other
         * values are only logged.
         */
        @Override
        public void onKeyboardInput(PosSecurityManager secMgr, int key) {
            LogUtil.si(getClass(), "onKeyboardInput:" + key);

            if ((key >= 0) && (key <= 36)) {
                try {
                    PinBeepStart();
                    pinpad_listener.onInput(key, 0);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Handles an offline plain PIN result, where result[1] and result[2] are SW1 and SW2.
         * errorCode is SW1 * 256 + SW2 stored in a short, so 0x63 0xC2 gives 25538 and 0x90 0x00
         * gives 36864, which wraps to -28672. A null result skips the log but then fails at
         * result[1]. The +256 is undone by the byte cast, so SW1 and SW2 equal the raw bytes.
         */
        @Override
        public void onPedVerifyPin(PosSecurityManager secMgr, int what, byte[] result) {
            LogUtil.si(getClass(), "onPedVerifyPin:" + what);
            if (result != null) {
                LogUtil.si(getClass(),
                        "onPedVerifyPin:"
                                + BCDHelper.hex2DebugHexString(result, result.length));
            }
            byte SW1 = (byte) (result[1] >= 0 ? result[1] : result[1] + 256);
            byte SW2 = (byte) (result[2] >= 0 ? result[2] : result[2] + 256);
            short errorCode = (short) ((short) ((SW1 & 0xff) << 8) + (short) (SW2 & 0xff));
            LogUtil.si(getClass(), "errorcode:" + errorCode);
            /*SW1SW2=9000 PIN successfully verified*/
            if ((SW1 == (byte) 0x90) && SW2 == 0) {
                try {
                    LogUtil.se(getClass(), "脱机密文验证成功!设置内核验证结果标志为0");
                    PosEmvCoreManager.getDefault().EmvSetPlainVerifyResult(0);
                    pinpad_listener.onConfirm(null, true);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            /*SW1=63; SW2=CX Verification failed,X:Number of further allowed retries*/
            else if ((SW1 == (byte) 0x63) && ((byte) (SW2 & 0xC0) == (byte) 0xC0)) {
                LogUtil.se(getClass(), "脱机密文验证失败!还有" + ((byte) (SW2 - (byte) 0xC0)) + "次机会!");

                if (SW2 == (byte) 0xC0) {
                    LogUtil.se(getClass(), "设置-22验证码");
                    PosEmvCoreManager.getDefault().EmvSetPlainVerifyResult(-22);
                }

                try {
                    pinpad_listener.onError(errorCode);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            /*SW1SW2=6983 or 6984 Verification failed*/
            else if ((SW1 == (byte) 0x69) && ((SW2 == (byte) 0x83) || (SW2 == (byte) 0x84))) {
                LogUtil.se(getClass(), "脱机密文验证失败!69或83错误,设置-22验证码");
                try {
                    PosEmvCoreManager.getDefault().EmvSetPlainVerifyResult(-22);
                    pinpad_listener.onError(errorCode);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else {
                LogUtil.se(getClass(), "脱机密文验证失败!设置-4验证码");
                try {
                    PosEmvCoreManager.getDefault().EmvSetPlainVerifyResult(-4);
                    pinpad_listener.onError(errorCode);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Receives the online PIN block. For non-DUKPT entries, result[0] is the block length n
         * and the next n bytes are the block; it is converted to text and its bytes are sent, so 8
         * bytes become 16 characters. DUKPT entries forward result unchanged. Either way,
         * unregistering, TransEnd, a click and EMV online result 0 come before onConfirm. A
         * RemoteException from onConfirm changes the result to -13.
         */
        @Override
        public void onPedPinBlockRet(PosSecurityManager secMgr, int what,
                                     byte[] result) {
            LogUtil.si(getClass(), "onPedPinBlockRet:" + BCDHelper.hex2DebugHexString(result, result.length));
            if (!isDukptKey) {
                int pwdlen = result[0];
                byte[] KeyValue = new byte[pwdlen];
                System.arraycopy(result, 1, KeyValue, 0, pwdlen);
                String pinblock = BCDHelper.bcdToString(KeyValue, 0, pwdlen);
                try {
                    mPosSecManager.unregisterListener(pinEventListener);
                    AppUtil.TransEnd();
                    PinBeepStart();
                    PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(0);
                    pinpad_listener.onConfirm(pinblock.getBytes(), false);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(-13);
                    mPosSecManager.unregisterListener(pinEventListener);
                    AppUtil.TransEnd();
                }
            } else {
                try {
                    mPosSecManager.unregisterListener(pinEventListener);
                    AppUtil.TransEnd();
                    PinBeepStart();
                    PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(0);
                    pinpad_listener.onConfirm(result, false);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(-13);
                    mPosSecManager.unregisterListener(pinEventListener);
                    AppUtil.TransEnd();
                }
            }
        }

        @Override
        public void onPedKeyManageRet(PosSecurityManager secMgr, int what) {
            LogUtil.si(getClass(), "onPedKeyManageRet:" + what);
        }


        /**
         * Only logs; the sensorBroadcastReceiver from the constructor does the key cleanup for
         * sensor triggers.
         */
        @Override
        public void onHwSensorTriggered(PosSecurityManager secMgr, int sensorId,
                                        byte[] triggerData, byte[] lastTriggerInfo) {
            LogUtil.si(getClass(), "onHwSensorTriggered:" + sensorId);
        }

        @Override
        public void onHwSelfCheckRet(PosSecurityManager secMgr, int result,
                                     int needPower) {
            LogUtil.si(getClass(), "onHwSelfCheckRet:" + result);
        }

        /**
         * Ends the entry for any error code, unregistering and calling TransEnd first. Code 2
         * confirms and sets online result 0. 65535 sets -14 and reports the error. 64524, 65531
         * and 65533 set -7 and cancel. 65231 sets -14 for both kinds and confirms, while 65532
         * sets -14 for online only and confirms. 64519, 64520 and 64522 set -2 for offline only.
         * 65230 sets -7 for online only. 65229 only reports. Any other code sets -13 for online
         * and reports it.
         */
        @Override
        public void onError(PosSecurityManager secMgr, int what, int errorCode) {
            LogUtil.si(getClass(), "onError:" + what + " " + errorCode);
            mPosSecManager.unregisterListener(pinEventListener);
            AppUtil.TransEnd();

            // what: 131 = online PIN block, 134 = offline plain PIN
            try {
                switch (errorCode) {

                    case 2:
                        PinBeepStart();
                        if (what == 131) {
                            LogUtil.se(getClass(), "联机密码输入完成，验证码0");
                            PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(0);
                        }
                        pinpad_listener.onConfirm(null, true);
                        break;
                    case 65535:
                        if (what == 131) {
                            LogUtil.se(getClass(), "联机密码输入超时,验证码-14");
                            PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(-14);
                        } else if (what == 134) {
                            LogUtil.se(getClass(), "脱机密码输入超时,验证码-14");
                            PosEmvCoreManager.getDefault().EmvSetPlainVerifyResult(-14);
                        }
                        pinpad_listener.onError(errorCode);
                        break;
                    case 64524:
                    case 65531:
                    case 65533:
                        // input cancelled
                        PinBeepStart();
                        if (what == 131) {
                            LogUtil.se(getClass(), "联机密码用户取消,验证码-7");
                            PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(-7);
                        } else if (what == 134) {
                            LogUtil.se(getClass(), "脱机密码用户取消,验证码-7");
                            PosEmvCoreManager.getDefault().EmvSetPlainVerifyResult(-7);
                        }
                        pinpad_listener.onCancel();
                        break;
                    case 65231:
                        if (what == 131) {
                            LogUtil.se(getClass(), "联机密码直接确认，验证码-14");
                            PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(-14);
                        } else if (what == 134) {
                            LogUtil.se(getClass(), "脱机密码直接确认，验证码-14");
                            PosEmvCoreManager.getDefault().EmvSetPlainVerifyResult(-14);
                        }
                        pinpad_listener.onConfirm(null, true);
                        break;
                    case 65532:
                        PinBeepStart();
                        if (what == 131) {
                            LogUtil.se(getClass(), "联机密码直接确认输入,验证码-14");
                            PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(-14);
                        }
                        pinpad_listener.onConfirm(null, true);
                        break;
                    case 64519:
                    case 64520:
                    case 64522:
                        if (what == 134) {
                            PosEmvCoreManager.getDefault().EmvSetPlainVerifyResult(-2);
                        }
                        pinpad_listener.onError(errorCode);
                        break;
                    case 65229:
                        pinpad_listener.onError(errorCode);
                        break;
                    case 65230:
                        if (what == 131) {
                            PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(-7);
                        }
                        pinpad_listener.onError(errorCode);
                        break;

                    default:
                        if (what == 131) {
                            PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(-13);
                        }
                        pinpad_listener.onError(errorCode);
                        break;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                mPosSecManager.unregisterListener(pinEventListener);
                AppUtil.TransEnd();
            }
        }

        @Override
        public void onInfo(PosSecurityManager secManager, int what, int extra) {
            LogUtil.si(getClass(), "onKeyboardonInfo:" + what + " " + extra);
        }

    }
}
