/*
 * Connects the payment flow to a card reader service, taking swipe, contact chip and contactless
 * input and reporting outcomes to a ReaderListener. The payment side calls start(), sets amount
 * and accepted inputs, then requestInsertCard(), which starts a transfer with this object as the
 * kernel callback. The kernel then drives the flow through the callbacks: card found, application
 * selection, card info, PIN, online processing and the final result. Every callback does nothing
 * while isStopped is true. PIN entry runs on the main thread through a lazily built dialog and an
 * anonymous listener that forwards the confirmed PIN back to the kernel.
 */
package ibox.pro.sdk.external.hardware.reader.smartpeak;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.tormerix.aidl.OnPBOCListener;
import com.tormerix.aidl.OnPinInputListener;
import com.tormerix.define.InputPBOCOnlineData;
import com.tormerix.define.OutputMagCardInfo;
import com.tormerix.define.OutputQPBOCResult;
import com.tormerix.services.ServiceManager;
import com.tormerix.utils.LoadParamManage;
import com.pos.sdk.emvcore.PosEmvParam;

import ibox.pro.sdk.external.PaymentController;
import ibox.pro.sdk.external.hardware.reader.IReaderHandler;
import ibox.pro.sdk.external.hardware.reader.ReaderListener;
import ibox.pro.sdk.external.hardware.reader.Utils;
import ibox.pro.sdk.external.hardware.reader.sunmi.Consts;
import ibox.pro.sdk.external.hardware.reader.tlv.BerTLVParseResult;
import ibox.pro.sdk.external.hardware.reader.tlv.BerTLVTag;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.Hashtable;
import java.util.List;

/**
 * Serves both as the reader handler the payment code calls and as the kernel callback;
 * requestInsertCard passes this instance to startTransfer, so kernel events arrive at the
 * OnPBOCListener methods below.
 */
public class SmartPeakHandler implements IReaderHandler, OnPBOCListener
{
	/**
	 * Process-wide instance; the context and listener given on the first getInstance call are the
	 * ones it keeps.
	 */
	private static SmartPeakHandler	instance;
	
	private final Handler						mainThread = new Handler(Looper.getMainLooper());
	private     ReaderListener					readerListener;
	/**
	 * Chosen by setAmount; requestInsertCard uses it to pick the transfer code, with RETURN and
	 * CANCEL getting a different one from all other types.
	 */
	private		IReaderHandler.ChipTransactionType  chipTransactionType;
	
	/**
	 * Scale used to turn mAmount into minor units for the kernel, in both requestInsertCard and
	 * onRequestAmount.
	 */
	private		int									decimalsCount = 2;
	private		double								mAmount       = 0.0d;
	/**
	 * Filled from the card info callback and used for online PIN entry; setAmount resets it to an
	 * empty string for each new transaction.
	 */
	private		String								mPAN;
	
	/**
	 * Starts true, so no kernel callback acts until start() runs; volatile because kernel
	 * callbacks may arrive on threads other than the one calling start() and stop().
	 */
	private		volatile boolean					isStopped     = true;
	private		int									waitingForCheckCard = 0;
	
	private		boolean								acceptSwipe = true;
	private		boolean								acceptEMV = false;
	private		boolean								acceptNFC = false;

	/**
	 * Gates reporting in onError and the forwarding of a confirmed PIN to the kernel; set by
	 * initChipTransaction, onStartPBOC and onTransactionResult, cleared by requestInsertCard,
	 * finalizeTransaction and onError.
	 */
	private		boolean								emvTransactionStarted;
	/**
	 * When false, an inserted chip card is not reported through onEMVInserted.
	 */
	private		boolean								shouldStartTransaction;
	
	private		String								mBatchData;
	private		String								mCurrency;
	private		String								mCurrencyName;
	/**
	 * True from a PIN request until the pinpad reports confirm, cancel or error; stop() reads it
	 * to decide whether a pending PIN entry must be cancelled and its dialog closed.
	 */
	private		volatile boolean					isWaiting4Pin;
	private		volatile boolean					isConnected;
	
	
	private static final	String						defMacKey     = "58D46F8C4CA35891C76595E92D499E0F";
	private static final	String						defMacKeyKcv  = "B865B501";
		
	private	static final	String						defPinKey     = "58D46F8C4CA35891C76595E92D499E0F";
	private	static final	String						defPinKeyKcv  = "B865B501";

