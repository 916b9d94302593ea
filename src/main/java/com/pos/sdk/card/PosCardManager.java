package com.pos.sdk.card;

import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;

import com.pos.sdk.PosConstants;
import com.pos.sdk.PosLog;
import com.pos.sdk.servicemanager.PosServiceManager;
import com.pos.sdk.utils.PosByteArray;
import com.pos.sdk.utils.PosParameters;
import com.pos.sdk.utils.PosUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/*
 * PosCardManager is the class for applications to control card reader
 * 
 */
public class PosCardManager {
	
	private static final String 				TAG = "PosCardManager";
	private static final boolean 				DEBUG = PosConstants.DEBUG;
	/**
	 * Created eagerly when the class loads. The constructor therefore runs on the loading thread,
	 * and that thread decides which looper delivers events.
	 */
	private static PosCardManager 				mInstance = new PosCardManager();
	private CardListener						mCardListener;
	/**
	 * Guarded by its own monitor. The handler iterates it while holding that lock.
	 */
	private ArrayList<EventListener>			mListeners = new ArrayList<EventListener>(); 
	private static final int					CARD_MSG_ONINFO = 1;
	private static final int					CARD_MSG_ONERROR = 2;
	private static final int					CARD_MSG_DETECTED = 3;
	private EventHandler						mEventHandler;
	private IBinder								mICallBack;
	
	public interface EventListener {
		public void onInfo(PosCardManager manager, int category, int info);
		public void onError(PosCardManager manager, int category, int error);
		public void onCardDetected(PosCardManager manager, int category);
	};
	
	public class Parameters extends PosParameters {
		public static final String KEY_ICCCARD_APDU_TIMEOUT = "icccard-apdu-timeout";
		public static final String KEY_ICCCARD_GET_RESPONSE = "icccard-get-response";
		public static final String KEY_PICCCARD_DETECT_OPTIMIZATION = "picccard-detect-optimization";
		
		public void IccCardSetApduTimeout(int timeout) {
			set(KEY_ICCCARD_APDU_TIMEOUT, timeout);
		}
		
		public int IccCardGetApduTimeout() {
			return getInt(KEY_ICCCARD_APDU_TIMEOUT);
		}
		
		public void IccCardSetGetResponse(int rsp) {
			set(KEY_ICCCARD_GET_RESPONSE, rsp);
		}
		
		public int IccCardGetGetResponse() {
			return getInt(KEY_ICCCARD_GET_RESPONSE);
		}
		
		public void PiccCardSetDetectOptimization(boolean enabled) {
			set(KEY_PICCCARD_DETECT_OPTIMIZATION, enabled);
		}
		
		public boolean PiccCardGetDetectOptimization() {
			return getBoolean(KEY_PICCCARD_DETECT_OPTIMIZATION);
		}
	}
	
	// Category card reader
	public static final int POSCARD_READER_CATEGORY_ICC = 0x1;
	/**
	 * The categories are distinct bits, so they can be OR-ed into a single mask.
	 */
	public static final int POSCARD_READER_CATEGORY_PICC = 0x2;
	public static final int POSCARD_READER_CATEGORY_MAG = 0x4;
	public static final int POSCARD_READER_CATEGORY_MEMORY = 0x8;
	/**
	 * Evaluates to 0x7 (ICC|PICC|MAG). The memory reader (0x8) is deliberately outside this mask.
	 */
	public static final int POSCARD_READER_ALL = POSCARD_READER_CATEGORY_ICC | POSCARD_READER_CATEGORY_PICC | POSCARD_READER_CATEGORY_MAG;
	
	// Error information from detecting card
	public static final int POSCARD_ERROR_DETECT_TIMEOUT = 1;
	public static final int POSCARD_ERROR_DETECT_ERROR = 2;	

	/**
	 * Switch card type to ICC
	 */
	public static final int SWITCH_CARD_TYPE_ICC_SLOT0 = 0;
	
	/**
	 * Switch card type to ICC
	 */
	public static final int SWITCH_CARD_TYPE_ICC_SLOT1 = 1;
	
	/**
	 * Switch card type to ICC
	 */
	public static final int SWITCH_CARD_TYPE_ICC_SLOT2 = 2;
	
	/**
	 * Switch card type to PICC
	 */
	public static final int SWITCH_CARD_TYPE_PICC = 3;
	
