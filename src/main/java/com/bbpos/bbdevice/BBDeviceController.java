package com.bbpos.bbdevice;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import com.bbpos.bb03z.AudioDeviceManager;
import com.bbpos.bbdevice001.BarcodeReader;
import com.bbpos.bbdevice001.BluetoothTransport;
import java.io.PipedInputStream;
import java.util.Hashtable;
import java.util.Locale;

public class BBDeviceController {

	private static final String TAG = BBDeviceController.class.getName();
	private void logDebug(String msg) {
	}

	public enum CheckCardMode {
		/**
		 * magnetic or chip
		 */
		SWIPE_OR_INSERT,
		/**
		 * magnetic only
		 */
		SWIPE,
		/**
		 * chip only
		 */
		INSERT,
		/**
		 * NFC only
		 */
		TAP,
		/**
		 * magnetic or NFC
		 */
		SWIPE_OR_TAP,
		/**
		 * chip or NFC
		 */
		INSERT_OR_TAP,
		/**
		 * magnetic, chip, or NFC
		 */
		SWIPE_OR_INSERT_OR_TAP,
		MANUAL_PAN_ENTRY
	};

	/**
	 * types of transaction to carry out
	 */
	public enum TransactionType {
		GOODS, SERVICES, CASHBACK, INQUIRY, TRANSFER, PAYMENT, REFUND, VOID,REVERSAL
	};

	/**
	 * currency characters
	 */
	public enum CurrencyCharacter {
		A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q,R, S, T, U, V, W, X, Y, Z, RUPEE, YEN, POUND, EURO, WON, DIRHAM, RIYAL, RIYAL_2, DOLLAR, SPACE, SLASH_AND_DOT, DOT, YUAN, NEW_SHEKEL
	};

	/**
	 * Every field set here is static, so each new controller replaces the listener, context and
	 * helpers shared by all instances. HexUtil.controller is set before the helpers, which are all
	 * handed this. instance is not assigned here.
	 */
	protected BBDeviceController(Context cont, BBDeviceControllerListener controllerListener){
		DebugLog.log("[BBDeviceController] [BBDeviceController]");
		this.context = cont;
		this.listener = controllerListener;
		DebugLog.init();
		HexUtil.controller = this;
		clearDeviceAddress();

		connectionManager = new ResponseParser(this);
		bluetoothHandler = new BluetoothHandler(context, this);
		// Created before the audio device, which is handed this listener when it is built.
		audioListener = new ControllerAdapter(this);
		audioDevice = AudioDeviceManager.create(context, audioListener);
		// Must exist before the BarcodeReader below, which receives it.
		callbackHandler = new ChunkSender(this);
		barcodeReader = new BarcodeReader(context, callbackHandler);
		// Starts with no mode; connectByMode builds no transport while the mode is NONE.
		setConnectionMode(ConnectionModeInternal.NONE);
		// OTA mode depends only on whether that class can be loaded at runtime.
		isOtaMode = isClassAvailable("com.bbpos.bbdevice.ota.BBDeviceOTAController");

	}

	/**
	 * Class.forName also initializes the class, so its static initializers run when it is found.
	 * Only ClassNotFoundException counts as absent; other linkage errors propagate to the caller.
	 */
	protected static boolean isClassAvailable(String className) {
		boolean result = false;
		try {
			Class.forName(className);
			result = true;
		}
		catch(ClassNotFoundException e) {
		}
		return result;
	}


	protected enum ConnectionState {
		IDLE, CONNECTING, DISCONNECTING, CONNECTED
	};

	protected enum ConnectionModeInternal {
		NONE, AUDIO, BLUETOOTH_2, BLUETOOTH_4, SERIAL, USB
	}
	private static AudioHandler audioHandler;
	private static ResponseParser connectionManager;
	private static AudioHelper audioHelper;
	private static BluetoothHandler bluetoothHandler;
	private static ConnectionModeInternal connectionMode;

	protected static final byte[] sMagicBytes = new byte[] { (byte) 0xCC, (byte) 0x6D, (byte) 0x61, (byte) 0x1D };
	protected static byte[] sPrefixBytes = new byte[] { 'C', 'B', '/', 'N', 'o', 'P', 'a' };
	private static boolean transactionActive;

	protected static BBDeviceControllerListener listener;
	protected static BBDeviceController instance = null;
	protected static boolean inputAmountEnabled;

