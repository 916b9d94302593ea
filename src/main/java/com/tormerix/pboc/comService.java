/*
 * Detects which card the customer presents and reports it to the rest of the payment flow.
 * getInstance must run first because it sets mApp, which every other method reads.
 * SendMagCardInitCmd resets the EMV core, builds the set of card interfaces to search from the
 * current transaction, registers mEmvEventListener and starts detection through either the
 * external CardReader or PosEmvCoreManager. onCardDetected then classifies the card, records it in
 * GlobalTransData, unregisters itself and reports through PbocCallbackHandler. Contactless cards
 * continue into dealWithPiccEvent, while M1 searches without a reader poll on a background thread
 * in searchCardM1.
 */
package com.tormerix.pboc;

import android.content.Intent;

import com.tormerix.define.ConstParam;
import com.tormerix.define.OutputCardInfoData;
import com.tormerix.define.OutputMagCardInfo;
import com.tormerix.define.OutputRFCardPassInfo;
import com.tormerix.log.LogUtil;
import com.tormerix.services.CardReader;
import com.tormerix.services.ServiceManager;
import com.tormerix.utils.AppTools;
import com.tormerix.utils.DoCardInfoHelper;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.verify.DataVerify;
import com.bw.jni.KernelApp;
import com.bw.jni.entity.StartKernel;
import com.pos.sdk.accessory.PosAccessoryManager;
import com.pos.sdk.card.PosCardInfo;
import com.pos.sdk.emvcore.PosEmvCoreManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lazily created singleton whose device handle, listener gate and reader are static, so they are
 * shared by every caller and by the M1 polling thread.
 */
public class comService {
	private static comService instance = null;

	/**
	 * Set by SendMagCardInitCmd and nulled by releaseDev, so it is only usable between those
	 * calls; the magnetic branches of the listener read tracks through it.
	 */
	private static PosEmvCoreManager mPosEmv = null;
	private static GlobalTransData mApp = null;

	private static PbocAppActivity pboc = PbocAppActivity.getInstance();
	private static QPbocActivity qpboc = QPbocActivity.getInstance();

	/**
	 * Checked and set by onCardDetected so that once a detection has been handled, later detection
	 * events are ignored until the flag is cleared again.
	 */
	public static boolean ListenerLock = false;
	/**
	 * Cleared at the start of each search; the M1 polling thread exits quietly, with no callback,
	 * once it sees this set.
	 */
	public static boolean isStop = false;

	// 外部读卡器，存在时走新的单卡流程
	public static CardReader cardReader = null;

