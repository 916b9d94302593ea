/*
 * Wraps the POS SDK's card, security and accessory managers in flat int-returning calls for card
 * detection and reading, APDU exchange, PED cryptography, key loading and a few device queries.
 * Calls that return data wrap the caller's output array in a PosByteArray, let the SDK fill it,
 * and copy its buffer back into that array only on the status each method treats as success. Key
 * writers build a PedKeyInfo (source type and slot, destination type and slot, algorithm flag,
 * length, key bytes) and a PedKcvInfo, then hand both to PedWriteKey. Several of them first write
 * the same bytes as a TDK through PedWriteTDKByIndex. The three manager singletons fetched at
 * construction are the only shared state.
 */
package com.tormerix.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;

import com.tormerix.log.LogUtil;
import com.pos.sdk.accessory.PosAccessoryManager;
import com.pos.sdk.card.PosCardInfo;
import com.pos.sdk.card.PosCardManager;
import com.pos.sdk.security.PedKcvInfo;
import com.pos.sdk.security.PedKeyInfo;
import com.pos.sdk.security.PedRsaPinKey;
import com.pos.sdk.security.PosSecurityManager;
import com.pos.sdk.utils.PosByteArray;

public  class SpFunctions
{
	/**
	 * Values overlap across groups: PED_DES, PED_ECB_ENC and PED_TDES are all 0, and PED_TPK
	 * equals PED_CBC_DEC (3). A constant's meaning therefore comes only from the parameter it is
	 * passed in.
	 */
	public static final int PED_DES         = 0;
	public static final int PED_ECB_ENC     = 0;

	public static final int PED_ECB_DEC     = 1;
	public static final int PED_CBC_ENC     = 2;

	public static final int PED_CBC_DEC     = 3;
	public static final int PED_TAK         =  4;

	public static final int PED_TDK         =  5;
	public static final int PED_TEK         =  6;
	public static final int PED_TPK         =  3;
	public static final int PED_TTK				= 9;
	public static final int PED_TMK         =  2;
	public static final int PED_TLK         =  1;
	public static final int PED_TDES        = 0;
	public static final int PED_AES         = 16;

	/**
	 * PED_SM4 (32) is the algthflag value the SM4 writers hard-code, while the other writers in
	 * this class pass 0.
	 */
	public static final int PED_SM4         = 32;

	/**
	 * Fixed key slots: PROTECTKEYINDEX is the TDK slot of PedWriteProtectKeyWithoutKcv, and
	 * PIN_KEY_INDEX and MAC_KEY_INDEX receive the TDK copies made by the four-argument PedWriteTPK
	 * and PedWriteTAK.
	 */
	public static final int PROTECTKEYINDEX = 9;
	public static final int  PIN_KEY_INDEX  =  10;
	public static final int  MAC_KEY_INDEX  =  11;
	public static final int  TRACK_KEY_INDEX=  12;
	/**
	 * TMPKEYINDEX and TRACK_KEY_INDEX are both 12, so PedWriteTmpKeyWithoutKcv and the
	 * four-argument PedWriteTRK both write a TDK into slot 12.
	 */
	public static final int TMPKEYINDEX		=	12;

	/**
	 * Fetched once per instance and used by every method below, so several instances all talk to
	 * the same SDK singletons.
	 */
	private  PosSecurityManager mPosSecurityManager  = PosSecurityManager.getDefault();
	private PosCardManager mPosCardManager  = PosCardManager.getDefault();
	private PosAccessoryManager mPosAccessoryManager = PosAccessoryManager.getDefault();

//-----------IccFunc--------接触式卡-------
  //选择卡槽，当前仅有一个
  public  int    IccSelectSlot(int slotnumber)
  {
	Bundle bundle =  new Bundle();
	bundle.putInt("icccard-slot", slotnumber);
	return mPosCardManager.open(1,null);
  }

  //复位
  public  int IccReset()
  {
	return mPosCardManager.resetCard();
  }

  //卡片检测
  public int PosCardDetect()
  {
	// This is the only detector with a non-zero timeout, 30000 ms. IccDetect, MagCardCheck and
	// PedEncryMagDetect make the same detectCard call with a null bundle and timeout 0.
	int timeOut = 30000;
	return mPosCardManager.detectCard(null,timeOut);
  }

  //卡片检测
  public  int     IccDetect()
  {
	Bundle bundle =  new Bundle();
	int timeOut = 0;
	return mPosCardManager.detectCard(null,timeOut);
  }

  //获取复位后的应答消息
  public int     IccGetAtr(byte[]pbAtr)
  {
      
	  // The caller's pbAtr is handed to PosCardInfo as its attribute buffer, and mAttribute is
	  // later copied back into pbAtr from offset 0.
	  PosCardInfo info = new PosCardInfo(1, 0, 0,null,pbAtr);
      int ret = mPosCardManager.getCardInfo(1, info);
      // Success here is any positive return, unlike the APDU and PED calls, which test for 0. The
      // copy throws IndexOutOfBoundsException if mAttribute is longer than pbAtr.
      if (ret > 0) {
      	System.arraycopy(info.mAttribute,0,pbAtr,0,info.mAttribute.length);
	  }
      return ret;
  }

  //IC卡数据交换
  public int IccApduTransmit(byte[]sData,int iDataInLen,byte [] sRecv, byte[] pswRsp)
  {
	// sRecv and pswRsp must be non-null because their lengths are read here to size the wrappers.
	PosByteArray pRspout = new PosByteArray(sRecv,sRecv.length);
	PosByteArray pSWOut = new PosByteArray(pswRsp,pswRsp.length);
	int ret = mPosCardManager.transmitApduToCard(sData,iDataInLen, pRspout,pSWOut);
	// Both buffers are copied back only on status 0. arraycopy throws if either SDK buffer is
	// longer than the caller's array.
	if(ret == 0) {
		System.arraycopy(pRspout.buffer,0,sRecv,0,pRspout.buffer.length);
		System.arraycopy(pSWOut.buffer,0,pswRsp,0,pSWOut.buffer.length);
	}
	return ret;
  }

  //IC卡下电
  public  int     IccEject()
  {
	// The fixed value goes under the same picccard-mode key that PiccDetect fills from its
	// argument, and removeCard receives that bundle.
	int mode = 0x52;
	Bundle bundle =  new Bundle();
	bundle.putInt("picccard-mode", mode);
	return  mPosCardManager.removeCard(bundle);
  }

  //-----------PiccFunc---------非接触式卡-----------------
  //打开非接触模块
  public int      PiccOpen()
  {
	return  mPosCardManager.open(2,null);
  }

  //非接触结构探测
  public  int     PiccDetect(int mode)
  {
	// The caller's mode travels in the bundle, and the timeout is 0, as in IccDetect.
	int timeoutMs = 0;
	Bundle bundle =  new Bundle();
	bundle.putInt("picccard-mode", mode);
	return  mPosCardManager.detectCard(bundle,timeoutMs);
  }

