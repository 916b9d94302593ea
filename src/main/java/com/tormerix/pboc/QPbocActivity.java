/*
 * Runs a contactless qPBOC card payment on the EMV kernel held in mPosEmv and reports the outcome
 * to PbocCallbackHandler. A flow starts with DoPreProc, which sets terminal parameters and the
 * amount. DoQpbocTrans then builds the application list and selects an application. After that
 * come terminal processing, the qPBOC transaction, CVM, record reading, the exception-file check
 * and fDDA, and finally the card data are collected. Some flows post a step code to the
 * main-looper Handler QpbocGo, which moves through the next steps. Others leave a step and return
 * code in mApp.mCurrTran for the caller to read. getInstance must run first, because it sets the
 * shared mApp and initialises the kernel, and the static readlog and gpo flags set by a flow
 * decide how DoQpbocTrans selects the application.
 */
package com.tormerix.pboc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.tormerix.define.ConstParam;
import com.tormerix.define.FieldInfo;
import com.tormerix.define.InputPBOCOnlineData;
import com.tormerix.define.OutputCardInfoData;
import com.tormerix.define.OutputECBalance;
import com.tormerix.define.OutputOfflineRecord;
import com.tormerix.define.OutputPBOCAAData;
import com.tormerix.define.OutputPBOCResult;
import com.tormerix.define.OutputQPBOCResult;
import com.tormerix.language.LanguageUtils;
import com.tormerix.log.LogUtil;
import com.tormerix.services.ServiceManager;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.BCDASCII;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.DoCardInfoHelper;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.SpFunctions;
import com.tormerix.utils.StringUtil;
import com.pos.sdk.accessory.PosAccessoryManager;
import com.pos.sdk.emvcore.PosEmvAppList;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.emvcore.PosEmvParam;
import com.pos.sdk.emvcore.PosTermInfo;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Used as a singleton through getInstance. An object made with the public constructor works the
 * same way, but bExistQpboc does not count it and it relies on mApp having been set elsewhere.
 */
public class QPbocActivity 
{
	/**
	 * Kernel handle shared by all instances and created lazily. The flow entries for the query
	 * types create it again if it is null, and EmvEnvInit runs once each time it is created.
	 */
	public static PosEmvCoreManager mPosEmv = null;
	private static QPbocActivity instance = null;
	private static GlobalTransData mApp = null;
	
	public static OutputQPBOCResult out = null;
	/**
	 * Replaced with a new object on each call of the no-argument DoQPbocSimpleFlow, then filled
	 * with PAN, masked PAN, track, sequence number and expiry as each tag is found.
	 */
	public static OutputCardInfoData outputCardInfoData = null;
	/**
	 * Passed to EmvCreateAppList and checked in DoQpbocTrans to choose EmvSelectAppForLog. Every
	 * flow resets it to 0 and sets it to 1 only for transaction type 281.
	 */
	private static int readlog = 0;// 0 无读log 1有读log
	/**
	 * Read by DoQpbocTrans only when readlog is 0. True selects with EmvSelectApp and false with
	 * PiccSelectAppNoGPO. Flows set it false for types 280 and 281 and true for every other type.
	 */
	private static boolean gpo = true;// 查询余额或明细时不做GPO

	/**
	 * Reports whether getInstance has created the singleton. Objects built directly with the
	 * constructor do not set instance, so they leave this false.
	 */
	public static boolean bExistQpboc()
	{
		return (null != instance);
	}
	
	/**
	 * Fills three pieces of shared state lazily and in this order: mApp, the singleton, then the
	 * kernel with its environment initialised. Every flow reads mApp.mCurrTran, so this or
	 * setPosApplication must run before any flow.
	 */
	public static QPbocActivity getInstance() 
	{
		if (mApp == null) 
		{
			mApp = GlobalTransData.getInstance();
		}
		if (instance == null) 
		{
			LogUtil.si(QPbocActivity.class, "实例化QPbocActivity");
			LogUtil.si(QPbocActivity.class,
					"Instantiation QPbocActivity");
			instance = new QPbocActivity();
		}
		if(null == mPosEmv)
		{
			LogUtil.si(QPbocActivity.class, "初始化emv内核");
			LogUtil.si(QPbocActivity.class, "Initialize the emv kernel");
			//Emv内核接口
			mPosEmv = PosEmvCoreManager.getDefault();
			//初始化emv内核环境
			mPosEmv.EmvEnvInit();
		}
		return instance;
	}
	
	/**
	 * The field initializers below create two Handlers on the main looper of GlobalTransData's
	 * context. That context must therefore exist before the first object is constructed, or
	 * construction fails.
	 */
	public QPbocActivity() 
	{
	}

	/**
	 * Message codes that QpbocGo switches on. The flows that do not post messages store the same
	 * values as the Qpboc step in mCurrTran. The codes must stay distinct from one another and
	 * from the step code 0 that handleMessage also handles.
	 */
	final int TOCREATEAPPLIST = 2;
	final int TODOCVM = 7;
	final int TODOFDDA = 5;
	final int TODOICCTRANS = 14;
	final int TODOMAGTRANS = 15;
	final int TODOQPBOCTRANS = 9;
	final int TODOSTDPBOCTRANS = 10;
	final int TODOTERMPROCES = 4;
	final int TOQUERYBALANCE = 20;
	final int TOQUERYBUSIDETAIL = 22;
	final int TOREADCARDLOG = 13;
	final int TOREADYTOONLINE = 21;
	final int TOSELECTAPP = 3;
	final int TOSELECTOTHERCHANNEL = 11;
	final int TOSENDCONFIRM = 6;
	final int TOSENDFINALREQ = 8;
	
	/**
	 * Last step of most handler paths. It releases the kernel device, turns off the LEDs and beeps
	 * twice when the IC result code is negative.
	 */
	final int BEGINTEST = 1;

	public boolean bNeedOnlinePin = false;// 是否需要联机密码
	/**
	 * Reset to 0 when a detail query starts and otherwise only logged. getLastTenDetailInquiryInfo
	 * keeps its own index.
	 */
	private int iLogIndex = 0;

	final int INPUTPIN = 23;

	/**
	 * Handler on the main looper used only to post runnable, which clears the LEDs 750 ms after an
	 * offline success, an fDDA result or a balance read.
	 */
	Handler lcdHandler = new Handler(GlobalTransData.getInstance().mContext.getMainLooper());
	/**
	 * Delay in milliseconds that the handler steps pass to sendEmptyMessageDelayed when chaining
	 * to the next step.
	 */
	final int LOOPDELAY = 10;
	final int OFFLINETOLINESEL = 12;
	/**
	 * Standard PBOC flow object, fetched the first time the flow falls back to contact, magnetic
	 * stripe or standard PBOC. Each hand-off gives it this kernel again before posting to its
	 * handler.
	 */
	private PbocAppActivity pboc = null;

	/**
	 * Counts reruns after a -70001 selection failure in DoQPbocFlowWithoutHandler. DoPreProc sets
	 * it back to 0 each time it runs.
	 */
	int reTryTime = 0;

	/**
	 * Last TLV block built by setF55_BILL. The result builders read content and contentLen, so
	 * setF55_BILL must have succeeded for the current transaction before they run.
	 */
	FieldInfo field55 = null;

	/**
	 * Host response passed in through setRespData and parsed in the TOSENDFINALREQ step. It stays
	 * null until setRespData is called.
	 */
	private Intent respData = null;