	/*
	 * Emv核心回调函数
	 */
	private static PosEmvCoreManager.EventListener mEmvEventListener = new PosEmvCoreManager.EventListener() {

		// Every error path unregisters the listener, marks CardType 257 and reports state
		// card_search through notifyResult(0, ...); only what == 1 reports code -8, and every
		// other value reports 170.
		@Override
		public void onError(PosEmvCoreManager emvMgr, int what, int extra) {

			LogUtil.se(getClass(), "onError = " + what);
			Intent ret = new Intent();
			switch (what) {
			case 1:
				PosEmvCoreManager.getDefault().unregisterListener(mEmvEventListener);
				mApp.CardType = 257;
				ret.putExtra("state", "card_search");
				ret.putExtra("code", -8);
				LogUtil.se(getClass(), "PosEmvErrCode.EXCEPTION_ERR");
				PbocCallbackHandler.getInstence().notifyResult(0, ret);
				break;
			case 2:
				PosEmvCoreManager.getDefault().unregisterListener(mEmvEventListener);
				mApp.CardType = 257;
				ret.putExtra("state", "card_search");
				ret.putExtra("code", 170);
				LogUtil.se(getClass(), "PosEmvErrCode.EXCEPTION_ERR");
				PbocCallbackHandler.getInstence().notifyResult(0, ret);
				break;
			default:
				PosEmvCoreManager.getDefault().unregisterListener(mEmvEventListener);
				mApp.CardType = 257;
				ret.putExtra("state", "card_search");
				ret.putExtra("code", 170);
				LogUtil.se(getClass(), "PosEmvErrCode.EXCEPTION_ERR");
				PbocCallbackHandler.getInstence().notifyResult(0, ret);
				break;
			}
			LogUtil.si(getClass(),"unregisterListener");
		}


		@Override
		public void onInfo(PosEmvCoreManager emvMgr, int what, int extra) {
			LogUtil.si(getClass(), "onInfo");
		}


		// The what values match the DevMode bits built in SendMagCardInitCmd (1 contact IC, 2
		// contactless, 4 magnetic), plus 8 for M1; each handled branch unregisters the listener
		// before reporting so that no second event reaches it.
		@Override
		public void onCardDetected(PosEmvCoreManager emvMgr, int what) {
			LogUtil.se(getClass(), "onCardDetected = " + what);
			if (ListenerLock == false)// 判断是否防重
			{
				// Set before any card work, so a repeated detection arriving while this one is
				// processed falls through to the log line without doing anything.
				ListenerLock = true;
				switch (what) {
				case 1: // 接触式IC卡

					DataVerify.getInstance().verifyIcc();
					mApp.CardType = 259;
					GlobalTransData.getInstance().vData.cardType = "icc";
					mApp.mCurrTran.setMedia(ConstParam.BUSI_ICC);

					LogUtil.se(getClass(), "icc");
					PosEmvCoreManager.getDefault().unregisterListener(mEmvEventListener);
					// Reports card type 259, then event 2, then posts message 1 to the PBOC
					// activity's handler; the early return skips the trailing log line.
					PbocCallbackHandler.getInstence().notifyResult(1, Integer.valueOf(259), null);
					PbocCallbackHandler.getInstence().notifyResult(2);
					pboc.getHandler().sendEmptyMessage(1);
					return;

				case 2: // 非接卡

					DataVerify.getInstance().verifyPicc();
					mApp.CardType = 260;
					GlobalTransData.getInstance().vData.cardType = "picc";
					mApp.mCurrTran.setMedia(ConstParam.BUSI_PICC);
					LogUtil.si(getClass(), "已检测到 PICC ");
					LogUtil.si(getClass(), "PICC has been detected ");
					OutputRFCardPassInfo recard = new OutputRFCardPassInfo(new Intent());
					recard.setRFCardType(260);
					PosEmvCoreManager.getDefault().unregisterListener(mEmvEventListener);
					// The card type is reported before the contactless transaction starts, so
					// listeners learn of the card even if dealWithPiccEvent then fails and reports
					// code 170.
					PbocCallbackHandler.getInstence().notifyResult(1, Integer.valueOf(260), recard.getIntent());
					try {
						dealWithPiccEvent();
					} catch (Exception e) {
						e.printStackTrace();
						LogUtil.si(getClass(), "dealWithPiccEvent检测到异常 ");
						LogUtil.si(getClass(), e.getMessage());
						LogUtil.si(getClass(), "DealWithPiccEvent detected an exception ");
						Intent ret1 = new Intent();
						ret1.putExtra("state", "PBOC");
						ret1.putExtra("code", 170);
						PbocCallbackHandler.getInstence().notifyResult(0, ret1, null);
					}
					break;
				case 4: // 磁条卡
					LogUtil.se(getClass(), "检测到磁条卡");
					LogUtil.se(getClass(), "Detect the magnetic stripe card");
					DataVerify.getInstance().verifyMag();
					mApp.CardType = 258;
					GlobalTransData.getInstance().vData.cardType = "mag";
					// Each track flag starts false and is set only when that track's read returns
					// non-null, so the flags and tracks arrays stay index-aligned (0 = track 1, 1
					// = track 2, 2 = track 3).
					boolean[] track_boolean = new boolean[3];
					Intent intent = new Intent();
					OutputMagCardInfo mag = new OutputMagCardInfo(intent);
					String[] tracks = new String[3];

					track_boolean[0] = false;
					track_boolean[1] = false;
					track_boolean[2] = false;
					LogUtil.se(getClass(), "处理一磁道数据");
					LogUtil.se(getClass(), "Processing track1 data");
					byte[] ptrStrip1 = null;

					// 有外部读卡器时从读卡器读磁道，否则走老设备接口
					if (ServiceManager.getInstence().isCardReaderExist())
						ptrStrip1 = cardReader.getMagData(1);
					else
						ptrStrip1 = mPosEmv.EmvReadMagData(1);
					if (ptrStrip1 != null) {
						tracks[0] = new String(ptrStrip1);
						track_boolean[0] = true;
						LogUtil.se(getClass(), "一磁道数据长度为：" + ptrStrip1.length);
						LogUtil.se(getClass(), "Track1 data length is：" + ptrStrip1.length);
					}

					byte[] ptrStrip2 = null;

					LogUtil.se(getClass(), "处理二磁道数据");
					LogUtil.se(getClass(), "Processing track2 data");
					if (ServiceManager.getInstence().isCardReaderExist())
						ptrStrip2 = cardReader.getMagData(2);
					else
						ptrStrip2 = mPosEmv.EmvReadMagData(2);

					if (ptrStrip2 != null) {
						tracks[1] = new String(ptrStrip2);
						LogUtil.se(getClass(), "获取的二磁道数据长度为:" + ptrStrip2.length);
						LogUtil.se(getClass(), "The obtained magnetic track2 data length is:" + ptrStrip2.length);

						// The PAN, service code, expiry date and masked PAN are all parsed from
						// track 2, so a swipe without track 2 reports no PAN and leaves the
						// transaction card number unchanged.
						mag.setTrack2HexString(new String(ptrStrip2));
						mag.setServiceCode(DoCardInfoHelper.getMagCardServerCode(ptrStrip2));
						mag.setExpiredDate(DoCardInfoHelper.getMagCardExtDate(ptrStrip2));

						track_boolean[1] = true;
						mag.setPAN(DoCardInfoHelper.GetCardNumber(ptrStrip2, ptrStrip2.length));
						LogUtil.si(getClass(), "磁条卡maskcardno = " + DoCardInfoHelper.formatCardNum(DoCardInfoHelper.GetCardNumber(ptrStrip2, ptrStrip2.length), true));
						LogUtil.si(getClass(), "Magnetic stripe card maskcardno = " + DoCardInfoHelper.formatCardNum(DoCardInfoHelper.GetCardNumber(ptrStrip2, ptrStrip2.length), true));
						mag.setMaskedPAN(DoCardInfoHelper.formatCardNum(DoCardInfoHelper.GetCardNumber(ptrStrip2, ptrStrip2.length), true));
						mApp.mCurrTran.setCardNumber(DoCardInfoHelper.GetCardNumber(ptrStrip2, ptrStrip2.length));

					} else {
						track_boolean[1] = false;
					}
					byte[] track3 = null;
					if (ServiceManager.getInstence().isCardReaderExist())
						track3 = cardReader.getMagData(3);
					else
						track3 = mPosEmv.EmvReadMagData(3);
					if (track3 != null) {
						mag.setTrack3HexString(new String(track3));
						track_boolean[2] = true;
						tracks[2] = new String(track3);
					} else {
						track_boolean[2] = false;
					}

					mag.setHasTracks(track_boolean);
					mag.setTracks(tracks);
					PosEmvCoreManager.getDefault().unregisterListener(mEmvEventListener);
					// The PAN is copied into the verification data before verifyData runs, so the
					// verified string includes it; it is null when track 2 was missing.
					GlobalTransData.getInstance().vData.cardNo = mag.getPAN();
					ServiceManager.getInstence().verifyData(GlobalTransData.getInstance().vData.toDString());
					PosAccessoryManager.getDefault().setBeep(true, 3000, 100);
					PbocCallbackHandler.getInstence().notifyResult(1, Integer.valueOf(258), mag.getIntent());
					break;
				case 8: // M1卡
					PosCardInfo posCardInfo = new PosCardInfo();
					try {
						// A failed getCardInfo is only printed, so the serial number reported
						// below is whatever posCardInfo held by default.
						ServiceManager.getInstence().getCard().getCardInfo(2, posCardInfo);
					} catch (Exception e) {
						e.printStackTrace();
					}
					LogUtil.si(getClass(), "posCardInfo.mCardType = " + posCardInfo.mCardType);

					mApp.CardType = 261;
					GlobalTransData.getInstance().vData.cardType = "m1";
					LogUtil.si(getClass(), "已检测到 M1 ");
					LogUtil.si(getClass(), "M1 has been detected ");
					OutputRFCardPassInfo recardM1 = new OutputRFCardPassInfo(new Intent());
					recardM1.setRFCardType(261);
					recardM1.setSERIALNO(posCardInfo.mSerialNum);
					PosEmvCoreManager.getDefault().unregisterListener(mEmvEventListener);
					PbocCallbackHandler.getInstence().notifyResult(1, Integer.valueOf(261), recardM1.getIntent());
					break;
				default:
					break;

				}
			}
			LogUtil.si(getClass(), "unregisterListener");

		}
	};