	/**
	 * Switch card type to MAG
	 */
	public static final int SWITCH_CARD_TYPE_MAG = 4;
	
	/**
	 * Switch card type to Memory
	 */
	public static final int SWITCH_CARD_TYPE_MEMORY = 5;
	
	/*** Magnetic Card *******************************************************************/
	// Key for fetch data type when opening magnetic card
	public static final String MAGCARD_READER_KEY_FETCH_DATA_TYPE = "magcard-fetch-data-type";
	public static final int MAGCARD_DATA_TYPE_PLAIN = 1;	// Read content information from magnetic card	
	public static final int MAGCARD_DATA_TYPE_ENCRYPT = 2;	// Read encrypted information from magnetic card
	
	// Key for encrypt data mode when opening magnetic card if encrypted data is needed
	public static final String MAGCARD_READER_KEY_ENCRYPT_DATA_MODE = "magcard-encrypt-data-mode";
	
	// Key for terminal master key index when opening magnetic card
	public static final String MAGCARD_READER_KEY_ENCRYPT_DATA_TTKIDX = "magcard-encrypt-data-ttkidx";
	
	// Magnetic Card cache TLV group tag ids
	public static final int MAGCARD_TRACK_TLV_TAG_0 = 0;
	public static final int MAGCARD_TRACK_TLV_TAG_1 = 1;
	public static final int MAGCARD_TRACK_TLV_TAG_2 = 2;
	public static final int MAGCARD_TRACK_TLV_TAG_3 = 3;
	
	/*** ICC Card ********************************************************************/
	// Key for slot number of ICC card
	public static final String ICCCARD_READER_KEY_SLOT = "icccard-slot";
	
	// Key for baudrate of ICC card
	public static final String ICCCARD_READER_KEY_BAUDRATE = "icccard-baudrate";
	public static final int ICCCARD_READER_BAUDRATE_9600 = 0x11;
	public static final int ICCCARD_READER_BAUDRATE_19200 = 0x12;
	public static final int ICCCARD_READER_BAUDRATE_38400 = 0x13;
	public static final int ICCCARD_READER_BAUDRATE_76800 = 0x14;
	
	// Reset card after detect
	public static final String ICCCARD_READER_RESET_AFTER_DETECT = "icccard-reset-after-detect";
	
	/*** Memory Card ********************************************************************/
	public static final String MEMORYCARD_READER_KEY_CARD_TYPE = "memorycard-type";
	public static final int MEMORYCARD_TYPE_UNKNOW = 0x00;
	public static final int MEMORYCARD_TYPE_AT88SC101 = 0x01;
	public static final int MEMORYCARD_TYPE_AT88SC102 = 0x02;
	public static final int MEMORYCARD_TYPE_AT88SC1604 = 0x03;
	public static final int MEMORYCARD_TYPE_AT88SC153 = 0x04;
	public static final int MEMORYCARD_TYPE_AT88SC1608 = 0x05;
	public static final int MEMORYCARD_TYPE_SLE4428 = 0x06;
	public static final int MEMORYCARD_TYPE_SLE4442 = 0x07;
	public static final int MEMORYCARD_TYPE_AT24C01 = 0x10;
	public static final int MEMORYCARD_TYPE_AT24C02 = 0x11;
	public static final int MEMORYCARD_TYPE_AT24C04 = 0x12;
	public static final int MEMORYCARD_TYPE_AT24C08 = 0x13;
	public static final int MEMORYCARD_TYPE_AT24C16 = 0x14;
	public static final int MEMORYCARD_TYPE_AT24C32 = 0x15;
	public static final int MEMORYCARD_TYPE_AT24C64 = 0x16;
	public static final int MEMORYCARD_TYPE_AT24C128 = 0x17;
	public static final int MEMORYCARD_TYPE_AT24C256 = 0x18;
	public static final int MEMORYCARD_TYPE_AT24C512 = 0x19;
	
	/*** PICC Card ********************************************************************/
	// Key for logical channel of PICC card
	public static final String PICCCARD_READER_KEY_LOGICAL_CHANNEL = "picccard-logic-channel";
	
	// Key for mode of PICC card
	public static final String PICCCARD_READER_KEY_MODE = "picccard-mode";
	public static final int PICCCARD_READER_DETECT_CARD_MODE_ISO14443 = 0;		// Detect according to ISO14443 test rules
	public static final int PICCCARD_READER_DETECT_CARD_MODE_EMV = 1;			// Detect according to EMV test rules
	public static final int PICCCARD_READER_DETECT_CARD_MODE_A = 0x41;
	public static final int PICCCARD_READER_DETECT_CARD_MODE_B = 0x42;
	public static final int PICCCARD_READER_DETECT_CARD_MODE_M1 = 0x4d;
	