  //关闭非接触模块的电源
  public  int     PiccClose()
  {
	return  mPosCardManager.close();
  }

//----------MagCardFunc-------磁条卡-----------
  //对磁条卡读取的初始化
  public  int  MagCardInit()
  {
	int type = 4;
	Bundle bundle = new Bundle();
	// Fetch type 1 here matches the 1 passed as the second PosCardInfo argument in
	// MagCardGetSingleStripInfo. PedEncryMagInit opens the same type 4 with fetch type 2, which
	// PedEncryMagRead mirrors.
	bundle.putInt("magcard-fetch-data-type",1);
	return  mPosCardManager.open(type,bundle);
  }

  //磁条卡探测
  public int  MagCardCheck()
  {
	int timeOut = 0;
	return  mPosCardManager.detectCard(null,timeOut);
  }

  //磁条卡全磁道信息读取
  public int    MagCardGetAllStripInfo(byte[]pStripData)
  {
	return -1;
  }

  //磁条卡单磁道信息读取
  public int   MagCardGetSingleStripInfo( int stripidx, byte[]pStripData)
  {
	// stripidx reaches the SDK as the third PosCardInfo argument and pStripData as its data
	// buffer. The result is read back from mSerialNum.
	PosCardInfo info = new PosCardInfo(4, 1, stripidx,pStripData,null);
	int ret = mPosCardManager.getCardInfo(4, info);
	// A positive return means success, and pStripData must be at least as long as mSerialNum or
	// the copy throws.
	if (ret > 0) {
		System.arraycopy(info.mSerialNum,0,pStripData,0,info.mSerialNum.length);
	}
	return ret;
  }

  //关闭磁条头
  public  int   MagCardCancel()
  {
	return  mPosCardManager.close();
  }

//---------PedFunc--------------------
  //des加解密运算，失败时最多重试3次
  public   int   PedDes(int   KeyIdx,
							int   DataInLen,
							byte[]DataIn,
							byte[]DataOut,
							int   Mode)
  {
	// DataOut is wrapped once, and every retry writes into this same PosByteArray.
	PosByteArray posByteArray = new PosByteArray(DataOut,DataOut.length);

	int iret;
	iret = mPosSecurityManager.PedCalDes(KeyIdx,Mode,DataIn,posByteArray);
	// Retry trace: after a negative first call, i = 0, 1 and 2 each sleep 100 ms and call again,
	// and at i = 3 it sleeps once more and stops. A call that keeps failing therefore runs 4 times
	// with 400 ms of sleep and returns the last negative code. Any return of 0 or above ends the
	// loop at once.
	for (int i = 0; ; i++)
	{
		if(iret < 0){
			try {
				// An InterruptedException is printed and swallowed, so the retries go on and the
				// thread's interrupt flag stays cleared.
				Thread.sleep(100);
			}catch (Exception e){
				e.printStackTrace();
			}
			if (i == 3){
				break;
			}
			iret = mPosSecurityManager.PedCalDes(KeyIdx,Mode,DataIn,posByteArray);
		}else{
			break;
		}
	}
	// Only status 0 copies the result out, so a positive return ends the loop without a copy.
	if(iret == 0){
		System.arraycopy(posByteArray.buffer,0,DataOut,0,posByteArray.buffer.length);
	}
		return iret;
  }

  //dukpt加解密运算
  public  int    PedDukptDes(int   GroupIdx,
							 int   Level,
							 int   IvLen,
							 byte[]pucIV,
							 int   DataInLen,
							 byte[]DataIn,
							 byte []DataOut,
							 byte[]KsnOut,
							 int   Mode)
  {
	// The KSN and the data get separate wrappers, and both are copied back together only when the
	// SDK returns 0.
	PosByteArray rspKsn = new PosByteArray(KsnOut,KsnOut.length);
	PosByteArray rspBuf = new PosByteArray(DataOut,DataOut.length);

	int ret = mPosSecurityManager.PedDukptDes(GroupIdx,Level,pucIV,Mode,DataIn,rspKsn,rspBuf);
	if(ret == 0){
		System.arraycopy(rspKsn.buffer,0,KsnOut,0,rspKsn.buffer.length);
		System.arraycopy(rspBuf.buffer,0,DataOut,0,rspBuf.buffer.length);

	}

	return  ret;
  }

  //dukpt序列号递增
  public   int   PedDukptIncreaseKsn(int  GroupIdx )
  {
	return  mPosSecurityManager.PedDukptIncreaseKsn(GroupIdx);
  }

  //擦除密码键盘内部所有密钥
  public   int  PedErase()
  {
	return  mPosSecurityManager.PedErase();
  }

  //获取序列号
  public   int   PedGetDukptKSN(int  GroupIdx, byte[]KsnOut)
  {
	// KsnOut is filled only on status 0, and it must be at least as long as the returned buffer or
	// arraycopy throws.
	PosByteArray rspBuf = new PosByteArray(KsnOut,KsnOut.length);
	int ret = mPosSecurityManager.PedGetDukptKsn(GroupIdx,rspBuf);
	if(ret == 0){
		System.arraycopy(rspBuf.buffer,0,KsnOut,0,rspBuf.buffer.length);
	}

	return  ret;
  }

  //获取KCV
  public String  PedGetKcv(int  KeyType, int   KeyIdx, int   iCheckMode, byte[]szCheckBuf)
  {
	// iCheckMode and szCheckBuf form the check request. The response wrapper starts empty, and its
	// len field bounds the conversion to text.
	PedKcvInfo kcvInfo = new PedKcvInfo(iCheckMode,szCheckBuf);
	PosByteArray rspBuf = new PosByteArray();
	int ret =  mPosSecurityManager.PedGetKcv(KeyType,KeyIdx,kcvInfo,rspBuf);
	// Any non-zero status yields null, so callers test for null rather than reading an int code.
	if(ret == 0)
		return BCDHelper.bcdToString(rspBuf.buffer, 0, rspBuf.len);
	else
		return null;
  }

  //获取MAC
  public   int   PedGetMac(int  KeyIdx,
						   int  DataInLen,
						   byte[]DataIn,
						   byte[]MacOut,
						   int  Mode)
  {
	PosByteArray rspBuf = new PosByteArray(MacOut,MacOut.length);
	// The SDK takes Mode before DataIn, and the MAC is copied into MacOut only on status 0.
	int ret = mPosSecurityManager.PedGetMac(KeyIdx,Mode,DataIn,rspBuf);
	if(ret == 0){
		System.arraycopy(rspBuf.buffer,0,MacOut,0,rspBuf.buffer.length);
	}
	return  ret;
  }