	String cardNum = "";
	/**
	 * Search parameters for the M1 polling thread, filled by searchCardM1 before the thread
	 * starts.
	 */
	JSONObject json = new JSONObject();

	/**
	 * Last result of EmvDevDetectExt as written by the M1 polling thread; SendMagCardInitCmd
	 * declares its own local ret and does not use this field.
	 */
	int ret = 0;
	/**
	 * Bit mask of card interfaces for the built-in detector: 1 contact IC, 2 contactless, 4
	 * magnetic.
	 */
	int DevMode = 0;

	public comService() {
		// The reader is created only when ServiceManager reports an external reader, and it is
		// stored statically, so later instances replace the shared one.
		if (ServiceManager.getInstence().isCardReaderExist()) {
			LogUtil.si(getClass(), "进入设备检测----走新的单卡流程");
			LogUtil.si(getClass(), "Entering device detection----New single-card process");
			cardReader = new CardReader();
		}
	}

	/**
	 * mApp is set before the constructor runs and handed to the QPBOC activity, and the kernel is
	 * started once, on first creation only.
	 */
	public static comService getInstance() {

		if (instance == null) {
			LogUtil.si(comService.class, "实例化comService");
			LogUtil.si(comService.class, "Instantiation comService");
			mApp = GlobalTransData.getInstance();
			instance = new comService();
			qpboc.setPosApplication(mApp);

			KernelApp.getKernelApp().start();
			LogUtil.si(comService.class, "获取comService");
			LogUtil.si(comService.class, "Get the comService");
		}
		LogUtil.si(comService.class, "初始化comService完成");
		LogUtil.si(comService.class, "Initial comService completion");

		return instance;
	}

