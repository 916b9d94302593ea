/*
 * Exposes the card transaction service to page scripts and callers. startTransfer clears and fills
 * the shared GlobalTransData singleton from the input intent, registers the listener with
 * PbocCallbackHandler, then closes the card manager and sends the magnetic-card init command
 * through comService. Later chip-flow steps post message codes to PbocAppActivity's handler, and
 * most refuse to run unless the shared CardType is 259 or 260. Parameter methods either convert
 * hex strings to BCD for LoadParamManage or pass SDK objects to PosEmvCoreManager. When
 * ServiceManager reports oversea card support, they also update the kernel-side loader.
 */
package com.tormerix.services;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.tormerix.aidl.OnPBOCListener;
import com.tormerix.base.application.BaseService;
import com.tormerix.define.InputPBOCInitData;
import com.tormerix.log.LogUtil;
import com.tormerix.pboc.PbocAppActivity;
import com.tormerix.pboc.PbocCallbackHandler;
import com.tormerix.pboc.QPbocActivity;
import com.tormerix.pboc.comService;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.BCDASCII;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.LoadParamManage;
import com.tormerix.utils.Timestamp;
import com.bw.jni.KernelApp;
import com.bw.jni.LoadParam;
import com.bw.jni.PiccParam;
import com.pos.sdk.card.PosCardManager;
import com.pos.sdk.emvcore.PosEmvAppList;
import com.pos.sdk.emvcore.PosEmvCapk;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.emvcore.PosEmvParam;
import com.pos.sdk.emvcore.PosTermInfo;

public class PBOCBinder extends BaseService {

	/**
	 * Singletons are captured once at construction, so every call on this binder works on the same
	 * shared flow objects.
	 */
	private PbocAppActivity pboc = PbocAppActivity.getInstance();
	private QPbocActivity qpboc = QPbocActivity.getInstance();
	private comService comSvc = comService.getInstance();
	private GlobalTransData mApp = GlobalTransData.getInstance();
	/**
	 * Set by startTransfer when no positive amount was given; setAmount posts message 3 only while
	 * this is true.
	 */
	private boolean NeedGoTo = false;
	private int cardtype;
	
	/**
	 * Starts at -1 and changes only through setLastErrCode; getLastErrorCode returns whatever was
	 * last stored.
	 */
	public int lastErrCode = -1;
	
	public PBOCBinder(Context context){
		LogUtil.se(getClass(),"获取一次PBOC_SERVICE！！！");
		LogUtil.se(getClass(),"Get a PBOC_SERVICE!!!");
		// Keeps the context in the field inherited from BaseService.
		androidContext = context;
	}
 	