  //dukpt获取MAC
  public   int   PedGetDukptMac( int   GroupIdx,
								 int   DataInLen,
								 byte[]DataIn,
								 byte[]MacOut,
								 byte[]KsnOut,
								 int   Level)
  {
	PosByteArray macBuf = new PosByteArray(MacOut,MacOut.length);
	PosByteArray ksnBuf = new PosByteArray(KsnOut,KsnOut.length);
	// The SDK takes Level right after GroupIdx. The MAC and KSN are copied back together only on
	// status 0.
	int ret = mPosSecurityManager.PedGetMacDukpt(GroupIdx,Level,DataIn,macBuf,ksnBuf);
	if(ret == 0){
		System.arraycopy(macBuf.buffer,0,MacOut,0,macBuf.buffer.length);
		System.arraycopy(ksnBuf.buffer,0,KsnOut,0,ksnBuf.buffer.length);
	}
	return ret;
  }

  // 输pin，当前不支持
  public   int   PedPinBlock(Activity mContext, int   KeyIdx,
							 String  ExpPinLenIn,
							 String Pan,
							 byte[]DataIn,
							 byte  Mode,
							 long  TimeoutMs,
							 byte[]dataout)
  {
	return -1;
  }

  //dukpt方式 输pin，当前不支持
  public  int   PedPinDukptInit(Activity mContext, int   GroupIdx,
								String  ExpPinLenIn,
								String  Pan,
								byte[]DataIn,
								byte[]KsnOut,
								byte[]PinBlockOut,//返回结果的堆栈
								byte  Mode,
								long  TimeoutMs)
  {
	return -1;
  }

//-----接触仪器生成密码块接口---------
  public  int    PedPsamPinBlockInit(byte  ExpPinLenMin,
									byte[]ExpPinLenIn,
									byte  DataInLen,
									byte[]DataIn,
									byte[]pinBlockFmt,//返回结果的堆栈
									byte  ApduInLen,
									byte[]ApduIn,
									byte  Mode,
									long  TimeoutMs  )
  {
	return -1;
  }

  //获取随机数
  public   int   PedGetRandom(int  iLen, byte[]pRnd)
   {
	PosByteArray rspBuf = new PosByteArray(pRnd,pRnd.length);
	// iLen is passed to the SDK, while pRnd's length sizes the wrapper. On status 0 the whole
	// buffer is copied into pRnd.
	int ret = mPosSecurityManager.PedGetRandom(iLen,rspBuf);
	if(ret == 0){
		System.arraycopy(rspBuf.buffer,0,pRnd,0,rspBuf.buffer.length);
	}
	return  ret;
  }

  //加密磁条卡检测
  public   int    PedEncryMagDetect()
  {
	int timeOut = 0;
	return mPosCardManager.detectCard(null,timeOut);
  }

  //加密磁条卡读取
  public  int     PedEncryMagRead(byte[]out)
  {
	  // The second argument 2 matches the fetch type set by PedEncryMagInit. out is the data
	  // buffer, and the result is read back from mSerialNum on a positive return.
	  PosCardInfo info=new PosCardInfo(4, 2, 0,out,null);
	  // getCardInfo is asked for type 4, matching the PosCardInfo.
	  // MagCardGetSingleStripInfo passes 4 for both.
	  int ret = mPosCardManager.getCardInfo(4, info);
	  if (ret > 0) {
		  System.arraycopy(info.mSerialNum,0,out,0,info.mSerialNum.length);
	  }
	  return  ret;
  }

  //加密磁条卡密钥以及读取方式设置
  public  int     PedEncryMagInit(int  keyidx,byte  Mode )
  {
	int type = 4;
	Bundle bundle = new Bundle();
	// Besides fetch type 2, the bundle carries keyidx under the ttkidx key and Mode widened from
	// byte to int, so a Mode byte above 0x7F arrives negative, e.g. (byte)0x80 becomes -128.
	bundle.putInt("magcard-fetch-data-type",2);
	bundle.putInt("magcard-encrypt-data-ttkidx",keyidx);
	bundle.putInt("magcard-encrypt-data-mode",Mode);
	return  mPosCardManager.open(type,bundle);
  }

  public  int    PedVerifyCipherPin( Activity   mContext, int   IccSlot, String  ExpPinLenIn,
									 int   modlen,byte[]mod, int   explen,byte []exp,
									 int   iccrandomlen, byte[]iccrandom,
									 int   Mode, long  TimeoutMs,
									  int lastflag, byte[]IccRespOut)
  {
	// mod, exp and iccrandom are combined into one PedRsaPinKey. The long TimeoutMs is narrowed to
	// int, so 2147483648 ms wraps to -2147483648.
	PedRsaPinKey rsaPinKey = new PedRsaPinKey(mod,exp,iccrandom);
	return mPosSecurityManager.PedVerifyCipherPin(IccSlot,Mode,(int)TimeoutMs,ExpPinLenIn,rsaPinKey );
  }

  public  int  PedVerifyPlainPin(Activity mContext, int  IccSlot,
								 String  ExpPinLenIn,
								 int  Mode,
								 int  TimeoutMs,
								  int lastflag, byte[]IccRespOut)
  {
	// Slot, mode, timeout and the length string go straight to the SDK, whose status is returned
	// unchanged.
	return mPosSecurityManager.PedVerifyPlainPin(IccSlot,Mode,TimeoutMs,ExpPinLenIn );
  }

  public  int     PedWriteKey( int   srcKeyType,
							   int   srcKeyIdx, int   dstKeyType, int   dstKeyIdx, int   algthflag,
							   int   dstKeyLen,byte []bufIn,
							   int   mode,
							   byte []aucCheckBufIn)
  {
	LogUtil.si(getClass(), "PedWriteKey:");
	// Logging reads bufIn.length, so a null bufIn throws NullPointerException here before any key
	// is written.
	LogUtil.si(getClass(), "srcKeyType:"+srcKeyType+" srcKeyIdx:"+srcKeyIdx+" dstKeyType:"+dstKeyType+" dstKeyIdx:"+dstKeyIdx+ " algthflag:"+algthflag+" dstKeyLen:"+dstKeyLen+ " bufIn len:"+bufIn.length);
	LogUtil.si(getClass(), "mode:" +mode);
	if(aucCheckBufIn != null){
		LogUtil.si(getClass(), "aucCheckBufIn:" +BCDHelper.hex2DebugHexString(aucCheckBufIn,aucCheckBufIn.length));
	}
  	byte [] check=null;
  	// Mode 0 sends five zero bytes in place of aucCheckBufIn. Any other mode sends the caller's
  	// buffer as given, even if it is null.
  	if(mode == 0){
  		check=new byte[5];
	}else{
  		check=aucCheckBufIn;
	}

	PedKeyInfo pedKeyInfo = new PedKeyInfo(srcKeyType,srcKeyIdx,dstKeyType,dstKeyIdx,algthflag,dstKeyLen,bufIn);
	PedKcvInfo pedKcvInfo=new PedKcvInfo(mode,check);

	return  mPosSecurityManager.PedWriteKey( pedKeyInfo,pedKcvInfo);
  }