	/**
	 * Returns 0 or the detection start result; the card itself arrives later through
	 * mEmvEventListener or, for M1, through the polling thread.
	 */
	public int SendMagCardInitCmd() {

		int ret = 0;
		LogUtil.si(getClass(), "SendMagCardInitCmd>>>");

		// Releasing first nulls mPosEmv, so a fresh default manager is fetched and initialised for
		// every search.
		releaseDev();
		if (mPosEmv == null) {
			mPosEmv = PosEmvCoreManager.getDefault();
		}
		mPosEmv.EmvEnvInit();
		if (ServiceManager.getInstence().isIfSupportOverseaCards()) {

			LogUtil.si(getClass(), "initparams>>>");
			// The overseas kernel takes the current amount at this point, so the amount must
			// already be set before the search starts.
			KernelApp.getKernelApp().initParams(new StartKernel(mApp.mCurrTran.getAmt()));
		}
		LogUtil.si(getClass(), "registerListener");
		PosEmvCoreManager.getDefault().registerListener(mEmvEventListener);

		LogUtil.si(getClass(), "进入设备检测----寻卡");
		LogUtil.si(getClass(), "Entering device detection----Find card");
			{
				// Example: magnetic and IC enabled with no external reader gives 4 | 1 = 5; with
				// nothing enabled the mask is still 0 and becomes 7 (all three interfaces).
				DevMode = 0;

				// With an external reader the choices go to cardReader, DevMode stays 0 and is
				// widened to 7, but the old detector is not called.
				if (ServiceManager.getInstence().isCardReaderExist()) {
					cardReader.resetCards();
				}

				if (mApp.mCurrTran.getCardDevice().isMagCardUsed()) {
					LogUtil.si(getClass(), "isMagCardUsed");
					if (ServiceManager.getInstence().isCardReaderExist())// 如果有扩展设备，即新的单卡流程
						cardReader.setMag(true);
					else
						DevMode |= 4;
				}
				if (mApp.mCurrTran.getCardDevice().isICCardUsed()) {
					LogUtil.si(getClass(), "isICCardUsed");
					if (ServiceManager.getInstence().isCardReaderExist())
						cardReader.setIcc(true);
					else
						DevMode |= 1;
				}
				if (mApp.mCurrTran.getCardDevice().isRFCardUsed()) {
					LogUtil.si(getClass(), "isRFCardUsed");
					if (ServiceManager.getInstence().isCardReaderExist())
						cardReader.setPicc(true);
					else
						DevMode |= 2;
				}
				if (DevMode == 0) {// if no card to be used, search for all
									// cards
					DevMode = 7;
				}
				// For any transaction type outside this list, contactless search is switched off,
				// e.g. a mask of 7 becomes 7 & ~2 = 5.
				if (GlobalTransData.getInstance().mCurrTran.getType() == 258 || GlobalTransData.getInstance().mCurrTran.getType() == 259 || GlobalTransData.getInstance().mCurrTran.getType() == 260 || GlobalTransData.getInstance().mCurrTran.getType() == 278 || GlobalTransData.getInstance().mCurrTran.getType() == 280 || GlobalTransData.getInstance().mCurrTran.getType() == 281 || GlobalTransData.getInstance().mCurrTran.getType() == 282) {
					// 这些交易类型保留非接寻卡
				} else {
					if (ServiceManager.getInstence().isCardReaderExist())// 新的单卡流程下走新接口
						cardReader.setPicc(false);
					else
						DevMode &= ~2;
				}

				mPosEmv.EmvEnvInit();
				// SearchCardTimeout is in seconds; the built-in detector and the M1 loop take
				// milliseconds (30 becomes 30000), while cardReader.setTimeout receives the raw
				// seconds.
				int timeOut = GlobalTransData.getInstance().SearchCardTimeout * 1000;

				// 单卡流程中设置超时
				if (ServiceManager.getInstence().isCardReaderExist())
					cardReader.setTimeout(GlobalTransData.getInstance().SearchCardTimeout);

				isStop = false;
				DataVerify.getInstance().verifySearch();

				if (mApp.mCurrTran.getCardDevice().isM1CardUsed())// M1卡专用
				{

					if (ServiceManager.getInstence().isCardReaderExist()) {
						cardReader.setM1(true);
					} else {
						// Without a reader, the M1 search runs on its own thread, and this method
						// returns 0 at once.
						searchCardM1(timeOut);
						return ret;
					}

				}

				if (ServiceManager.getInstence().isCardReaderExist()) {
					LogUtil.si(getClass(), "走新寻卡接口");
					LogUtil.si(getClass(), "The new find card interface");
					ret = cardReader.detect(mEmvEventListener);
				} else {
					LogUtil.si(getClass(), "走老寻卡接口 DevMode = " + DevMode);
					LogUtil.si(getClass(), "Old find card interface DevMode = " + DevMode);
					// A non-zero start result unregisters the listener, so a failed start leaves
					// no listener registered for the next search.
					ret = mPosEmv.EmvDevDetect(DevMode, timeOut);
					if (ret != 0) {
						PosEmvCoreManager.getDefault().unregisterListener(mEmvEventListener);
					}
				}
				LogUtil.si(getClass(), "EmvDevDetect>>>() >>>> ret :" + ret);
			}
		return ret;
	}

