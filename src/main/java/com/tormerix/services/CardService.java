/*
 * Wraps one shared PosCardManager behind a lazily created singleton to open and close card slots,
 * switch between PSAM and contactless, detect cards and send APDUs. Synchronous detection passes
 * timeout 0 and returns the manager's result directly. Asynchronous detection stores the caller's
 * OnDetectListener in a shared field and registers one internal EventListener. That listener
 * unregisters itself on the first detection or error and forwards the result to the stored
 * listener. A newer asynchronous call replaces the stored listener, so results go to the most
 * recent caller.
 */
package com.tormerix.services;

import android.os.Bundle;

import com.tormerix.interfaces.OnApduCmdListener;
import com.tormerix.interfaces.OnDetectListener;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.BCDHelper;
import com.pos.sdk.card.PosCardInfo;
import com.pos.sdk.card.PosCardManager;
import com.pos.sdk.utils.PosByteArray;

public class CardService {

	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static CardService instance = null;

	private PosCardManager cardManager = PosCardManager.getDefault();

	public static CardService getInstance() {
		if (instance == null) {
			instance = new CardService();
		}
		return instance;
	}

	/**
	 * Overwritten by each asynchronous detect call; the internal listener forwards to whatever is
	 * stored at callback time.
	 */
	private OnDetectListener callbacklistener = null;

	private CardService() {

	}

	/** 打开所有 */
	public void openAll() {
        LogUtil.si(this.getClass(), "openAll");
		Bundle bundle = new Bundle();
		bundle.putInt("icccard-slot", 1);
		bundle.putInt("icccard-baudrate", 19);
		// Uses the same slot and baud-rate options as openPsam but passes 7 rather than 1 as the
		// open argument.
		cardManager.open(7, bundle);
	}

	/**
	 * 打开psam On a PSAM
	 */
	public void openPsam() {
		LogUtil.si(this.getClass(), "openPsam");
		Bundle bundle = new Bundle();
		bundle.putInt("icccard-slot", 1);
		bundle.putInt("icccard-baudrate", 19);
		cardManager.open(1, bundle);
	}

	/**
	 * 打开IC/picc
	 */
	public void openCpu() {
		LogUtil.si(this.getClass(), "openCpu");
		Bundle bundle = new Bundle();
		cardManager.open(2, bundle);
	}

	/**
	 * 打开M1
	 */
	public void openM1() {
		LogUtil.si(this.getClass(), "openM1");
		Bundle bundle = new Bundle();
		// Makes the same call as openCpu: argument 2 with an empty bundle.
		cardManager.open(2, bundle);
	}

	/**
	 * 复位当前卡 reset
	 */
	public int resetCard() {
		LogUtil.si(this.getClass(), "resetCard");
		int ret = cardManager.resetCard();
		LogUtil.si(this.getClass(), "ret = " + ret);
		return ret;
	}

	/**
	 * The manager fills the caller's cardInfo, which is then logged through toString, so it must
	 * not be null.
	 */
	public int getCardInfo(int cardType, PosCardInfo cardInfo) {
		LogUtil.si(this.getClass(), "getCardInfo [cardtype]" + cardType);
		int ret = cardManager.getCardInfo(cardType, cardInfo);
		LogUtil.si(this.getClass(), "getCardInfo [ret]" + ret);
		LogUtil.si(this.getClass(), "getCardInfo [cardInfo]" + cardInfo.toString());
		return ret;

	}

	/** 关闭所有 close */
	public void closeAll() {
		LogUtil.si(this.getClass(), "closeAll");
		cardManager.close();
	}

	/** 切换到picc */
	public boolean selectPicc() {
		LogUtil.si(this.getClass(), "selectPicc");
		Bundle bundle = new Bundle();
		// True only when switchCard returns 0; any other status gives false.
		return cardManager.switchCard(3, bundle) == 0;
	}

	/** 切换到psam */
	public boolean selectPsam() {
		LogUtil.si(this.getClass(), "selectPsam");
		Bundle bundle = new Bundle();
		bundle.putInt("icccard-baudrate", 19);
		return cardManager.switchCard(1, bundle) == 0;
	}

	/**
	 * 异步监听检测PSAM
	 * 
	 * @param timeout
	 *            timeout
	 * @param listener
	 *            listener
	 */
	public void detectPsam(int timeout, OnDetectListener listener) {
		LogUtil.si(this.getClass(), "detectPsam");
		callbacklistener = listener;
		// this.listener is the internal EventListener field, not the listener parameter, which is
		// kept in callbacklistener instead.
		cardManager.registerListener(this.listener);
		Bundle bundle = new Bundle();
		bundle.putInt("icccard-reset-after-detect", 0);
		cardManager.detectCard(bundle, timeout);
	}

	/**
	 * 同步检测PSAM
	 * 
	 * @return int
	 */
	public int detectPsam() {
		LogUtil.si(this.getClass(), "detectPsam syn");
		Bundle bundle = new Bundle();
		bundle.putInt("icccard-reset-after-detect", 0);
		// Timeout 0 makes this a synchronous call whose status is returned unchanged.
		int ret = cardManager.detectCard(bundle, 0);
		LogUtil.si(this.getClass(), "detectPsam syn ret =" + ret);
		return ret;
	}