  public  int    PedWriteKey(int dstKeyType, int dstKeyIdx, int srcKeyIdx, byte[]bufIn,  int   mode, byte[]aucCheckBufIn)
  {
	// The source type is fixed at 2 (PED_TMK) with algorithm flag 0, and the key length comes from
	// bufIn itself rather than from a parameter.
	PedKeyInfo pedKeyInfo= new PedKeyInfo(2,srcKeyIdx,dstKeyType,dstKeyIdx,0,bufIn.length,bufIn);

	byte[] ARR = new byte[5];
	PedKcvInfo pedKcvInfo=null;
	// A null check buffer becomes five zero bytes while the caller's mode is kept. The kcv-taking
	// writers below instead switch to mode 0 on null.
	if (aucCheckBufIn != null)
		pedKcvInfo=new PedKcvInfo(mode, aucCheckBufIn);
	else
		pedKcvInfo=new PedKcvInfo(mode, ARR);

	return mPosSecurityManager.PedWriteKey(pedKeyInfo,pedKcvInfo);
  }

public int PedWriteTMK(byte[]bufIn,int keyIdx,int dstKeyLen){
	// The key is written from source type and slot 0 with algorithm flag 0, in mode 0 with five
	// zero check bytes.
	int srcKeyType=0;
	int srcKeyIdx=0;
	int dstKeyType=PED_TMK;
	int mode = 0;
	byte[] check=new byte[5];

	PedKeyInfo pedKeyInfo = new PedKeyInfo(srcKeyType,srcKeyIdx,dstKeyType,keyIdx,0,dstKeyLen,bufIn);
	PedKcvInfo pedKcvInfo=new PedKcvInfo(mode,check);
	// Both info objects are logged at error level through toString before the write.
	LogUtil.se(getClass(),"PedWriteTMK PedKeyInfo = " +pedKeyInfo.toString());
	LogUtil.se(getClass(),"PedWriteTMK PedKcvInfo = " +pedKcvInfo.toString());
	return  mPosSecurityManager.PedWriteKey( pedKeyInfo,pedKcvInfo);
}

public int PedWriteTMKSM4(byte[]bufIn,int keyIdx,int dstKeyLen){
	// Differs from the three-argument PedWriteTMK only in algthflag 32 (PED_SM4).
	int algthflag = 32;
	int srcKeyType=0;
	int srcKeyIdx=0;
	int dstKeyType=PED_TMK;
	int mode = 0;
	byte[] check=new byte[5];

	PedKeyInfo pedKeyInfo = new PedKeyInfo(srcKeyType,srcKeyIdx,dstKeyType,keyIdx,algthflag,dstKeyLen,bufIn);
	PedKcvInfo pedKcvInfo=new PedKcvInfo(mode,check);

	return  mPosSecurityManager.PedWriteKey( pedKeyInfo,pedKcvInfo);
}

	public int PedWriteTMKByTlk(byte[]bufIn,int keyIdx,int dstKeyLen,byte[] kcv){
		// The TMK is sourced from PED_TLK slot 1. With a kcv, mode 1 sends it as the check buffer.
		// With null, mode 0 and five zero bytes are used, and every kcv-taking writer below
		// repeats this switch.
		int srcKeyType=PED_TLK;
		int srcKeyIdx=1;
		int dstKeyType=PED_TMK;
		int mode = 1;
		byte[] check;

		if(kcv == null){
			LogUtil.se(getClass(),"PedWriteTMK 不校验 kcv");
			LogUtil.se(getClass(),"PedWriteTMK Uncalibrated KCV");
			mode = 0;
			check=new byte[5];
		}
		else{
			LogUtil.se(getClass(),"PedWriteTMK 校验 kcv");
			LogUtil.se(getClass(),"PedWriteTMK Check KCV");
			check=kcv;
		}

		PedKeyInfo pedKeyInfo = new PedKeyInfo(srcKeyType,srcKeyIdx,dstKeyType,keyIdx,0,dstKeyLen,bufIn);
		PedKcvInfo pedKcvInfo=new PedKcvInfo(mode,check);

		return  mPosSecurityManager.PedWriteKey( pedKeyInfo,pedKcvInfo);
	}


public int PedWriteTMK(byte[]bufIn,int keyIdx,int dstKeyLen,byte[] kcv){
	// algthflag is 0 whether dstKeyLen is 8 or not, and the key is sourced from PED_TMK slot 64.
	int algthflag = dstKeyLen==8?0:0;
	int srcKeyType=PED_TMK;
	int srcKeyIdx=64;
	int dstKeyType=PED_TMK;
	int mode = 1;
	byte[] check;

	if(kcv == null){
		LogUtil.se(getClass(),"PedWriteTMK 不校验 kcv");
		LogUtil.se(getClass(),"PedWriteTMK Uncalibrated KCV");
		mode = 0;
		check=new byte[5];
	}
	else{
		LogUtil.se(getClass(),"PedWriteTMK 校验 kcv");
		LogUtil.se(getClass(),"PedWriteTMK Check KCV");
		check=kcv;
	}

	PedKeyInfo pedKeyInfo = new PedKeyInfo(srcKeyType,srcKeyIdx,dstKeyType,keyIdx,algthflag,dstKeyLen,bufIn);
	PedKcvInfo pedKcvInfo=new PedKcvInfo(mode,check);
	LogUtil.si(getClass(),"[pedKeyInfo] = " +pedKeyInfo.toString());
	LogUtil.si(getClass(),"[pedKcvInfo] = " +pedKcvInfo.toString());
	// The SDK status is logged and returned unchanged.
	int ret = mPosSecurityManager.PedWriteKey( pedKeyInfo,pedKcvInfo);
	LogUtil.si(getClass(),"[PedWriteTMK] = " +ret);
	return  ret;
}

	public int PedWriteTMKSM4(byte[]bufIn,int keyIdx,int dstKeyLen,byte[] kcv){
		// This SM4 overload is sourced from PED_TLK slot 1, as in PedWriteTMKByTlk, not from TMK
		// slot 64 like the four-argument PedWriteTMK.
		int algthflag = 32;
		int srcKeyType=PED_TLK;
		int srcKeyIdx=1;
		int dstKeyType=PED_TMK;
		// The mode starts at 1 and drops to 0 only for a null kcv.
		int mode = 1;

		byte[] check;

		if(kcv == null){
			LogUtil.se(getClass(),"PedWriteTMK 不校验 kcv");
			LogUtil.se(getClass(),"PedWriteTMK Uncalibrated KCV");
			mode = 0;
			check=new byte[5];
		}
		else{
			LogUtil.se(getClass(),"PedWriteTMK 校验 kcv");
			LogUtil.se(getClass(),"PedWriteTMK Check KCV");
			check=kcv;
		}

		PedKeyInfo pedKeyInfo = new PedKeyInfo(srcKeyType,srcKeyIdx,dstKeyType,keyIdx,algthflag,dstKeyLen,bufIn);
		PedKcvInfo pedKcvInfo=new PedKcvInfo(mode,check);

		return  mPosSecurityManager.PedWriteKey( pedKeyInfo,pedKcvInfo);
	}