	private static byte[] encryptionData;

	private static Context context;
	private static byte[] capkData;

	protected CheckCardMode checkCardMode = null;

	protected static final Hashtable<String, Integer> currencyDigits = new Hashtable<String, Integer>();

	protected static boolean ackReceived = false;

	/**
	 * Bound to the main looper at class load, so work posted here runs on the main thread
	 * whichever thread calls connectByMode.
	 */
	private static Handler mainHandler = new Handler(Looper.getMainLooper());
	private String deviceAddress = "";

	protected static BluetoothTransport btV2Controller = null;
	protected static AudioDeviceManager audioDevice = null;
	protected static ControllerAdapter audioListener = null;
	protected static BarcodeReader barcodeReader = null;
	protected static ChunkSender callbackHandler = null;
	protected static byte[] responseBuffer = null;
	private String deviceAddress2 = "";
	private boolean initialized;
	protected static boolean bluetoothV2Active = false;
	private static ConnectionState connectionState = ConnectionState.IDLE;
	private static int pendingVolumeStep = 0;
	private static boolean ignoreResponses = false;
	private static int activeSlot = -1;
	private static boolean amountPending = false;
	private static String amount = "0";
	private static String amountText = "0";
	private static String otherAmountText = "";
	private static TransactionType transactionType = null;
	private static CurrencyCharacter[] currencyCharacters = null;
	protected static boolean isCurrencyEnabled = false;
	protected static byte[] sRawResponse = null;
	protected static int sLastStatus = -1;
	protected static int lastError = -1;
	private static int chunkIndex = 0;
	protected static boolean sFlagV = false;
	private static boolean commandPending = false;
	protected static boolean apduWithoutLength = false;
	protected static boolean isOtaMode = false;
	protected static int sBufferSize;
	protected static byte commandHeader;