	/**
	 * Runs the same contactless handling as the listener's case 2 for callers that learn of the
	 * card another way, but it skips verifyPicc and does not print the stack trace on failure.
	 */
	public void doPicc() {
		mApp.CardType = 260;
		GlobalTransData.getInstance().vData.cardType = "picc";
		mApp.mCurrTran.setMedia(ConstParam.BUSI_PICC);
		LogUtil.si(getClass(), "已检测到 PICC ");
		LogUtil.si(getClass(), "PICC has been detected ");
		OutputRFCardPassInfo recard = new OutputRFCardPassInfo(new Intent());
		recard.setRFCardType(260);
		PosEmvCoreManager.getDefault().unregisterListener(mEmvEventListener);
		PbocCallbackHandler.getInstence().notifyResult(1, Integer.valueOf(260), recard.getIntent());
		try {
			dealWithPiccEvent();
		} catch (Exception e) {
			LogUtil.si(getClass(), "dealWithPiccEvent检测到异常 ");
			LogUtil.si(getClass(), "DealWithPiccEvent detected an exception ");
			Intent ret1 = new Intent();
			ret1.putExtra("state", "PBOC");
			ret1.putExtra("code", 170);
			PbocCallbackHandler.getInstence().notifyResult(0, ret1, null);
		}
	}