	// Key for card remove mode after operation completed
	public static final int PICCCARD_READER_REMOVE_CARD_MODE_REMOVE = 0x52;		// Remove card until no card detected ('R')
	public static final int PICCCARD_READER_REMOVE_CARD_MODE_EMV = 0x45;		// Remove card according to EMV
	public static final int PICCCARD_READER_REMOVE_CARD_MODE_HALT = 0x48;		// Halt card
	public static final int PICCCARD_READER_REMOVE_CARD_MODE_STOP = 0x53;		// Halt card and turn-off RF
	
	/*** PICC other card detected ***********************************************************/
	public static final int PICCCARD_INFO_OTHER_CARD_DETECTED = 1;		// post this info when other card types are detected
	
	/*** Construction *****************************************************************/
	
	private PosCardManager() { 	
		// Prefer the current thread's looper, otherwise fall back to the main looper
		Looper looper;
		// Callbacks are delivered on the looper of the thread that first loads this class, or on
		// the main looper if that thread has none. With no looper at all, the handler is null and
		// every service event is dropped.
		if ((looper = Looper.myLooper()) != null) {
			mEventHandler = new EventHandler(this, looper);
		} else if ((looper = Looper.getMainLooper()) != null) {
			mEventHandler = new EventHandler(this, looper);
		} else {
			mEventHandler = null;
		}
		
		// Token that identifies this client to the service in open, openEx, close and closeEx. The
		// same Binder must be passed to close what was opened.
		mICallBack = new Binder();
		mCardListener = new CardListener();
		try {
			// The service listener is registered here, before any EventListener exists, so events
			// arriving before registerListener are posted to an empty list.
			getService().registerListener(mCardListener);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
		PosUtils.checkVersion(TAG);
	}
	
	/**
	 * Get default instance
	 * @return the shared instance
	 */
	public static PosCardManager getDefault() {
		return mInstance;
	}
	
	@SuppressWarnings("deprecation")
	private IPosCardService getService() {
		// The service is looked up again on every call rather than cached.
		IBinder b = ServiceManager.getService("com.pos.service.card");
		return IPosCardService.Stub.asInterface(b);
	}
	
	/**
	 * Open card reader
	 * @param category
	 * 		POSCARD_READER_CATEGORY_ICC or POSCARD_READER_CATEGORY_PICC or POSCARD_READER_CATEGORY_MAG
	 * @param cfg
	 *		Optional bundle to open specified readers.
	 * @return
	 * 		Return 0 if successfully.
	 * 		Return -1 if failed.
	 * 
	 */
	public int open(int category, Bundle cfg) {
		int result;
		try {
			// Any RemoteException is collapsed to -1, so the caller cannot tell a transport
			// failure from a service-reported -1.
			result = getService().open(category, cfg, mICallBack);
		} catch (RemoteException e) {
			e.printStackTrace();
			result = -1;
		}
		return result;
	}

	/**
	 * Close card reader
	 * @return
	 * 		Return 0 if successfully.
	 * 		Return negative value if failed.
	 * 
	 */
	public int close() {
		int result;
		try {
			result = getService().close(mICallBack);
		} catch (RemoteException e) {
			e.printStackTrace();
			result = -1;
		}
		return result;
	}

	/**
	 * Set card reader parameters
	 * @param params
	 * 		
	 */
	public void setParameters(Parameters params) {
		try {
			// The parameters are sent as the flattened string form produced by PosParameters.
			getService().setParameters(params.flatten());
		} catch (RemoteException e) {
			e.printStackTrace();
			throw new RuntimeException("setParameters failed", e);
		}
	}

	/**
	 * Get card reader parameters
	 * @return params, or null if the service call failed
	 * 
	 */
	public Parameters getParameters() {
		Parameters params;
		try {
			// Returns null, not an empty Parameters, when the service call fails. Callers must
			// check for null before using the result.
			params = new Parameters();
			String s = getService().getParameters();
			params.unflatten(s);
		} catch (RemoteException e) {
			e.printStackTrace();
			params = null;
		}		
		return params;
	}

	/**
	 * Get card current status
	 * @param cardInfoList
	 * 		The information of available card(s) 
	 * @return > 0, There are cards on different readers
	 * 			 0, There is no card
	 * 			negative value if failed
	 * 
	 */
	public int getCardInfoList(List<PosCardInfo> cardInfoList) {
		int result;
		try {
			// The service fills the caller's list. Its count (>0 cards, 0 none) is the return
			// value.
			result = getService().getCardInfoList(cardInfoList);
		} catch (RemoteException e) {
			e.printStackTrace();
			result = -1;
		}		
		return result;
	}
	
	/**
	 * Get card information
	 * @param category
	 * 		POSCARD_READER_CATEGORY_ICC or POSCARD_READER_CATEGORY_PICC or POSCARD_READER_CATEGORY_MAG
	 * @param cardInfo
	 * 		The information of available card(s) 
	 * @return Return 0 if successfully.
	 * 		  Return negative value if failed.
	 * 
	 */
	public int getCardInfo(int category, PosCardInfo cardInfo) {
		int result;
		try {
			result = getService().getCardInfo(category, cardInfo);
		} catch (RemoteException e) {
			e.printStackTrace();
			result = -1;
		}		
		return result;
	}
	
	/**
	 * Detect card status
	 * @param cfg
	 * 		Optional bundle to open specified readers.
	 * @param detectTimeout
	 * 		Timeout for detecting card
	 * @return Return number of detected reader.
	 * 		   Return negative value if failed.
	 * 
	 */
	public int detectCard(Bundle cfg, int detectTimeout) {
		int result;
		try {
			result = getService().detectCard(cfg, detectTimeout);
		} catch (RemoteException e) {
			e.printStackTrace();
			result = -1;
		}		
		return result;
	}

	/**
	 * Switch card
	 * @param cardType	SWITCH_CARD_TYPE_ICC_SLOT0 - SAM Card
	 * 					SWITCH_CARD_TYPE_ICC_SLOT1 - Derivate Card
	 * 					SWITCH_CARD_TYPE_ICC_SLOT2 - IC Card
	 * 					SWITCH_CARD_TYPE_PICC - PICC Card
	 * 					SWITCH_CARD_TYPE_MAG -magnetic Card
	 * 					SWITCH_CARD_TYPE_MEMORY - Memory Card
	 * @param cfg	some switch card configuration fields
	 * @return  Return 0 if switch card successful.
	 * 		   	Return negative value if failed.
	 */
	public int switchCard(int cardType, Bundle cfg) {
		int result;
		try {
			result = getService().switchCard(cardType, cfg);
		} catch (RemoteException e) {
			e.printStackTrace();
			result = -1;
		}		
		return result;
	}

	/**
	 * Reset card
	 */
	public int resetCard() {
		int result;
		try {
			result = getService().resetCard();
		} catch (RemoteException e) {
			e.printStackTrace();
			result = -1;
		}		
		return result;
	}
	
	/**
	 * Remove card
	 */
	public int removeCard(Bundle cfg) {
		int result;
		try {
			result = getService().removeCard(cfg);
		} catch (RemoteException e) {
			e.printStackTrace();
			result = -1;
		}		
		return result;
	}

	/**
	 * Exchange APDU
	 * @param inApdu
	 * 		The request apdu
	 * @param inApduLen
	 * 		The length of apdu request
	 * @param outPdu
	 * 		The response rapdu
	 * @param outSw
	 * 		The SW1 and SW2 of rapdu
	 */
	public int transmitApduToCard(byte[] inApdu, int inApduLen, PosByteArray outPdu, PosByteArray outSw) {
		int result;
		try {
			// Only the first inApduLen bytes are sent. For example, a 20-byte buffer with
			// inApduLen 5 sends 5 bytes. If inApduLen exceeds the buffer, the copy is padded with
			// zero bytes. A negative length throws instead of returning -1.
			result = getService().transmitApduToCard(Arrays.copyOf(inApdu,  inApduLen), outPdu, outSw);
		} catch (RemoteException e) {
			e.printStackTrace();
			result = -1;
		}		
		return result;
	}

	/**
	 * MIFARE card key auth
	 * @param authMode
	 * 		Key type A or B
	 * @param blkNo
	 * 		The block number used in authentication
	 * @param keyBuf
	 * 		MIFARE card key
	 * @param uid
	 * 		The uid of MIFARE card
	 */
	public int M1CardKeyAuth(int authMode, int blkNo, byte[] keyBuf, byte[] uid) {
		int result;
		try {
			result = getService().M1CardKeyAuth(authMode, blkNo, keyBuf, uid);
		} catch (RemoteException e) {
			e.printStackTrace();
			result = -1;
		}		
		return result;
	}

	/**
	 * Read data from M1 card
	 * @param blkNo
	 * 		The block number want read 
	 * @param data
	 * 		Data read from M1 card
	 */
	public int M1CardReadBlock(int blkNo, PosByteArray data) {
		int result;
		try {
			result = getService().M1CardReadBlock(blkNo, data);
		} catch (RemoteException e) {
			e.printStackTrace();
			result = -1;
		}		
		return result;
	}

	/**
	 * Write data to M1 card
	 * @param blkNo
	 * 		The block number want write
	 * @param data
	 * 		Input data want write
	 */
	public int M1CardWriteBlock(int blkNo, byte[] data) {
		int result;
		try {
			result = getService().M1CardWriteBlock(blkNo, data);
		} catch (RemoteException e) {
			e.printStackTrace();
			result = -1;
		}		
		return result;
	}
	
	/**
	 * Operate M1 card value block 
	 * @param opFlag
	 * 		Operation type
	 * @param blkNo
	 * 		The block number want operate
	 * @param cash
	 * 		Cash value
	 * @param trgBlkno
	 * 		The target value block number
	 */	
	public int M1CardOperateBlock(int opFlag, int blkNo, int cash, int trgBlkno) {
		int result;
		try {
			result = getService().M1CardOperateBlock(opFlag, blkNo, cash, trgBlkno);
		} catch (RemoteException e) {
			e.printStackTrace();
			result = -1;
		}		
		return result;
	}
	
	/**
	 * Get SID info
	 * @param sidInfo
	 * 		Store SID info
	 */	
	public int SidCardGetSidInfo(PosByteArray sidInfo) {
		int result;
		try {
			result = getService().SidCardGetSidInfo(sidInfo);
		} catch (RemoteException e) {
			e.printStackTrace();
			result = -1;
		}		
		return result;
	}

	/**
	 * Exchange data with SID card
	 * @param command
	 * 		Which want to send to SID card
	 * @param response
	 * 		Which got from SID card	 
	 */
	public int SidCardTransmitCmd(byte[] command, PosByteArray response) {
		int result;
		try {
			result = getService().SidCardTransmitCmd(command, response);
		} catch (RemoteException e) {
			e.printStackTrace();
			result = -1;
		}		
		return result;
	}

	/**
	 * Open card reader
	 * @param category
	 * 		POSCARD_READER_CATEGORY_ICC or POSCARD_READER_CATEGORY_PICC or POSCARD_READER_CATEGORY_MAG
	 * @param json
	 *		json format for optional bundle.
	 * @return
	 * 		Return 0 if successfully.
	 * 		Return -1 if failed.
	 * 
	 */
	public int openEx(int category, String json) {
		int result;
		
		try {
			result = getService().openEx(category, json, mICallBack);
		} catch (RemoteException e) {
			e.printStackTrace();
			result = -1;
		}
		
		return result;
	}
	
	/**
	 * Detect card status
	 * @param json
	 * 		json format for optional bundle to open specified readers.
	 * @param detectTimeout
	 * 		Timeout for detecting card
	 * @return Return number of detected reader.
	 * 		   Return negative value if failed.
	 */
	public int detectCardEx(String json, int detectTimeout) {
		int result;
		try {
			result = getService().detectCardEx(json, detectTimeout);
		} catch (RemoteException e) {
			e.printStackTrace();
			result = -1;
		}		
		return result;
	}
	
	/**
	 * Reset card
	 * @param json
	 * 		json format configuration
	 */
	public int resetCardEx(String json) {
		int result;
		
		try {
			result = getService().resetCardEx(json);
		} catch (RemoteException e) {
			e.printStackTrace();
			result = -1;
		}
		
		return result;
	}
	
	/**
	 * Switch card
	 * @param cardType	SWITCH_CARD_TYPE_ICC_SLOT0 - SAM Card
	 * 					SWITCH_CARD_TYPE_ICC_SLOT1 - Derivate Card
	 * 					SWITCH_CARD_TYPE_ICC_SLOT2 - IC Card
	 * 					SWITCH_CARD_TYPE_PICC - PICC Card
	 * 					SWITCH_CARD_TYPE_MAG -magnetic Card
	 * 					SWITCH_CARD_TYPE_MEMORY - Memory Card
	 * @param json	json format switch card configuration fields
	 * @return  Return 0 if switch card successful.
	 * 		   	Return negative value if failed.
	 */
	public int switchCardEx(int cardType, String json) {
		int result;
		try {
			result = getService().switchCardEx(cardType, json);
		} catch (RemoteException e) {
			e.printStackTrace();
			result = -1;
		}		
		return result;
	}
	
	/**
	 * Remove card
	 * @param json
	 * 		json format configuration
	 */
	public int removeCardEx(String json) {
		int result;
		try {
			result = getService().removeCardEx(json);
		} catch (RemoteException e) {
			e.printStackTrace();
			result = -1;
		}		
		return result;
	}
	
	/**
	 * Close card reader
	 * @param category
	 *        POSCARD_READER_CATEGORY_ICC or POSCARD_READER_CATEGORY_PICC or POSCARD_READER_CATEGORY_MAG
	 * @return
	 * 		Return 0 if successfully.
	 * 		Return negative value if failed.
	 */
	public int closeEx(int category) {
		int result;
		try {
			result = getService().closeEx(category, mICallBack);
		} catch (RemoteException e) {
			e.printStackTrace();
			result = -1;
		}		
		return result;
	}
	
	/**
	 * Exchange data with CPU contact card based on common protocol
	 * @param cmd
	 *        cmd code
	 * @param reqAPDU
	 *        request APDU
	 * @param rspAPDU
	 * 		  response APDU
	 * @return
	 * 		Return 0 if successfully.
	 * 		Return negative value if failed.
	 */
	public int ViccCardTransmitCmd(int cmd, byte[] reqAPDU, PosByteArray rspAPDU) {
		int result;
		try {
			result = getService().ViccCardTransmitCmd(cmd, reqAPDU, rspAPDU);
		} catch (RemoteException e) {
			e.printStackTrace();
			result = -1;
		}		
		return result;
	}
	
	/**
	 * Communicate with memory card
	 * @param reqAPDU
	 *        request APDU
	 * @param rspAPDU
	 * 		  response APDU
	 * @return
	 * 		Return 0 if successfully.
	 * 		Return negative value if failed.
	 */
	public int MemoryCardTransmitCmd(byte[]reqAPDU, PosByteArray rspAPDU) {
		int result;
		try {
			result = getService().MemoryCardTransmitCmd(reqAPDU, rspAPDU);
		} catch (RemoteException e) {
			e.printStackTrace();
			result = -1;
		}		
		return result;
	}
	
	/**
	 * Communicate with PICC card
	 * @param bReqCmd
	 *        request APDU
     * @param bRspData
	 * 		  response APDU or data
	 * @return
	 * 		Return 0 if successfully.
	 * 		Return negative value if failed.
	 */
	public int PiccCardTransmitCmd(byte[] bReqCmd, PosByteArray bRspData) {
		int result;
		try {
			result = getService().PiccCardTransmitCmd(bReqCmd, bRspData);
		} catch (RemoteException e) {
			e.printStackTrace();
			result = -1;
		}		
		return result;
	}
	
	/**
	 * Communicate with Mifare card
	 * @param bReqCmd
	 *        request command
     * @param bRspData
	 * 		  response data
	 * @return
	 * 		Return 0 if successfully.
	 * 		Return negative value if failed.
	 */
	public int MifareCardTransmitCmd(byte[] bReqCmd, PosByteArray bRspData) {
		int result;
		try {
			result = getService().MifareCardTransmitCmd(bReqCmd, bRspData);
		} catch (RemoteException e) {
			e.printStackTrace();
			result = -1;
		}		
		return result;
	}
	
	/**
	 * Get the current operation content, for check the open/close/removeCard 
	 * @return
	 * 		Return POSCARD_READER_CATEGORY_ICC if last operation is close ICC
	 * 		Return POSCARD_READER_CATEGORY_PICC if last operation is close PICC
	 * 		Return POSCARD_READER_CATEGORY_MAG if last operation is close MAG
	 * 		Return POSCARD_READER_CATEGORY_MEMORY if last operation is close MEMORY
	 * 		Return negative value if failed.
	 */
	public int getCurrentOperation() {
		int result;
		try {
			result = getService().getCurrentOperation();
		} catch (RemoteException e) {
			e.printStackTrace();
			result = -1;
		}		
		return result;
	}
	
	/**
	 * Internal handler handles callbacks from service
	 * 
	 */
	private class EventHandler extends Handler {
		private PosCardManager mCardManager;
		
		public EventHandler(PosCardManager t, Looper looper) {
			super(looper);
			mCardManager = t;
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
	        case CARD_MSG_ONINFO:
	        	// The lock is held while listeners run, so a listener that blocks also blocks
	        	// registerListener and unregisterListener on other threads.
	        	synchronized (mListeners) {
		        	for (EventListener listener : new ArrayList<>(mListeners)) { // a copy: a listener may unregister itself
		        		try {
		        			if (DEBUG) PosLog.d(TAG, "onInfolistener= " + listener);
		        			listener.onInfo(mCardManager, msg.arg1, msg.arg2);
		        		} catch (Exception e) {
		        			PosLog.e(TAG, "Listener for onInfo failed", e);
		        		}
		        	}	        		
				}
	        	break;
	        case CARD_MSG_ONERROR:
	        	synchronized (mListeners) {
		        	for (EventListener listener : new ArrayList<>(mListeners)) { // a copy: a listener may unregister itself
		        		try {
		        			if (DEBUG) PosLog.d(TAG, "onError listener= " + listener);
		        			listener.onError(mCardManager, msg.arg1, msg.arg2);
		        		} catch (Exception e) {
		        			PosLog.e(TAG, "Listener for onError failed", e);
		        		}
		        	}	        		
				}
	        	break;
	        case CARD_MSG_DETECTED:
	        	synchronized (mListeners) {
		        	for (EventListener listener : new ArrayList<>(mListeners)) { // a copy: a listener may unregister itself
		        		try {
		        			if (DEBUG) PosLog.d(TAG, "onCardDetected listener= " + listener);
		        			listener.onCardDetected(mCardManager, msg.arg1);
		        		} catch (Exception e) {
		        			PosLog.e(TAG, "Listener for onCardDetected failed", e);
		        		}
		        	}	        		
				}
	        	break;
	        }				
		}
	}
	
