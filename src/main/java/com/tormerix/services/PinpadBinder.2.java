package com.tormerix.services;
import android.content.pm.PackageManager;
import android.webkit.JavascriptInterface;
import com.tormerix.base.application.BaseService;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.KeyTools;
import com.tormerix.utils.SpFunctions;
import com.pos.sdk.security.PosSecurityManager;
import com.pos.sdk.utils.PosByteArray;

public class PinpadBinder extends BaseService{
	
	private SpFunctions spdev = null;
	
	private PosSecurityManager mPosSecManager = null;
	private GlobalTransData mPosApp = null;
	private PinEventListener pinEventListener;
	
	private int keyBoardMode = 1;
	private byte[] randomKeys = null;
	
	 /**小键盘加载的键值布局长度，可能不同产品钱开发的小键盘所要求的长度不一致*/
    private int SpButtonNum = 0;
    
    private boolean ListenerLock = false;
    private boolean isDukptKey = false; // 是否导入dukpt密钥
    
    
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
            boolean RetVal = false;
            validateW9110();

            int pos = 0;
            int iRet = 0;
            String strTmp = strFeild;

            if(strFeild.length()< 55){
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
                if(iRet!=0){
                    return RetVal;
                }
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
	                System.arraycopy(fix_src, pos, des, i * 8, 8);
	            }
	        }
	    }
	    
	    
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
		        spdev.PedWriteTmpKeyWithoutKcv(bcdData, bcdData.length);
		        LogUtil.si(this.getClass(), "将主密钥明文写入tmp密钥");
		        LogUtil.si(this.getClass(), "Writes the master key to the TMP key");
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
			PosByteArray randomArray = spdev.getRandom(len);
			LogUtil.si(this.getClass(), "获取随机数byte为：" +BCDHelper.bcdToString(randomArray.buffer, 0, randomArray.buffer.length));
			LogUtil.si(this.getClass(), "Get the random number byte is：" +BCDHelper.bcdToString(randomArray.buffer, 0, randomArray.buffer.length));	
			return BCDHelper.bcdToString(randomArray.buffer, 0, len);
		}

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
	    
}