	public int PedWriteTPK(int tmkIdx,byte[] bufIn,int dstKeyLen, byte[] kcv){

		int srcKeyType=PED_TMK;
		int dstKeyType=PED_TPK;
		// The TPK slot is fixed at 1, and tmkIdx selects the source TMK.
		int dstKeyIdx=1;
		int mode = 1;
		byte[] check;

		if(kcv == null){
			LogUtil.se(getClass(),"PedWriteTPK 不校验 kcv");
			LogUtil.se(getClass(),"PedWriteTPK Uncalibrated KCV");
			mode = 0;
			check=new byte[5];
		}
		else{
			LogUtil.se(getClass(),"PedWriteTPK 校验 kcv");
			LogUtil.se(getClass(),"PedWriteTPK Check KCV");
			check=kcv;
		}

		PedKeyInfo pedKeyInfo = new PedKeyInfo(srcKeyType,tmkIdx,dstKeyType,dstKeyIdx,0,dstKeyLen,bufIn);
		PedKcvInfo pedKcvInfo=new PedKcvInfo(mode,check);
		// Before the checked TPK write, the same bufIn is also written as a TDK at PIN_KEY_INDEX
		// (10), under tmkIdx. The result of that side write is discarded.
		PedWriteTDKByIndex(tmkIdx,PIN_KEY_INDEX,bufIn,dstKeyLen);
		return  mPosSecurityManager.PedWriteKey( pedKeyInfo,pedKcvInfo);
	}

	public int PedWriteTPK(int tmkIdx,int keyid,byte[] bufIn,int dstKeyLen, byte[] kcv){
		// The TPK goes to keyid and its TDK copy to keyid + 1 under the same TMK, e.g. keyid 3
		// puts the TPK in slot 3 and the TDK in slot 4. PedWriteTAK and PedWriteTRK given the same
		// tmkIdx and keyid put their copies in that same TDK slot.
		int algthflag = dstKeyLen==8?0:0;
		int srcKeyType=PED_TMK;
		int dstKeyType=PED_TPK;
		int dstKeyIdx=keyid;
		int mode = 1;
		byte[] check;
		if(kcv == null){
			LogUtil.se(getClass(),"PedWriteTPK 不校验 kcv");
			LogUtil.se(getClass(),"PedWriteTPK Uncalibrated kcv");
			mode = 0;
			check=new byte[5];
		}
		else{
			LogUtil.se(getClass(),"PedWriteTPK 校验 kcv");
			LogUtil.se(getClass(),"PedWriteTPK Check KCV");
			check=kcv;
		}

		PedKeyInfo pedKeyInfo = new PedKeyInfo(srcKeyType,tmkIdx,dstKeyType,dstKeyIdx,algthflag,dstKeyLen,bufIn);
		PedKcvInfo pedKcvInfo=new PedKcvInfo(mode,check);
		LogUtil.si(getClass(),"[pedKeyInfo] = " +pedKeyInfo.toString());
		LogUtil.si(getClass(),"[pedKcvInfo] = " +pedKcvInfo.toString());
		// The TDK copy is written first and its status is dropped, so the caller sees only the TPK
		// write's result.
		PedWriteTDKByIndex(tmkIdx,keyid+1,bufIn,dstKeyLen);
		return  mPosSecurityManager.PedWriteKey( pedKeyInfo,pedKcvInfo);
	}

	public int PedWriteTPKSM4(int tmkIdx,int keyid,byte[] bufIn,int dstKeyLen, byte[] kcv){
		int algthflag = 32;
		int srcKeyType=PED_TMK;
		int dstKeyType=PED_TPK;
		int dstKeyIdx=keyid;
		int mode = 1;
		byte[] check;

		if(kcv == null){
			LogUtil.se(getClass(),"PedWriteTPK 不校验 kcv");
			LogUtil.se(getClass(),"PedWriteTPK Uncalibrated kcv");
			mode = 0;
			check=new byte[5];
		}
		else{
			LogUtil.se(getClass(),"PedWriteTPK 校验 kcv");
			LogUtil.se(getClass(),"PedWriteTPK check kcv");
			check=kcv;
		}

		PedKeyInfo pedKeyInfo = new PedKeyInfo(srcKeyType,tmkIdx,dstKeyType,dstKeyIdx,algthflag,dstKeyLen,bufIn);
		PedKcvInfo pedKcvInfo=new PedKcvInfo(mode,check);
		// Both the TPK and its TDK copy at keyid + 1 are written with algthflag 32.
		PedWriteTDKByIndexSM4(tmkIdx,keyid+1,bufIn,dstKeyLen);
		return  mPosSecurityManager.PedWriteKey( pedKeyInfo,pedKcvInfo);
	}

	public int PedWriteTAK(int tmkIdx,byte[] bufIn,int dstKeyLen, byte[] kcv){

		int srcKeyType=PED_TMK;
		int dstKeyType=PED_TAK;
		// The TAK slot is fixed at 2 under tmkIdx, next to the TPK's fixed slot 1 in the
		// four-argument PedWriteTPK.
		int dstKeyIdx=2;
		int mode = 1;
		byte[] check;

		if(kcv == null){
			LogUtil.se(getClass(),"PedWriteTAK 不校验 kcv");
			LogUtil.se(getClass(),"PedWriteTAK Uncalibrated kcv");
			mode = 0;
			check=new byte[5];
		}
		else{
			LogUtil.se(getClass(),"PedWriteTAK 校验 kcv");
			LogUtil.se(getClass(),"PedWriteTAK check kcv");
			check=kcv;
		}

		PedKeyInfo pedKeyInfo = new PedKeyInfo(srcKeyType,tmkIdx,dstKeyType,dstKeyIdx,0,dstKeyLen,bufIn);
		PedKcvInfo pedKcvInfo=new PedKcvInfo(mode,check);
		// The TDK copy goes to MAC_KEY_INDEX (11) under tmkIdx.
		PedWriteTDKByIndex(tmkIdx,MAC_KEY_INDEX,bufIn,dstKeyLen);
		return  mPosSecurityManager.PedWriteKey( pedKeyInfo,pedKcvInfo);
	}

