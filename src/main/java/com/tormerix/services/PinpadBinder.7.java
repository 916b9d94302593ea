package com.tormerix.services;
import android.webkit.JavascriptInterface;
import com.tormerix.base.application.BaseService;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.AppTools;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.KeyTools;
import com.tormerix.utils.PSAM;
import com.tormerix.utils.SpFunctions;
import com.pos.sdk.security.PosSecurityManager;

public class PinpadBinder extends BaseService {

	private SpFunctions spdev = new SpFunctions();
	private PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();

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
					if (!LoadKey(0x00, 0x00, 0x02, 0x3E, keyblock.length, keyblock,
							0x00, new byte[5]))
						return result;
				}
				result = true;
			}
		}
		return result;
	}
	

	public boolean loadSnKey(String cnkey) throws Exception {

		if (cnkey == null || cnkey.length() % 16 != 0) {
			LogUtil.se(getClass(), "序列号密钥格式错误！");
			LogUtil.se(getClass(), "Key format error of serial number!");
			throw new Exception("Key format error of serial number!");
		}
		boolean result = false;
		byte[] key = BCDHelper.stringToBcd(cnkey, cnkey.length());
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

}