	static {
		// Buffer size and command header depend on the phone model
		boolean legacyModel = false;
		// legacyModel never changes the buffer size; it only shifts commandHeader below. These
		// comparisons are exact apart from case.
		if( Build.MODEL.equalsIgnoreCase("mb860") ||
				Build.MODEL.equalsIgnoreCase("droid2") ||
				Build.MODEL.equalsIgnoreCase("LG-P920") ||
				Build.MODEL.equalsIgnoreCase("DROIDX") ||
				Build.MODEL.equalsIgnoreCase("MB525") ||
				Build.MODEL.equalsIgnoreCase("ME722") ||
				Build.MODEL.equalsIgnoreCase("MT870") ||
				Build.MODEL.equalsIgnoreCase("XT800") ||
				Build.MODEL.equalsIgnoreCase("XT882") ||
				Build.MODEL.equalsIgnoreCase("ME600") ||
				Build.MODEL.equalsIgnoreCase("HTC T528w") ||
				Build.MODEL.equalsIgnoreCase("milestone") ||
				Build.MODEL.equalsIgnoreCase("MB855") ||
				Build.MODEL.equalsIgnoreCase("DROID RAZR HD") ||
				Build.MODEL.equalsIgnoreCase("MT680") ||
				Build.MODEL.equalsIgnoreCase("GT-P3110")||
				Build.MODEL.equalsIgnoreCase("XT702")||
				Build.MODEL.equalsIgnoreCase("ST25i")||
				Build.MODEL.equalsIgnoreCase("Q10")||
				Build.MODEL.equalsIgnoreCase("ME525+")||
				Build.MODEL.equalsIgnoreCase("MB612")||
				Build.MODEL.equalsIgnoreCase("XT1058")||
				Build.MODEL.equalsIgnoreCase("DROID Pro")||
				Build.MODEL.equalsIgnoreCase("DROID X2")||
				Build.MODEL.equalsIgnoreCase("Motorola Electrify")||
				Build.MODEL.equalsIgnoreCase("MT620")) {
			legacyModel = true;
		}
		// The size lists are tested in order and the first match wins, so a model named in both
		// would get 2000. legacyModel is set separately, so a model on the legacy list and a size
		// list (MT620, XT800, ST25i) gets both, combined below.
		if(Build.MODEL.equalsIgnoreCase("L39H") ||
				Build.MODEL.equalsIgnoreCase("C6902") ||
				Build.MODEL.equalsIgnoreCase("C6903") ||
				Build.MODEL.equalsIgnoreCase("C6906") ||
				Build.MODEL.equalsIgnoreCase("GT-I8268") ||
				Build.MODEL.equalsIgnoreCase("vivo S3") ||
				Build.MODEL.equalsIgnoreCase("G17") ||
				Build.MODEL.equalsIgnoreCase("GHONG W100") ||
				Build.MODEL.equalsIgnoreCase("Lenovo A65") ||
				Build.MODEL.equalsIgnoreCase("Lenovo A366t") ||
				Build.MODEL.equalsIgnoreCase("Lenovo A520") ||
				Build.MODEL.equalsIgnoreCase("Lenovo A500") ||
				Build.MODEL.equalsIgnoreCase("XT390") ||
				Build.MODEL.equalsIgnoreCase("VS930 4G") ||
				Build.MODEL.equalsIgnoreCase("GT-S6102") ||
				Build.MODEL.equalsIgnoreCase("SCH-R680") ||
				Build.MODEL.equalsIgnoreCase("MT620") || 
				Build.MODEL.equalsIgnoreCase("Huawei-M835") ||
				Build.MODEL.equalsIgnoreCase("VS840 4G") ||
				Build.MODEL.equalsIgnoreCase("LG-LS840") ||
				Build.MODEL.equalsIgnoreCase("LG-P999") ||
				Build.MODEL.equalsIgnoreCase("SCH-I200") ||
				Build.MODEL.equalsIgnoreCase("SGH-T769") ||
				Build.MODEL.equalsIgnoreCase("HUAWEI T8950") ||
				Build.MODEL.equalsIgnoreCase("YUSUN--W 800") ||
				Build.MODEL.equalsIgnoreCase("ZTE-T U830") ||
				Build.MODEL.equalsIgnoreCase("IM-A850K")) {
			sBufferSize = 2000;
		}
		else if(Build.MODEL.equalsIgnoreCase("Lenovo A360") ||
				Build.MODEL.equalsIgnoreCase("Lenovo A690") ||
				Build.MODEL.equalsIgnoreCase("Lenovo A789") ||
				Build.MODEL.equalsIgnoreCase("Lenovo A798T") ||
				Build.MODEL.equalsIgnoreCase("Lenovo S720") ||
				Build.MODEL.equalsIgnoreCase("Lenovo S880") ||
				Build.MODEL.equalsIgnoreCase("Nexus One") ||
				Build.MODEL.equalsIgnoreCase("HTC One X") ||
				Build.MODEL.equalsIgnoreCase("HTC X920e") ||
				Build.MODEL.equalsIgnoreCase("TOOKY T1982") ||
				Build.MODEL.equalsIgnoreCase("TOOKY T85") ||
				Build.MODEL.equalsIgnoreCase("Hyundai H6") ||
				Build.MODEL.equalsIgnoreCase("HUAWEI T8951") ||
				Build.MODEL.equalsIgnoreCase("R801") ||
				Build.MODEL.equalsIgnoreCase("XT800") ||
				Build.MODEL.equalsIgnoreCase("MI 1SC") ||
				Build.MODEL.equalsIgnoreCase("MI-One Plus") ||
				Build.MODEL.equalsIgnoreCase("MI 2") ||
				Build.MODEL.equalsIgnoreCase("MI 2S") ||
				Build.MODEL.equalsIgnoreCase("LG-LS970") ||
				Build.MODEL.equalsIgnoreCase("LG-E975") ||
				Build.MODEL.equalsIgnoreCase("ST25i") ||
				Build.MODEL.equalsIgnoreCase("LT22i") ||
				Build.MODEL.equalsIgnoreCase("K-Touch W619") ||
				Build.MODEL.equalsIgnoreCase("U705T") || 
				Build.MODEL.equalsIgnoreCase("HTC One X+") || 
				Build.MODEL.equalsIgnoreCase("C771") || 
				Build.MODEL.equalsIgnoreCase("ADR6400L") ||
				Build.MODEL.equalsIgnoreCase("VS920 4G") || 
				Build.MODEL.equalsIgnoreCase("LG-E739") || 
				Build.MODEL.equalsIgnoreCase("LG-MS840") || 
				Build.MODEL.equalsIgnoreCase("7260A") || 
				Build.MODEL.equalsIgnoreCase("Lenovo P700i") || 
				Build.MODEL.equalsIgnoreCase("R811") || 
				Build.MODEL.equalsIgnoreCase("GT-I9082i") || 
				Build.MODEL.equalsIgnoreCase("R821T")|| 
				Build.MODEL.equalsIgnoreCase("2013022") || 
				Build.MODEL.equalsIgnoreCase("Lenovo A750") || 
				Build.MODEL.equalsIgnoreCase("H30-T00")|| 
				Build.MODEL.equalsIgnoreCase("HTC S720t")|| 
				Build.MODEL.equalsIgnoreCase("GT-I9082")|| 
				Build.MODEL.equalsIgnoreCase("S36h")|| 
				Build.MODEL.equalsIgnoreCase("SAMSUNG-SGH-I717")|| 
				Build.MODEL.equalsIgnoreCase("SM-N9009")|| 
				Build.MODEL.equalsIgnoreCase("SM-N9005")  || 
				Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9300") || 
				Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9305") || 
				Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SHV-E210") || 
				Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-T999") ||  
				Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-I747")||  
				Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-R530")||  
				Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I535")||  
				Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SPH-L710")||  
				Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9308")||  
				Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I939")||  
				Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-N064")||  
				Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SC-06D")||  
				Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-N035")||  
				Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SC-03E")||  
				Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-J021")||  
				Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCL21")||  
				Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-P7500") ||
				Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-P7510") ||
				Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I905")) {
			// Reached on an exact name match or, for the later entries, when the uppercased model
			// merely contains the code, so suffixed variants also match. Uppercasing with
			// Locale.ENGLISH keeps that match independent of the device locale.
			sBufferSize = 4000;
		}
		else {
			// Every model not listed, including any new one, gets the largest size.
			sBufferSize = 7350;
		}

		// commandHeader packs both choices: the buffer size picks 0x02, 0x00 or 0x10, and a legacy
		// model adds 1 to it. For example, a legacy model with a 4000 buffer gets 0x01, a
		// non-legacy one 0x00. The final else in each branch covers 7350, the only other size
		// assigned above.
		if (legacyModel) {
			if (sBufferSize == 2000) commandHeader = 0x03;
			else if (sBufferSize == 4000) commandHeader = 0x01;
			else commandHeader = 0x11;
		} else {
			if (sBufferSize == 2000) commandHeader = 0x02;
			else if (sBufferSize == 4000) commandHeader = 0x00;
			else commandHeader = 0x10;
		}

		// Keys are four-character zero-padded codes and each value is that code's digit count: 0,
		// 2 or 3. A lookup must use the same padding, e.g. "0840" rather than "840". For a code
		// not listed, get returns null.
		currencyDigits
		.put("0108", 0);
		currencyDigits
		.put("0152", 0);
		currencyDigits
		.put("0174", 0);
		currencyDigits
		.put("0218", 0);
		currencyDigits
		.put("0262", 0);
		currencyDigits
		.put("0324", 0);
		currencyDigits
		.put("0352", 0);
		currencyDigits
		.put("0392", 0);
		currencyDigits
		.put("0410", 0);
		currencyDigits
		.put("0548", 0);
		currencyDigits
		.put("0600", 0);
		currencyDigits
		.put("0646", 0);
		currencyDigits
		.put("0704", 0);
		currencyDigits
		.put("0800", 0);
		currencyDigits
		.put("0940", 0);
		currencyDigits
		.put("0950", 0);
		currencyDigits
		.put("0952", 0);
		currencyDigits
		.put("0953", 0);
		currencyDigits
		.put("0974", 0);
		currencyDigits
		.put("0990", 0);
		currencyDigits
		.put("0008", 2);
		currencyDigits
		.put("0012", 2);
		currencyDigits
		.put("0032", 2);
		currencyDigits
		.put("0036", 2);
		currencyDigits
		.put("0044", 2);
		currencyDigits
		.put("0050", 2);
		currencyDigits
		.put("0051", 2);
		currencyDigits
		.put("0052", 2);
		currencyDigits
		.put("0060", 2);
		currencyDigits
		.put("0064", 2);
		currencyDigits
		.put("0068", 2);
		currencyDigits
		.put("0072", 2);
		currencyDigits
		.put("0084", 2);
		currencyDigits
		.put("0090", 2);
		currencyDigits
		.put("0096", 2);
		currencyDigits
		.put("0104", 2);
		currencyDigits
		.put("0116", 2);
		currencyDigits
		.put("0124", 2);
		currencyDigits
		.put("0132", 2);
		currencyDigits
		.put("0136", 2);
		currencyDigits
		.put("0144", 2);
		currencyDigits
		.put("0156", 2);
		currencyDigits
		.put("0170", 2);
		currencyDigits
		.put("0188", 2);
		currencyDigits
		.put("0191", 2);
		currencyDigits
		.put("0192", 2);
		currencyDigits
		.put("0203", 2);
		currencyDigits
		.put("0208", 2);
		currencyDigits
		.put("0214", 2);
		currencyDigits
		.put("0222", 2);
		currencyDigits
		.put("0230", 2);
		currencyDigits
		.put("0232", 2);
		currencyDigits
		.put("0238", 2);
		currencyDigits
		.put("0242", 2);
		currencyDigits
		.put("0270", 2);
		currencyDigits
		.put("0292", 2);
		currencyDigits
		.put("0320", 2);
		currencyDigits
		.put("0328", 2);
		currencyDigits
		.put("0332", 2);
		currencyDigits
		.put("0340", 2);
		currencyDigits
		.put("0344", 2);
		currencyDigits
		.put("0348", 2);
		currencyDigits
		.put("0356", 2);
		currencyDigits
		.put("0360", 2);
		currencyDigits
		.put("0364", 2);
		currencyDigits
		.put("0376", 2);
		currencyDigits
		.put("0388", 2);
		currencyDigits
		.put("0398", 2);
		currencyDigits
		.put("0404", 2);
		currencyDigits
		.put("0408", 2);
		currencyDigits
		.put("0417", 2);
		currencyDigits
		.put("0418", 2);
		currencyDigits
		.put("0422", 2);
		currencyDigits
		.put("0426", 2);
		currencyDigits
		.put("0428", 2);
		currencyDigits
		.put("0430", 2);
		currencyDigits
		.put("0440", 2);
		currencyDigits
		.put("0446", 2);
		currencyDigits
		.put("0454", 2);
		currencyDigits
		.put("0458", 2);
		currencyDigits
		.put("0462", 2);
		currencyDigits
		.put("0478", 2);
		currencyDigits
		.put("0480", 2);
		currencyDigits
		.put("0484", 2);
		currencyDigits
		.put("0496", 2);
		currencyDigits
		.put("0498", 2);
		currencyDigits
		.put("0504", 2);
		currencyDigits
		.put("0516", 2);
		currencyDigits
		.put("0524", 2);
		currencyDigits
		.put("0532", 2);
		currencyDigits
		.put("0533", 2);
		currencyDigits
		.put("0554", 2);
		currencyDigits
		.put("0558", 2);
		currencyDigits
		.put("0566", 2);
		currencyDigits
		.put("0578", 2);
		currencyDigits
		.put("0586", 2);
		currencyDigits
		.put("0590", 2);
		currencyDigits
		.put("0598", 2);
		currencyDigits
		.put("0604", 2);
		currencyDigits
		.put("0608", 2);
		currencyDigits
		.put("0634", 2);
		currencyDigits
		.put("0643", 2);
		currencyDigits
		.put("0654", 2);
		currencyDigits
		.put("0678", 2);
		currencyDigits
		.put("0682", 2);
		currencyDigits
		.put("0690", 2);
		currencyDigits
		.put("0694", 2);
		currencyDigits
		.put("0702", 2);
		currencyDigits
		.put("0706", 2);
		currencyDigits
		.put("0710", 2);
		currencyDigits
		.put("0728", 2);
		currencyDigits
		.put("0748", 2);
		currencyDigits
		.put("0752", 2);
		currencyDigits
		.put("0756", 2);
		currencyDigits
		.put("0760", 2);
		currencyDigits
		.put("0764", 2);
		currencyDigits
		.put("0776", 2);
		currencyDigits
		.put("0780", 2);
		currencyDigits
		.put("0784", 2);
		currencyDigits
		.put("0807", 2);
		currencyDigits
		.put("0818", 2);
		currencyDigits
		.put("0826", 2);
		currencyDigits
		.put("0834", 2);
		currencyDigits
		.put("0840", 2);
		currencyDigits
		.put("0858", 2);
		currencyDigits
		.put("0860", 2);
		currencyDigits
		.put("0882", 2);
		currencyDigits
		.put("0886", 2);
		currencyDigits
		.put("0901", 2);
		currencyDigits
		.put("0931", 2);
		currencyDigits
		.put("0932", 2);
		currencyDigits
		.put("0934", 2);
		currencyDigits
		.put("0936", 2);
		currencyDigits
		.put("0937", 2);
		currencyDigits
		.put("0938", 2);
		currencyDigits
		.put("0941", 2);
		currencyDigits
		.put("0943", 2);
		currencyDigits
		.put("0944", 2);
		currencyDigits
		.put("0946", 2);
		currencyDigits
		.put("0947", 2);
		currencyDigits
		.put("0948", 2);
		currencyDigits
		.put("0949", 2);
		currencyDigits
		.put("0951", 2);
		currencyDigits
		.put("0967", 2);
		currencyDigits
		.put("0968", 2);
		currencyDigits
		.put("0969", 2);
		currencyDigits
		.put("0970", 2);
		currencyDigits
		.put("0971", 2);
		currencyDigits
		.put("0972", 2);
		currencyDigits
		.put("0973", 2);
		currencyDigits
		.put("0975", 2);
		currencyDigits
		.put("0976", 2);
		currencyDigits
		.put("0977", 2);
		currencyDigits
		.put("0978", 2);
		currencyDigits
		.put("0979", 2);
		currencyDigits
		.put("0980", 2);
		currencyDigits
		.put("0981", 2);
		currencyDigits
		.put("0984", 2);
		currencyDigits
		.put("0985", 2);
		currencyDigits
		.put("0986", 2);
		currencyDigits
		.put("0997", 2);
		currencyDigits
		.put("0998", 2);
		currencyDigits
		.put("0933", 2);
		currencyDigits
		.put("0048", 3);
		currencyDigits
		.put("0368", 3);
		currencyDigits
		.put("0400", 3);
		currencyDigits
		.put("0414", 3);
		currencyDigits
		.put("0434", 3);
		currencyDigits
		.put("0512", 3);
		currencyDigits
		.put("0788", 3);

	}
	