	public int PedWriteTAK(int tmkIdx,int keyid,byte[] bufIn,int dstKeyLen, byte[] kcv){

		int algthflag = dstKeyLen==8?0:0;
		int srcKeyType=PED_TMK;
		int dstKeyType=PED_TAK;
		int dstKeyIdx=keyid;
		int mode = 1;
		byte[] check;

		if(kcv == null){
			LogUtil.se(getClass(),"PedWriteTAK 不校验 kcv");
			LogUtil.se(getClass(),"PedWriteTAK Uncalibrated kcv");
			mode = 0;
			check=new byte[5];
		}
		else{
			LogUtil.se(getClass(),"PedWriteTAK 校验 kcv");
			LogUtil.se(getClass(),"PedWriteTAK check kcv");
			check=kcv;
		}

		PedKeyInfo pedKeyInfo = new PedKeyInfo(srcKeyType,tmkIdx,dstKeyType,dstKeyIdx,algthflag,dstKeyLen,bufIn);
		PedKcvInfo pedKcvInfo=new PedKcvInfo(mode,check);
		LogUtil.si(getClass(),"[pedKeyInfo] = " +pedKeyInfo.toString());
		LogUtil.si(getClass(),"[pedKcvInfo] = " +pedKcvInfo.toString());
		// As in PedWriteTPK, the TDK copy goes to keyid + 1 first and its status is dropped.
		PedWriteTDKByIndex(tmkIdx,keyid+1,bufIn,dstKeyLen);
		return  mPosSecurityManager.PedWriteKey( pedKeyInfo,pedKcvInfo);
	}

	public int PedWriteTAKSM4(int tmkIdx,int keyid,byte[] bufIn,int dstKeyLen, byte[] kcv){
		int algthflag = 32;
		int srcKeyType=PED_TMK;
		int dstKeyType=PED_TAK;
		int dstKeyIdx=keyid;
		int mode = 1;
		byte[] check;

		if(kcv == null){
			LogUtil.se(getClass(),"PedWriteTAK 不校验 kcv");
			LogUtil.se(getClass(),"PedWriteTAK Uncalibrated kcv");
			mode = 0;
			check=new byte[5];
		}
		else{
			LogUtil.se(getClass(),"PedWriteTAK 校验 kcv");
			LogUtil.se(getClass(),"PedWriteTAK check kcv");
			check=kcv;
		}

		PedKeyInfo pedKeyInfo = new PedKeyInfo(srcKeyType,tmkIdx,dstKeyType,dstKeyIdx,algthflag,dstKeyLen,bufIn);
		PedKcvInfo pedKcvInfo=new PedKcvInfo(mode,check);
		// The SM4 TDK copy at keyid + 1 is written before the TAK, and its status is dropped.
		PedWriteTDKByIndexSM4(tmkIdx,keyid+1,bufIn,dstKeyLen);
		return  mPosSecurityManager.PedWriteKey( pedKeyInfo,pedKcvInfo);
	}

	public int PedWriteTAKNotDecrpt(byte[]bufIn,int dstKeyLen){
	// Here the check array stays null in mode 0, while the other mode-0 writers pass five zero
	// bytes. The TAK goes to slot 2 from source type and slot 0.
	byte[] check=null;
	int algthflag = dstKeyLen==8?0:0;
	int srcKeyType=0;
	int srcKeyIdx=0;
	int dstKeyType=PED_TAK;
	int dstKeyIdx=2;
	int mode = 0;

	PedKeyInfo pedKeyInfo = new PedKeyInfo(srcKeyType,srcKeyIdx,dstKeyType,dstKeyIdx,algthflag,dstKeyLen,bufIn);
	PedKcvInfo pedKcvInfo=new PedKcvInfo(mode,check);

	return  mPosSecurityManager.PedWriteKey( pedKeyInfo,pedKcvInfo);
}

	public int PedWriteTAK_NotCheck(int tmkIdx,byte[] bufIn,int dstKeyLen){

		// Writes the TAK to slot 2 under tmkIdx in mode 0 and makes no TDK copy, unlike the
		// four-argument PedWriteTAK.
		int srcKeyType=PED_TMK;
		int dstKeyType=PED_TAK;
		int dstKeyIdx=2;
		int mode = 0;
		byte[] check = new byte[5];

		PedKeyInfo pedKeyInfo = new PedKeyInfo(srcKeyType,tmkIdx,dstKeyType,dstKeyIdx,0,dstKeyLen,bufIn);
		PedKcvInfo pedKcvInfo=new PedKcvInfo(mode,check);

		return  mPosSecurityManager.PedWriteKey( pedKeyInfo,pedKcvInfo);
	}

	public int PedWriteTDK(int index,byte[] bufIn,int dstKeyLen){

		// Source type and slot are 0, and the TDK lands in the caller's index in mode 0.
		int srcKeyType=0;
		int srcKeyIdx=0;
		int dstKeyType=PED_TDK;
		int dstKeyIdx=index;
		int mode = 0;
		byte[] check=new byte[5];

		PedKeyInfo pedKeyInfo = new PedKeyInfo(srcKeyType,srcKeyIdx,dstKeyType,dstKeyIdx,0,dstKeyLen,bufIn);
		PedKcvInfo pedKcvInfo=new PedKcvInfo(mode,check);

		return  mPosSecurityManager.PedWriteKey( pedKeyInfo,pedKcvInfo);
	}

	public int PedWriteSM4(int index,byte[] bufIn,int dstKeyLen){
		// Same as PedWriteTDK except for algthflag 32.
		int algthflag = 32;
		int srcKeyType=0;
		int srcKeyIdx=0;
		int dstKeyType=PED_TDK;
		int dstKeyIdx=index;
		int mode = 0;
		byte[] check=new byte[5];

		PedKeyInfo pedKeyInfo = new PedKeyInfo(srcKeyType,srcKeyIdx,dstKeyType,dstKeyIdx,algthflag,dstKeyLen,bufIn);
		PedKcvInfo pedKcvInfo=new PedKcvInfo(mode,check);

		return  mPosSecurityManager.PedWriteKey( pedKeyInfo,pedKcvInfo);
	}

	public int PedWriteTDKByIndex(int index,byte[] bufIn,int dstKeyLen){

		int srcKeyType=PED_TMK;
		// The source is always TMK slot 1. The four-argument PedWriteTRK uses this overload for
		// its TRACK_KEY_INDEX copy.
		int srcKeyIdx=1;
		int dstKeyType=PED_TDK;
		int dstKeyIdx=index;
		int mode = 0;
		byte[] check=new byte[5];

		PedKeyInfo pedKeyInfo = new PedKeyInfo(srcKeyType,srcKeyIdx,dstKeyType,dstKeyIdx,0,dstKeyLen,bufIn);
		PedKcvInfo pedKcvInfo=new PedKcvInfo(mode,check);

		return  mPosSecurityManager.PedWriteKey( pedKeyInfo,pedKcvInfo);
	}