	private	static final	String						defMainKey    = "F40379AB9E0EC533F40379AB9E0EC533";
	private	static final	String						defMainKeyKcv = "82E13665";
	
	private	static final	String						defProtectKey = "11111111111111111111111111111111";
	
	private	static final	String						defTDKey      = "58D46F8C4CA35891C76595E92D499E0F";
	private	static final	String						defTDKeyKcv   = "B865B501";
	
	private static final 	String 						LogTag = "SmartPeakHandler";
	private ServiceManager 	smartPeak;
	private Context 		mContext;
	private PinPadDialog	dlgPin;
	/**
	 * Set from each PIN request; chooses online PIN entry, which needs mPAN, or offline entry.
	 */
	private boolean 		onlinePin;
	/**
	 * True only after a contactless card is reported to the listener; selects the contactless
	 * branch of online processing and of the 0xFB01 result code.
	 */
	boolean nfcCard;
	private static void Log(String data) {
		Log(data, null);
	}

	/**
	 * Only the text is logged, and only when PaymentController.DEBUG is set; the intent argument
	 * is not printed.
	 */
	private static void Log(String data, Intent i) {
		if (PaymentController.DEBUG) {
			Log.d(LogTag, data);
		}
	}

	private static void Log(Exception e) {
		if (PaymentController.DEBUG) {
			Log.d(LogTag, "", e);
		}
	}

	/**
	 * Double-checked creation under the class lock, so concurrent first calls build a single
	 * handler; later calls ignore their arguments.
	 */
	public static SmartPeakHandler getInstance(Context context, ReaderListener listener)
	{
		if (instance == null) {
			synchronized (SmartPeakHandler.class) {
				if (instance == null) {
					instance = new SmartPeakHandler(context, listener);
				}
			}
		}
		return instance;
	}
	