	/**
	 * Inner class for callbacks from service
	 *
	 */
	private class CardListener extends IPosCardListener.Stub {
		@Override
		public void onInfo(int category, int info) {
			if (mEventHandler != null) {
				// category goes in arg1 and the event code in arg2, matching what handleMessage
				// reads back.
				Message m = mEventHandler.obtainMessage(CARD_MSG_ONINFO, category, info);
				mEventHandler.sendMessage(m);
			}
		}

		@Override
		public void onError(int category, int error) {
			if (mEventHandler != null) {
				Message m = mEventHandler.obtainMessage(CARD_MSG_ONERROR, category, error);
				mEventHandler.sendMessage(m);
			}
		}

		@Override
		public void onCardDetected(int category) {
			if (mEventHandler != null) {
				// arg2 is unused for detection events and is fixed at 0.
				Message m = mEventHandler.obtainMessage(CARD_MSG_DETECTED, category, 0);
				mEventHandler.sendMessage(m);
			}
		}		
	};
	
	/**
	 * Register card event listener
	 * @param listener
	 * 			card event listener
	 */
	public void registerListener(EventListener listener) {
		if (DEBUG) PosLog.d(TAG, "registerListener listener= " + listener);
		synchronized (mListeners) {
			// Null and duplicate listeners are ignored.
			if (listener != null && !mListeners.contains(listener)) {
				// Without multi-user callback support only one listener is kept: a new
				// registration silently replaces any earlier one.
				if (!PosServiceManager.getDefault().isSupportMultiUsersCallback()) {
					mListeners.clear();
				}
				mListeners.add(listener);
				// Re-registers with the service whenever the list goes from empty to one entry.
				// This also happens on first use, even though the constructor already registered.
				if (mListeners.size() == 1) {
					try {
						getService().registerListener(mCardListener);						
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Unregister card event listener
	 * @param listener
	 * 			card event listener
	 */
	public void unregisterListener(EventListener listener) {
		if (DEBUG) PosLog.d(TAG, "unregisterListener listener= " + listener);
		synchronized (mListeners) {
			// Only the local list changes. The service listener stays registered, and events with
			// no listeners left are simply discarded.
			mListeners.remove(listener);		
		}
	}
}