	/**
	 * 异步监听检测picc
	 * 
	 * @param timeout
	 *            timeout
	 * @param listener
	 *            listener
	 */
	public void detectCPU(int timeout, OnDetectListener listener) {
		LogUtil.si(this.getClass(), "detectCPU");
		callbacklistener = listener;
		cardManager.registerListener(this.listener);
		Bundle bundle = new Bundle();
		bundle.putInt("icccard-reset-after-detect", 0);
		// The asynchronous CPU detect passes mode "a,b", while the synchronous one below passes
		// "0,1,a,b".
		bundle.putString("picccard-mode", "a,b");
		cardManager.detectCard(bundle, timeout);
	}

	/**
	 * 同步检测CPU
	 * 
	 * @return int
	 */
	public int detectCPU() {
		LogUtil.si(this.getClass(), "detectCPU syn");
		Bundle bundle = new Bundle();
		bundle.putInt("icccard-reset-after-detect", 0);
		bundle.putString("picccard-mode", "0,1,a,b");
		int ret = cardManager.detectCard(bundle, 0);
		LogUtil.si(this.getClass(), "detectCPU syn ret =" + ret);
		return ret;

	}

	/**
	 * 异步监听检测M1
	 * 
	 * @param timeout
	 *            timeout
	 * @param listener
	 *            listener
	 */
	public void detectM1(int timeout, OnDetectListener listener) {
		LogUtil.si(this.getClass(), "detectM1");
		callbacklistener = listener;
		cardManager.registerListener(this.listener);
		Bundle bundle = new Bundle();
		bundle.putString("picccard-mode", "m");
		cardManager.detectCard(bundle, timeout);
	}

	/**
	 * 同步检测M1
	 * 
	 * @return int
	 */
	public int detectM1() {
		LogUtil.si(this.getClass(), "detectM1 syn");
		Bundle bundle = new Bundle();
		bundle.putString("picccard-mode", "m");
		int ret = cardManager.detectCard(bundle, 0);
		LogUtil.si(this.getClass(), "detectM1 syn ret =" + ret);
		return ret;
	}

	/**
	 * 发送APDU Transmit APDU
	 * 
	 * @param apdu
	 *            apdu
	 * @param apduCmdListener
	 *            apduCmdListener
	 */
	public void transmitApduToCard(byte[] apdu, OnApduCmdListener apduCmdListener) {

		LogUtil.si(this.getClass(), "transmitApduToCard");
		PosByteArray rep = new PosByteArray();
		PosByteArray sw = new PosByteArray();
		// The listener receives the response and the raw sw.buffer. sw.len is not passed, so the
		// listener does not get the status-word length. Logging happens only for parts with a
		// positive length.
		int ret = cardManager.transmitApduToCard(apdu, apdu.length, rep, sw);

		LogUtil.si(this.getClass(), "transmitApduToCard = " + ret);
		if (ret == 0) {
			if (sw.len > 0) {
				LogUtil.si(this.getClass(), "sw = " + BCDHelper.bcdToString(sw.buffer, 0, sw.len));
			}
			if (rep.len > 0) {
				LogUtil.si(this.getClass(), "rep = " + BCDHelper.bcdToString(rep.buffer, 0, rep.len));
			}
			apduCmdListener.onSuccess(rep, sw.buffer);
		} else {
			apduCmdListener.onError();
		}

	}

	/**
	 * 是否有卡
	 * 
	 * @return boolean
	 */
	public boolean isCardInsert() {

		Bundle bundle = new Bundle();
		bundle.putString("picccard-mode", "0,1,a,b,m");
		// Any result of 1 or more counts as a card present; 0 and negative results give false, so
		// a result of 2 gives true.
		int ret = cardManager.detectCard(bundle, 0);
		LogUtil.si(this.getClass(), "detectCard卡片监听 " + ret);
		LogUtil.si(this.getClass(), "DetectCard card listening " + ret);
		return ret >= 1;
	}

	/** 需要监听的成功与失败 */
	private PosCardManager.EventListener listener = new PosCardManager.EventListener() {

		/** 成功 */
		@Override
		public void onCardDetected(PosCardManager paramPosCardManager, int slot) {

			LogUtil.si(this.getClass(), "onCardDetected =  " + slot);
			cardManager.unregisterListener(listener);
			callbacklistener.onSuccess(slot);
		}

		/**
		 * 失败
		 * 
		 * @param paramPosCardManager
		 *            paramPosCardManager
		 * @param paramInt1
		 *            paramInt1
		 * @param paramInt2
		 *            paramInt2
		 */
		@Override
		public void onError(PosCardManager paramPosCardManager, int paramInt1, int paramInt2) {
			LogUtil.si(this.getClass(), "onError =  " + paramInt1 + " " + paramInt2);
			cardManager.unregisterListener(listener);
			// Error code 1 is reported as a timeout and every other code as a generic error. The
			// code itself is passed on unchanged.
			if (paramInt1 == 1) {
				callbacklistener.onError(paramInt1, "Find card timeout");
			} else {
				callbacklistener.onError(paramInt1, "Other errors");
			}
		}

		@Override
		public void onInfo(PosCardManager paramPosCardManager, int paramInt1, int paramInt2) {
			// Info events are only logged and leave the listener registered.
			LogUtil.si(this.getClass(), "onInfo =  " + paramInt1 + " " + paramInt2);
		}
	};
}