	@JavascriptInterface
	@SuppressLint("NewApi")
	public void startTransfer(int pbocType, Intent intent,
			OnPBOCListener listener) throws Exception {
		validateNull(intent,"intent");
		validateNull(listener,"listener");
		// Marks the transaction start; stopTransfer pairs it with AppUtil.TransEnd.
		AppUtil.TransStart();
		LogUtil.clearIcData();
		InputPBOCInitData init = new InputPBOCInitData(intent);
		LogUtil.si(getClass(), ">>PBOC开始金额为 " + init.getAmount());
		LogUtil.si(getClass(), ">>The PBOC started the amount is " + init.getAmount());
		// Clears vData before the new amount and time are written, so fields from a previous
		// transaction do not carry over.
		GlobalTransData.getInstance().vData.Clear();
		// The amount is kept as a decimal string, so 1500 becomes "1500".
		GlobalTransData.getInstance().vData.amt = String.valueOf(init.getAmount());
		GlobalTransData.getInstance().vData.time = Timestamp.GetTimesTamp();

		GlobalTransData.getInstance().SearchCardTimeout = init.getTimeout();
		GlobalTransData.getInstance().ifQSupport = init.isQPBOCSupport();
		GlobalTransData.getInstance().ifEMV_LOAD_SPEC = init.isEMV_LOAD_SPEC();
		GlobalTransData.getInstance().ifEMV_LOAD_UNSPEC = init.isEMV_LOAD_UNSPEC();

		LogUtil.si(getClass(), ">>寻卡超时时间为 "+GlobalTransData.getInstance().SearchCardTimeout);
		LogUtil.si(getClass(), ">>The finder time timeout is "+GlobalTransData.getInstance().SearchCardTimeout);
		LogUtil.si(getClass(), ">>是否支持QPBOC为 "+GlobalTransData.getInstance().ifQSupport);
		LogUtil.si(getClass(), ">>Whether or not the QPBOC is supported "+GlobalTransData.getInstance().ifQSupport);
		LogUtil.si(getClass(), ">>是否为指定账户圈存交易 "+GlobalTransData.getInstance().ifEMV_LOAD_SPEC);
		LogUtil.si(getClass(), ">>Whether to trade for the specified account ring "+GlobalTransData.getInstance().ifEMV_LOAD_SPEC);
		LogUtil.si(getClass(), ">>是否为非指定账户圈存交易 "+GlobalTransData.getInstance().ifEMV_LOAD_UNSPEC);
		LogUtil.si(getClass(), ">>Whether to store transactions for non-specified accounts "+GlobalTransData.getInstance().ifEMV_LOAD_UNSPEC);

		// Callbacks for this flow go to this listener until refreshListener replaces it.
		PbocCallbackHandler.getInstence().initCallBack(listener);
		qpboc.setPosApplication(mApp);

		mApp.mCurrTran.setType(pbocType);
		mApp.mCurrTran.setAmt(String.valueOf(init.getAmount()));
		mApp.mCurrTran.setOtherAmt(String.valueOf(init.getOtherAmount()));
		mApp.mCurrTran.setCardDevice(init);
		mApp.mCurrTran.setbSupportEc(init.isECSupport());
		// The EC business flag takes the same value as EC support.
		mApp.mCurrTran.setbEcBusiness(init.isECSupport());
		mApp.mCurrTran.setbForceOnline(init.isPBOCForceOnline());
		LogUtil.si(getClass(), ">>是否支持EC交易 " + init.isECSupport());
		LogUtil.si(getClass(), ">>Whether to support EC transaction " + init.isECSupport());
		
		LogUtil.si(getClass(), "PBOC开始金额为 " + mApp.mCurrTran.getAmt());
		LogUtil.si(getClass(), "PBOC开始其他金额为 " + mApp.mCurrTran.getOtherAmt());
		LogUtil.si(getClass(), "The PBOC started the amount "	+ mApp.mCurrTran.getAmt());

		// Without a positive amount the flow waits for setAmount before continuing
		if (mApp.mCurrTran.getAmt() == null || mApp.mCurrTran.getAmt().isEmpty() || Long.parseLong(mApp.mCurrTran.getAmt()) <= 0) {
			// Example: an amount of "0" or an empty string sets the flag, while "1500" parses to
			// 1500 and clears it. A non-numeric string makes parseLong throw before either branch
			// runs.
			NeedGoTo = true;
		}else{
			NeedGoTo = false;
		}
		
		// Clears the static lock flag on comService before the card search begins.
		comService.ListenerLock = false;
		// Closes any open card session before the magnetic-card init command is sent.
		PosCardManager.getDefault().close();
		comSvc.SendMagCardInitCmd();
	}


	@JavascriptInterface
	public void refreshListener(OnPBOCListener listener) {
		PbocCallbackHandler.getInstence().initCallBack(listener);
	}

	@JavascriptInterface
	public void stopTransfer() throws Exception {
		LogUtil.si(getClass(),"stopTransfer");
		// Closes the card session, raises the static stop flag and releases the device before
		// ending the transaction mark.
		PosCardManager.getDefault().close();
		comService.isStop = true;
		comSvc.releaseDev();
		AppUtil.TransEnd();
	}

	@JavascriptInterface
	public void selectApplication(int index) throws Exception {
		// Card type 258 is refused here with an exception, and nothing is posted.
		if(mApp.CardType == 258){
			throw new Exception("The magnetic stripe card process does not need to take the selectApplication interface directly，please go online");
		}
		LogUtil.si(getClass(), "selectApplication " + index);
		// The caller's index is one-based and is stored zero-based, so index 1 becomes selection
		// 0.
		pboc.setIUserSel(index - 1);
		pboc.getHandler().sendEmptyMessage(2);
	}

	@JavascriptInterface
	public void cancelPinpad() throws Exception{
		throw new Exception("This interface is not supported,please use the pinpad module method");
	}