	public int PedWriteTDKByIndex(int mkid,int index,byte[] bufIn,int dstKeyLen){

		int srcKeyType=PED_TMK;
		// The four-argument TPK and TAK writers and the keyid-taking TPK, TAK and TRK writers call
		// this, passing their tmkIdx as mkid.
		int srcKeyIdx=mkid;
		int dstKeyType=PED_TDK;
		int dstKeyIdx=index;
		int mode = 0;
		byte[] check=new byte[5];

		PedKeyInfo pedKeyInfo = new PedKeyInfo(srcKeyType,srcKeyIdx,dstKeyType,dstKeyIdx,0,dstKeyLen,bufIn);
		PedKcvInfo pedKcvInfo=new PedKcvInfo(mode,check);

		return  mPosSecurityManager.PedWriteKey( pedKeyInfo,pedKcvInfo);
	}

	public int PedWriteTDKByIndexSM4(int mkid,int index,byte[] bufIn,int dstKeyLen){
		// SM4 counterpart used by PedWriteTPKSM4, PedWriteTAKSM4 and PedWriteTRKSM4 for their
		// keyid + 1 copies.
		int algthflag = 32;
		int srcKeyType=PED_TMK;
		int srcKeyIdx=mkid;
		int dstKeyType=PED_TDK;
		int dstKeyIdx=index;
		int mode = 0;
		byte[] check=new byte[5];

		PedKeyInfo pedKeyInfo = new PedKeyInfo(srcKeyType,srcKeyIdx,dstKeyType,dstKeyIdx,algthflag,dstKeyLen,bufIn);
		PedKcvInfo pedKcvInfo=new PedKcvInfo(mode,check);

		return  mPosSecurityManager.PedWriteKey( pedKeyInfo,pedKcvInfo);
	}

	public int PedWriteProtectKeyWithoutKcv(byte[] bufIn,int dstkeyLen){
	byte[] check=null;
	int algthflag = dstkeyLen==8?0:0;
	int srcKeyType=0;
	int srcKeyIdx=0;
	int dstKeyType=PED_TDK;
	// Fixed TDK slot 9 from source type and slot 0, in mode 0 with five zero check bytes.
	int dstKeyIdx=PROTECTKEYINDEX;
	int mode = 0;
	check=new byte[5];
	PedKeyInfo pedKeyInfo = new PedKeyInfo(srcKeyType,srcKeyIdx,dstKeyType,dstKeyIdx,algthflag,dstkeyLen,bufIn);
	PedKcvInfo pedKcvInfo=new PedKcvInfo(mode,check);
    return    mPosSecurityManager.PedWriteKey( pedKeyInfo,pedKcvInfo);
}

	public int PedWriteTmpKeyWithoutKcv(byte[] bufIn,int dstkeyLen) {
		byte[] check=null;
		int algthflag = dstkeyLen==8?0:0;
		int srcKeyType=0;
		int srcKeyIdx=0;
		int dstKeyType=PED_TDK;
		// Slot 12 is also TRACK_KEY_INDEX, where the four-argument PedWriteTRK puts its TDK copy,
		// so both writers target this TDK slot.
		int dstKeyIdx=TMPKEYINDEX;
		int mode = 0;
		check=new byte[5];
		PedKeyInfo pedKeyInfo = new PedKeyInfo(srcKeyType,srcKeyIdx,dstKeyType,dstKeyIdx,algthflag,dstkeyLen,bufIn);
		PedKcvInfo pedKcvInfo=new PedKcvInfo(mode,check);
		return    mPosSecurityManager.PedWriteKey( pedKeyInfo,pedKcvInfo);
	}

	public int PedWriteTEK(byte[]bufIn,int dstKeyLen){
		byte[] check=null;
		int algthflag = 0;
		int srcKeyType=0;
		int srcKeyIdx=0;
		int dstKeyType=PED_TEK;
		// The TEK goes to slot 4 of type PED_TEK from source type and slot 0.
		int dstKeyIdx=4;
		int mode = 0;
		check=new byte[5];

		PedKeyInfo pedKeyInfo = new PedKeyInfo(srcKeyType,srcKeyIdx,dstKeyType,dstKeyIdx,algthflag,dstKeyLen,bufIn);
		PedKcvInfo pedKcvInfo=new PedKcvInfo(mode,check);

		return  mPosSecurityManager.PedWriteKey( pedKeyInfo,pedKcvInfo);
	}

	public int PedWriteTTK(byte[]bufIn,int dstKeyLen){
		byte[] check=null;
		int algthflag = 0;
		int srcKeyType=0;
		int srcKeyIdx=0;
		// Type PED_TTK (9) at slot 5, in mode 0 with five zero check bytes.
		int dstKeyType=PED_TTK;
		int dstKeyIdx=5;
		int mode = 0;
		check=new byte[5];

		PedKeyInfo pedKeyInfo = new PedKeyInfo(srcKeyType,srcKeyIdx,dstKeyType,dstKeyIdx,algthflag,dstKeyLen,bufIn);
		PedKcvInfo pedKcvInfo=new PedKcvInfo(mode,check);

		return  mPosSecurityManager.PedWriteKey( pedKeyInfo,pedKcvInfo);
	}

	public int PedWriteTRK(int tmkIdx,byte[] bufIn,int dstKeyLen, byte[] kcv){

		int srcKeyType=PED_TMK;
		// Written as type PED_TEK at slot 6. PedWriteTEK uses slot 4 and PedWriteTAK_NEW slot 8 of
		// the same type.
		int dstKeyType=PED_TEK;
		int dstKeyIdx=6;
		int mode = 1;
		byte[] check;

		if(kcv == null){
			LogUtil.se(getClass(),"PedWriteTRK 不校验 kcv");
			LogUtil.se(getClass(),"PedWriteTRK Uncalibrated kcv");
			mode = 0;
			check=new byte[5];
		}
		else{
			LogUtil.se(getClass(),"PedWriteTRK 校验 kcv");
			LogUtil.se(getClass(),"PedWriteTRK check kcv");
			check=kcv;
		}

		PedKeyInfo pedKeyInfo = new PedKeyInfo(srcKeyType,tmkIdx,dstKeyType,dstKeyIdx,0,dstKeyLen,bufIn);
		PedKcvInfo pedKcvInfo=new PedKcvInfo(mode,check);
		// This copy uses the single-index overload, so it is sourced from TMK slot 1 whatever
		// tmkIdx is. Its status is dropped.
		PedWriteTDKByIndex(TRACK_KEY_INDEX,bufIn,dstKeyLen);
		return  mPosSecurityManager.PedWriteKey( pedKeyInfo,pedKcvInfo);
	}