	/*
	 * M1卡专用：在后台线程中循环寻卡，直到寻到卡、超时或被停止
	 */
	public void searchCardM1(final int timeout) {
		try {
			LogUtil.si(getClass(), "寻M1卡");
			LogUtil.si(getClass(), "Find the M1 card");
			// The parameter string makes the detector look for type A, type B and M cards in one
			// pass; case 2 of the loop then tells plain contactless cards from M1 cards.
			json.put("picccard-mode", "a,b,m"); // 寻M1卡的参数
		} catch (JSONException e) {

			e.printStackTrace();
		}
		// The timeout is checked at the top of every pass, so a search stuck in a single detection
		// call only times out after that call returns.
		final long beginTime = System.currentTimeMillis();
		new Thread(new Runnable() {

			@Override
			public void run() {
				// The loop ends when a card is reported, when it times out (code -8), or when
				// isStop is set (no callback); results other than 1, 2 and 4 loop again at once
				// without sleeping.
				while (true) {
					LogUtil.si(getClass(), "searchCard brgin :");
					if (AppTools.isTimeout(beginTime, timeout)) {
						LogUtil.si(getClass(), "searchCard brgin timeout:");
						Intent ret = new Intent();
						PosEmvCoreManager.getDefault().unregisterListener(mEmvEventListener);
						mApp.CardType = 257;
						ret.putExtra("state", "card_search");
						ret.putExtra("code", -8);
						LogUtil.se(getClass(), "PosEmvErrCode.EXCEPTION_ERR");
						PbocCallbackHandler.getInstence().notifyResult(0, ret);
						return;
					}

					if (isStop) {
						LogUtil.si(getClass(), "退出寻卡");
						LogUtil.si(getClass(), "Exit for card");
						break;
					}

					LogUtil.si(getClass(), "EmvDevDetectExt() >>>> begin :");
					// Writes the instance field ret, not the Intent named ret inside the timeout
					// branch.
					ret = mPosEmv.EmvDevDetectExt(DevMode, 0, json.toString());
					LogUtil.si(getClass(), "EmvDevDetectExt() >>>> ret :" + ret);
					switch (ret) {
					case 1:
						mApp.CardType = 259;
						GlobalTransData.getInstance().vData.cardType = "icc";
						mApp.mCurrTran.setMedia(ConstParam.BUSI_ICC);
						LogUtil.se(getClass(), "icc");
						PosEmvCoreManager.getDefault().unregisterListener(mEmvEventListener);
						PbocCallbackHandler.getInstence().notifyResult(1, Integer.valueOf(259), null);
						PbocCallbackHandler.getInstence().notifyResult(2);
						pboc.getHandler().sendEmptyMessage(1);
						return;
					case 4:

						LogUtil.se(getClass(), "检测到磁条卡");
						LogUtil.se(getClass(), "Detect the magnetic stripe card");
						mApp.CardType = 258;
						GlobalTransData.getInstance().vData.cardType = "mag";
						boolean[] track_boolean = new boolean[3];
						Intent intent = new Intent();
						OutputMagCardInfo mag = new OutputMagCardInfo(intent);

						String[] tracks = new String[3];
						track_boolean[0] = false;
						track_boolean[1] = false;
						track_boolean[2] = false;
						LogUtil.se(getClass(), "处理一磁道数据");
						LogUtil.se(getClass(), "Processing track1 data");
						byte[] ptrStrip1 = mPosEmv.EmvReadMagData(1);
						if (ptrStrip1 != null) {
							tracks[0] = new String(ptrStrip1);
							track_boolean[0] = true;
							LogUtil.se(getClass(), "一磁道数据长度为：" + ptrStrip1.length);
							LogUtil.se(getClass(), "Track1 data length is：" + ptrStrip1.length);
						}

						LogUtil.se(getClass(), "处理二磁道数据");
						LogUtil.se(getClass(), "Processing track2 data");
						byte[] ptrStrip2 = mPosEmv.EmvReadMagData(2);
						if (ptrStrip2 != null) {
							tracks[1] = new String(ptrStrip2);
							LogUtil.se(getClass(), "获取的二磁道数据长度为:" + ptrStrip2.length);
							LogUtil.se(getClass(), "The obtained magnetic track2 data length is:" + ptrStrip2.length);

							mag.setTrack2HexString(new String(ptrStrip2));
							mag.setServiceCode(DoCardInfoHelper.getMagCardServerCode(ptrStrip2));
							mag.setExpiredDate(DoCardInfoHelper.getMagCardExtDate(ptrStrip2));

							track_boolean[1] = true;
						} else {
							// A swipe without track 2 releases the device and reports type 258
							// with all flags false and no tracks, so the receiver must check the
							// flags before reading tracks.
							mPosEmv.EmvDevRelease();
							track_boolean[0] = false;
							track_boolean[1] = false;
							track_boolean[2] = false;
							mag.setHasTracks(track_boolean);
							PosEmvCoreManager.getDefault().unregisterListener(mEmvEventListener);
							PbocCallbackHandler.getInstence().notifyResult(1, Integer.valueOf(258), mag.getIntent());
							return;
						}
						byte[] track3 = mPosEmv.EmvReadMagData(3);
						if (track3 != null) {
							mag.setTrack3HexString(new String(track3));
							track_boolean[2] = true;
							tracks[2] = new String(track3);
						} else {
							track_boolean[2] = false;
						}
						mag.setHasTracks(track_boolean);
						// The PAN is taken from track 2 only after track 3 is read; both paths to
						// this point have a non-null ptrStrip2.
						mag.setPAN(DoCardInfoHelper.GetCardNumber(ptrStrip2, ptrStrip2.length));
						LogUtil.si(getClass(), "磁条卡maskcardno = " + DoCardInfoHelper.formatCardNum(DoCardInfoHelper.GetCardNumber(ptrStrip2, ptrStrip2.length), true));
						LogUtil.si(getClass(), "Magnetic stripe card maskcardno = " + DoCardInfoHelper.formatCardNum(DoCardInfoHelper.GetCardNumber(ptrStrip2, ptrStrip2.length), true));
						mag.setMaskedPAN(DoCardInfoHelper.formatCardNum(DoCardInfoHelper.GetCardNumber(ptrStrip2, ptrStrip2.length), true));
						mApp.mCurrTran.setCardNumber(DoCardInfoHelper.GetCardNumber(ptrStrip2, ptrStrip2.length));

						mag.setHasTracks(track_boolean);
						mag.setTracks(tracks);
						PosEmvCoreManager.getDefault().unregisterListener(mEmvEventListener);
						GlobalTransData.getInstance().vData.cardNo = mag.getPAN();
						ServiceManager.getInstence().verifyData(GlobalTransData.getInstance().vData.toDString());
						PbocCallbackHandler.getInstence().notifyResult(1, Integer.valueOf(258), mag.getIntent());

						return;

					case 2:

						LogUtil.si(getClass(), "寻到M卡，准备下电寻A卡 :");
						LogUtil.si(getClass(), "Find an M card and prepare to find A card :");
						// The device is powered off and detection is rerun with empty parameters;
						// a second result of 2 is then treated as an ordinary contactless card
						// rather than M1.
						releaseDev();
						if (mPosEmv == null) {
							mPosEmv = PosEmvCoreManager.getDefault();
						}
						mPosEmv.EmvEnvInit();

						ret = mPosEmv.EmvDevDetectExt(DevMode, 0, "");

						LogUtil.si(getClass(), "EmvDevDetect() >>>> ret :" + ret);

						if (ret == 2) {
							LogUtil.si(getClass(), "寻A卡成功 :");
							LogUtil.si(getClass(), "Find A card successful :");
							mApp.CardType = 260;
							GlobalTransData.getInstance().vData.cardType = "picc";
							mApp.mCurrTran.setMedia(ConstParam.BUSI_PICC);
							LogUtil.si(getClass(), "已检测到 PICC ");
							LogUtil.si(getClass(), "PICC has been detected ");
							OutputRFCardPassInfo recard1 = new OutputRFCardPassInfo(new Intent());
							recard1.setRFCardType(260);
							PosEmvCoreManager.getDefault().unregisterListener(mEmvEventListener);
							PbocCallbackHandler.getInstence().notifyResult(1, Integer.valueOf(260), recard1.getIntent());
							try {
								dealWithPiccEvent();
							} catch (Exception e) {
								LogUtil.si(getClass(), "dealWithPiccEvent检测到异常 ");
								LogUtil.si(getClass(), e.getMessage());
								LogUtil.si(getClass(), "DealWithPiccEvent detected an exception ");
								Intent ret1 = new Intent();
								ret1.putExtra("state", "PBOC");
								ret1.putExtra("code", 170);
								PbocCallbackHandler.getInstence().notifyResult(0, ret1, null);
							}
							return;
						}

						LogUtil.si(getClass(), "寻A卡失败 ，再寻M卡:");
						LogUtil.si(getClass(), "Find A card to fail, then look for M:");
						// If the plain retry fails, the device is reset again and searched with
						// the M parameters; only a repeat result of 2 is reported as M1 (type 261)
						// with its serial number.
						releaseDev();
						if (mPosEmv == null) {
							mPosEmv = PosEmvCoreManager.getDefault();
						}
						mPosEmv.EmvEnvInit();

						LogUtil.si(getClass(), "EmvDevDetectExt() >>>> begin :");
						ret = mPosEmv.EmvDevDetectExt(DevMode, 0, json.toString());
						LogUtil.si(getClass(), "EmvDevDetectExt() >>>> ret :" + ret);

						if (ret == 2) {
							LogUtil.si(getClass(), "寻M卡成功:");
							LogUtil.si(getClass(), "Find M card successfully:");
							PosCardInfo posCardInfo1 = new PosCardInfo();
							try {
								ServiceManager.getInstence().getCard().getCardInfo(2, posCardInfo1);
							} catch (Exception e) {
								e.printStackTrace();
							}
							LogUtil.si(getClass(), "posCardInfo.mCardType = " + posCardInfo1.mCardType);
							mApp.CardType = 261;
							GlobalTransData.getInstance().vData.cardType = "m1";
							LogUtil.si(getClass(), "已检测到 M1 ");
							LogUtil.si(getClass(), "M1 has been detected ");
							OutputRFCardPassInfo recard1 = new OutputRFCardPassInfo(new Intent());
							recard1.setRFCardType(261);
							recard1.setSERIALNO(posCardInfo1.mSerialNum);

							PosEmvCoreManager.getDefault().unregisterListener(mEmvEventListener);
							PbocCallbackHandler.getInstence().notifyResult(1, Integer.valueOf(261), recard1.getIntent());

							return;
						}

						LogUtil.si(getClass(), "寻M卡失败，重新寻卡:");
						LogUtil.si(getClass(), "Failed to search for M card, find card again:");
						try {
							// The 100 ms pause applies only after both retries fail; the loop then
							// goes back to the timeout and isStop checks.
							Thread.sleep(100);
						} catch (InterruptedException e2) {
							e2.printStackTrace();

						}

						break;
					default:
						break;
					}
				}
			}
		}).start();
	}