	@JavascriptInterface
	public void comfirmPinpad(byte[] pin) throws Exception { 
		LogUtil.si(getClass(), "进入comfirmPinpad");
		LogUtil.si(getClass(), "Enter the comfirmPinpad");
		// Only card types 259 and 260 pass; any other type throws before the handler is touched.
		if((mApp.CardType != 259) && (mApp.CardType != 260)){
			throw new Exception("Non-chip card can not go to comfirmPinpad interface");
		}
		// Posts message 11 after a 100 ms delay; comfirmSinature posts the same message with the
		// same delay.
		pboc.getHandler().sendEmptyMessageDelayed(11, 100);
	}
	@JavascriptInterface
	public void comfirmSinature() throws Exception{
		LogUtil.si(getClass(), "Enter the comfirmSinature");
		if((mApp.CardType != 259) && (mApp.CardType != 260)){
			throw new Exception("Non-chip card can not go to comfirmPinpad interface");
		}
		pboc.getHandler().sendEmptyMessageDelayed(11, 100);
	}
	@JavascriptInterface
	public void confirmCardInfo() throws Exception {
		LogUtil.se(getClass(), "confirmCardInfo");
		if((mApp.CardType != 259) && (mApp.CardType != 260)){
			throw new Exception("The non-chip card cannot walk the confirmCardInfo interface");
		}
		pboc.getHandler().sendEmptyMessage(5);
	}

	@JavascriptInterface
	public void confirmCerInfo() throws Exception {
		if((mApp.CardType != 259) && (mApp.CardType != 260)){
			throw new Exception("Non-chip card cannot walk the confirmCerInfo interface");
		}
		// The verify result is written before message 11 is posted, so it is in place when the
		// handler runs.
		PbocAppActivity.mPosEmv.EmvSetCertVerifyResult(0);
		pboc.getHandler().sendEmptyMessage(11); // set MsgID:   11
	}

	@JavascriptInterface
	public void inputOnlineProcessResult(Intent respData) throws Exception {
		LogUtil.se(getClass(), "inputOnlineProcessResult");
		if((mApp.CardType != 259) && (mApp.CardType != 260)){
			throw new Exception("The non-chip card cannot go to the inputOnlineProcessResult interface");
		}

		// The response intent is stored on pboc before message 9000 is posted, so the handler can
		// read it.
		pboc.setRespData(respData);
		pboc.getHandler().sendEmptyMessage(9000);
	}

	@JavascriptInterface
	public int inputOnlineProcessResultSyn(Intent respData, Intent resultData)
			throws Exception {
		throw new Exception("please use interface called inputOnlineProcessResult");
	}

	@JavascriptInterface
	public boolean updateAID(int operation,String aid) throws Exception{
		// Returns true only when the loader reports 0.
		return writeAid(operation, aid);
	}
	
	@JavascriptInterface
	public boolean updateAID(PosEmvAppList appParam) throws Exception{
		// Passes the SDK object straight to the loader; a result of 0 maps to true.
		return LoadParamManage.getInstance().LoadAIDParam(appParam) == 0;
	}


	@JavascriptInterface
	public boolean updateRID(int operation,String rid) throws Exception{
		return writeCapk(operation, rid);
	}
	@JavascriptInterface
	public boolean updateRID(PosEmvCapk cApk) throws Exception{
		// A result of 0 from the CAPK loader maps to true.
		return LoadParamManage.getInstance().LoadCAPKParam(cApk) == 0;
	}
	
	@JavascriptInterface
	public void setAmount(int amount) throws Exception {
		// The amount is formatted as a plain decimal string, so 2500 becomes "2500", and it
		// replaces the amount set by startTransfer.
		String amt = String.format("%d", amount);		
		LogUtil.si(getClass(), "设置进入的金额为 " + amt);
		LogUtil.si(getClass(), "Set the amount to enter " + amt);
		mApp.mCurrTran.setAmt(amt);
		// Message 3 is posted only when startTransfer found no positive amount.
		if (NeedGoTo) {
			pboc.getHandler().sendEmptyMessage(3);
		}
	}
	