	public int PedWriteTRK(int tmkIdx,int keyid,byte[] bufIn,int dstKeyLen, byte[] kcv){

		int algthflag = dstKeyLen==8?0:0;
		int srcKeyType=PED_TMK;
		int dstKeyType=PED_TEK;
		int dstKeyIdx=keyid;
		int mode = 1;
		byte[] check;

		if(kcv == null){
			LogUtil.se(getClass(),"PedWriteTRK 不校验 kcv");
			LogUtil.se(getClass(),"PedWriteTRK Uncalibrated kcv");
			mode = 0;
			check=new byte[5];
		}
		else{
			LogUtil.se(getClass(),"PedWriteTRK 校验 kcv");
			LogUtil.se(getClass(),"PedWriteTRK check kcv");
			check=kcv;
		}

		PedKeyInfo pedKeyInfo = new PedKeyInfo(srcKeyType,tmkIdx,dstKeyType,dstKeyIdx,algthflag,dstKeyLen,bufIn);
		PedKcvInfo pedKcvInfo=new PedKcvInfo(mode,check);
		LogUtil.si(getClass(),"[pedKeyInfo] = " +pedKeyInfo.toString());
		LogUtil.si(getClass(),"[pedKcvInfo] = " +pedKcvInfo.toString());
		// The TDK copy at keyid + 1 uses tmkIdx as its source and is written before the main key,
		// with its status dropped.
		PedWriteTDKByIndex(tmkIdx,keyid+1,bufIn,dstKeyLen);
		return  mPosSecurityManager.PedWriteKey( pedKeyInfo,pedKcvInfo);
	}

	public int PedWriteTRKSM4(int tmkIdx,int keyid,byte[] bufIn,int dstKeyLen, byte[] kcv){
		int algthflag = 32;
		int srcKeyType=PED_TMK;
		int dstKeyType=PED_TEK;
		int dstKeyIdx=keyid;
		int mode = 1;
		byte[] check;

		if(kcv == null){
			LogUtil.se(getClass(),"PedWriteTRK 不校验 kcv");
			LogUtil.se(getClass(),"PedWriteTRK Uncalibrated kcv");
			mode = 0;
			check=new byte[5];
		}
		else{
			LogUtil.se(getClass(),"PedWriteTRK 校验 kcv");
			LogUtil.se(getClass(),"PedWriteTRK check kcv");
			check=kcv;
		}

		PedKeyInfo pedKeyInfo = new PedKeyInfo(srcKeyType,tmkIdx,dstKeyType,dstKeyIdx,algthflag,dstKeyLen,bufIn);
		PedKcvInfo pedKcvInfo=new PedKcvInfo(mode,check);
		PedWriteTDKByIndexSM4(tmkIdx,keyid+1,bufIn,dstKeyLen);
		return  mPosSecurityManager.PedWriteKey( pedKeyInfo,pedKcvInfo);
	}

	public int PedWriteTAK_NEW(int tmkIdx,byte[] bufIn,int dstKeyLen, byte[] kcv){
	byte[] check=null;
	int algthflag = dstKeyLen==8?0:0;
	int srcKeyType=PED_TMK;
	int srcKeyIdx=tmkIdx;
	// The destination type is PED_TEK, slot 8, under tmkIdx, in mode 0 with no TDK copy.
	int dstKeyType=PED_TEK;
	int dstKeyIdx=8;
	int mode = 0;
	check=new byte[5];
	PedKeyInfo pedKeyInfo = new PedKeyInfo(srcKeyType,srcKeyIdx,dstKeyType,dstKeyIdx,algthflag,dstKeyLen,bufIn);
	PedKcvInfo pedKcvInfo=new PedKcvInfo(mode,check);
    return    mPosSecurityManager.PedWriteKey( pedKeyInfo,pedKcvInfo);
}

  public  int   PedWriteKeyVar( int   KeyType,
								   int   SrcKeyIdx,  int   DstKeyIdx, int XorVarInLen, byte[]XorVarIn, int iCheckMode, int iDataLen,byte[] szCheckBuf)
  {

	// The SDK call receives the key type, the source index and the XOR variant bytes, and its
	// status is returned as-is.
	return  mPosSecurityManager.PedWriteKeyVar(  KeyType,  SrcKeyIdx,  XorVarIn);
  }

  public int PedWriteTIK(int GroupIdx, int SrcKeyIdx, int KeyLen, byte[]KeyValueIn,byte[]KsnIn, int iCheckMode, int iDataLen,byte[] szCheckBuf){
  	// iCheckMode and szCheckBuf form the KCV request. Group, source index, length, key value and
  	// KSN go to the SDK unchanged.
  	PedKcvInfo pedKcvInfo=new PedKcvInfo(iCheckMode,szCheckBuf);

  	return mPosSecurityManager.PedWriteTIK(  GroupIdx,  SrcKeyIdx, KeyLen, KeyValueIn, KsnIn,  pedKcvInfo);
  }

public int PedSetIntervaltime(int ms){
	// The same ms value fills both interval arguments of the SDK call.
	return mPosSecurityManager.PedSetIntervalTime(ms,ms);
}

@SuppressLint("NewApi")
public int GetVer(byte[] bpVer){
	int ret = -1;
	String spVerion = mPosAccessoryManager.getSdkVersion();
	// This throws if getSdkVersion returns null, and the copy throws if bpVer is shorter than the
	// BCD result. The method returns 0 after a successful copy, and -1 otherwise.
	if (!spVerion.isEmpty()) {
		byte[] tempVer = BCDHelper.StrToBCD(spVerion);
		System.arraycopy(tempVer,0,bpVer,0,tempVer.length);
		ret = 0;
	}
	return ret;
}

public String GetVer(){
	// Returns the SDK string unconverted, while the byte[] overload returns it in BCD form.
	return mPosAccessoryManager.getSdkVersion();
}
public int SysSelfCheck(int dev){
	return mPosSecurityManager.SysHwSelfCheck(dev);
}
public int SysActSecurity(byte[] pResult){
	int ret = -1;
	PosByteArray rspBuf = new PosByteArray(pResult,pResult.length);
	if(ret == 0){
		System.arraycopy(rspBuf.buffer,0,pResult,0,rspBuf.buffer.length);
	}
	return ret;
}
public int SysSensorCheck(byte[] pResult){
	int ret = -1;
	PosByteArray rspBuf = new PosByteArray(pResult,pResult.length);
	if(ret == 0){
		System.arraycopy(rspBuf.buffer,0,pResult,0,rspBuf.buffer.length);
	}
	return ret;
}

public int SysSetDateTime(byte[]time){
	// The setDateTime outcome is not inspected, and 0 is returned whenever the call comes back
	// without throwing.
	mPosAccessoryManager.setDateTime(time);
	return 0;
}

public PosByteArray getRandom(int len) {
	// Allocates an empty PosByteArray and returns it after the SDK call. Unlike PedGetRandom, the
	// call's status code is not passed on.
	PosByteArray randoms = new PosByteArray();
	mPosSecurityManager.PedGetRandom(len,randoms);
	return randoms;
}
}