	/**
	 * Initialises the reader service with the application context, not the given one, so the
	 * service does not hold an activity; the UI context is kept separately for the PIN dialog.
	 */
	private SmartPeakHandler(Context context, ReaderListener listener) {
		mContext = context;
		smartPeak	= ServiceManager.getInstence();

		this.setListener(listener);

		Log("version " + smartPeak.SDK_VERSION);
		smartPeak.init(context.getApplicationContext());

		try {
			// Parameter setup is left to this code rather than the service; a failure here is
			// ignored and construction goes on.
			ServiceManager.getInstence().getPboc().setEmvParamSetBySdk(false);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Dropping the dialog makes the next PIN request build a new one on the new context, which
	 * also reloads the pinpad keys through initPinPad.
	 */
	public void updateUIContext(Context context){
		dlgPin = null;
		mContext = context;
	}

	/**
	 * Posted to the main thread because it creates and shows a dialog, while PIN requests come
	 * from kernel callbacks.
	 */
	private void showPinDialog() {
		mainThread.post(new Runnable() {

			public void run() {
				try {
					if (dlgPin == null) {
						dlgPin = new PinPadDialog(mContext);
						initPinPad();
					}
					// Mode and listener are set before input starts, so every key event of this
					// entry reaches pinInputListener.
					ServiceManager.getInstence().getPinpad().setPinpadMode(1);
					ServiceManager.getInstence().getPinpad()
							.setOnPinInputListener(pinInputListener);

					if (onlinePin) {
						ServiceManager
								.getInstence()
								.getPinpad()
								.inputOnlinePin(mPAN,
										new byte[] { 0, 6, 12 });
					} else {
						ServiceManager
								.getInstence()
								.getPinpad()
								.inputOfflinePin(new byte[] { 4, 6, 12 },
										60);
					}

					// Resets the shown digit count to zero before display, so a reused dialog does
					// not show a previous entry's count.
					dlgPin.getPinPadView().setInput(0);
					dlgPin.show();

				} catch (Exception e) {
					Log(e);
				}
			}
		});
	}
	
	/**
	 * Runs each time a new dialog is built. If loading the protect key returns false, the main,
	 * MAC, PIN and TD keys are all skipped and only the error is logged; results of the later
	 * loads are not checked.
	 */
	private void initPinPad() {
		try {
			boolean		iRet = false;
			
			// only the protect key result decides whether the remaining keys are loaded
			iRet = ServiceManager.getInstence().getPinpad().loadProtectKey(defProtectKey);
			if (iRet) {
				ServiceManager.getInstence().getPinpad().loadMainKeyWithKcv(defMainKey, defMainKeyKcv);
			}
			
			if (iRet) {
				ServiceManager.getInstence().getPinpad().loadMacKey(defMacKey, defMacKeyKcv);
			}
			
			if (iRet) {
				ServiceManager.getInstence().getPinpad().loadPinKey(defPinKey, defPinKeyKcv);
			}
			
			if (iRet) {
				ServiceManager.getInstence().getPinpad().loadTDKey(defTDKey, defTDKeyKcv);
			}
			
			if (iRet) {
				Log("Keys injected");
			} else {
				Log("Error injecting keys");
			}
			
		} catch (Exception e) {
			Log(e);
		}
	}
	
	/**
	 * Shared by the EMV and NFC start methods: stores the amount, drops any earlier batch data,
	 * allows an inserted card to be reported and clears the contactless flag until a new card is
	 * detected.
	 */
	private void initChipTransaction(IReaderHandler.ChipTransactionType type, double amount, String currency, int decimalCount) {
		setAmount(type, amount, currency, decimalCount);
		mBatchData				= null;
		shouldStartTransaction	= true;
		emvTransactionStarted	= true;
		nfcCard					= false;
	}
		 
	/**
	 * Receives pinpad events, possibly off the main thread, and posts each UI and listener step to
	 * the main thread.
	 */
	private OnPinInputListener pinInputListener = new OnPinInputListener() {
		 
			void dismiss() {
				if (dlgPin != null) {
					dlgPin.dismiss();
				}
			}
			
			// Only the count of entered digits reaches the dialog; the listener gets KEY_NUM for
			// each press and never the key value.
			public void onInput(final int len, final int key) throws RemoteException {
				mainThread.post(new Runnable() {
					public void run() {
						Log("onPinInput " + len + " | " + key);
						if (dlgPin != null) {
							dlgPin.getPinPadView().setInput(len);
						}
						if (readerListener != null) {
							readerListener.onPinPadPressed(ReaderListener.PinPadKeyCode.KEY_NUM);
						}
					}
				});
			}

			public void onError(final int errCode) throws RemoteException {
				isWaiting4Pin = false;
				mainThread.post(new Runnable() {
					public void run() {
						Log("OnPinError " + errCode);
						if (dlgPin != null) {
							dlgPin.dismiss();
						}
					}
				});
			}

			// Clears the waiting flag at once, before the posted work runs, so a stop() in between
			// does not cancel an entry that has already finished.
			public void onConfirm(final byte[] ksn, final boolean isNonePin) throws RemoteException {
				isWaiting4Pin = false;
				mainThread.post(new Runnable() {
					public void run() {
						Log("onPinConfirm " + isNonePin);
						dismiss();
						if (readerListener != null) {
							readerListener.onPinPadPressed(ReaderListener.PinPadKeyCode.KEY_OK);
						}
						// A real PIN passes its ksn to the kernel, a bypassed PIN passes null; in
						// both cases only while a chip transaction is marked started.
						if (!isNonePin) {
							if (emvTransactionStarted) {
								try {
									ServiceManager.getInstence().getPboc().comfirmPinpad(ksn);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						} else {
							if (emvTransactionStarted) {
								try {
									ServiceManager.getInstence().getPboc().comfirmPinpad(null);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
				});
			}

			// Cancel closes the dialog and tells the listener, but sends nothing to the kernel
			// from here.
			public void onCancel() throws RemoteException {
				isWaiting4Pin = false;
				mainThread.post(new Runnable() {
					public void run() {
						Log("onPinCancel");
						dismiss();
						if (readerListener != null) {
							readerListener.onPinPadPressed(ReaderListener.PinPadKeyCode.KEY_CANCEL);
						}
					}
				});
			}

			// The view lays out its keys from the layout the pinpad sends, then that view layout
			// is passed back to the pinpad.
			public void onPinpadShow(final byte[] kbdLayout) throws RemoteException {
				mainThread.post(new Runnable() {
					public void run() {
						Log("onPinpadShow");
						if (dlgPin != null) {
							dlgPin.getPinPadView().setP1000LayoutKeys(kbdLayout);

							try {
								ServiceManager.getInstence().getPinpad()
										.setPinpadLayout(dlgPin.getPinPadView().getP1000Layout());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
			}
	};

	@Override public boolean isWireless()				{ return false; }
	@Override public boolean canDetectChip()	        { return true; }
	@Override public boolean isPinInputSupported()		{ return false; }
	@Override public boolean isUSBSupported() 			{ return false; }
	@Override public boolean isEMVSupported() 			{ return true; }
	@Override public boolean isNFCSupported() 			{ return true; }
	@Override public boolean isMultiInputSupported()	{ return true; }

	@Override public boolean requestSignForSwipe()		{ return true; }
	@Override public boolean requestSignForEMV()		{ return false; }
	@Override public boolean requestSignForNFC()		{ return requestSignForEMV(); }

	@Override public void setListener(ReaderListener listener) {
		this.readerListener	= listener;
	}

	@Override public void setAcceptSwipe(boolean should) {
		acceptSwipe	= should;
	}

	@Override public void setAcceptEMV(boolean should) {
		acceptEMV = should;
	}

	@Override public void setAcceptNFC(boolean should) {
		acceptNFC = should;
	}

	/**
	 * Holds the transaction data for later steps; nothing is sent to the reader here.
	 */
	@Override public void setAmount(IReaderHandler.ChipTransactionType type, double amount, String currency, int decimalsCount) {
		Log("setAmount " + type + " " + amount + ", " + currency + ", " + this.decimalsCount);
		this.mAmount			= amount;
		this.mCurrency			= currency;
		this.decimalsCount		= decimalsCount;
		this.chipTransactionType= type;
		this.mPAN			    = "";
	}

	@Override public void setCurrencyName(String name) {
		mCurrencyName	= name;
	}

	/**
	 * Does nothing if already running. acceptNFC is cleared on each start, so contactless must be
	 * enabled with setAcceptNFC after start().
	 */
	@Override public void start() {
		if (isStopped) {
			Log("start");

			acceptNFC			    	= false;
			waitingForCheckCard 		= 0;
			shouldStartTransaction		= true;
			isStopped			    	= false;

			if (readerListener != null) {
				readerListener.onStartInit();
				// No hardware setup happens here; the listener is told at once that initialisation
				// began and succeeded.
				readerListener.onStopInit(true);
			}
		}
	}

	/**
	 * Cancels a pending PIN entry and closes its dialog before stopping the transfer; isStopped is
	 * set last, and from then on later kernel callbacks are ignored.
	 */
	@Override public void stop() {
		if (isStopped == false) {
			Log("stop");

			if (isWaiting4Pin) {
				isWaiting4Pin = false;
				try {
					smartPeak.getPboc().cancelPinpad();
				} catch (Exception e) {
					Log(e);
				}
				mainThread.post(new Runnable() {
					public void run() {
						if (dlgPin != null) {
							dlgPin.dismiss();
						}
					}
				});
			}

			try {
				smartPeak.getPboc().stopTransfer();
			} catch (Exception e) {
				Log(e);
			}

			isStopped			= true;
		}
	}

	@Override public void resume() {
		start();
	}

	@Override public void pause() {
		stop();
	}

	/**
	 * Counts as connected when the service returns a kernel object; an exception while asking
	 * gives false.
	 */
	@Override public boolean isConnected() {
		boolean result = false;

		try {
			result = smartPeak.getPboc() != null;
		} catch (Exception ex) {
			Log(ex);
		}

		return result;
	}

	@Override public void startAutoConfig() {
	}

	@Override public void generateKeys() {
	}

	@Override public void injectKeys(Hashtable<String, String> data) {
	}

	@Override public void setMifareBlockaddr(String data) {
	}

	@Override public void setMifareKeyValue(String data) {
	}

	@Override public void setMifareLen(int len) {
	}

	@Override public void doMifareCard(String data, int timeout) {
	}

	@Override public String getMifareStatusMsg() {
		return null;
	}

	@Override public void powerOnNFC(int isEncrypt, int timeout) {
	}

	@Override public void powerOffNFC(int timeout) {
	}

	@Override public void sendApduByNFC(String apdu, int timeout) {
	}

	/**
	 * Ignored before start(); the card flow itself is started by requestInsertCard, not here.
	 */
	public void startEMVTransaction(IReaderHandler.ChipTransactionType type, double amount, String currency, int decimalCount) {
		if (isStopped == false) {
			Log("startEMVTransaction");
			initChipTransaction(type, amount, currency, decimalCount);
		}
	}


	public void startNFCTransaction(IReaderHandler.ChipTransactionType type, double amount, String currency, int decimalCount) {
		if (isStopped == false) {
			Log("startNFCTransaction");
			initChipTransaction(type, amount, currency, decimalCount);
		}
	}

	/**
	 * Entry point of a card read: clears the started and PIN flags, builds the request intent and
	 * hands this object to the kernel as callback.
	 */
	public void requestInsertCard() {
		try {
			emvTransactionStarted	= false;
			isWaiting4Pin			= false;
			Intent in = new Intent();
			// Amount in minor units, rounded half up; 12.345 with decimalsCount 2 becomes 12.35,
			// unscaled 1235. intValue keeps the low 32 bits of the unscaled value.
			in.putExtra("amount", BigDecimal.valueOf(mAmount).setScale(decimalsCount, RoundingMode.HALF_UP).unscaledValue().intValue());
			// Bit mask of accepted inputs: swipe 0x01, chip 0x02, contactless 0x04; swipe and chip
			// alone give 0x03.
			int inputType = 0;
			if (acceptSwipe)
				inputType |= 0x01;
			if (acceptEMV)
				inputType |= 0x02;
			if (acceptNFC)
				inputType |= 0x04;

			in.putExtra("use_device", inputType);
			in.putExtra("timeout", 30);

			smartPeak.getPboc().startTransfer(chipTransactionType != ChipTransactionType.RETURN && chipTransactionType != ChipTransactionType.CANCEL ? 0x0102 : 0x0106, in, this);
			if (readerListener != null) {
				readerListener.onWaitingForCard();
			}
		} catch (Exception e) {
			// A failed start is reported both as an ERROR result and as a lost connection.
			Log(e);
			if (readerListener != null) {
				readerListener.onEMVFinished(ReaderListener.TransactionResult.ERROR, null);
				readerListener.onConnectionChanged(false);
			}
		}
	}

	public void requestPin() {
	}

	public void cancelRequestPin() {
	}

	/**
	 * Clearing the flag stops later PIN confirms reaching the kernel and makes onError report
	 * nothing.
	 */
	public void finalizeTransaction() {
		emvTransactionStarted = false;
	}

	/**
	 * Only the keys of the table are used, each passed to updateAID. The first rejection reports
	 * false and stops, leaving earlier entries applied; an empty table reports true.
	 */
	public void configEMV(Hashtable<String, Object> data) {
		if (isStopped == false) {
			Log("configEMV");
			try {
				for (String aid_data : data.keySet()) {
					if (!ServiceManager.getInstence().getPboc().updateAID(0, aid_data)) {
						if (readerListener != null) {
							readerListener.onEmvConfigFinished(false);
						}
						return;
					}

				}
				if (readerListener != null) {
					readerListener.onEmvConfigFinished(true);
				}
			} catch (Exception ex) {
				Log(ex);
				if (readerListener != null) {
					readerListener.onEmvConfigFinished(false);
				}
			}
		}
	}

	/**
	 * Unlike configEMV, a rejected entry is only logged and the loop goes on; true is reported
	 * unless an exception is thrown.
	 */
	public void configCAPK(Hashtable<String, Object> data) {
		if (!isStopped) {
			Log("configCAPK");
			try {
				for (String capk_data : data.keySet()) {
					if (!ServiceManager.getInstence().getPboc().updateRID(0, capk_data)) {
						Log.i("capk", "Error: " + capk_data);
					}
				}
				if (readerListener != null) {
					readerListener.onCapkConfigFinished(true);
				}
			} catch (Exception ex) {
				Log(ex);
				if (readerListener != null) {
					readerListener.onCapkConfigFinished(false);
				}
			}
		}
	}

	@Override
	public void configTerminal(Hashtable<String, String> data) {
		// Reads the current terminal parameters, overwrites only fields whose EMV tag key is
		// present and writes the whole set back. Works whether or not the handler is started.
		try {
			PosEmvParam posEmvParam = ServiceManager.getInstence().getPboc().getPosTermPara();

			if (data.containsKey("9F35")) {
				// Single-byte fields take the first decoded byte; "22" for 9F35 gives 0x22.
				posEmvParam.TerminalType = Utils.hexStringToByteArray(data.get("9F35"))[0];
			}

			if (data.containsKey("5F36")) {
				posEmvParam.TransCurrExp = Utils.hexStringToByteArray(data.get("5F36"))[0];
			}

			if (data.containsKey("9F3D")) {
				posEmvParam.ReferCurrExp = Utils.hexStringToByteArray(data.get("9F3D"))[0];
			}

			if (data.containsKey("9F1A")) {
				byte buffer[] = Utils.hexStringToByteArray(data.get("9F1A"));
				// Array fields are copied from offset 0 for the decoded length, so shorter input
				// leaves the field's trailing bytes as they were; any exception skips
				// setPosTermPara, so no change is stored.
				System.arraycopy(buffer, 0, posEmvParam.CountryCode, 0, buffer.length);
			}

			if (data.containsKey("9F33")) {
				byte buffer[] = Utils.hexStringToByteArray(data.get("9F33"));
				System.arraycopy(buffer, 0, posEmvParam.Capability, 0, buffer.length);
			}

			if (data.containsKey("9F40")) {
				byte buffer[] = Utils.hexStringToByteArray(data.get("9F40"));
				System.arraycopy(buffer, 0, posEmvParam.ExCapability, 0, buffer.length);
			}

			if (data.containsKey("9F4E")) {
				byte buffer[] = Utils.hexStringToByteArray(data.get("9F4E"));
				System.arraycopy(buffer, 0, posEmvParam.MerchName, 0, buffer.length);
			}

			if (data.containsKey("9F15")) {
				byte buffer[] = Utils.hexStringToByteArray(data.get("9F15"));
				System.arraycopy(buffer, 0, posEmvParam.MerchCateCode, 0, buffer.length);
			}

			if (data.containsKey("9F16")) {
				byte buffer[] = Utils.hexStringToByteArray(data.get("9F16"));
				System.arraycopy(buffer, 0, posEmvParam.MerchId, 0, buffer.length);
			}

			if (data.containsKey("9F1C")) {
				byte buffer[] = Utils.hexStringToByteArray(data.get("9F1C"));
				System.arraycopy(buffer, 0, posEmvParam.TermId, 0, buffer.length);
			}

			if (data.containsKey("9F3C")) {
				byte buffer[] = Utils.hexStringToByteArray(data.get("9F3C"));
				System.arraycopy(buffer, 0, posEmvParam.ReferCurrCode, 0, buffer.length);
			}

			if (data.containsKey("5F2A")) {
				byte buffer[] = Utils.hexStringToByteArray(data.get("5F2A"));
				System.arraycopy(buffer, 0, posEmvParam.TransCurrCode, 0, buffer.length);
			}

			ServiceManager.getInstence().getPboc().setPosTermPara(posEmvParam);
		} catch (Exception ignored) {
		}
	}

	@Override
	public void resetConfig() {
		// Deletes the stored terminal parameter files through the parameter manager.
		LoadParamManage.getInstance().DeleteAllTerParamFile();
	}

	@Override public void setCustomReaderParams(Hashtable<String, Object> data) {
	}

	////////////////////////////////////////////////////////////
	//  OnPBOCListener implementation
	////////////////////////////////////////////////////////////
	public void onError(Intent data) throws RemoteException {
		if (isStopped == false) {
			Log("onError", data);
			if (emvTransactionStarted) {
				emvTransactionStarted = false;
				if (readerListener != null) {
					readerListener.onEMVFinished(ReaderListener.TransactionResult.ERROR, null);
				}
			}
		}
	}

	/**
	 * Card type codes match those named in the switch; the contactless flag is cleared on every
	 * detection and set again only for an accepted contactless card.
	 */
	public void onFindingCard(int cardType, Intent data) throws RemoteException {
		if (isStopped == false) {
			Log("onFindingCard");
			nfcCard = false;
			if (readerListener != null) {
				switch (cardType) {
					case 0x0102: // SWIPE
						OutputMagCardInfo cardInfo = new OutputMagCardInfo(data);
						// Listener receives track 2, a semicolon, then track 1.
						readerListener.onCardSwiped(cardInfo.getTrack(2) + ";" + cardInfo.getTrack(1));
						break;
					case 0x0103: // EMV
						if (!acceptEMV) {
							if(readerListener!=null)
							{
								readerListener.onEMVFinished(ReaderListener.TransactionResult.EMV_NOT_ALLOWED, null);
							}
							break;
						}
						if (shouldStartTransaction) {
							readerListener.onEMVInserted();
						}
						break;
					case 0x0104: // NFC
						if (!acceptNFC) {
							readerListener.onEMVFinished(ReaderListener.TransactionResult.NFC_NOT_SUPPORTED, null);
							break;
						}
						// set after the listener, whose startNFCTransaction clears the flag for a new card
						readerListener.onNFCDetected();
						nfcCard = true;
						break;
				}
			}
		}
	}

	public void onStartPBOC() throws RemoteException {
		if (isStopped == false) {
			Log("onStartPBOC");
			emvTransactionStarted = true;
		}
	}

	/**
	 * The listener must return the chosen index synchronously; it goes straight to the kernel, and
	 * a failure to pass it on ends the transaction as ERROR.
	 */
	public void onSelectApplication(List<String> list) throws RemoteException {
		if (isStopped == false) {
			Log("onSelectApplication");
			if (readerListener != null) {
				int result = readerListener.onSelectApplication(list);
				try {
					smartPeak.getPboc().selectApplication(result);
				} catch (Exception e) {
					Log(e);
					readerListener.onEMVFinished(ReaderListener.TransactionResult.ERROR, null);
				}
			}
		}
	}

	public void onConfirmCertInfo(String certType, String certInfo) throws RemoteException {
		if (isStopped == false) {
			Log("onConfirmCertInfo");
		}
	}

	public void onConfirmCardInfo(Intent data) throws RemoteException {
		if (isStopped == false) {
			Log("onConfirmCardInfo", data);
			// Stored before confirming so that an online PIN prompt later in the flow has the PAN.
			mPAN = data.getExtras().getString("PAN");
			try {
				smartPeak.getPboc().confirmCardInfo();
			} catch (Exception e) {
				Log(e);
				if (readerListener != null) {
					readerListener.onEMVFinished(ReaderListener.TransactionResult.ERROR, null);
				}
			}
		}
	}

	/**
	 * Only records the request; the dialog and pinpad input start on the main thread in
	 * showPinDialog.
	 */
	public void onRequestInputPIN(boolean isOnline, int retries) throws RemoteException {
		if (isStopped == false) {
			Log("onRequestInputPIN " + isOnline + " " + retries);
			onlinePin = isOnline;
			isWaiting4Pin = true;
			showPinDialog();
		}
	}

	/**
	 * Builds the online request, asks the listener for the host response synchronously, then
	 * either finishes contactless cards here or returns the response code to the kernel for
	 * contact cards.
	 */
	public void onAARequestOnlineProcess(Intent data) throws RemoteException {
		if (isStopped == false) {
			Log("onAARequestOnlineProcess", data);
			if (readerListener != null) {
				try {
					StringBuilder request = new StringBuilder();

					if (nfcCard) {
						OutputQPBOCResult rf_data = new OutputQPBOCResult(data);
						// Contactless cards send the kernel's ready-made data block as hex,
						// whitespace removed.
						request.append(Utils.byteArrayToHexString(rf_data.getKernelData()).replaceAll("\\s", "").trim());
					} else {
						// Contact cards build TLV from the kernel's values for each tag in
						// Consts.EMV_TAGS, skipping empty ones: tag hex, length hex, value hex, so
						// a tag 9F02 holding 6 bytes gives "9F02", "06", then 12 hex digits.
						for (String tag : Consts.EMV_TAGS) {
							int tagNum = Integer.parseInt(tag, 16);
							byte[] nextTagData = smartPeak.getPboc().getEmvTlvData(tagNum);
							if (nextTagData != null && nextTagData.length > 0)  {
								// BigInteger.toByteArray gives one length byte for 0 to 127; from
								// 128 on it adds a leading zero byte for the sign.
								request.append(tag).append(Utils.byteArrayToHexString(BigInteger.valueOf(nextTagData.length)
                                        .toByteArray())).append(Utils.byteArrayToHexString(
                                        nextTagData));
							}
						}
					}

					String response = readerListener
							.onProcessOnline(request.toString().replaceAll("\\s", ""));

					InputPBOCOnlineData onlineData = new InputPBOCOnlineData();
					if (response != null) {
						// Whitespace is removed and hex lowercased before decoding; only tag 8A is
						// taken from the parsed response.
						byte[] byteProcessOnlineResult = Utils.hexStringToByteArray(response.replaceAll("\\s", "").toLowerCase());

						BerTLVParseResult tlvs = BerTLVTag.Parse(byteProcessOnlineResult);
						if (tlvs != null) {
							BerTLVTag resultTag = tlvs.find(0x8a);
							if (resultTag != null) {
								onlineData.setResponseCode(resultTag.getString());
							}
						}
					}

					// Contactless cards finish here from the host response alone: "3030" in tag
					// 8A, the ASCII text "00", counts as approved, any other code as error. A
					// response without tag 8A counts as error.
					if (nfcCard) {
						if (response != null) {
							byte[] byteProcessOnlineResult = Utils.hexStringToByteArray(response.replaceAll("\\s", "").toLowerCase());
							BerTLVParseResult tlvs = BerTLVTag.Parse(byteProcessOnlineResult);
							BerTLVTag resultTag = tlvs.find(0x8a);
							if(resultTag != null){
								if(resultTag.getHex().equals("3030")) {
									readerListener.onEMVFinished(ReaderListener.TransactionResult.APPROVED, null);
								} else {
									readerListener.onEMVFinished(ReaderListener.TransactionResult.ERROR, null);
								}
							} else {
								readerListener.onEMVFinished(ReaderListener.TransactionResult.ERROR, null);
							}
						} else {
							readerListener.onEMVFinished(ReaderListener.TransactionResult.ERROR, null);
						}
					} else {
						// A null response or one without tag 8A still reaches the kernel, as data
						// with no response code set.
						smartPeak.getPboc().inputOnlineProcessResult(onlineData.getIntent());
					}
				} catch (Exception e) {
					Log(e);
					readerListener.onEMVFinished(ReaderListener.TransactionResult.ERROR, null);
				}
			}
		}
	}

	/**
	 * Maps kernel result codes to listener results; unknown codes become ERROR.
	 */
	public void onTransactionResult(int result, Intent data) throws RemoteException {
		if (isStopped == false) {
			Log("onTransactionResult " + result, data);
			emvTransactionStarted = true;

			ReaderListener.TransactionResult transactionResult;
			switch (result) {
				case 0x0201: // approved
					transactionResult = ReaderListener.TransactionResult.APPROVED;
					break;
				case 0x0202: // denied
					transactionResult = ReaderListener.TransactionResult.DECLINED;
					break;
				case 0x0203: // canceled
					transactionResult = ReaderListener.TransactionResult.CANCEL;
					break;
				case 0x0204: // terminated
					transactionResult = ReaderListener.TransactionResult.TERMINATED;
					break;
				case 0x0205: // error
					transactionResult = ReaderListener.TransactionResult.ERROR;
					break;
				// For a contactless card this code starts online processing with the same intent
				// and returns, since onAARequestOnlineProcess reports the outcome itself; for a
				// contact card it is an ERROR.
				case 0xFB01: // request online
					if (nfcCard) {
						onAARequestOnlineProcess(data);
						return;
					} else {
						transactionResult = ReaderListener.TransactionResult.ERROR;
						break;
					}
				default:
					transactionResult = ReaderListener.TransactionResult.ERROR;
					break;
			}
			if (readerListener != null) {
				readerListener.onEMVFinished(transactionResult, null);
			}
		}
	}

	/**
	 * Supplies the amount in the same minor units as requestInsertCard, 12.345 at two decimals
	 * giving 1235.
	 */
	public void onRequestAmount() throws RemoteException {
		if (isStopped == false) {
			Log("onRequestAmount");
			try {
				smartPeak.getPboc().setAmount(BigDecimal.valueOf(mAmount)
										   .setScale(decimalsCount, RoundingMode.HALF_UP)
										   .unscaledValue().intValue());
			} catch (Exception e) {
				Log(e);
			}
		}
	}

	public void onReadECBalance(Intent data) throws RemoteException {
		if (isStopped == false) {
			Log("onReadECBalance", data);
		}
	}

	public void onReadCardOfflineRecord(Intent data) throws RemoteException {
		if (isStopped == false) {
			Log("onReadCardOfflineRecord", data);
		}
	}

	/**
	 * Confirms the signature step at once without any UI or listener call; failures are only
	 * printed.
	 */
	public void onRequestSinature() throws RemoteException {
		if (isStopped == false) {
			Log("onRequestSinature");
			try {
				smartPeak.getPboc().comfirmSinature();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
