package com.tormerix.services;
import android.webkit.JavascriptInterface;
import com.tormerix.base.application.BaseService;
import com.tormerix.define.GlobalDef;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.BCDASCII;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.PSAM;
import com.tormerix.utils.SpFunctions;
import com.pos.sdk.security.PosSecurityManager;

public class PinpadBinder extends BaseService {

	private SpFunctions spdev = new SpFunctions();
	private PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();
	private GlobalTransData mPosApp = GlobalTransData.getInstance();
	private PinEventListener pinEventListener = new PinEventListener();
	private boolean ListenerLock = false;
	private boolean isDukptKey = false;
	private boolean ifDebufSN = false;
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
		String das = encryptData(3, hex);
		LogUtil.si(getClass(), "TM4--das:" + das);
		edata = PSAM.hexString2Bytes(das);
		LogUtil.si(getClass(), "TM4:" + PSAM.bytes2HexString(edata));
		hex = PSAM.bytes2HexString(PSAM.XOR(edata, PSAM.subByte(allBuff,
				8, 16)));
		das = encryptData(3, hex);
		LogUtil.si(getClass(), "TM5:" + das);
		return PSAM.subByte(das.getBytes(), 0, 8);
	}

	@JavascriptInterface
	private byte[] mac(String data, int index) throws Exception {
		if (data.length() % 2 != 0) {
			LogUtil.si(getClass(), "传入计算mac的数据长度为 "+data.length()+"非整数，需要补齐");
			LogUtil.si(getClass(), "The data length of the incoming calculation of MAC is "+data.length()+"noninteger，need to be complemented");
			data += '0';
		}
		return mac(BCDHelper.stringToBcd(data, data.length()), index);
	}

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
		if (data.length() % 2 != 0) {
			LogUtil.si(getClass(), "传入计算macSM4的数据长度为 "+data.length()+"非整数，需要补齐");
			LogUtil.si(getClass(), "The data length of the incoming calculation of macSM4 is "+data.length()+"noninteger，need to be complemented");
			data += '0';
		}
		return macSM4(BCDHelper.stringToBcd(data, data.length()), index);
	}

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
		return PSAM.subByte(BCDHelper.stringToBcd(das, das.length()), 0, 8);
	}

	/**
	 * 中断输入密码
	 */
	@JavascriptInterface
	public void ClosePinpad(){
		mPosSecManager.PedCancelPinBlock();
	}

	/**
	 * 装载明文TDK密钥
	 */
	@JavascriptInterface
	public boolean loadTDKeyWithoutEncrypt(byte[] keyValue) throws Exception {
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

}
