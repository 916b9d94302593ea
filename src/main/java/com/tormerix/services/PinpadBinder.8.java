package com.tormerix.services;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import com.tormerix.base.application.BaseService;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.KeyTools;
import com.tormerix.utils.SpFunctions;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.security.PosSecurityManager;

public class PinpadBinder extends BaseService {
	
	private SpFunctions spdev= new SpFunctions();
	private PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();
	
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
	
	private void sTlk() {
		LogUtil.si(this.getClass(), "sTlk");
		Intent btlk = new Intent("com.pos.action.instrance.backup.upload.tlk");
		androidContext.sendBroadcast(btlk);
	}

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
}