	/**
	 * Builds the transport for the current mode on the main thread. The mode is read again inside
	 * run(), so a mode changed before the post runs is the one used.
	 */
	protected void connectByMode(){
		// Cleared at once, so btV2Controller stays null until the posted run() assigns a new
		// transport.
		btV2Controller = null;

		if (getConnectionMode() == ConnectionModeInternal.BLUETOOTH_2) {
			// Cleared synchronously, so the scan flag is already off before the posted connect
			// runs.
			bluetoothHandler.scanActive = false;
		}

		mainHandler.post(new Runnable() {
			@Override
			@SuppressLint("NewApi")
			public void run(){
				if (getConnectionMode() == ConnectionModeInternal.BLUETOOTH_2) {
					// The callback takes the static instance as read when this runs, not this
					// object.
					btV2Controller = new BluetoothTransport(context, new BluetoothCallback(instance));
					// The handler is prepared before connect is called on the new transport.
					bluetoothHandler.prepareConnection();
					btV2Controller.connect(BluetoothHandler.serviceUuid, BluetoothHandler.bufferSize);
					bluetoothV2Active = true;
				}else if (getConnectionMode() == ConnectionModeInternal.BLUETOOTH_4) {
					btV2Controller = new BluetoothTransport(context, new BluetoothCallback(instance));
					// If openStream returns null, the new transport is still stored but no
					// connection starts and bluetoothV2Active is left unchanged.
					PipedInputStream pipe = bluetoothHandler.openStream();
					if (pipe != null) {
						btV2Controller.connectWithStream(bluetoothHandler.readUuid, bluetoothHandler.writeUuid, pipe, BluetoothHandler.keyBytes);
						bluetoothV2Active = true;
					}
				}else if (getConnectionMode() == ConnectionModeInternal.SERIAL) {
					bluetoothV2Active = true;
					btV2Controller = new BluetoothTransport(context, new BluetoothCallback(instance));
					btV2Controller.startSerial();
				}else if (getConnectionMode() == ConnectionModeInternal.USB) {
					bluetoothV2Active = true;
					btV2Controller = new BluetoothTransport(context, new BluetoothCallback(instance));
					btV2Controller.startUsb();
				}else if (getConnectionMode() == ConnectionModeInternal.AUDIO) {
					bluetoothV2Active = true;
					btV2Controller = new BluetoothTransport(context, new BluetoothCallback(instance));
					btV2Controller.startAudio();
					// Passes initialized as it is when run() executes, not when connectByMode was
					// called.
					btV2Controller.setReady(initialized);
				}				
			}
		});
	}
}