	/**
	 * Builds the post-online result into retIntent and then releases the kernel device. The
	 * offline amount comes from the kernel in minor units. A value of -1 means it could not be
	 * read and sets the IC result code to -1, yet the result code written is still 0 and the
	 * balance string becomes "-1".
	 */
	public void doAfterOnlineProcess(Intent retIntent)
	{
		LogUtil.se(getClass(), "TOSENDFINALREQ");
		long dAmt = mPosEmv.QPbocGetAvailableOffSpdAmt();
		if (dAmt != -1)
		{
			// Dividing by 100.0 shows the minor units as yuan, so 12345 gives the text 123.45
			// yuan.
			mApp.mCurrTran.setIcResult("The unbalance can be used offline:" + dAmt / 100.0 + " yuan");
			mApp.mCurrTran.setIcResultRsp(0);
		}
		else
		{
			mApp.mCurrTran.setIcResult("Obtain the available offline cancellation balance failed");
			mApp.mCurrTran.setIcResultRsp(-1);
		}
		OutputPBOCResult out1 = new OutputPBOCResult(retIntent);
		out1.setResult(0);
		// Currency 156 goes with the raw minor-unit amount as text, for example "12345" rather
		// than "123.45".
		out1.setECBalance("156", Long.toString(dAmt));
		// Only the first 8 bytes of the kernel value are rendered for the TC data.
		out1.setTCData(BCDHelper.bcdToString(mPosEmv.EmvGetTlvData(-24794), 0, 8));
		if (mApp.mCurrTran.getIssuerScript() != null)
			out1.setScriptData(BCDHelper.bcdToString(mApp.mCurrTran.getIssuerScript(), 0,
					mApp.mCurrTran.getIssuerScript().length));
		// The reversal TLV is written as ASCII, two characters per byte, so a 20-byte block
		// becomes a 40-character string.
		byte[] resevreF55 = setReverseF55();
		byte[] assciiReseF55 = new byte[resevreF55.length * 2];
		BCDASCII.fromBCDToASCII(resevreF55, 0, assciiReseF55, 0, assciiReseF55.length, true);
		out1.setReversalData(new String(assciiReseF55, 0, assciiReseF55.length));
		mPosEmv.EmvDevRelease();
		// The LEDs are turned off before the failure beep so the device is left dark whatever the
		// outcome.
		PosAccessoryManager.getDefault().setLed(0xF0, false);
		// A negative IC result code gives two beeps 200 ms apart, the failure pattern used
		// throughout this class.
		if (mApp.mCurrTran.getIcResultRsp() < 0)
		{
			PosAccessoryManager posAm = PosAccessoryManager.getDefault();
			posAm.setBeep(true, 1500, 500);
			try 
			{
				Thread.currentThread();
				Thread.sleep(200);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			posAm.setBeep(true, 1500, 500);
		}
	}

	/**
	 * Short flow that preprocesses with amount "0", selects the application and, for a normal
	 * sale, runs terminal processing and the qPBOC transaction until card data can be read. It
	 * returns 0 or an error code instead of posting to the handler. Balance (280) and detail (281)
	 * queries stop after selection and are finished by QpbocGo.
	 */
	public int DoQPbocSimpleFlow() 
	{
		outputCardInfoData = new OutputCardInfoData(new Intent());
		readlog = 0;
		int iret = 0;
		// Sets the kernel parameters before application selection. Its return value is replaced by
		// the result of DoQpbocTrans below.
		iret = DoPreProc("0");

		if (mApp.mCurrTran.getType() == 280 || mApp.mCurrTran.getType() == 281) 
		{
			LogUtil.si(getClass(), "简易流程查询余额或者明细");
			LogUtil.si(getClass(), "Simple process query balance or detail");
			// Query types select without GPO. DoPreProc runs again after the kernel null check, so
			// the parameters also reach a kernel created on the line above.
			gpo = false;
			if (null == mPosEmv) {
				mPosEmv = PosEmvCoreManager.getDefault();
				mPosEmv.EmvEnvInit();
			}

			DoPreProc("0");

			if (mApp.mCurrTran.getType() == 281) 
			{
				readlog = 1;
				iLogIndex = 0;
			}
		} 
		else 
		{
			gpo = true;
		}
		// A nonzero result comes from the mapping in DoQpbocTrans and is returned unchanged. For
		// example, -2 means fall back to contact and -9 means no matching AID was found.
		iret = DoQpbocTrans(); // 1
		if (iret != 0)
		{
			return iret;
		}
		else 
		{
			if (mApp.mCurrTran.getType() == 280
					|| mApp.mCurrTran.getType() == 281) 
			{
				mApp.mCurrTran
						.setQpbocStep(TODOQPBOCTRANS);
				mApp.mCurrTran.setQpbocRet(iret);
				int step = mApp.mCurrTran.getQpbocStep();
				getHandler().sendEmptyMessage(step);
				return 0;
			}

			// Only -70008 from terminal processing goes on to QPbocTrans. Any other result ends
			// the simple flow with -1.
			iret = mPosEmv.QPbocTerminalProcess(); // 2
			try {
				// Each kernel result is recorded as the last error code of the PBOC service. If
				// the service cannot be reached, the exception is only printed.
				ServiceManager.getInstence().getPboc().setLastErrCode(iret);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (iret == -70008)
				iret = mPosEmv.QPbocTrans(); // 3
			else 
			{
				return -1;
			}

			try {
				ServiceManager.getInstence().getPboc().setLastErrCode(iret);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// QPbocTrans results -70001 and -9 end the flow with -1. Every other result, online or
			// offline, goes on to read the PAN.
			if (iret == -70001 || iret == -9) 
			{
				return -1;
			}

			iret = mPosEmv.QPbocReadPanByReadRecord();

			try {
				ServiceManager.getInstence().getPboc().setLastErrCode(iret);
			} catch (Exception e) {
				e.printStackTrace();
			}
			byte[] DataOut = mPosEmv.EmvGetTlvData(0x5A);
			// Remembers whether tag 5A gave a PAN, so a missing track 2 does not clear a number
			// that is already known.
			boolean hasPan = DataOut != null;

			if (DataOut != null) {
				String cardNum = AppUtil.removeTailF(BCDHelper.bcdToString(DataOut, 0, DataOut.length));
				mApp.mCurrTran.setCardNumber(cardNum);
				outputCardInfoData.setPAN(cardNum);
				outputCardInfoData.setMaskedPAN(DoCardInfoHelper
						.formatCardNum(cardNum, true));
			}
			DataOut = mPosEmv.EmvGetTlvData(0x57);
			if (DataOut != null) {
				String tr2 = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
				outputCardInfoData.setTrack(tr2);
				// The track 2 digits before the separator D replace the PAN taken from 5A. For
				// example, 1234567890123456D2412101 gives 1234567890123456.
				int dIndex = tr2.indexOf("D");
				String cardNum = tr2.substring(0, dIndex);
				mApp.mCurrTran.setCardNumber(cardNum);
			} else if (!hasPan) {
				mApp.mCurrTran.setCardNumber(null);
			}
			DataOut = mPosEmv.EmvGetTlvData(0x5F34);
			if (DataOut != null) {
				LogUtil.se(getClass(), " " + BCDHelper.bcdToString(DataOut, 0, DataOut.length));
				mApp.mCurrTran.setCardSeqNo(BCDHelper.bcdToString(DataOut, 0, DataOut.length));
				outputCardInfoData.setCardSN(BCDHelper.bcdToString(DataOut, 0, DataOut.length));
			} else {
				mApp.mCurrTran.setCardSeqNo(null);
				outputCardInfoData.setCardSN(null);
			}
			// Sets the card organisation code to CUP only when nothing has set one earlier in the
			// transaction.
			if (null == mApp.mCurrTran.getCreditCode()) {
				mApp.mCurrTran.setCreditCode("CUP");
			}

			byte date[] = mPosEmv.EmvGetTlvData(0x5F24);
			if (date != null) {
				LogUtil.se(getClass(), " " + BCDHelper.bcdToString(date, 0, date.length));

				outputCardInfoData.setExpiredDate(BCDHelper.bcdToString(date, 0, date.length));
			}
			return 0;
		}
	}

	/**
	 * Variant for an Activity caller. It runs the same kernel steps, but without the query-type
	 * handling or the card-info output. Here a missing track 2 clears the card number even when 5A
	 * has supplied one.
	 */
	public int DoQPbocSimpleFlow(Activity activity) 
	{
		readlog = 0;
		int iret = 0;
		DoPreProc("0");
		iret = DoQpbocTrans(); // 1
		if (iret != 0)
		{
			return iret;
		}

		iret = mPosEmv.QPbocTerminalProcess(); // 2
		try {
			ServiceManager.getInstence().getPboc().setLastErrCode(iret);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Terminal processing must return -70008 to continue. Any other code ends the flow with
		// -1.
		if (iret != -70008)
		{
			return -1;
		}
		iret = mPosEmv.QPbocTrans(); // 3
		try {
			ServiceManager.getInstence().getPboc().setLastErrCode(iret);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (iret == -70001 || iret == -9) 
		{
			return -1;
		}

		iret = mPosEmv.QPbocReadPanByReadRecord();
		try {
			ServiceManager.getInstence().getPboc().setLastErrCode(iret);
		} catch (Exception e) {
			e.printStackTrace();
		}
		byte[] DataOut = mPosEmv.EmvGetTlvData(0x5A);
		if (DataOut != null) {
			String cardNum = AppUtil.removeTailF(BCDHelper.bcdToString(DataOut, 0, DataOut.length));
			mApp.mCurrTran.setCardNumber(cardNum);
		}
		DataOut = mPosEmv.EmvGetTlvData(0x57);
		if (DataOut != null) {
			String tr2 = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
			int dIndex = tr2.indexOf("D");
			String cardNum = tr2.substring(0, dIndex);
			mApp.mCurrTran.setCardNumber(cardNum);
		} else {
			mApp.mCurrTran.setCardNumber(null);
		}
		DataOut = mPosEmv.EmvGetTlvData(0x5F34);
		if (DataOut != null) {
			LogUtil.se(getClass(), " " + BCDHelper.bcdToString(DataOut, 0, DataOut.length));
			mApp.mCurrTran.setCardSeqNo(BCDHelper.bcdToString(DataOut, 0, DataOut.length));
		} else {
			mApp.mCurrTran.setCardSeqNo(null);
		}
		if (null == mApp.mCurrTran.getCreditCode()) {
			mApp.mCurrTran.setCreditCode("CUP");
		}
		byte date[] = mPosEmv.EmvGetTlvData(0x5F24);
		if (date != null) {
			LogUtil.se(getClass(), " " + BCDHelper.bcdToString(date, 0, date.length));
		}
		return 0;
	}
	
	/**
	 * Sets up the kernel for a contactless transaction and runs EMV preprocessing for strAmt.
	 * Returns 0 on success or -1 when EmvPreProc fails. Terminal info and parameters are written
	 * back to the kernel only when ServiceManager reports that the SDK sets EMV parameters;
	 * otherwise only the local copies change.
	 */
	public int DoPreProc(String strAmt)
	{
		int iret = 0;
		LogUtil.si(getClass(), "DoPreProc>>>>>>  strAmt :" + strAmt);
		mPosEmv.EmvSetTransChannel(4);
		// Resets the retry counter, so every preprocessing starts a new count.
		reTryTime = 0;
		// Terminal function is 4 while ifQSupport is set and 6 when it is not. For type 258 with
		// EC support, it is changed to 5 below.
		if (GlobalTransData.getInstance().ifQSupport) 
		{
			mPosEmv.EmvSetTermFunc(4);
		} 
		else 
		{
			mPosEmv.EmvSetTermFunc(6);
		}
		LogUtil.si(getClass(), "mApp.mCurrTran.getType() = "
				+ mApp.mCurrTran.getType());
		// For type 258, the terminal transaction attributes are read from the kernel, changed and
		// written back. What changes depends on whether the transaction supports EC.
		if (mApp.mCurrTran.getType() == 258) 
		{
			if(mApp.mCurrTran.isbSupportEc()) 
			{
				LogUtil.si(getClass(), "不强制联机");
				LogUtil.si(getClass(), "Unforced online");
				byte transAtt[] = mPosEmv.QPbocGetTerminalTransAttr();
				// 清除强制联机位
				transAtt[1] &= 0x7f;
				mPosEmv.QPbocSetTerminalTransAttr(transAtt);
				mPosEmv.EmvSetTermFunc(5);
			} 
			else 
			{
				LogUtil.si(getClass(), "强制联机");
				LogUtil.si(getClass(), "Mandatory online");
				LogUtil.si(getClass(),
						"mPosEmv.QPbocGetTerminalTransAttr() "
								+ BCDHelper.hex2DebugHexString(mPosEmv.QPbocGetTerminalTransAttr(),
										mPosEmv.QPbocGetTerminalTransAttr().length));
				// The type is already 258 inside this branch, so this call leaves it unchanged.
				mApp.mCurrTran.setType(258);
				byte transAtt[] = mPosEmv.QPbocGetTerminalTransAttr();
				// ORs bits 0x36 into byte 0, so a byte of 0x00 or 0x20 becomes 0x36, and the high
				// bit of byte 1 is then set.
				transAtt[0] |= 0x36;
				// 置强制联机位
				transAtt[1] |= 0x80;
				mPosEmv.QPbocSetTerminalTransAttr(transAtt);
			}
		}
		PosTermInfo termInfo = mPosEmv.EmvGetTermInfo();
		// Sets the transaction type in the terminal info copy to 0x02. The kernel receives it only
		// under the SDK flag below.
		termInfo.bTransType = 0x02;
		if (ServiceManager.getInstence().ifEmvParamSetBySdk) 
		{
			mPosEmv.EmvSetTermInfo(termInfo);
		}

		PosEmvParam termParam = mPosEmv.EmvGetTermPara();
		
		if (!mApp.mCurrTran.isbSupportEc()) 
		{
			// Without EC support, bit 0x40 is set in byte 3 of the additional capabilities and
			// byte 1 of the capabilities is set to -23 (0xE9). That value already has bit 0x20
			// set, so the OR on the next line leaves it at 0xE9.
			termParam.ExCapability[3] |= 0x40;
			termParam.Capability[1] = -23;
			termParam.Capability[1] |= 0x20;
		}

		String name = mApp.mTerm.getMerchantName();
		try {
			// The merchant name is copied into MerchName encoded as GB2312, after the field is
			// zeroed. A name longer than MerchName is cut to the length of MerchName.
			byte[] nameStr = name.getBytes("gb2312");
			Arrays.fill(termParam.MerchName, (byte) 0);
			System.arraycopy(nameStr, 0, termParam.MerchName, 0, Math.min(nameStr.length, termParam.MerchName.length));
			LogUtil.si(getClass(), "设置商户信息  name:" + name);
			LogUtil.si(getClass(), "Setting up merchant information  name:" + name);
			if (ServiceManager.getInstence().ifEmvParamSetBySdk) 
			{
				mPosEmv.EmvSetTermPara(termParam);
			}
			LogUtil.si(getClass(), "emv内核参数:"
					+ mPosEmv.EmvGetTermPara().toString());
			LogUtil.si(getClass(), "Emv kernel parameters:"
					+ mPosEmv.EmvGetTermPara().toString());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// The same amount string is given to EmvInputAmt and to preprocessing. The flows pass "0",
		// except the -70001 rerun, which passes the transaction amount.
		mPosEmv.EmvInputAmt(strAmt, null);

		iret = mPosEmv.EmvPreProc(strAmt);
		// Any nonzero preprocessing code becomes -1, so callers cannot see the kernel's own code
		// here.
		if (iret != 0)
		{
			LogUtil.si(getClass(), "mPosEmv.EmvPreProc(strAmt) 失败");
			LogUtil.si(getClass(), "mPosEmv.EmvPreProc(strAmt) fail");
			iret = -1;
		}
		else
		{
			LogUtil.si(getClass(),
					"mPosEmv.QPbocGetTerminalTransAttr() "
							+ BCDHelper.hex2DebugHexString(mPosEmv.QPbocGetTerminalTransAttr(),
									mPosEmv.QPbocGetTerminalTransAttr().length));
		}
		return iret;
	}

	/**
	 * Full contactless flow that reports outcomes through PbocCallbackHandler, or by posting a
	 * step to QpbocGo for cases handled there. The order is: selection, terminal processing, qPBOC
	 * transaction, CVM, record reading, exception-file check, fDDA, then collecting card and
	 * cryptogram data. Failure paths eject the contact card and close the contactless field,
	 * except the CVM exception, the fDDA failure and the paths handed to the handler.
	 */
	public void DoQPbocFlowWithoutHandler() 
	{
		LogUtil.si(getClass(), "DoQPbocFlowWithoutHandler");
		PosAccessoryManager posAm = PosAccessoryManager.getDefault();
		int iret = 0;
		readlog = 0;
		// Sales keep GPO selection. Queries select without GPO after their own preprocessing, and
		// type 281 also turns on log reading.
		if (mApp.mCurrTran.getType() != 280
				&& mApp.mCurrTran.getType() != 281) 
		{
			gpo = true;
		} 
		else 
		{
			LogUtil.si(getClass(), "查询余额或者明细");
			LogUtil.si(getClass(), "Check the balance or details");
			gpo = false;
			if (null == mPosEmv) 
			{
				mPosEmv = PosEmvCoreManager.getDefault();
				mPosEmv.EmvEnvInit();
			}

			DoPreProc("0");

			if (mApp.mCurrTran.getType() == 281) 
			{
				readlog = 1;
				iLogIndex = 0;
			}
		}
		iret = DoQpbocTrans(); // 1
		LogUtil.si(getClass(), "DoQpbocTrans() >>>>>  iret : " + iret);
		LogUtil.si(getClass(),
				"DoQpbocTrans   QPbocGetTerminalTransAttr() "
						+ BCDHelper.hex2DebugHexString(mPosEmv.QPbocGetTerminalTransAttr(),
								mPosEmv.QPbocGetTerminalTransAttr().length));
		if (iret != 0)
		{
			// A -70001 selection failure while ifQSupport is set reruns the whole flow once, with
			// that flag cleared (terminal function 6) and the transaction amount. The nested call
			// cannot take this branch again because the flag is now false, and DoPreProc resets
			// reTryTime to 0 anyway.
			if (iret == -70001&& GlobalTransData.getInstance().ifQSupport) 
			{
				if (reTryTime++ <= 3) 
				{
					LogUtil.si(getClass(), "支持借贷记，重新走流程");
					LogUtil.si(getClass(), "Support debit and credit, re-flow");
					GlobalTransData.getInstance().ifQSupport = false;
					DoPreProc(mApp.mCurrTran.getAmt());
					DoQPbocFlowWithoutHandler();
					return;
				}
			}
			Intent retIntent = new Intent();
			// Every branch sends state PBOC with the code. Only -9 is replaced, by 0x3E9 (1001);
			// -5, -7 and all other codes pass through unchanged.
			if (iret == -5) 
			{
				retIntent.putExtra("state", "PBOC");
				retIntent.putExtra("code", iret);
			} 
			else if (iret == -7) 
			{
				retIntent.putExtra("state", "PBOC");
				retIntent.putExtra("code", iret);
			} 
			else if (iret == -9) 
			{
				LogUtil.si(getClass(), "外卡，请刷卡支付");
				LogUtil.si(getClass(), "External card,please pay by credit card");
				retIntent.putExtra("state", "PBOC");
				retIntent.putExtra("code", 0x3E9);
			}
			else 
			{
				retIntent.putExtra("state", "PBOC");
				retIntent.putExtra("code", iret);
			}
			PbocCallbackHandler.getInstence().notifyResult(0, retIntent);
			SpFunctions spFunc = new SpFunctions();
			spFunc.IccEject();
			spFunc.PiccClose();
		} 
		else
		{
			if (mApp.mCurrTran.getType() == 280
					|| mApp.mCurrTran.getType() == 281) 
			{
				mApp.mCurrTran.setQpbocStep(TODOQPBOCTRANS);
				mApp.mCurrTran.setQpbocRet(iret);
				int step = mApp.mCurrTran.getQpbocStep();
				getHandler().sendEmptyMessage(step);
				return;
			}

			iret = mPosEmv.QPbocTerminalProcess(); // 2
			LogUtil.si(getClass(),
					"DoQpbocTrans   QPbocGetTerminalTransAttr() "
							+ BCDHelper.hex2DebugHexString(mPosEmv.QPbocGetTerminalTransAttr(),
									mPosEmv.QPbocGetTerminalTransAttr().length));
			LogUtil.si(getClass(), "QPbocTerminalProcess() >>>>>  iret : "
					+ iret);
			try {
				ServiceManager.getInstence().getPboc().setLastErrCode(iret);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (iret == -70008)
			{
				iret = mPosEmv.QPbocTrans(); // 3
				LogUtil.si(getClass(),
						"QPbocTrans   QPbocGetTerminalTransAttr() "
								+ BCDHelper.hex2DebugHexString(mPosEmv.QPbocGetTerminalTransAttr(),
										mPosEmv.QPbocGetTerminalTransAttr().length));
				LogUtil.si(getClass(), "QPbocTrans() >>>>>  iret : " + iret);

				try {
					ServiceManager.getInstence().getPboc().setLastErrCode(iret);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (iret == 1) 
				{
					LogUtil.si(getClass(), "准备终端认证QPbocDoCvm");
					LogUtil.si(getClass(), "Prepare the terminal to certify QPbocDoCvm");
					// A CVM exception ends the flow with code 0xAA and IC result -9, and the card
					// is not ejected on this path.
					try 
					{
						mPosEmv.QPbocDoCvm();
					} 
					catch (Exception e) 
					{
						LogUtil.si(getClass(), "QPbocDoCvm() >>>>>  出错");
						LogUtil.si(getClass(), "QPbocDoCvm() >>>>>  error");
						mApp.mCurrTran.setIcResult("Go wrong,Trading terminates");
						mApp.mCurrTran.setIcResultRsp(-9);
						Intent result = new Intent();
						result.putExtra("state", "PBOC");
						result.putExtra("code", 0xAA);
						PbocCallbackHandler.getInstence().notifyResult(0,result);
						return;
					}
					iret = mPosEmv.QPbocReadRecordData();// 4
					LogUtil.si(getClass(), "QPbocReadRecordData() >>>>>  iret : "+ iret);

					try {
						ServiceManager.getInstence().getPboc().setLastErrCode(iret);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Record-reading errors are handled by value. 0x50 and 0x51 become -2 and -3
					// and are only stored with step 0. -33 notifies the caller and is then stored
					// the same way. -70004 (blacklisted) and any other error set an IC result,
					// beep twice, notify and return.
					if (iret != 0) 
					{
						if (iret == 0x50) 
						{
							iret = -2;
						} 
						else if (iret == 0x51)
						{
							iret = -3;
						}
						else if (iret == -70004) 
						{
							posAm.setBeep(true, 1500, 500);
							try {
								Thread.currentThread();
								Thread.sleep(200);
							} catch (Exception e) {
								e.printStackTrace();
							}
							posAm.setBeep(true, 1500, 500);
							mApp.mCurrTran.setIcResult("The card was blacklisted");
							mApp.mCurrTran.setIcResultRsp(-1);
							Intent retIntent = new Intent();
							retIntent.putExtra("state", "PBOC");
							retIntent.putExtra("code", iret);
							PbocCallbackHandler.getInstence().notifyResult(0,retIntent);
							SpFunctions spFunc = new SpFunctions();
							spFunc.IccEject();
							spFunc.PiccClose();
							return;
						}
						else if (iret == -33) 
						{
							LogUtil.si(getClass(), "QPbocReadRecordData() >>>>>闪卡错误返回");
							LogUtil.si(getClass(), "QPbocReadRecordData() >>>>>Flashcard error returned");
							Intent retIntent = new Intent();
							retIntent.putExtra("state", "PBOC");
							retIntent.putExtra("code", iret);
							PbocCallbackHandler.getInstence().notifyResult(0,retIntent);
						}
						else 
						{
							mApp.mCurrTran.setIcResult("Transaction failure");
							mApp.mCurrTran.setIcResultRsp(-1);
							posAm.setBeep(true, 1500, 500);
							try 
							{
								Thread.currentThread();
								Thread.sleep(200);
							} 
							catch (Exception e) 
							{
								e.printStackTrace();
							}
							posAm.setBeep(true, 1500, 500);
							SpFunctions spFunc = new SpFunctions();
							spFunc.IccEject();
							spFunc.PiccClose();
							Intent retIntent = new Intent();
							retIntent.putExtra("state", "PBOC");
							retIntent.putExtra("code", iret);
							PbocCallbackHandler.getInstence().notifyResult(0,retIntent);
							return;
						}
						mApp.mCurrTran.setQpbocRet(iret);
						mApp.mCurrTran.setQpbocStep(0);
						SpFunctions spFunc = new SpFunctions();
						spFunc.IccEject();
						spFunc.PiccClose();
					} 
					else 
					{
						// When the card returns the data read with -24716, the exception-file
						// check is turned on in the terminal info. A -70004 result from
						// EmvCheckException then ends the flow as blacklisted.
						if (mPosEmv.EmvGetTlvData(-24716) != null)
						{
							PosTermInfo termInfo = mPosEmv.EmvGetTermInfo();
							termInfo.bExceptionFile = 1;
							mPosEmv.EmvSetTermInfo(termInfo);
							iret = mPosEmv.EmvCheckException();
							if (iret == -70004)
							{
								posAm.setBeep(true, 1500, 500);
								try 
								{
									Thread.currentThread();
									Thread.sleep(200);
								} 
								catch (Exception e) 
								{
									e.printStackTrace();
								}
								posAm.setBeep(true, 1500, 500);
								mApp.mCurrTran.setIcResult("The card was blacklisted");
								mApp.mCurrTran.setIcResultRsp(-1);
								SpFunctions spFunc = new SpFunctions();
								spFunc.IccEject();
								spFunc.PiccClose();
								Intent retIntent = new Intent();
								retIntent.putExtra("state", "PBOC");
								retIntent.putExtra("code", iret);
								PbocCallbackHandler.getInstence().notifyResult(0,retIntent);
								return;
							}
						}
						// A single beep comes before offline data authentication, unlike the
						// double beep on failure.
						posAm.setBeep(true, 1500, 500);
						iret = mPosEmv.QPbocFdda();// 5
						LogUtil.si(getClass(), "QPbocFdda() >>>>>  iret : "+ iret);
						try {
							ServiceManager.getInstence().getPboc().setLastErrCode(iret);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// An fDDA failure is reported as event 8 with code 64261 and no data. The
						// card is not ejected here.
						if (iret != 0) 
						{
							PbocCallbackHandler.getInstence().notifyResult(8, Integer.valueOf(64261), null);
						}
						else
						{
							// The LEDs are cleared 750 ms later by runnable on the main looper.
							lcdHandler.postDelayed(runnable, 750);
							long dAmt = mPosEmv.QPbocGetAvailableOffSpdAmt();
							LogUtil.si(getClass(),
									"QPbocGetAvailableOffSpdAmt() >>>>>  " + dAmt);

							byte[] DataOut;
							DataOut = mPosEmv.EmvGetTlvData(-24716);
							// The same tag decides whether setF55_BILL adds the EC-specific tags,
							// so this flag must be set before field 55 is built.
							if (DataOut != null) {
								mApp.mCurrTran.setbEcBusiness(true);
							} else {
								mApp.mCurrTran.setbEcBusiness(false);
							}

							DataOut = mPosEmv.EmvGetTlvData(0x5A);
							if (DataOut != null) {
								String cardNum = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
								cardNum = AppUtil.removeTailF(cardNum);
								mApp.mCurrTran.setCardNumber(cardNum);
							} else {
								mApp.mCurrTran.setCardNumber(null);
							}
							DataOut = mPosEmv.EmvGetTlvData(0x5F34);
							if (DataOut != null) {
								LogUtil.se(getClass(), " "
										+ BCDHelper.bcdToString(DataOut, 0, DataOut.length));
								mApp.mCurrTran.setCardSeqNo(BCDHelper.bcdToString(DataOut, 0, DataOut.length));
							} else {
								mApp.mCurrTran.setCardSeqNo(null);
							}
							byte date[] = mPosEmv.EmvGetTlvData(0x5F24);
							if (date != null) {
								LogUtil.se(getClass(), " "
										+ BCDHelper.bcdToString(date, 0, date.length));
							}
							if (null == mApp.mCurrTran.getCreditCode()) {
								mApp.mCurrTran.setCreditCode("CUP");
							}
							mApp.mCurrTran.setQpbocRet(0);
							mApp.mCurrTran.setIcResult("Trade success");
							mApp.mCurrTran.setIcResultRsp(0);

							byte[] DataOut2;
							// Each tag read below becomes a string extra, or stays null when
							// absent. Tag 50 and the value read with -223 are decoded as GBK text;
							// the rest become hex digits.
							DataOut2 = mPosEmv.EmvGetTlvData(0x95);
							String tvr = null;
							if (DataOut2 != null)
								tvr = BCDHelper.bcdToString(DataOut2, 0, DataOut2.length);
							DataOut2 = mPosEmv.EmvGetTlvData(0x9B);
							String tsi = null;
							if (DataOut2 != null)
								tsi = BCDHelper.bcdToString(DataOut2, 0, DataOut2.length);
							DataOut2 = mPosEmv.EmvGetTlvData(-24794);
							String tc = null;
							if (DataOut2 != null)
								tc = BCDHelper.bcdToString(DataOut2, 0, DataOut2.length);
							DataOut2 = mPosEmv.EmvGetTlvData(0x84);
							String aid = null;
							if (DataOut2 != null)
								aid = BCDHelper.bcdToString(DataOut2, 0, DataOut2.length);

							DataOut2 = mPosEmv.EmvGetTlvData(-24778);
							String atc = null;
							if (DataOut2 != null)
								atc = BCDHelper.bcdToString(DataOut2, 0, DataOut2.length);
							DataOut2 = mPosEmv.EmvGetTlvData(0x50);
							String applabel = null;
							if (DataOut2 != null) 
							{
								try 
								{
									applabel = new String(DataOut2,"GBK");
								} 
								catch (UnsupportedEncodingException e) 
								{
									e.printStackTrace();
								}
							}
							DataOut2 = mPosEmv.EmvGetTlvData(-223);
							String apn = null;
							if (DataOut2 != null) 
							{
								try 
								{
									apn = new String(DataOut2,"GBK");
								} catch (UnsupportedEncodingException e) 
								{
									e.printStackTrace();
								}
							}
							DataOut2 = mPosEmv.EmvGetTlvData(-24816);
							String iad = null;
							if (DataOut2 != null)
								iad = BCDHelper.bcdToString(DataOut2, 0, DataOut2.length);
							DataOut2 = mPosEmv.EmvGetTlvData(0x82);
							String aip = null;
							if (DataOut2 != null)
								aip = BCDHelper.bcdToString(DataOut2, 0, DataOut2.length);
							DataOut2 = mPosEmv.EmvGetTlvData(0x5F34);
							String csn = null;
							if (DataOut2 != null)
								csn = BCDHelper.bcdToString(DataOut2, 0, DataOut2.length);
							DataOut2 = mPosEmv.EmvGetTlvData(-24777);
							String unprnum = null;
							if (DataOut2 != null)
								unprnum = BCDHelper.bcdToString(DataOut2, 0, DataOut2.length);
							DataOut2 = mPosEmv.EmvGetTlvData(-24780);
							String cvmr = null;
							if (DataOut2 != null)
								cvmr = BCDHelper.bcdToString(DataOut2, 0, DataOut2.length);
							DataOut2 = mPosEmv.EmvGetTlvData(-24781);
							String termcap = null;
							if (DataOut2 != null)
								termcap = BCDHelper.bcdToString(DataOut2, 0, DataOut2.length);

							Intent indata = new Intent();
							indata.putExtra("TC", tc);
							indata.putExtra("TVR", tvr);
							indata.putExtra("AID", aid);
							indata.putExtra("ATC", atc);
							indata.putExtra("TSI", tsi);
							indata.putExtra("APP_LABEL", applabel);
							indata.putExtra("APN", apn);
							indata.putExtra("IAD", iad);
							indata.putExtra("AIP", aip);
							indata.putExtra("CSN", csn);
							indata.putExtra("Unpr Num", unprnum);
							indata.putExtra("CVMR", cvmr);
							indata.putExtra("Term Cap", termcap);

							LogUtil.se(getClass(), "TC" + tc);
							LogUtil.se(getClass(), "TVR" + tvr);
							LogUtil.se(getClass(), "AID" + aid);
							LogUtil.se(getClass(), "ATC" + atc);
							LogUtil.se(getClass(), "TSI" + tsi);
							LogUtil.se(getClass(), "APP_LABEL" + applabel);
							LogUtil.se(getClass(), "APN" + apn);
							LogUtil.se(getClass(), "IAD" + iad);
							LogUtil.se(getClass(), "AIP" + aip);
							LogUtil.se(getClass(), "CSN" + csn);
							LogUtil.se(getClass(), "Unpr Num" + unprnum);
							LogUtil.se(getClass(), "CVMR" + cvmr);
							LogUtil.se(getClass(), "Term Cap" + termcap);
							// Must run before field55 is read two lines below. For types that
							// setF55_BILL does not list, it returns -1 and field55 keeps its
							// previous block.
							setF55_BILL();
							OutputPBOCResult out = new OutputPBOCResult(indata);
							LogUtil.se(getClass(), "电子现金交易成功");
							LogUtil.se(getClass(), "Electronic cash transactions are successful");
							// The script data field carries the whole field 55 block as hex
							// digits.
							out.setScriptData(BCDHelper.bcdToString(
									field55.content, 0, field55.contentLen));
							out.setResult(0);
							LogUtil.se(getClass(), "setResult(0)");

							// Only the first 8 bytes of the cryptogram are rendered.
							out.setTCData(BCDHelper.bcdToString(mPosEmv.EmvGetTlvData(-24794), 0, 8));
							byte[] resevreF55 = setReverseF55();
							byte[] assciiReseF55 = new byte[resevreF55.length * 2];
							BCDASCII.fromBCDToASCII(resevreF55, 0, assciiReseF55, 0, assciiReseF55.length, true);
							out.setReversalData(new String(assciiReseF55, 0,assciiReseF55.length));
							LogUtil.se(getClass(), "setReversalData");
							// An offline success is reported as event 8 with code 513 and the
							// filled result Intent.
							PbocCallbackHandler.getInstence().notifyResult(8, Integer.valueOf(513), out.getIntent());
						}
					}
				} 
				else 
				{
					LogUtil.si(getClass(), "QPbocTrans() >>>>>  Msg.AC_TC");
					mApp.mCurrTran.setQpbocStep(TODOQPBOCTRANS);
					mApp.mCurrTran.setQpbocRet(iret);
					int step = mApp.mCurrTran.getQpbocStep();
					getHandler().sendEmptyMessage(step);
				}
			} 
			else 
			{
				mApp.mCurrTran.setQpbocStep(TODOTERMPROCES);
				mApp.mCurrTran.setQpbocRet(iret);
				int step = mApp.mCurrTran.getQpbocStep();
				getHandler().sendEmptyMessage(step);
			}
		}
	}

	/**
	 * Runs the same steps in the same order, but leaves the outcome in mCurrTran as a Qpboc step
	 * and return code for the caller to read, instead of posting to QpbocGo. Only the CVM
	 * exception still notifies the caller. Type 283 ends in step TOREADYTOONLINE; all other types
	 * finish as an offline success.
	 */
	public void DoQPbocFlowWithoutHandler(Activity activity) 
	{
		PosAccessoryManager posAm = PosAccessoryManager.getDefault();
		int iret = 0;
		readlog = 0;
		// gpo is false exactly for the two query types, the same rule the other flows use.
		gpo = mApp.mCurrTran.getType() != 280 && mApp.mCurrTran.getType() != 281;
		if (mApp.mCurrTran.getType() == 280
				|| mApp.mCurrTran.getType() == 281) 
		{
			if (null == mPosEmv) 
			{
				mPosEmv = PosEmvCoreManager.getDefault();
				mPosEmv.EmvEnvInit();
			}

			DoPreProc("0");

			if (mApp.mCurrTran.getType() == 281) 
			{
				readlog = 1;
				iLogIndex = 0;
			}
		}
		iret = DoQpbocTrans(); // 1
		LogUtil.si(getClass(), "DoQpbocTrans() >>>>>  iret : " + iret);
		if (iret != 0)
		{
			// A -4 selection error stores the code but keeps the card in place and leaves the step
			// as it was. Other errors set step 0 and eject.
			if (iret == -4)
			{
				mApp.mCurrTran.setQpbocRet(-4);
			}
			else
			{
				mApp.mCurrTran.setQpbocRet(iret);
				mApp.mCurrTran.setQpbocStep(0);
				SpFunctions spFunc = new SpFunctions();
				spFunc.IccEject();
				spFunc.PiccClose();
			}
			return;
		}
		if (mApp.mCurrTran.getType() == 280
				|| mApp.mCurrTran.getType() == 281) 
		{
			mApp.mCurrTran.setQpbocStep(TODOQPBOCTRANS);
			mApp.mCurrTran.setQpbocRet(iret);
			return;
		}

		iret = mPosEmv.QPbocTerminalProcess(); // 2
		LogUtil.si(getClass(), "QPbocTerminalProcess() >>>>>  iret : " + iret);
		try {
			ServiceManager.getInstence().getPboc().setLastErrCode(iret);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (iret != -70008)
		{
			mApp.mCurrTran.setQpbocStep(TODOTERMPROCES);
			mApp.mCurrTran.setQpbocRet(iret);
			return;
		}

		iret = mPosEmv.QPbocTrans(); // 3
		LogUtil.si(getClass(), "QPbocTrans() >>>>>  iret : " + iret);
		try {
			ServiceManager.getInstence().getPboc().setLastErrCode(iret);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (iret != 1)
		{
			mApp.mCurrTran.setQpbocStep(TODOQPBOCTRANS);
			mApp.mCurrTran.setQpbocRet(iret);
			return;
		}

		try 
		{
			mPosEmv.QPbocDoCvm();
		} 
		catch (Exception e) 
		{
			mApp.mCurrTran.setIcResult("Go wrong,Trading terminates");
			mApp.mCurrTran.setIcResultRsp(-9);
			Intent result = new Intent();
			result.putExtra("state", "PBOC");
			result.putExtra("code", 0xAA);
			PbocCallbackHandler.getInstence().notifyResult(0,result);
			return;
		}
		iret = mPosEmv.QPbocReadRecordData();// 4
		try {
			ServiceManager.getInstence().getPboc().setLastErrCode(iret);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 0x50 and 0x51 become -2 and -3 with step 0. Blacklisted and other errors set an IC
		// result, beep twice and return without storing a Qpboc return code.
		if (iret != 0) 
		{
			if (iret == 0x50) 
			{
				iret = -2;
			} 
			else if (iret == 0x51)
			{
				iret = -3;
			}
			else if (iret == -70004) 
			{
				posAm.setBeep(true, 1500, 500);
				try {
					Thread.currentThread();
					Thread.sleep(200);
				} catch (Exception e) {
					e.printStackTrace();
				}
				posAm.setBeep(true, 1500, 500);
				mApp.mCurrTran.setIcResult("The card was blacklisted");
				mApp.mCurrTran.setIcResultRsp(-1);
				SpFunctions spFunc = new SpFunctions();
				spFunc.IccEject();
				spFunc.PiccClose();
				return;
			}
			else 
			{
				mApp.mCurrTran.setIcResult("Transaction failure");
				mApp.mCurrTran.setIcResultRsp(-1);
				posAm.setBeep(true, 1500, 500);
				try 
				{
					Thread.currentThread();
					Thread.sleep(200);
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
				posAm.setBeep(true, 1500, 500);
				SpFunctions spFunc = new SpFunctions();
				spFunc.IccEject();
				spFunc.PiccClose();
				return;
			}
			mApp.mCurrTran.setQpbocRet(iret);
			mApp.mCurrTran.setQpbocStep(0);
			SpFunctions spFunc = new SpFunctions();
			spFunc.IccEject();
			spFunc.PiccClose();
			return;
		}

		if (mPosEmv.EmvGetTlvData(-24716) != null)
		{
			PosTermInfo termInfo = mPosEmv.EmvGetTermInfo();
			termInfo.bExceptionFile = 1;
			mPosEmv.EmvSetTermInfo(termInfo);
			if (mPosEmv.EmvCheckException() == -70004)
			{
				posAm.setBeep(true, 1500, 500);
				try 
				{
					Thread.currentThread();
					Thread.sleep(200);
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
				posAm.setBeep(true, 1500, 500);
				mApp.mCurrTran.setIcResult("The card was blacklisted");
				mApp.mCurrTran.setIcResultRsp(-1);
				SpFunctions spFunc = new SpFunctions();
				spFunc.IccEject();
				spFunc.PiccClose();
				return;
			}
		}
		posAm.setBeep(true, 1500, 500);
		iret = mPosEmv.QPbocFdda();// 5
		try {
			ServiceManager.getInstence().getPboc().setLastErrCode(iret);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (iret != 0) 
		{
			lcdHandler.postDelayed(runnable, 750);
			mApp.mCurrTran.setQpbocStep(TODOFDDA);
			mApp.mCurrTran.setQpbocRet(iret);
			SpFunctions spFunc = new SpFunctions();
			spFunc.IccEject();
			spFunc.PiccClose();
			return;
		}

		lcdHandler.postDelayed(runnable, 750);
		// The available offline amount is fetched here but its value is not kept.
		mPosEmv.QPbocGetAvailableOffSpdAmt();
		byte[] DataOut = mPosEmv.EmvGetTlvData(-24716);
		if (DataOut != null) {
			mApp.mCurrTran.setbEcBusiness(true);
		} else {
			mApp.mCurrTran.setbEcBusiness(false);
		}
		DataOut = mPosEmv.EmvGetTlvData(0x5A);
		if (DataOut != null) {
			String cardNum = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
			cardNum = AppUtil.removeTailF(cardNum);
			mApp.mCurrTran.setCardNumber(cardNum);
		} else {
			mApp.mCurrTran.setCardNumber(null);
		}
		DataOut = mPosEmv.EmvGetTlvData(0x5F34);
		if (DataOut != null) {
			LogUtil.se(getClass(), " " + BCDHelper.bcdToString(DataOut, 0, DataOut.length));
			mApp.mCurrTran.setCardSeqNo(BCDHelper.bcdToString(DataOut, 0, DataOut.length));
		} else {
			mApp.mCurrTran.setCardSeqNo(null);
		}
		byte date[] = mPosEmv.EmvGetTlvData(0x5F24);
		if (date != null) {
			LogUtil.se(getClass(), " " + BCDHelper.bcdToString(date, 0, date.length));
		}
		if (null == mApp.mCurrTran.getCreditCode()) {
			mApp.mCurrTran.setCreditCode("CUP");
		}
		// Type 283 moves on to the online-preparation step. Every other type is marked as a
		// successful trade.
		if (mApp.mCurrTran.getType() == 283)
		{
			mApp.mCurrTran.setQpbocStep(TOREADYTOONLINE);
			mApp.mCurrTran.setQpbocRet(0);
			SpFunctions spFunc = new SpFunctions();
			spFunc.IccEject();
			spFunc.PiccClose();
		}
		else
		{
			mApp.mCurrTran.setQpbocRet(0);
			mApp.mCurrTran.setIcResult("Trade success");
			mApp.mCurrTran.setIcResultRsp(0);
			SpFunctions spFunc = new SpFunctions();
			spFunc.IccEject();
			spFunc.PiccClose();
		}
	}
	
	/**
	 * Reads card log entries from index 1 upward, to at most 99, and stops at the first null. An
	 * exception also ends the reading.
	 */
	private List<String> getLastTenDetailInquiryInfo() {
		LogUtil.si(getClass(), "getLastTenDetailInquiryInfo() >>>>>");
		List<String> listLog = new ArrayList<String>();
		String detailLog = null;
		// Log entries are read by index starting at 1, and the first null or exception ends the
		// list.
		for (int k = 1; k < 100; k++) {

			LogUtil.si(getClass(), "读取第" + k + "条记录");
			LogUtil.si(getClass(), "Reading the " + k + " records");
			try 
			{
				detailLog = mPosEmv.EmvReadCardLog(k);
			} 
			catch (Exception e) 
			{
				LogUtil.si(getClass(), "读取日志出现异常 = " + e.getMessage());
				LogUtil.si(getClass(), "Reading log exception = " + e.getMessage());
				detailLog = null;
			}
			LogUtil.si(getClass(), "detailLog = " + detailLog);
			if (null == detailLog) 
			{
				LogUtil.si(getClass(), "log is null ....");
				break;
			} else
				listLog.add(detailLog);

		}
		LogUtil.si(getClass(), "end getLastTenDetailInquiryInfo()");
		return listLog;
	}

	/**
	 * Maps bits 0x30 of the source byte to a cryptogram information value: 0 gives 0x00, 1 gives
	 * 0x40, 2 gives 0x80 and 3 gives 0x20. For example, 0x25 masked gives 0x20, which shifts to 2,
	 * so the result is 0x80. Bits outside 0x30 are ignored, and the four cases cover every masked
	 * value.
	 */
	public byte transCID(byte cidSource)
	{
		byte cid = (byte) ((cidSource & 0x30) >> 4);
		byte retcid = 0;
		switch (cid)
		{
			case 0x00:
				retcid = 0x00;// aac
				break;
			case 0x01:
				retcid = 0x40;
				break;
			case 0x02:
				retcid = (byte) 0x80;
				break;
			case 0x03:
				retcid = 0x20;
				break;

		}
		return retcid;
	}
	/**
	 * Returns -1 when the kernel has no candidate applications, -9 when the ready list holds none
	 * whose AID starts with A000000333, and 0 otherwise, including when the ready list is null.
	 * Only the first five AID bytes are compared, as a BCD string, so A000000333010101 matches.
	 */
	public int doAppSel() 
	{
		int retcode = -1;

		int appnum = mPosEmv.EmvGetAppListNum();
		LogUtil.si(getClass(), "appnum = " + appnum);
		if (appnum == 0) 
		{
			LogUtil.se(getClass(), "no app in Applist");
			// Empty list: the IC result text is set and -1 is returned, which DoQpbocTrans turns
			// into -4.
			mApp.mCurrTran.setIcResult("The application list does not exist");
		} 
		else 
		{
			PosEmvAppList list[] = mPosEmv.EmvGetReadyAppList();
			int PbocAppcnt = 0;
			int selI = -1;
			if (list != null) 
			{
				String strAid;
				String pbocApp = "A000000333";
 
				LogUtil.si(getClass(), "EMV_APPLIST-------1");
				
				for (int i = 0; i < list.length; i++) 
				{
					strAid = BCDHelper.bcdToString(list[i].AID, 0, 5);
					LogUtil.si(getClass(), "strAid = " + strAid);
					if (pbocApp.equals(strAid)) 
					{
						LogUtil.si(getClass(), "EMV_APPLIST(i = " + i + ")");
						PbocAppcnt++;
						selI = i;
					}
				}
				if (selI == -1)
				{
					LogUtil.se(getClass(), "外卡");
					LogUtil.se(getClass(), "External card");
					return -9;
				}
			}
			retcode = 0;
		}
		return retcode;
	}
	
	/**
	 * Builds the application list, reading the log when readlog is 1, selects an application and
	 * maps kernel codes to the small codes used by the flows. The codes are: 0 for success; -2 and
	 * -3 for 0x50 and 0x51; -5 for -70022; -6 for -70004; -7 for -70001 at selection; -9 for a
	 * non-matching AID; -4 for other errors. -70001 from list creation itself is returned
	 * unchanged.
	 */
	public int DoQpbocTrans() 
	{
		// Starts at -9, which is also the value returned when the selection call throws.
		int retcode = -9;
		LogUtil.se(getClass(), "DoQpbocTrans>>>>>");
		int iret = 0;

		iret = mPosEmv.EmvCreateAppList(readlog);
		LogUtil.se(getClass(), "EmvCreateAppList[ret]: " + iret);
		try {
			ServiceManager.getInstence().getPboc().setLastErrCode(iret);
		} catch (Exception e) {
			e.printStackTrace();
		}
		switch (iret) 
		{
		case -70001:
			retcode = -70001;
			break;
		case 0:
			// A doAppSel result of -1 becomes -4 and -9 stays -9. Only 0 continues to selection.
			int nAppRet = doAppSel();
			switch (nAppRet) 
			{
				case -1:
					LogUtil.se(getClass(), "选择应用出错");
					LogUtil.se(getClass(), "Choose application error");
					return -4;
				case 0:
					break;
				case -9:
					LogUtil.se(getClass(), "外卡");
					LogUtil.se(getClass(), "External card");
					return -9;
			}
	
		LogUtil.se(getClass(), "goto EmvSelect App");
		LogUtil.si(getClass(), "EmvCreateAppList   QPbocGetTerminalTransAttr() "
					+ BCDHelper.hex2DebugHexString(mPosEmv.QPbocGetTerminalTransAttr(),
							mPosEmv.QPbocGetTerminalTransAttr().length));
		
		try 
		{
			// Log reading always uses EmvSelectAppForLog. Otherwise gpo chooses between selection
			// with GPO and selection without it.
			if (readlog == 0) 
			{
				if (gpo) 
				{
					LogUtil.si(getClass(), "无读取log有GPO选择应用");
					LogUtil.si(getClass(), "No read log has GPO selection application");
					iret = mPosEmv.EmvSelectApp(0, 0);
				} 
				else 
				{
					LogUtil.si(getClass(), "无读取log无GPO选择应用");
					LogUtil.si(getClass(), "No GPO selection application for unread log");
					iret = mPosEmv.PiccSelectAppNoGPO(0);
				}
			} else {
				LogUtil.si(getClass(), "有读取log有GPO选择应用");
				LogUtil.si(getClass(), "There is read log with GPO selection application");
				iret = mPosEmv.EmvSelectAppForLog(0, 1, 0);
			}

		} catch (Exception e) 
		{
			// A selection exception is reported as code -70013, and the method returns -9, the
			// initial retcode.
			Intent result = new Intent();
			result.putExtra("state", "PBOC");
			result.putExtra("code", -70013);
			PbocCallbackHandler.getInstence().notifyResult(0,result);
			return retcode;
		}

		try 
		{
			ServiceManager.getInstence().getPboc().setLastErrCode(iret);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		LogUtil.si(getClass(),
				"EmvSelectApp   QPbocGetTerminalTransAttr() "
				+ BCDHelper.hex2DebugHexString(mPosEmv.QPbocGetTerminalTransAttr(),
						mPosEmv.QPbocGetTerminalTransAttr().length));
		
		LogUtil.se(getClass(), "EmvSelect App[ret]:" + iret);
		
		// Reads tag 9F68 from the external card reader when one exists, otherwise from the
		// built-in card service, only to log it. Failures are printed and ignored.
		try 
		{
			byte[] tag9f68;
			if(ServiceManager.getInstence().isCardReaderExist())
			{
				tag9f68 = comService.getInstance().cardReader.EmvGetDataPicc(0x9f68);
			}
			else
				tag9f68 = ServiceManager.getInstence().getCard().EmvGetData(0x9F68);
			if (tag9f68 != null)
				LogUtil.se(getClass(), "[9f68]:"+ BCDHelper.hex2DebugHexString(tag9f68, tag9f68.length));
			else
				LogUtil.se(getClass(), "[9f68]:null");
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		// Maps the selection result. This mapping is still inside case 0 of the outer switch and
		// ends with its break.
		if (iret == 0x50) 
		{
			retcode = -2;
		}
		else if(iret == 0x51) 
		{
			retcode = -3;
		} 
		else if(iret == -70022) 
		{
			retcode = -5;
		} 
		else if (iret == -70004) 
		{
			retcode = -6;
		} 
		else if (iret == -70001) 
		{
			retcode = -7;
		} 
		else if (iret != 0) 
		{
			retcode = -4;
		} 
		else 
			retcode = 0;
		break;
		// List creation can itself report 0x50 or 0x51, which are mapped the same way as at
		// selection. Any other code becomes -4.
		case 0x50:
			retcode = -2;
			break;
		case 0x51:
			retcode = -3;
			break;
		default:
			retcode = -4;
			break;
		}
		return retcode;
	}

	/**
	 * Callers post step codes to this handler to continue a transaction on the main thread.
	 */
	public Handler getHandler() {
		return QpbocGo;
	}

	/**
	 * Runs on the main looper. Each case either finishes or posts the next step, often after
	 * LOOPDELAY ms. Any exception in a step is reported as code 0xAA.
	 */
	@SuppressLint("HandlerLeak")
	private Handler QpbocGo = new Handler(GlobalTransData.getInstance().mContext.getMainLooper()) 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			PosAccessoryManager posAm = PosAccessoryManager.getDefault();
			long dAmt;
			int ret;
			try 
			{
				switch (msg.what) 
				{
					// Step 0 interprets a mapped selection code: -2 goes to contact, -3 to
					// magnetic stripe, -5 to online unless the AID matches below, and -6 is
					// blacklisted. Other nonzero codes ask for another interface, and 0 does
					// nothing.
					case 0:
					{
						ret = mApp.mCurrTran.getQpbocRet();
						if (ret == -2) 
						{
							QpbocGo.sendEmptyMessage(TODOICCTRANS);
							break;
						}
						if (ret == -3) 
						{
							QpbocGo.sendEmptyMessage(TODOMAGTRANS);
							break;
						}
						if (ret == -5) 
						{
							// Only the first 8 bytes of the selected AID are compared. A match is
							// reported as insufficient balance instead of going online.
							byte[] bAid = mPosEmv.EmvGetTlvData(0x4F);
							if ("A000000333010106".equals(BCDHelper.bcdToString(bAid, 0, 8))) 
							{
								mApp.mCurrTran.setIcResult("underbalance");
								mApp.mCurrTran.setIcResultRsp(-1);
								QpbocGo.sendEmptyMessage(BEGINTEST);
								break;
							}
							// The posted message runs only after this handleMessage returns on the
							// same looper, so it reads the 2 set on the next line and takes the
							// online branch.
							QpbocGo.sendEmptyMessage(TODOQPBOCTRANS);
							mApp.mCurrTran.setQpbocRet(2);
							bNeedOnlinePin = true;
							break;
						}
						if (ret == -6) 
						{
							mApp.mCurrTran.setIcResult("The card was blacklisted");
							mApp.mCurrTran.setIcResultRsp(-1);
							QpbocGo.sendEmptyMessage(BEGINTEST);
							break;
						}
						if (ret != 0) 
						{
							mApp.mCurrTran.setIcResult("Please select other interfaces");
							mApp.mCurrTran.setIcResultRsp(-1);
							QpbocGo.sendEmptyMessage(BEGINTEST);
						}
						break;
					}
				
					// Sets a magnetic-stripe message, gives the kernel to the standard PBOC object
					// and posts its message 9998.
					case TODOMAGTRANS:// 15
						if (null == pboc) 
						{
							pboc = PbocAppActivity.getInstance();
						}
						mApp.mCurrTran
								.setIcResult("Please use a magnetic stripe for trading if you are interrupted by a magnetic stripe");
						pboc.setEmvInstance(mPosEmv);
						pboc.getHandler().sendEmptyMessage(9998);
						break;
	
					// Switches the kernel to channel 1 and the media to contact before posting
					// message 1 to the standard flow.
					case TODOICCTRANS: // 14
						if (null == pboc) 
						{
							pboc = PbocAppActivity.getInstance();
						}
						mPosEmv.EmvSetTransChannel(1);
						pboc.setEmvInstance(mPosEmv);
						mApp.mCurrTran.setMedia(ConstParam.BUSI_ICC);
						pboc.getHandler().sendEmptyMessage(1);
						break;
	
					// Final step: the device is released and the LEDs turned off. When the IC
					// result code is negative there are two beeps, and the 200 ms pause between
					// them runs on the main thread.
					case BEGINTEST: 
						mPosEmv.EmvDevRelease();
						posAm.setLed(0xF0, false);
						if (mApp.mCurrTran.getIcResultRsp() < 0) 
						{
							posAm.setBeep(true, 1500, 500);
							try 
							{
								Thread.currentThread();
								Thread.sleep(200);
							} 
							catch (Exception e) 
							{
								e.printStackTrace();
							}
							posAm.setBeep(true, 1500, 500);
						}
						break;
					// The kernel code becomes the IC result code. -70009 goes to standard PBOC,
					// -70008 to the qPBOC step, and anything else fails after LOOPDELAY.
					case TODOTERMPROCES: // 4
						LogUtil.se(getClass(), "TODOTERMPROCES");
						ret = mApp.mCurrTran.getQpbocRet();
						mApp.mCurrTran.setIcResultRsp(ret);
	
						switch (ret) 
						{
							case -70009:
								QpbocGo.sendEmptyMessage(TODOSTDPBOCTRANS); // 10
								break;
							case -70008:
								QpbocGo.sendEmptyMessage(TODOQPBOCTRANS); // 9
								break;
							default:
								mApp.mCurrTran.setIcResult("Transaction failure");
								mPosEmv.EmvDevRelease();
								QpbocGo.sendEmptyMessageDelayed(BEGINTEST, LOOPDELAY);
								break;
						}
						break;
	
					// Marks a successful trade and ends the flow after releasing the device.
					case TOSENDCONFIRM: // 6
						mPosEmv.EmvDevRelease();
						mApp.mCurrTran.setIcResult("Trade success");
						mApp.mCurrTran.setIcResultRsp(0);
						mPosEmv.QPbocGetAvailableOffSpdAmt();
						QpbocGo.sendEmptyMessageDelayed(BEGINTEST, LOOPDELAY);
						break;
	
					// Query types are routed by transaction type before the return code is looked
					// at.
					case TODOQPBOCTRANS:// 9
					{
						LogUtil.se(getClass(), "TODOQPBOCTRANS");
						ret = mApp.mCurrTran.getQpbocRet();
	
						if (mApp.mCurrTran.getType() == 280) 
						{
							QpbocGo.sendEmptyMessage(TOQUERYBALANCE);
							break;
							
						} 
						else if (mApp.mCurrTran.getType() == 281)
						{
							QpbocGo.sendEmptyMessage(TOQUERYBUSIDETAIL);
							break;
						}
	
						switch (ret) 
						{
							// 0 is a rejection. The device is released and the offline amount is
							// only logged.
							case 0:
								mPosEmv.EmvDevRelease();
								LogUtil.se(getClass(), "trans denil");
								dAmt = mPosEmv.QPbocGetAvailableOffSpdAmt();
								if (dAmt != -1) 
								{
									LogUtil.si(QPbocActivity.class,"可用脱机消余额: " + dAmt);
								}
								LogUtil.si(QPbocActivity.class,"The unbalance can be used offline: " + dAmt);
								mApp.mCurrTran.setIcResult("Transaction rejection");
								mApp.mCurrTran.setIcResultRsp(-1);
								QpbocGo.sendEmptyMessageDelayed(BEGINTEST, LOOPDELAY);
								break;
							case 1:
								LogUtil.se(getClass(), "AC_TC");
								mPosEmv.QPbocDoCvm();
								ret = mPosEmv.QPbocReadRecordData();
								mPosEmv.EmvDevRelease();
								LogUtil.se(getClass(), "QPbocReadRecordData return :" + ret);
								try 
								{
									ServiceManager.getInstence().getPboc().setLastErrCode(ret);
								} 
								catch (Exception e) 
								{
									e.printStackTrace();
								}
								if (ret == 0x50) 
								{
									QpbocGo.sendEmptyMessageDelayed(TODOICCTRANS, LOOPDELAY);
								} 
								else if (ret == 0x51) 
								{
									QpbocGo.sendEmptyMessageDelayed(TODOMAGTRANS, LOOPDELAY);
								} 
								else if (ret == 0)
								{
									posAm.setBeep(true, 1500, 500);
									LogUtil.se(getClass(), "请移卡 TC");
									LogUtil.se(getClass(), "Please move the card TC");
									QpbocGo.sendEmptyMessageDelayed(TODOFDDA,LOOPDELAY);
								} 
								else 
								{
									mApp.mCurrTran.setIcResult(
											"Transaction failure");
									mApp.mCurrTran.setIcResult(LanguageUtils.getInstanse().getLanguageString(
													"交易失败",
													"Transaction failure"));
									mApp.mCurrTran.setIcResultRsp(-1);
									QpbocGo.sendEmptyMessageDelayed(BEGINTEST, LOOPDELAY);
								}
								break;
	
							case 0x50:
								mPosEmv.EmvDevRelease();
								QpbocGo.sendEmptyMessageDelayed(TODOICCTRANS, LOOPDELAY);
								break;
	
							case 0x51:
								mPosEmv.EmvDevRelease();
								QpbocGo.sendEmptyMessageDelayed(TODOMAGTRANS, LOOPDELAY);
								break;
							// 2 means online. Field 55 is built first because set55Field reads
							// field55 further down.
							case 2:
							{
								LogUtil.se(getClass(), "请移卡 ARQC");
								LogUtil.se(getClass(), "Please move the card ARQC");
	
								setF55_BILL();
	
								byte[] DataOut;
								DataOut = mPosEmv.EmvGetTlvData(0x95);
								String tvr = null;
								if (DataOut != null)
									tvr = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
								DataOut = mPosEmv.EmvGetTlvData(0x9B);
								String tsi = null;
								if (DataOut != null)
									tsi = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
								DataOut = mPosEmv.EmvGetTlvData(0x9F26);
								String tc = null;
								if (DataOut != null)
									tc = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
								DataOut = mPosEmv.EmvGetTlvData(0x84);
								String aid = null;
								if (DataOut != null)
									aid = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
	
								DataOut = mPosEmv.EmvGetTlvData(0x9F36);
								String atc = null;
								if (DataOut != null)
									atc = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
								DataOut = mPosEmv.EmvGetTlvData(0x50);
								String applabel = null;
								if (DataOut != null) {
									try {
										applabel = new String(DataOut,"GBK");
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
									}
								}
								DataOut = mPosEmv.EmvGetTlvData(0xFF21);
								String apn = null;
								if (DataOut != null) {
									try {
										apn = new String(DataOut,"GBK");
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
									}
								}
								DataOut = mPosEmv.EmvGetTlvData(0x9F10);
								String iad = null;
								if (DataOut != null)
									iad = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
								DataOut = mPosEmv.EmvGetTlvData(0x82);
								String aip = null;
								if (DataOut != null)
									aip = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
								DataOut = mPosEmv.EmvGetTlvData(0x5F34);
								String csn = null;
								if (DataOut != null)
									csn = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
								DataOut = mPosEmv.EmvGetTlvData(0x9F37);
								String unprnum = null;
								if (DataOut != null)
									unprnum = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
								DataOut = mPosEmv.EmvGetTlvData(0x9F34);
								String cvmr = null;
								if (DataOut != null)
									cvmr = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
								DataOut = mPosEmv.EmvGetTlvData(0x9F33);
								String termcap = null;
								if (DataOut != null)
									termcap = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
	
								Intent indata = new Intent();
								indata.putExtra("TC", tc);
								indata.putExtra("TVR", tvr);
								indata.putExtra("AID", aid);
								indata.putExtra("ATC", atc);
								indata.putExtra("TSI", tsi);
								LogUtil.si(getClass(), "APP_LABEL = "+ applabel);
								indata.putExtra("APP_LABEL", applabel);
								indata.putExtra("APN", apn);
								indata.putExtra("IAD", iad);
								indata.putExtra("AIP", aip);
								indata.putExtra("CSN", csn);
								indata.putExtra("Unpr Num", unprnum);
								indata.putExtra("CVMR", cvmr);
								indata.putExtra("Term Cap", termcap);
	
								out = new OutputQPBOCResult(indata);
								out.set55Field(BCDHelper.bcdToString(field55.content, 0, field55.contentLen));
								mApp.mCurrTran.setbEcBusiness(false);
	
								bNeedOnlinePin = true;
	
								// Track 2 is turned into ASCII of tmp.length*2 characters, so 19
								// bytes give 38. Card number, track and expiry are all taken from
								// that array.
								byte[] tmp = mPosEmv.EmvGetTlvData(0x57);
								byte[] strac2 = BCDASCII.fromBCDToASCII(tmp, 0,tmp.length * 2, false);
								if (strac2 != null) 
								{
									LogUtil.si(getClass(),"0x57[strac2] length = " + strac2.length);
									out.setPAN(DoCardInfoHelper.GetCardNumber(strac2,strac2.length));
									GlobalTransData.getInstance().vData.cardNo = out.getPAN();
									mApp.mCurrTran.setCardNumber(DoCardInfoHelper.GetCardNumber(strac2,strac2.length));
									out.setMaskedPAN(DoCardInfoHelper.formatCardNum(DoCardInfoHelper.GetCardNumber(strac2,strac2.length),true));
									String tr2_ = StringUtil.trimF(new String(strac2));
									out.setTrack(tr2_);
									out.setExpiredDate(DoCardInfoHelper.getMagCardExtDate(strac2));
									LogUtil.si(QPbocActivity.class,"pan = "
													+ out.getMaskedPan());
									LogUtil.si(QPbocActivity.class,"maskedpan = "
													+ out.getMaskedPan());
									LogUtil.si(QPbocActivity.class,"expireddate = "
													+ out.getExpiredDate());
								} else {
									mApp.mCurrTran.setCardNumber(null);
								}
	
								DataOut = mPosEmv.EmvGetTlvData(0x5F34);
								if (DataOut != null) {
									LogUtil.si(
											getClass(),
											"0x5F34[cardseqno]:"
													+ BCDHelper.bcdToString(
															DataOut, 0, DataOut.length));
									out.setCardSeqNum(BCDHelper.bcdToString(DataOut, 0,DataOut.length));
								}
	
								// Every online result gets CVM code 0x20.
								out.setCvmCode((byte) 0x20);
	
								ServiceManager.getInstence().verifyData(GlobalTransData.getInstance().vData.toDString());
								PosAccessoryManager.getDefault().setBeep(true, 3000, 100);
								PbocCallbackHandler.getInstence().notifyResult(8, Integer.valueOf(64257), out.getIntent());
								break;
							}
							default:
								QpbocGo.sendEmptyMessage(TOSELECTOTHERCHANNEL);
								break;
						}
						break;
					}
	
					// Hands over to standard PBOC with message 51, using this kernel.
					case TODOSTDPBOCTRANS: // 10
						if (null == pboc) 
						{
							pboc = PbocAppActivity.getInstance();
						}
						pboc.setEmvInstance(mPosEmv);
						pboc.getHandler().sendEmptyMessage(51);
						break;
	
					// Prepares an online request from the data left in the kernel and reports it
					// as event 7.
					case TOREADYTOONLINE: // 21
					{
						String curSelAID = "";
	
						OutputPBOCAAData out = new OutputPBOCAAData(new Intent());
	
						byte[] DataOut = mPosEmv.EmvGetTlvData(0x4F);
						if (DataOut != null)
							curSelAID = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
	
						// The prefix checks are independent ifs on the selected AID. An empty AID
						// matches none of them and leaves the code as it was; for example,
						// A0000003330101 sets CUP.
						if (curSelAID.startsWith("A000000003"))
							mApp.mCurrTran.setCreditCode("VIS");
						if (curSelAID.startsWith("A000000004"))
							mApp.mCurrTran.setCreditCode("MCC");
						if (curSelAID.startsWith("A000000005"))
							mApp.mCurrTran.setCreditCode("MAE");
						if (curSelAID.startsWith("A000000065"))
							mApp.mCurrTran.setCreditCode("JCB");
						if (curSelAID.startsWith("A000000333"))
							mApp.mCurrTran.setCreditCode("CUP");
	
						LogUtil.se(getClass(), "准备联机!");
						LogUtil.se(getClass(), "Get ready for online!");
						posAm.setLedFlash(0x20, 500, 500);
	
						// Field 55 must be built before setICData reads field55 below.
						setF55_BILL();
	
						LogUtil.se(getClass(), "准备数据1");
						LogUtil.se(getClass(), "Preparing data1");
						DataOut = mPosEmv.EmvGetTlvData(-24794);
						if (DataOut != null)
							out.setTCData(BCDHelper.bcdToString(DataOut, 0, DataOut.length));
	
						LogUtil.se(getClass(), "准备数据2");
						LogUtil.se(getClass(), "Preparing data2");
						// Only the first byte of this tag becomes the AA result.
						DataOut = mPosEmv.EmvGetTlvData(-8399);
						if (DataOut != null)
							out.setAAResult(DataOut[0]);
	
						LogUtil.se(getClass(), "准备数据3");
						LogUtil.se(getClass(), "Preparing data3");
						DataOut = mPosEmv.EmvGetTlvData(0x5F34);
						if (DataOut != null)
							out.setCardSeqNum(BCDHelper.bcdToString(DataOut, 0, DataOut.length));
	
						LogUtil.se(getClass(), "准备数据4");
						LogUtil.se(getClass(), "Preparing data4");
						DataOut = mPosEmv.EmvGetTlvData(0x5A);
						if (DataOut != null)
							out.setMaskedPAN(DoCardInfoHelper.formatCardNum(AppUtil.removeTailF(BCDHelper.bcdToString(DataOut, 0, DataOut.length)), true));
	
						LogUtil.se(getClass(), "准备数据5");
						LogUtil.se(getClass(), "Preparing data5");
						out.setICData(BCDHelper.bcdToString(field55.content, 0,field55.contentLen));
	
						LogUtil.se(getClass(), "准备数据6");
						LogUtil.se(getClass(), "Preparing data6");
						// The reversal data is field 55 followed by the script results as hex. It
						// is set only when the kernel returns script results.
						DataOut = mPosEmv.EmvGetScriptResult();
						if (DataOut != null)
							out.setReversalData(BCDHelper.bcdToString(field55.content, 0, field55.contentLen)
									+ BCDHelper.bcdToString(DataOut, 0, DataOut.length));
						PbocCallbackHandler.getInstence().notifyResult(7, out.getIntent());
						break;
					}
	
					// A return code of 0 marks an offline success, with EC business set by whether
					// the -24716 data is present. Any other code goes to OFFLINETOLINESEL without
					// delay.
					case TODOFDDA: // 5
	
						LogUtil.se(getClass(), "TODOFDDA");
	
						ret = mApp.mCurrTran.getQpbocRet();
						LogUtil.se(getClass(), "QPbocFdda return: " + ret);
	
						if (ret == 0) 
						{
							mPosEmv.QPbocGetAvailableOffSpdAmt();
							if (mPosEmv.EmvGetTlvData(-24716) != null)
								mApp.mCurrTran.setbEcBusiness(true);
							else
								mApp.mCurrTran.setbEcBusiness(false);
							mApp.mCurrTran.setIcResult("Trade success");
							mApp.mCurrTran.setIcResultRsp(0);
							QpbocGo.sendEmptyMessageDelayed(BEGINTEST, 0);
						} 
						else 
						{
							QpbocGo.sendEmptyMessageDelayed(OFFLINETOLINESEL, 0);
						}
						break;
	
					// -70010 turns the transaction into type 258, clears EC business, refreshes
					// the card data and sets bNeedOnlinePin without posting another step. -70001
					// asks for another interface, and other results are rejections.
					case OFFLINETOLINESEL: // 12
					{
						ret = mPosEmv.QPbocIfOffToOnline();
						switch (ret) 
						{
						case -70010:
						{
							LogUtil.se(getClass(), "脱机交易失败,转联机");
							LogUtil.se(getClass(), "Offline transaction failed, go online");
	
							mApp.mCurrTran.setType(258);
							mApp.mCurrTran.setbEcBusiness(false);
	
							byte[] DataOut = mPosEmv.EmvGetTlvData(0x5A);
							if (DataOut != null) 
							{
								String cardNum = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
								cardNum = AppUtil.removeTailF(cardNum);
								mApp.mCurrTran.setCardNumber(cardNum);
							}
							DataOut = mPosEmv.EmvGetTlvData(0x57);
							if (DataOut != null) 
							{
								String tr2 = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
								// As in the simple flow, the track 2 digits before D become the
								// card number; with no track 2 the number is cleared.
								int dIndex = tr2.indexOf("D");
								String cardNum = tr2.substring(0, dIndex);
								mApp.mCurrTran.setCardNumber(cardNum);
							} else
								mApp.mCurrTran.setCardNumber(null);
							DataOut = mPosEmv.EmvGetTlvData(0x5F34);
							if (DataOut != null) 
							{
								LogUtil.se(getClass(), " "+ BCDHelper.bcdToString(DataOut, 0, DataOut.length));
								mApp.mCurrTran.setCardSeqNo(BCDHelper.bcdToString(DataOut, 0, DataOut.length));
							} 
							else 
								mApp.mCurrTran.setCardSeqNo(null);
	
							if (null == mApp.mCurrTran.getCreditCode()) 
							{
								mApp.mCurrTran.setCreditCode("CUP");
							}
	
							DataOut = mPosEmv.EmvGetTlvData(0x5F24);
							if (DataOut != null)
								LogUtil.se(getClass(), " " + BCDHelper.bcdToString(DataOut, 0, DataOut.length));
	
							bNeedOnlinePin = true;
							break;
						}
						case -70001:
							QpbocGo.sendEmptyMessage(TOSELECTOTHERCHANNEL);
							break;
						default:
							LogUtil.se(getClass(), "交易拒绝");
							LogUtil.se(getClass(), "Transaction rejection");
	
							LogUtil.se(getClass(), "trans denil");
							mPosEmv.EmvDevRelease();
							mPosEmv.QPbocGetAvailableOffSpdAmt();
							mApp.mCurrTran.setIcResult("Transaction rejection");
							mApp.mCurrTran.setIcResultRsp(-1);
							QpbocGo.sendEmptyMessageDelayed(BEGINTEST,LOOPDELAY);
							break;
						}
						break;
					}
	
					// Post-online step using respData. Response codes 00, 10, 11, A2, A4, A5 and
					// A6 are rewritten to "00". An approval is reported as event 8 with code 513;
					// otherwise event 8 with code 516 is sent. BEGINTEST always follows.
					case TOSENDFINALREQ: // 8
					{
						LogUtil.se(getClass(), "TOSENDFINALREQ");
	
						InputPBOCOnlineData inPtsData = new InputPBOCOnlineData(respData);
						String PosRspCode = inPtsData.getResponseCode();
	
						LogUtil.se(getClass(), "PosRspCode = " + PosRspCode);
						LogUtil.se(getClass(), "联机后处理---1");
						LogUtil.se(getClass(), "Online post-processing---1");
	
						byte[] DataOut;
						if ("01".equals(PosRspCode)) 
						{
							DataOut = mPosEmv.EmvGetTlvData(0x5A);
							new String(DataOut,0, DataOut.length);
						} 
						else if ("00".equals(PosRspCode) || "10".equals(PosRspCode)|| "11".equals(PosRspCode)) 
						{
							PosRspCode = "00";
						} 
						else if ("A2".equals(PosRspCode) || "A4".equals(PosRspCode)|| "A5".equals(PosRspCode) || "A6".equals(PosRspCode)) 
						{
							PosRspCode = "00";
						}
	
						// The offline amount is in minor units, so 5000 gives 50.0yuan in the
						// text. -1 marks a read failure with IC result code -1.
						dAmt = mPosEmv.QPbocGetAvailableOffSpdAmt();
						if (dAmt != -1)
						{
							mApp.mCurrTran.setIcResult("Online post-processing:"+ dAmt / 100.0 + "yuan");
							mApp.mCurrTran.setIcResultRsp(0);
						}
						else
						{
							mApp.mCurrTran.setIcResult("Obtain the available offline cancellation balance failed");
							mApp.mCurrTran.setIcResultRsp(-1);
						}
	
						if (PosRspCode == "00") 
						{
							DataOut = mPosEmv.EmvGetTlvData(0x95);
							String tvr = null;
							if (DataOut != null)
								tvr = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
							DataOut = mPosEmv.EmvGetTlvData(0x9B);
							String tsi = null;
							if (DataOut != null)
								tsi = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
							DataOut = mPosEmv.EmvGetTlvData(-24794);
							String tc = null;
							if (DataOut != null)
								tc = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
							DataOut = mPosEmv.EmvGetTlvData(0x84);
							String aid = null;
							if (DataOut != null)
								aid = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
							DataOut = mPosEmv.EmvGetTlvData(-24778);
							String atc = null;
							if (DataOut != null)
								atc = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
							DataOut = mPosEmv.EmvGetTlvData(0x50);
							String applabel = null;
							if (DataOut != null) 
							{
								try 
								{
									applabel = new String(DataOut, "GBK");
								} 
								catch (UnsupportedEncodingException e) 
								{
									e.printStackTrace();
								}
							}
							DataOut = mPosEmv.EmvGetTlvData(-223);
							String apn = null;
							if (DataOut != null) 
							{
								try 
								{
									apn = new String(DataOut, "GBK");
								} 
								catch (UnsupportedEncodingException e) 
								{
									e.printStackTrace();
								}
							}
							DataOut = mPosEmv.EmvGetTlvData(-24816);
							String iad = null;
							if (DataOut != null)
								iad = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
							DataOut = mPosEmv.EmvGetTlvData(0x82);
							String aip = null;
							if (DataOut != null)
								aip = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
							DataOut = mPosEmv.EmvGetTlvData(0x5F34);
							String csn = null;
							if (DataOut != null)
								csn = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
							DataOut = mPosEmv.EmvGetTlvData(-24777);
							String unprnum = null;
							if (DataOut != null)
								unprnum = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
							DataOut = mPosEmv.EmvGetTlvData(-24780);
							String cvmr = null;
							if (DataOut != null)
								cvmr = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
							DataOut = mPosEmv.EmvGetTlvData(-24781);
							String termcap = null;
							if (DataOut != null)
								termcap = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
	
							Intent indata = new Intent();
							indata.putExtra("TC", tc);
							indata.putExtra("TVR", tvr);
							indata.putExtra("AID", aid);
							indata.putExtra("ATC", atc);
							indata.putExtra("TSI", tsi);
							indata.putExtra("APP_LABEL", applabel);
							indata.putExtra("APN", apn);
							indata.putExtra("IAD", iad);
							indata.putExtra("AIP", aip);
							indata.putExtra("CSN", csn);
							indata.putExtra("Unpr Num", unprnum);
							indata.putExtra("CVMR", cvmr);
							indata.putExtra("Term Cap", termcap);
							
							OutputPBOCResult out = new OutputPBOCResult(indata);
							out.setResult(0);
							byte[] outdata;
							outdata = mPosEmv.EmvGetTlvData(-24794);
							if (outdata != null) 
							{
								LogUtil.si(getClass(), "0x9F26[outdata]:"
										+ (outdata));
								// Only the first 8 bytes of the cryptogram are passed.
								out.setTCData(BCDHelper.bcdToString(outdata, 0, 8));
							}
							LogUtil.si(getClass(), "[getIssuerScript]:"
									+ mApp.mCurrTran.getIssuerScript());
							if (mApp.mCurrTran.getIssuerScript() != null)
								out.setScriptData(BCDHelper.bcdToString( mApp.mCurrTran.getIssuerScript(), 0,mApp.mCurrTran.getIssuerScript().length));
							LogUtil.si(getClass(), "onTransactionResult----11");
							LogUtil.si(getClass(), "onTransactionResult----22");
	
							byte[] resevreF55 = setReverseF55();
							LogUtil.si(getClass(), "onTransactionResult----33");
							// Here the reversal TLV is rendered with bcdToString, while
							// doAfterOnlineProcess writes it with BCDASCII.
							out.setReversalData(BCDHelper.bcdToString(resevreF55, 0, resevreF55.length));
							LogUtil.si(getClass(), "onTransactionResult----44");
						
							PbocCallbackHandler.getInstence().notifyResult(8, Integer.valueOf(513), out.getIntent());
						} 
						else 
						{
							PbocCallbackHandler.getInstence().notifyResult(8, Integer.valueOf(516), null);
						}
						QpbocGo.sendEmptyMessageDelayed(BEGINTEST, LOOPDELAY);
						break;
					}
					// Balance query. Tag 9F79 holds the balance as BCD digits in minor units, so
					// 00 00 00 01 23 45 parses to 12345. A missing tag gives -1 and an error event
					// that carries the raw bytes. The currency comes from 9F51 and defaults to
					// 0156.
					case TOQUERYBALANCE: // 20
					{
						byte[] amt;
						if (ServiceManager.getInstence().isCardReaderExist())
							amt = comService.getInstance().cardReader.EmvGetDataPicc(0x9F79);
						else
							amt = ServiceManager.getInstence().getCard().EmvGetData(0x9F79);
						LogUtil.si(getClass(), "9F79为:" + BCDHelper.hex2DebugHexString(amt, amt.length));
						if(amt != null){
						    // A value above 2147483647 makes parseInt throw, and the outer catch
						    // reports that as code 0xAA.
						    dAmt = Integer.parseInt(BCDHelper.bcdToString(amt, 0, amt.length));
						}
						else
							dAmt = -1;
						LogUtil.si(getClass(), "查询余额为:" + dAmt);
						LogUtil.si(getClass(), "Query the balance for:" + dAmt);
						if(dAmt < 0){
							Intent error = new Intent();
							error.putExtra("state", "PBOC");
							error.putExtra("code", amt);
							PbocCallbackHandler.getInstence().notifyResult(0,error);
							break;
						}
						lcdHandler.postDelayed(runnable, 750);
						OutputECBalance balance = new OutputECBalance(new Intent());
						byte[] dataout = null;
						if (ServiceManager.getInstence().isCardReaderExist())
							dataout = comService.getInstance().cardReader.EmvGetDataPicc(0x9F51);
						else
							dataout = ServiceManager.getInstence().getCard().EmvGetData(0x9F51);
						if (null != dataout) 
						{
							LogUtil.si(getClass(),"9F51tagbytes:" + BCDHelper.hex2DebugHexString(dataout,dataout.length));
							balance.setECBalance(BCDHelper.bcdToString(dataout, 0, dataout.length),(int) dAmt);
						} 
						else 
						{
							LogUtil.si(getClass(), "9F51获取为null");
							LogUtil.si(getClass(), "9F51 gets null");
							balance.setECBalance("0156", (int) dAmt);
						}
						PbocCallbackHandler.getInstence().notifyResult(10, balance.getIntent());
						break;
					}
	
					// Reads the card log through getLastTenDetailInquiryInfo and reports each
					// entry by its index, with the count, as event 11. An empty log gives size 0.
					case TOQUERYBUSIDETAIL: // 22
					{
						OutputOfflineRecord records = new OutputOfflineRecord(new Intent());
						LogUtil.si(getClass(), "开始读取交易明细数据");
						LogUtil.si(getClass(), "Start reading the trading details");
						LogUtil.si(getClass(), "iLogIndex :" + iLogIndex);
						List<String> record = getLastTenDetailInquiryInfo();
						for (int j = 0; j < record.size(); j++) 
						{
							records.addRecord(j, record.get(j));
						}
						records.setRecordSize(record.size());
					
						PbocCallbackHandler.getInstence().notifyResult(11, records.getIntent());
						break;
					}
	
					// Performs CVM. When the kernel asks for an online PIN (-70005) or
					// bNeedOnlinePin is set, a negative result becomes an error event and any
					// other result becomes event 6 asking for PIN entry. Otherwise the flow moves
					// on to TOREADYTOONLINE.
					case TODOCVM: // 7
					{
						int ret2;
						ret2 = mPosEmv.QPbocDoCvm();
						LogUtil.se(getClass(), "TODOCVM");
						LogUtil.se(getClass(),"ret = " + ret2);
						try
						{
							ServiceManager.getInstence().getPboc().setLastErrCode(ret2);
						}
						catch (Exception e) 
						{
							e.printStackTrace();
						}
						if (ret2 == -70005 || bNeedOnlinePin) 
						{
							if (ret2 < 0)
							{
								LogUtil.se(getClass(), "输入联机pin失败");
								LogUtil.se(getClass(), "Enter the online pin failed");
								Intent error2 = new Intent();
								error2.putExtra("state", "PBOC");
								error2.putExtra("code", ret2);
								PbocCallbackHandler.getInstence().notifyResult(0,error2);
							}
							else 
							{
								PbocCallbackHandler.getInstence().notifyResult(6, Boolean.valueOf(true), Integer.valueOf(3));
							}
						}
						else
						{
							QpbocGo.sendEmptyMessage(TOREADYTOONLINE); // 21
						}
						break;
					}
					// Asks for another interface and ends the flow after LOOPDELAY.
					case TOSELECTOTHERCHANNEL: // 11
						mApp.mCurrTran.setIcResult("Please select other interfaces");
						mApp.mCurrTran.setIcResultRsp(-1);
						QpbocGo.sendEmptyMessageDelayed(BEGINTEST, LOOPDELAY);
						break;
					default:
						break;
					} // switch
				} // try
				catch (Exception e2) 
				{
					// Any exception thrown by a step, including kernel or number-parsing failures,
					// is reported as code 0xAA.
					Intent error3 = new Intent();
					error3.putExtra("state", "PBOC");
					error3.putExtra("code", 0xAA);
					PbocCallbackHandler.getInstence().notifyResult(0,error3);
				}
	
			}
		};
	
	/**
	 * Builds the field 55 TLV block for the listed transaction types in a 256-byte buffer and
	 * stores it in field55. Returns 0, or -1 without changing field55 for any other type. Kernel
	 * tags are read with int keys, negative for two-byte tags, and each value is appended under
	 * the tag and fixed length in its TLVAppend call, such as 8 bytes for 9F26 and 5 for 95.
	 */
	public int setF55_BILL() 
	{
		LogUtil.si(getClass(), "setF55_BILL...");
		byte[] Field55;

		byte[] buffer = new byte[256];
		int offset = 0;

		int funtype = mApp.mCurrTran.getType();
		LogUtil.si(getClass(), "funType = " + funtype);

		switch (mApp.mCurrTran.getType()) 
		{
			case 258: 
			case 259: 
			case 260: 
			case 261: 
			case 270: 
			case 274: 
			case 275:
			case 276: 
			case 278: 
			case 279: 
			case 283: 
			case 287: 
			case 288: 
			case 289: 
			case 290:
				LogUtil.si(getClass(), " %%%%     mPosEmv : " + mPosEmv);
				byte[] appCryp = mPosEmv.EmvGetTlvData(-24794);
				if (null != appCryp) 
				{
					LogUtil.si(getClass(), "0x9F26[appCryp]:"+ BCDHelper.hex2DebugHexString(appCryp,appCryp.length));
					offset = AppUtil.TLVAppend((short) 0x9f26, appCryp, 0, buffer, offset,8);
				}

				byte[] IAD = mPosEmv.EmvGetTlvData(-24816);
				if (null != IAD) 
				{
					offset = AppUtil.TLVAppend((short) 0x9f10, IAD, 0,buffer, offset, IAD.length);
					LogUtil.si(getClass(), "0x9F10[IAD]:"+BCDHelper.bcdToString(IAD, 0, IAD.length));
				}

				// A missing 9F27 is derived from byte 5 of 9F10 through transCID, so IAD[4] = 0x25
				// appends 0x80. With neither tag present, 9F27 is left out.
				byte[] CID = mPosEmv.EmvGetTlvData(-24793);
				if (null != CID) 
				{
					offset = AppUtil.TLVAppend((short) 0x9f27, CID, 0,buffer, offset, 1);
					LogUtil.si(getClass(), "1>>>>0x9F27[CID]:"+BCDHelper.bcdToString(CID, 0, CID.length));
				} 
				else if(null != IAD) 
				{
					CID = new byte[1];
					// 由9F10第5字节推算CID
					CID[0] = transCID(IAD[4]);
					offset = AppUtil.TLVAppend((short) 0x9f27, CID, 0,buffer, offset, 1);
					LogUtil.si(getClass(), "2>>>>0x9F27[CID]:"+BCDHelper.bcdToString(CID, 0, CID.length));
				}

				byte[] unpredNum = mPosEmv.EmvGetTlvData(-24777);
				if (null != unpredNum) 
				{
					offset = AppUtil.TLVAppend((short) 0x9f37, unpredNum, 0,buffer, offset, 4);
					LogUtil.si(getClass(), "0x9F37[unpredNum]:"+BCDHelper.bcdToString(unpredNum, 0, unpredNum.length));
				}

				byte[] ATC = mPosEmv.EmvGetTlvData(-24778);
				if (null != ATC) 
				{
					offset = AppUtil.TLVAppend((short) 0x9f36, ATC, 0,buffer, offset, 2);
					LogUtil.si(getClass(), "0x9F36[ATC]:"+BCDHelper.bcdToString(ATC, 0, ATC.length));
				}

				byte[] TVR = mPosEmv.EmvGetTlvData(0x95);
				if (null != TVR) 
				{
					offset = AppUtil.TLVAppend((short) 0x95, TVR, 0, buffer,offset, 5);
					LogUtil.si(getClass(), "0x95[TVR]:"+BCDHelper.bcdToString(TVR, 0, TVR.length));
				}

				byte[] transDate = mPosEmv.EmvGetTlvData(0x9A);
				if (null != transDate) 
				{
					offset = AppUtil.TLVAppend((short) 0x9A, transDate, 0,buffer, offset, 3);
					LogUtil.si(getClass(), "0x9A[transDate]: "+ BCDHelper.hex2DebugHexString(transDate,transDate.length));
				}

				byte[] transType = mPosEmv.EmvGetTlvData(0x9C);
				if (null != transType) 
				{
					offset = AppUtil.TLVAppend((short) 0x9C, transType, 0,buffer, offset, 1);
					LogUtil.si(getClass(), "0x9C[transType]:"+BCDHelper.bcdToString(transType, 0, transType.length));
				}
				// A missing amount leaves 9F02 out of the block. The byte array created in this
				// branch is not used.
				byte[] transAmount = mPosEmv.EmvGetTlvData(-24830);
				if(null == transAmount)
				{
					LogUtil.si(getClass(), "0x9F02 is null");
					"000000".getBytes();
				}
				else
				{
					LogUtil.si(getClass(), "0x9F02[transAmount]:"+BCDHelper.bcdToString(transAmount, 0, transAmount.length));
				offset = AppUtil.TLVAppend((short) 0x9f02, transAmount, 0,buffer, offset, 6);
				}
				byte[] currencyCode = mPosEmv.EmvGetTlvData(0x5f2a);
				if (null != currencyCode) 
				{
					offset = AppUtil.TLVAppend((short) 0x5f2a, currencyCode, 0,buffer, offset, 2);
					LogUtil.si(getClass(), "0x5F2A[currencyCode]:"+BCDHelper.bcdToString(currencyCode, 0, currencyCode.length));
				}

				byte[] appInter = mPosEmv.EmvGetTlvData(0x82);
				if (null != appInter) 
				{
					offset = AppUtil.TLVAppend((short) 0x82, appInter, 0,buffer, offset, 2);
					LogUtil.si(getClass(), "0x82[appInter]:"+BCDHelper.bcdToString(appInter, 0, appInter.length));
				}

				byte[] terCounCode = mPosEmv.EmvGetTlvData(-24806);
				if (null != terCounCode) 
				{
					offset = AppUtil.TLVAppend((short) 0x9f1a, terCounCode,0, buffer, offset, 2);
					LogUtil.si(getClass(), "0x9F1A[terCounCode]:"+BCDHelper.bcdToString(terCounCode, 0, terCounCode.length));
				}

				// 9F03 is always appended, as six zero bytes when the kernel has none.
				byte[] amountOther = mPosEmv.EmvGetTlvData(-24829);
				if (null == amountOther) 
				{
					amountOther = new byte[6];
				}
				LogUtil.si(getClass(), "0x9F03[amountOther]:"+BCDHelper.bcdToString(amountOther, 0, amountOther.length));
				offset = AppUtil.TLVAppend((short) 0x9f03, amountOther, 0,buffer, offset, 6);
				// 9F33 is appended with 3 bytes without a null check.
				byte[] terCapab = mPosEmv.EmvGetTlvData(-24781);
				LogUtil.si(getClass(), "0x9F33[terCapab]:"+BCDHelper.bcdToString(terCapab, 0, terCapab.length));
				offset = AppUtil.TLVAppend((short) 0x9f33, terCapab, 0,buffer, offset, 3);

				// For EC business, the EC tags and 8A are added, with 8A set to Y1 when the kernel
				// has none. Otherwise 9F34 defaults to three zero bytes and the issuer tags 91,
				// 71, 72 and DF31 are added when present.
				if(mApp.mCurrTran.isbEcBusiness())
				{
					LogUtil.si(getClass(), "获取电子现金快速支付TAG");
					LogUtil.si(getClass(), "Get the electronic cash to quickly pay the TAG");
					byte[] DataOut = mPosEmv.EmvGetTlvData(-24802);
					if ( null != DataOut) 
					{
						LogUtil.si(getClass(), "0x9F1E[DataOut]:"
								+ BCDHelper.bcdToString(DataOut, 0,
										DataOut.length));
						offset = AppUtil.TLVAppend((short) 0x9f1e, DataOut, 0,
								buffer, offset, DataOut.length);
					}
					DataOut = mPosEmv.EmvGetTlvData(0x84);
					if (null != DataOut) 
					{
						LogUtil.si(getClass(), "0x84[DataOut]:" + BCDHelper.bcdToString(DataOut, 0, DataOut.length));
						offset = AppUtil.TLVAppend((short) 0x84, DataOut, 0,buffer, offset, DataOut.length);
					}
					DataOut = mPosEmv.EmvGetTlvData(-24823);
					if (null != DataOut) 
					{
						LogUtil.si(getClass(), "0x9F09[DataOut]:"
								+ BCDHelper.bcdToString(DataOut, 0,DataOut.length));
						offset = AppUtil.TLVAppend((short) 0x9f09, DataOut, 0,buffer, offset, DataOut.length);
					}
					DataOut = mPosEmv.EmvGetTlvData(-24767);
					if (DataOut != null) 
					{
						LogUtil.si(getClass(), "0x9F41[DataOut]:"+ BCDHelper.bcdToString(DataOut, 0,DataOut.length));
						offset = AppUtil.TLVAppend((short) 0x9f41, DataOut, 0,buffer, offset, DataOut.length);
					}
					DataOut = mPosEmv.EmvGetTlvData(-24780);
					if ( DataOut != null) 
					{
						LogUtil.si(getClass(), "0x9F34[DataOut]:"
								+ BCDHelper.bcdToString(DataOut, 0,
										DataOut.length));
						offset = AppUtil.TLVAppend((short) 0x9f34, DataOut, 0,
								buffer, offset, DataOut.length);
					}

					DataOut = mPosEmv.EmvGetTlvData(-24779);
					if ( DataOut != null) 
					{
						LogUtil.si(getClass(), "0x9F35[DataOut]:"
								+ BCDHelper.bcdToString(DataOut, 0,
										DataOut.length));
						offset = AppUtil.TLVAppend((short) 0x9f35, DataOut, 0,
								buffer, offset, DataOut.length);
					}
					DataOut = mPosEmv.EmvGetTlvData(-24716);
					if (null != DataOut) 
					{
						LogUtil.si(getClass(), "0x9F74[DataOut]:"
								+ BCDHelper.bcdToString(DataOut, 0,
										DataOut.length));
						offset = AppUtil.TLVAppend((short) 0x9f74, DataOut, 0,
								buffer, offset, DataOut.length);
					}
					DataOut = mPosEmv.EmvGetTlvData(-24733);
					if (null != DataOut) 
					{
						LogUtil.si(getClass(), "0x9F63[DataOut]:"
								+ BCDHelper.bcdToString(DataOut, 0,
										DataOut.length));
						offset = AppUtil.TLVAppend((short) 0x9f63, DataOut, 0,
								buffer, offset, DataOut.length);
					}

					byte[] authResCode = mPosEmv.EmvGetTlvData(0x8A);
					if (null != authResCode) 
					{
						LogUtil.si(getClass(), "0x8A[authResCode]:" + BCDHelper.bcdToString(authResCode, 0, authResCode.length));
						offset = AppUtil.TLVAppend((short) 0x8a, authResCode, 0,buffer, offset, 2);
					}
					else
					{
						offset = AppUtil.TLVAppend((short) 0x8a, "Y1".getBytes(), 0,buffer, offset, 2);
					}
				} 
				else 
				{
					byte[] DataOut = mPosEmv.EmvGetTlvData(-24780);
					if ( DataOut != null) 
					{
						LogUtil.si(getClass(), "0x9F34[DataOut]:"
								+ BCDHelper.bcdToString(DataOut, 0,
										DataOut.length));
						offset = AppUtil.TLVAppend((short) 0x9f34, DataOut, 0,
								buffer, offset, DataOut.length);
					}
					else
					{
						offset = AppUtil.TLVAppend((short) 0x9f34, new byte[3], 0,buffer, offset, 3);
					}

					DataOut = mPosEmv.EmvGetTlvData(-24779);
					if ( DataOut != null) 
					{
						LogUtil.si(getClass(), "0x9F35[DataOut]:"+ BCDHelper.bcdToString(DataOut, 0,DataOut.length));
						offset = AppUtil.TLVAppend((short) 0x9f35, DataOut, 0,buffer, offset, DataOut.length);
					}

					DataOut = mPosEmv.EmvGetTlvData(-24802);
					if ( DataOut != null) 
					{
						LogUtil.si(getClass(), "0x9F1E[DataOut]:"
								+ BCDHelper.bcdToString(DataOut, 0,
										DataOut.length));
						offset = AppUtil.TLVAppend((short) 0x9f1e, DataOut, 0,
								buffer, offset, DataOut.length);
					}
					
					DataOut = mPosEmv.EmvGetTlvData(0x84);
					if (null != DataOut) 
					{
						LogUtil.si(getClass(), "0x84[DataOut]:" + BCDHelper.bcdToString(DataOut, 0, DataOut.length));
						offset = AppUtil.TLVAppend((short) 0x84, DataOut, 0,buffer, offset, DataOut.length);
					}
					DataOut = mPosEmv.EmvGetTlvData(-24823);
					if ( DataOut != null) 
					{
						LogUtil.si(getClass(), "0x9F09[DataOut]:"+ BCDHelper.bcdToString(DataOut, 0,DataOut.length));
						offset = AppUtil.TLVAppend((short) 0x9f09, DataOut, 0,buffer, offset, DataOut.length);
					}
					DataOut = mPosEmv.EmvGetTlvData(-24767);
					if (DataOut != null) 
					{
						LogUtil.si(getClass(), "0x9F41[DataOut]:"+ BCDHelper.bcdToString(DataOut, 0,DataOut.length));
						offset = AppUtil.TLVAppend((short) 0x9f41, DataOut, 0,buffer, offset, DataOut.length);
					}
					DataOut = mPosEmv.EmvGetTlvData(0x91);
					if ( DataOut != null) 
					{
						LogUtil.si(getClass(), "0x91[DataOut]:"+ BCDHelper.bcdToString(DataOut, 0,DataOut.length));
						offset = AppUtil.TLVAppend((short) 0x91, DataOut, 0,buffer, offset, DataOut.length);
					}
					DataOut = mPosEmv.EmvGetTlvData(0x71);
					if ( DataOut != null) 
					{
						LogUtil.si(getClass(), "0x71[DataOut]:"+ BCDHelper.bcdToString(DataOut, 0,DataOut.length));
						offset = AppUtil.TLVAppend((short) 0x71, DataOut, 0,buffer, offset, DataOut.length);
					}

					DataOut = mPosEmv.EmvGetTlvData(0x72);
					if ( DataOut != null) 
					{
						LogUtil.si(getClass(), "0x72[DataOut]:"+ BCDHelper.bcdToString(DataOut, 0,DataOut.length));
						offset = AppUtil.TLVAppend((short) 0x72, DataOut, 0,buffer, offset, DataOut.length);
					}
					DataOut = mPosEmv.EmvGetTlvData(-8399);
					if ( DataOut != null) 
					{
						LogUtil.si(getClass(), "0xDF31[DataOut]:"+ BCDHelper.bcdToString(DataOut, 0,DataOut.length));
						offset = AppUtil.TLVAppend((short) 0xDF31, DataOut, 0,buffer, offset, DataOut.length);
					}
					DataOut = mPosEmv.EmvGetTlvData(-24733);
					if ( DataOut != null) 
					{
						LogUtil.si(getClass(), "0x9F63[DataOut]:"+ BCDHelper.bcdToString(DataOut, 0,DataOut.length));
						offset = AppUtil.TLVAppend((short) 0x9f63, DataOut, 0,buffer, offset, DataOut.length);
					}
				}
				
				break;
		
			default:
				return -1;
		}

		// Only the used part of the buffer is kept, so an offset of 120 gives a 120-byte block.
		Field55 = new byte[offset];
		System.arraycopy(buffer, 0, Field55, 0, Field55.length);
		LogUtil.si(getClass(), "Field55: "
				+ BCDHelper.hex2DebugHexString(Field55, Field55.length));

		// Parsing here only logs each element before the block is stored.
		parseF55(Field55);

		field55 = new FieldInfo();
		field55.isSet = true;
		field55.content = Field55;
		field55.contentLen = Field55.length;

		return 0;
	}

	/**
	 * Walks the block with AppUtil.TLVParse, which gives the tag, the value offset and the value
	 * length. Each value is copied out for logging, and the walk continues right after it. An
	 * element is used only when its value offset plus length stays inside the block.
	 */
	public int parseF55(byte[] F55_Field) 
	{
		short[] tlvInfo;

		LogUtil.si(getClass(), "parseF55 ..");
		LogUtil.si(getClass(), "F55 len = " + F55_Field.length);

		int offset = 0;
		while (offset < F55_Field.length) 
		{
			tlvInfo = AppUtil.TLVParse(F55_Field, offset);
			if (tlvInfo != null && (tlvInfo.length == 3) && (F55_Field.length >= (tlvInfo[1] + tlvInfo[2]))) 
			{
				byte[] tempbuffer;
				offset = tlvInfo[1];
				int len = tlvInfo[2];
				tempbuffer = new byte[len];
				System.arraycopy(F55_Field, offset, tempbuffer, 0, len);
				LogUtil.si(QPbocActivity.class, "TLVParse ["
						+ StringUtil.toHexString(AppUtil.shortToByte2(tlvInfo[0]), false) + "]["
						+ tlvInfo[2] + "][" + StringUtil.toHexString(tempbuffer) + "]");

				offset = tlvInfo[1] + tlvInfo[2];
			}
		}
		return 0;
	}

	/**
	 * Replaces the shared mApp that every instance reads.
	 */
	public void setPosApplication(GlobalTransData app) 
	{
		mApp = app;
	}

	/**
	 * Stores the host response read by the TOSENDFINALREQ step. It must be called before that step
	 * is posted.
	 */
	public void setRespData(Intent resp)
	{
		this.respData = resp;
	}

	/**
	 * Builds the reversal TLV: 95 with 5 bytes, then 9F1E and 9F10 when present. The result is
	 * trimmed to the used length, so it can be shorter than the 256-byte work buffer.
	 */
	public byte[] setReverseF55() 
	{
		LogUtil.si(getClass(),"setReverseF55 ....");
		byte[] buffer = new byte[256];
		int offset = 0;
		byte[] DataOut = mPosEmv.EmvGetTlvData(0x95);
		offset = AppUtil.TLVAppend((short) 0x95, DataOut, 0, buffer, offset, 5);

		DataOut = mPosEmv.EmvGetTlvData(-24802);
		if (DataOut != null)
			offset = AppUtil.TLVAppend((short) 0x9f1e, DataOut, 0, buffer, offset,DataOut.length);
		DataOut = mPosEmv.EmvGetTlvData(-24816);
		if (DataOut != null)
			offset = AppUtil.TLVAppend((short) 0x9f10, DataOut, 0, buffer, offset,DataOut.length);

		byte[] revers55 = new byte[offset];
		System.arraycopy(buffer, 0, revers55, 0, offset);
		LogUtil.si(getClass(), "revers55 = " + BCDHelper.hex2DebugHexString(revers55, offset));
		return revers55;
	}

	/**
	 * Posted 750 ms after an offline success, an fDDA result or a balance read, to turn off the
	 * LEDs in mask 0x70.
	 */
	Runnable runnable = new Runnable() 
	{
		@Override
		public void run() 
		{
			PosAccessoryManager posAm = PosAccessoryManager.getDefault();
			posAm.setLed(0x70, false);
		}
	};

}
