package com.tormerix.services;

import android.content.BroadcastReceiver;
import android.content.Context;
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
import com.tormerix.utils.KeyTools;
import com.tormerix.utils.PinpadBeepManager;
import com.tormerix.utils.SpFunctions;
import com.pos.sdk.security.PosSecurityManager;

public class PinpadBinder extends BaseService {

    // 硬件传感器触发时的处理
    public class sensorBroadcastReceiver extends BroadcastReceiver {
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

    public static final int MODE_FIXED = 0;
    public static final int MODE_RANDOM = 1;
    public static final int OFFLINE_PIN = 134;
    public static final int ONLINE_PIN = 131;

    private OnPinInputListener pinpad_listener = null;
    private SpFunctions spdev = new SpFunctions();

    private PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();
    private GlobalTransData mPosApp =GlobalTransData
            .getInstance();
    private PinEventListener pinEventListener = new PinEventListener();

    private int keyBoardMode = MODE_RANDOM;
    private byte[] randomKeys = null;
    private PinpadBroadcastReceiver pinpadBroadcastReceiver = null;

    private boolean beep = true;
    private int SpButtonNum = 0;
    private boolean ListenerLock = false;
    private boolean isDukptKey = false;

    private sensorBroadcastReceiver receiver = null;

    private boolean ifDebufSN = false;
    private int ONEROW = 6;
    private int MAXINDEX = 64;
    private int MAXROWS = MAXINDEX / ONEROW;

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

        //Register receiver for hardware sensor triggers
        receiver = new sensorBroadcastReceiver();
        IntentFilter filter = new IntentFilter("com.pos.action.HW_SENSOR_TRIGGERED");
        androidContext.registerReceiver(receiver, filter);

        PinpadBeepManager.getInstance().InitRadio();
    }

    //声音控制相关
    @JavascriptInterface
    public void  PinBeepStart() {
        PinpadBeepManager.getInstance().beep();
    }

    @JavascriptInterface
    public void setPinpadMode(int mode) throws Exception {
        if(mode != MODE_FIXED && mode != MODE_RANDOM){
            throw new Exception("The pinpad mode went wrong");
        }

        GlobalTransData.getInstance().setPinpadMode(mode);

        keyBoardMode = mode;
    }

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

    @JavascriptInterface
    public boolean loadWorkKey(String data) throws Exception {
        LogUtil.si(getClass(),"loadWorkKey");
        validateW9110();
        if(data == null){
            throw new Exception("KeyValue cannot be null");
        }

        loadKey(data);
        return true;
    }

    // 下载MAC密钥
    @JavascriptInterface
    public boolean loadMacKey(String keyValue, String checkValue) throws Exception{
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
            return BCDHelper.bcdToString(mac,0,mac.length);
        }else{
            byte[] pOut_tmp = new byte[16];
            byte[] macout = new byte[8];
            byte[] bcd = new byte[(data.length() / 2)
                    + (data.length() % 2)];
            byte[] assicData = data.toString().getBytes();
            byte[] bcdData = BCDASCII.fromASCIIToBCD(assicData, 0,assicData.length, false);
            spdev.PedGetMac(0x02, bcdData.length, bcdData, pOut_tmp, algorithm);
            System.arraycopy(pOut_tmp, 0, macout, 0, 8);
            LogUtil.si(getClass(),"计算MAC后的数据："+ BCDHelper.hex2DebugHexString(macout, macout.length));
            LogUtil.si(getClass(),"Calculate the data after the MAC："+ BCDHelper.hex2DebugHexString(macout, macout.length));
            return BCDHelper.bcdToString(macout, 0, macout.length);
        }
    }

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

    @JavascriptInterface
    public String encryptMagTrack(final String trackData) throws Exception{
        validateW9110();
        if(trackData == null){
            throw new Exception("Data should not be null");
        }

        LogUtil.si(getClass(), "TrackValue = " + new String(trackData));
        SpFunctions spDev = new SpFunctions();// 密码键盘对象

        String srcData = trackData;
        srcData = srcData.replace('=', 'D');
        LogUtil.si(getClass(),"等号替换为D以后的数据srcData" + srcData);
        LogUtil.si(getClass(),"The equal sign is replaced by the data srcData after D " + srcData);
        int len = srcData.length();
        if (len > 50) {
            String strBlock = AppUtil.fillZeroLeft("" + len, 4);
            srcData = strBlock + "" + srcData;
        } else {
            srcData = len + "" + srcData;
        }
        LogUtil.si(getClass(),"len:" + len);
        LogUtil.si(getClass(),"加长度以后的数据srcData" + srcData);
        LogUtil.si(getClass(),"Add length to the data srcData " + srcData);
        String str = "0000000000000000";
        int mod = srcData.length() % 16;
        if (mod != 0) {
            mod = 16 - mod;
            srcData = srcData + str.substring(0, mod);
        }
        LogUtil.si(getClass(),"补0以后的数据srcData" + srcData);
        LogUtil.si(getClass(),"Data srcData after 0 " + srcData);
        byte[] trckDataByte = srcData.getBytes();
        // 把将原来输入的String类型的密钥转换为BCD码
        byte[] bcd = new byte[(srcData.length() / 2)
                + (srcData.length() % 2)];
        byte[] bcdData = BCDHelper.stringToBcd(srcData, srcData.length());
        LogUtil.si(getClass(),"bcdData[" + bcdData.length + "] :"+ BCDHelper.hex2DebugHexString(bcdData, bcdData.length));
        byte[] desTrckdata = new byte[bcdData.length];
        len = bcdData.length;
        // 0x06:表示加密磁道
        spDev.PedDes(0x06, len, bcdData, desTrckdata, 0x01);
        LogUtil.si(getClass(),"磁道加密后的数据:"+new String(desTrckdata));
        LogUtil.si(getClass(),"Data after the magnetic track is encrypted:"+new String(desTrckdata));
        LogUtil.si(getClass(), BCDHelper.hex2DebugHexString(desTrckdata, desTrckdata.length));
        return BCDHelper.bcdToString(desTrckdata, 0, desTrckdata.length);
    }

    @JavascriptInterface
    public void inputOnlinePin(String panBlock, byte[] lenLimit) throws Exception {
        LogUtil.si(getClass(), "进入inputOnlinePin");
        LogUtil.si(getClass(),"Enter the inputOnlinePin");
        LogUtil.si(getClass(), "panBlock为 " + panBlock);
        LogUtil.si(getClass(),"PanBlock for " + panBlock);
        validateW9110();
        ListenerLock = false;
        isDukptKey = false;
        AppUtil.TransStart();
        mPosSecManager.registerListener(pinEventListener);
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
        byte[] accountNumOrigByte = accountNumOrig.getBytes();
        System.arraycopy(accountNumOrigByte, 0, randomBuf, 0, 16);
        System.arraycopy(random, 0, randomBuf, 16, random.length);
        int iRet = mPosSecManager.PedGetPinBlock(keyIndex, 0x01, 0, 60 * 1000,randomBuf, pinLenAllowed);
        LogUtil.si(getClass(), "setPinLengthLimit iRet = " + iRet);
    }
}