	@JavascriptInterface
	public void setAmount(Long amount) throws Exception {
		// Same as the int overload: the value is formatted with %d, stored, and message 3 is
		// posted only when the flag is set.
		String amt = String.format("%d", amount);		
		LogUtil.si(getClass(), "设置进入的金额为 " + amt);
		LogUtil.si(getClass(), "Set the amount to enter " + amt);
		mApp.mCurrTran.setAmt(amt);
		if (NeedGoTo) {
			pboc.getHandler().sendEmptyMessage(3);
		}
	}
	/**
	 * AID写参数方法
	 */
	@JavascriptInterface
	private boolean writeAid(int operation,String aid) {
		LogUtil.si(getClass(), "writeAid() >> ");
		int index = 0;
		LoadParamManage loadparam = LoadParamManage.getInstance();
		byte[] buffer;
		String tmp = aid;
		// The BCD length rounds up, so a 10-character hex string gives 5 bytes and a 9-character
		// one also gives 5.
		int bcdLen = tmp.length() / 2 + tmp.length() % 2;
		buffer = new byte[bcdLen];
		BCDASCII.fromASCIIToBCD(tmp.getBytes(), 0, tmp.length(), buffer, 0,
				false);
		LogUtil.si(getClass(), "AID[" + index + "]"
				+ BCDASCII.bytesToHexString(buffer, bcdLen));

		// True only when the AID loader returns 0.
		return loadparam.LoadAIDParam(buffer, bcdLen) == 0;

	}

	/**
	 * CAPK写参数方法
	 */
	@JavascriptInterface
	private boolean writeCapk(int operation, String rid) {
		LogUtil.si(getClass(), "writeCapk() >> ");
		int index = 0;
		LoadParamManage loadparam = LoadParamManage.getInstance();
		byte[] buffer;
		String tmp  = rid;
		// Same rounding as writeAid: two hex characters per byte, with an odd trailing character
		// taking a whole byte.
		int bcdLen = tmp.length() / 2 + tmp.length() % 2;
		buffer = new byte[bcdLen];
		BCDASCII.fromASCIIToBCD(tmp.getBytes(), 0, tmp.length(), buffer, 0,
				false);
		LogUtil.si(getClass(), "CAPK[" + index + "]"
				+ BCDASCII.bytesToHexString(buffer, bcdLen));
		// True only when the CAPK loader returns 0.
		return loadparam.LoadCAPKParam(buffer, bcdLen) == 0;
	}
	
	@JavascriptInterface
	private boolean writeSmCapk(int operation, String rid) {
		LogUtil.si(getClass(), "writeCapk() >> ");
		int index = 0;
		LoadParamManage loadparam = LoadParamManage.getInstance();
		byte[] buffer;
		String tmp  = rid;
		// Same BCD sizing as writeCapk, but the bytes go to the SM4 CAPK loader.
		int bcdLen = tmp.length() / 2 + tmp.length() % 2;
		buffer = new byte[bcdLen];
		BCDASCII.fromASCIIToBCD(tmp.getBytes(), 0, tmp.length(), buffer, 0,
				false);
		LogUtil.si(getClass(), "CAPK[" + index + "]"
				+ BCDASCII.bytesToHexString(buffer, bcdLen));
		return loadparam.LoadSm4CAPKParam(buffer, bcdLen) == 0;
	}
	
	
	@JavascriptInterface
	public void setMerchantName(String merchantName) throws Exception{
		// Merchant and terminal setters write straight into the shared terminal record on
		// GlobalTransData.
		mApp.mTerm.setMerchantName(merchantName);
	}
	
	@JavascriptInterface
	public void setMerchantId(String merchantId) throws Exception{
		mApp.mTerm.setMerchantId(merchantId);
	}
	
	@JavascriptInterface
	public void setTerminalId(String terminalId) throws Exception{
		mApp.mTerm.setTermId(terminalId);
	}
	
	@JavascriptInterface
	public byte[] getEmvTlvData(int tag) throws Exception{
		// Card type 259, or disabled oversea support, reads the tag from PosEmvCoreManager; only
		// the remaining case reads it from KernelApp.
		if(mApp.CardType == 259){
			return PosEmvCoreManager.getDefault().EmvGetTlvData(tag);
		}else if(!ServiceManager.getInstence().isIfSupportOverseaCards()){   //非境外卡使用以前的方式去获取TLV数据
			return PosEmvCoreManager.getDefault().EmvGetTlvData(tag);
		}else{    //境外卡的获取数据方式
			return KernelApp.getKernelApp().getTlvDataByte(tag);
		}
	}
	