	/*
	 * 释放设备并停止寻卡
	 */
	public void releaseDev() {
		// The handle is nulled after release, so every caller must fetch
		// PosEmvCoreManager.getDefault() again before using mPosEmv.
		if (mPosEmv != null) {
			mPosEmv.EmvDevRelease();
			mPosEmv = null;
		}

		// Also stops any detection running on the external reader, so calling this at the start of
		// a new search cancels the previous one on both paths.
		if (ServiceManager.getInstence().isCardReaderExist()) {
			if (cardReader != null)
				cardReader.stopDetect();
		}
	}

	// /////////////////////////////PICC卡的情况下卡号都在这里查找。///////////////////////////////
	public static void dealWithPiccEvent() {
		// Static, and it reads mApp, so getInstance must have run before any contactless card
		// reaches here.
		LogUtil.si(comService.class, "dealWithPiccEvent");

		int iret = 0;

		// Overseas-card support takes precedence over the transaction type; the kernel runs the
		// transaction and no result is reported from here.
		if (ServiceManager.getInstence().isIfSupportOverseaCards()) {

			GlobalTransData.getInstance().addRfCount();

			KernelApp.getKernelApp().startTrans();
		} else if (mApp.mCurrTran.getType() == 259 || mApp.mCurrTran.getType() == 260 || mApp.mCurrTran.getType() == 282 || mApp.mCurrTran.getType() == 272) {
			LogUtil.si(comService.class, "走简易流程");
			LogUtil.si(comService.class, "Simple and easy process");

			// In the simple flow, 0 reports event 5 with card info; any other value reports code
			// 170 and passes the flow's own value as err_code.
			iret = qpboc.DoQPbocSimpleFlow();

			if (iret == 0) {
				OutputCardInfoData out = new OutputCardInfoData(new Intent());
				PbocCallbackHandler.getInstence().notifyResult(5, out.getIntent());
			} else {
				Intent ret = new Intent();
				ret.putExtra("state", "PBOC");
				ret.putExtra("code", 170);
				ret.putExtra("err_code", iret);
				PbocCallbackHandler.getInstence().notifyResult(0, ret);
			}
		} else {

			LogUtil.si(comService.class, "不走简易流程");
			LogUtil.si(comService.class, "Don't walk simple process");
			// A null amount is replaced with "0" so pre-processing always receives a string; the
			// full flow's result is not reported from this method.
			if (mApp.mCurrTran.getAmt() == null) {
				mApp.mCurrTran.setAmt("0");
			}
			qpboc.DoPreProc(mApp.mCurrTran.getAmt());

			qpboc.DoQPbocFlowWithoutHandler();
		}
	}

}