	@JavascriptInterface
	public int readEcBalance() throws Exception{
		int balance;
		// The balance source follows the same card-type and oversea-support choice as
		// getEmvTlvData.
		if(mApp.CardType == 259){
			balance= PosEmvCoreManager.getDefault().EmvReadEcBalance();
		}else if(!ServiceManager.getInstence().isIfSupportOverseaCards()){   //境内卡的获取电子现金余额的方式
			balance = PosEmvCoreManager.getDefault().EmvReadEcBalance();
		}else{    //境外卡的获取电子现金余额的方式
			// The kernel returns the tag as text, which is parsed as a decimal int; non-numeric
			// text throws NumberFormatException.
			balance = Integer.parseInt(KernelApp.getKernelApp().getTlvData(0x9F79));
		}
		LogUtil.si(getClass(), "读取电子现金余额:" + balance);
		LogUtil.si(getClass(), "Reading electronic cash balance:" + balance);
		return balance;
	}
	@JavascriptInterface
	public byte[] getScriptResult() throws Exception{
		return PosEmvCoreManager.getDefault().EmvGetScriptResult();
	}
	@JavascriptInterface
	public PosTermInfo getPosTermInfo() throws Exception{
		return PosEmvCoreManager.getDefault().EmvGetTermInfo();
	}
	
	@JavascriptInterface
	public void setPosTermInfo(PosTermInfo termInfo) throws Exception{
		PosEmvCoreManager.getDefault().EmvSetTermInfo(termInfo);
	}
	
	@JavascriptInterface
	public PosEmvParam getPosTermPara() throws Exception{
		return PosEmvCoreManager.getDefault().EmvGetTermPara();
	}
	
	@JavascriptInterface
	public void setPosTermPara(PosEmvParam posEmvParam) throws Exception{
		LogUtil.si(getClass(), "setPosTermPara = "+posEmvParam.toString());
		PosEmvCoreManager.getDefault().EmvSetTermPara(posEmvParam);
		// With oversea support on, the same parameters are also passed to PiccParam after the core
		// manager is updated.
		if(ServiceManager.getInstence().isIfSupportOverseaCards()){
			PiccParam piccParam = new PiccParam();
			piccParam.PiccEmvParamHandle(posEmvParam);
		}
	}

	@JavascriptInterface
	public void DelAid() throws Exception{
		// Removes every supported application from the core manager, and also from the kernel
		// loader when oversea support is on.
		PosEmvCoreManager.getDefault().EmvDelAllTermSptApp();

		if(ServiceManager.getInstence().isIfSupportOverseaCards()){
			LogUtil.e(getClass(),"DelAid>>>");
			LoadParam loadparam = new LoadParam();
			loadparam.DeleteAidLoadParam();
		}
	}

	@JavascriptInterface
	public void DelCapk() throws Exception{
		// Removes every CAPK from the core manager, and also from the kernel loader when oversea
		// support is on.
		PosEmvCoreManager.getDefault().EmvDelAllCapk();

		if(ServiceManager.getInstence().isIfSupportOverseaCards()){
			LogUtil.e(getClass(),"DelCapk>>>");
			LoadParam loadparam = new LoadParam();
			loadparam.DeleteCapkLoadParam();
		}
	}

	@JavascriptInterface
	public int getLastErrorCode(){
		return lastErrCode;
	}

	@JavascriptInterface
	public void setLastErrCode(int errcode){
		lastErrCode = errcode;
	}

	@JavascriptInterface
	public int compressJpg(String src,String des){
		return PosEmvCoreManager.getDefault().EmvCompressToJbg(src,des);
	}

	@JavascriptInterface
	public void setGM_Support(boolean gm){
		PosEmvCoreManager.getDefault().EmvSetGmSupport(gm);
	}

	@JavascriptInterface
	public void setEmvParamSetBySdk(boolean set){
		// Stored on the ServiceManager singleton, so the flag is shared beyond this binder.
		ServiceManager.getInstence().ifEmvParamSetBySdk = set;
	}
}
