/*
 * Routes every card-reader request from the app down one of three paths. In AUDIO mode it goes to
 * the audio-jack device manager. When bluetoothV2Active is set it goes to the BluetoothTransport.
 * Otherwise the request is framed here as a CommandMessage and passed to sendMessage, which hands
 * it to the audio or Bluetooth handler. Device replies come back through onResponseReceived and
 * processPendingMessage, and every result reaches the app through a notify method that posts a
 * listener call onto the main looper. Connection mode, stored transaction values, chunked upload
 * buffers and the listener are static, so all instances share one link. A link must be started
 * with startAudio, startSerial, startUsb or connectBT before commands work. The same class also
 * holds stateless printer-command builders, the listener interface and the public enums.
 */
package com.bbpos.bbdevice;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import com.bbpos.bb03z.AudioController;
import com.bbpos.bb03z.AudioDeviceManager;
import com.bbpos.bbdevice.ota.BBDeviceOTAController;
import com.bbpos.bbdevice001.BarcodeReader;
import com.bbpos.bbdevice001.BluetoothTransport;
import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Almost all state is static and so shared by every instance, including the listener and the
 * connection mode. deviceAddress, deviceAddress2, checkCardMode and stateFlag are per instance.
 *
 * Controller facade. Each public call is routed to the audio device, to the Bluetooth V2
 * controller, or to a framed CommandMessage sent through sendMessage, depending on the current
 * connection state. All connection state is held in static fields, so it is shared by every
 * instance.
 *
 * Each request goes to the audio device manager when the internal mode is AUDIO, to the Bluetooth
 * transport when bluetoothV2Active is set, and otherwise this class builds and sends the command
 * frame itself. All state except busy is static, so every instance shares it.
 *
 * Public entry point for reader commands. Each call goes to the audio controller, to the Bluetooth
 * v2 transport, or is encoded here into a CommandMessage for sendMessage. Most state is static, so
 * every instance shares it.
 *
 * All connection state is held in static fields, so there is one connection mode and one link for
 * the whole process, shared by every instance.
 *
 * Declares the listener callbacks and the enums used for results, errors and modes in the device
 * API.
 */
public class BBDeviceController {


	private static final String TAG = BBDeviceController.class.getName();
	private static AudioHandler audioHandler;
	/**
	 * Parses replies on the frame path. Most frame-building methods call resetState on it just
	 * before sending, and processPendingMessage compares its last command with each incoming
	 * message to decide whether the transport handler must be reset.
	 */
	private static ResponseParser connectionManager;
	private static AudioHelper audioHelper;
	/**
	 * Owns Bluetooth scanning, connecting and the Bluetooth send and acknowledge path. sendMessage
	 * and onResponseReceived use it whenever connectionMode is BLUETOOTH_2 or BLUETOOTH_4.
	 */
	private static BluetoothHandler bluetoothHandler;
	/**
	 * Single process-wide link state. Every start or connect method runs only when it is NONE, and
	 * every stop or disconnect method runs only when it matches its own mode; any other value
	 * produces INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE naming the active link.
	 */
	private static ConnectionModeInternal connectionMode;

	protected static final byte[] sMagicBytes = new byte[] { (byte) 0xCC, (byte) 0x6D, (byte) 0x61, (byte) 0x1D };
	protected static byte[] sPrefixBytes = new byte[] { 'C', 'B', '/', 'N', 'o', 'P', 'a' };
	private static boolean transactionActive;

	/**
	 * Receives every app callback. It is static, so the listener passed to the most recent
	 * getInstance call replaces the one used by all instances.
	 */
	protected static BBDeviceControllerListener listener;
	/**
	 * Singleton created by getInstance. It is also handed to the adapters and callbacks built in
	 * connectByMode and startAudio, so it must exist before those run.
	 */
	protected static BBDeviceController instance = null;
	/**
	 * Set by enableInputAmount and cleared by disableInputAmount on the frame path, each time
	 * before the frame goes out. onResponseReceived reads it to decide whether a reply to command
	 * 92 answers an enable or a disable request.
	 */
	protected static boolean inputAmountEnabled = false;

	/**
	 * Bytes queued by the frame path of encryptDataWithSettings. sendNextFirmwareBlock slices them
	 * into numbered blocks, using chunkIndex as the count of blocks already sent.
	 */
	private static byte[] encryptionData;

	/**
	 * Static, so the constructor's assignment through this sets the context for the whole process.
	 */
	private static Context context = null;
    /**
     * TLV bytes built by updateCAPK. sendNextDataBlock sends them in 240-byte blocks, one per
     * accepted reply to command 104.
     */
    private static byte[] capkData = null;

	/**
	 * Per-instance mode recorded by the frame path of checkCard. It stays null for every mode
	 * other than SWIPE_OR_INSERT, SWIPE and INSERT.
	 */
	protected CheckCardMode checkCardMode = null;

	/**
	 * Maps a currency code string, already left-padded to four digits, to its number of decimal
	 * places (0, 2 or 3). It is filled in the static block. setAmount and enableInputAmount reject
	 * codes that are not in this table, while sendTransactionRequest falls back to 2 for an
	 * unknown code.
	 */
	protected static final Hashtable<String, Integer> currencyDigits = new Hashtable<String, Integer>();

	/**
	 * Cleared whenever a frame command is sent and again on each reply. It becomes true only for a
	 * reply whose status is -16 or -14.
	 */
	protected static boolean ackReceived = false;

	/**
	 * Bound to the main looper. Listener callbacks, OTA forwarding and the mode-specific
	 * disconnect in notifyRequestDisconnect are all posted through it, so they run in posting
	 * order on the UI thread.
	 */
	private static Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Per-instance. initSession stores the vendor token here through setDeviceAddress, and
	 * clearDeviceAddress empties it together with the session data.
	 */
	private String deviceAddress = "";

	/**
	 * Transport created by connectByMode for the current mode. closeConnection releases it and
	 * sets it to null, so callers must check for null after a disconnect.
	 */
	protected static BluetoothTransport btV2Controller = null;
	/**
	 * Audio-jack device manager that receives every public call in AUDIO mode.
	 * releaseBBDeviceController sets it to null; getInstance and startAudio build it again when it
	 * is missing.
	 */
	protected static AudioDeviceManager audioDevice = null;
	protected static ControllerAdapter audioListener = null;
	protected static BarcodeReader barcodeReader = null;
	protected static ChunkSender callbackHandler = null;
	/**
	 * Version bytes that compareBytes checks to choose a frame layout: startEmv compares them
	 * against 0338 and enableInputAmount against 0321. startUsb replaces them with an empty array.
	 */
	protected static byte[] responseBuffer = null;
	/**
	 * Per-instance session string. A non-empty value is what isSessionInitialized reports on the
	 * frame path. setResponseData fills it and mirrors it into CommandMessage.
	 */
	private String deviceAddress2 = "";
    /**
     * Handed to the audio transport's setReady in connectByMode.
     */
    private boolean initialized = false;
	/**
	 * Set once connectByMode starts a transport. From then on the public methods route to
	 * btV2Controller, except that AUDIO mode is tested first. The Bluetooth, serial and USB
	 * disconnect notifications clear it.
	 */
	protected static boolean bluetoothV2Active = false;
	/**
	 * Tracks USB progress. startUsb sets CONNECTING, notifyUsbConnected sets CONNECTED, and
	 * notifyUsbDisconnected and some notifyError cases set IDLE. stopUsb refuses to run while the
	 * state is CONNECTING.
	 */
	private static ConnectionState connectionState = ConnectionState.IDLE;
	private static int pendingVolumeStep = 0;
	/**
	 * While true, onResponseReceived and processPendingMessage drop incoming data. Each frame
	 * command sent through sendMessage clears it.
	 */
	private static boolean ignoreResponses = false;
	/**
	 * Number of applications in the device's last selection request. selectApplication accepts
	 * indices from 0 to activeSlot-1.
	 */
	private static int activeSlot = -1;
	/**
	 * True when the device asked for an amount before setAmount supplied one. In that case
	 * setAmount sends the transaction at once instead of first sending command 124.
	 */
	private static boolean amountPending = false;
	/**
	 * amount, amountText (the cashback amount), otherAmountText (the padded currency code) and
	 * transactionType are stored by setAmount and consumed by sendTransactionRequest.
	 * resetTransactionState returns them to these initial values.
	 */
	private static String amount = "0";
	private static String amountText = "0";
	private static String otherAmountText = "";
	private static TransactionType transactionType = null;
	/**
	 * Optional display characters. sendTransactionRequest appends them only when isCurrencyEnabled
	 * is also true.
	 */
	private static CurrencyCharacter[] currencyCharacters = null;
	protected static boolean isCurrencyEnabled = false;
	protected static byte[] sRawResponse = null;
	protected static int sLastStatus = -1;
	protected static int lastError = -1;
	/**
	 * Number of blocks already sent from encryptionData or capkData. Both uploads share this
	 * counter, and each one starts by setting it to 0, so two uploads must not run at the same
	 * time.
	 */
	private static int chunkIndex = 0;
	protected static boolean sFlagV = false;
	/**
	 * Set by internalFunction4 and cleared by getDeviceInfo. While it is set, notifyDeviceInfo
	 * passes the device table to the OTA controller instead of the listener.
	 */
	private static boolean commandPending = false;
	/**
	 * Recorded by the frame path of sendApdu: true when the caller supplied no apduLength.
	 */
	protected static boolean apduWithoutLength = false;
	/**
	 * True when the OTA controller class could be loaded. Disconnects, certain errors and certain
	 * session errors are then also reported to that controller.
	 */
	protected static boolean isOtaMode = false;
	/**
	 * Per-model buffer size chosen in the static block: 2000, 4000 or 7350.
	 */
	protected static int sBufferSize;
	/**
	 * First payload byte of most frame commands. The static block chooses it from sBufferSize and
	 * from whether the phone is in the legacy list.
	 */
	protected static byte commandHeader = '\0';

    private boolean stateFlag = false;
    // When set, EMV card data results are reported to the listener as a card number
    private static boolean isEmvCardNumberRequested;
    protected static boolean isProcessing = false;
    protected static boolean isWaitingForResponse = false;
    protected static boolean isCancelRequested = false;
    protected static byte currentCommandId;
    private static boolean readyFlag;

    private boolean isActive = false;
	private boolean busy = false;
    /**
     * Set only after sendMessage accepts an injectSessionKey frame.
     */
    protected static boolean sessionKeyInjecting = false;

	protected static boolean sharedFlag = false;
	private static int sharedCount = 0;
	private static boolean sharedSwitch = false;


	static {
		// Buffer size and command header depend on the phone model
		boolean legacyModel = false;
		// legacyModel marks phones in this first list. It affects only which commandHeader is
		// chosen below, not the buffer size. Each entry must match the whole model string,
		// ignoring case.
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
		// Models in this block get 2000 bytes and those in the next block 4000; any other model
		// gets 7350. Part of the 4000 block matches when the upper-cased model merely contains the
		// listed text, so model names with extra suffixes also qualify.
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
			sBufferSize = 4000;
		}
		else {
			// Default size for every model that is not named above.
			sBufferSize = 7350;
		}

		// Header table: legacy phones get 0x03, 0x01 or 0x11 for sizes 2000, 4000 and 7350, and
		// all other phones get 0x02, 0x00 or 0x10. Example: a model named both in the legacy list
		// and in the 2000 list gets 0x03, while a legacy model found in neither size list has size
		// 7350 and gets 0x11.
		if (legacyModel) {
			if (sBufferSize == 2000) commandHeader = 0x03;
			else if (sBufferSize == 4000) commandHeader = 0x01;
			else commandHeader = 0x11;
		} else {
			if (sBufferSize == 2000) commandHeader = 0x02;
			else if (sBufferSize == 4000) commandHeader = 0x00;
			else commandHeader = 0x10;
		}

		// Keys are four-digit strings because setAmount and enableInputAmount left-pad the code
		// before looking it up. This first group maps to 0 decimal places, so setAmount accepts
		// only whole numbers for these codes.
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
		// Codes from here on have 2 decimal places, the same value sendTransactionRequest assumes
		// for a code that is missing from the table.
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
		// This last group has 3 decimal places, which leaves 9 integer digits inside the 12-digit
		// amount field.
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
	 * Empty body, so the volume logging in the headset receiver produces no output.
	 */
	private void logDebug(String msg) {
	}

	/**
	 * Called by getInstance when no instance exists yet. It clears any session data and then
	 * builds the helpers that must exist before any link: the response parser, the Bluetooth
	 * handler, the audio adapter and device manager, and the barcode reader with its callback
	 * sender. It finishes in mode NONE and sets isOtaMode when the OTA controller class can be
	 * loaded.
	 */
	protected BBDeviceController(Context cont, BBDeviceControllerListener controllerListener){
		Logger.log("[BBDeviceController] [BBDeviceController]");
		// context and listener are static fields, so these assignments through this replace them
		// for every instance.
		this.context = cont;
		this.listener = controllerListener;
		Logger.init();
		HexUtil.controller = this;
		clearDeviceAddress();

		connectionManager = new ResponseParser(this);
		bluetoothHandler = new BluetoothHandler(context, this);
		audioListener = new ControllerAdapter(this);
		audioDevice = AudioDeviceManager.create(context, audioListener);
		callbackHandler = new ChunkSender(this);
		barcodeReader = new BarcodeReader(context, callbackHandler);
		setConnectionMode(ConnectionModeInternal.NONE);
		isOtaMode = isClassAvailable("com.bbpos.bbdevice.ota.BBDeviceOTAController");

	}

	/**
	 * Returns whether Class.forName can find the named class; a ClassNotFoundException gives
	 * false. When the class is found, Class.forName also runs its static initialiser.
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
	
	/**
	 * Builds the transport for the current mode on the main looper. The caller sets the mode
	 * first, and the posted Runnable reads it again, so the mode at run time decides. BLUETOOTH_2
	 * connects by service UUID, BLUETOOTH_4 wraps the GATT stream held by bluetoothHandler, and
	 * SERIAL, USB and AUDIO start the matching transport. Each branch marks the link active
	 * through bluetoothV2Active.
	 */
	protected void connectByMode(){
		// The old transport is dropped before the new one is posted, so any call made in between
		// sees null.
		btV2Controller = null;

		if (getConnectionModeInternal() == ConnectionModeInternal.BLUETOOTH_2) {
			// Clears the handler's scan flag before the classic connection is made.
			bluetoothHandler.scanActive = false;
		}

		mainHandler.post(new Runnable() {
			@Override
			@SuppressLint("NewApi")
			public void run(){
				if (getConnectionModeInternal() == ConnectionModeInternal.BLUETOOTH_2) {
					btV2Controller = new BluetoothTransport(context, new BluetoothCallback(instance));
					// prepareConnection runs before connect, which takes the service UUID and
					// buffer size held by BluetoothHandler.
					bluetoothHandler.prepareConnection();
					btV2Controller.connect(BluetoothHandler.serviceUuid, BluetoothHandler.bufferSize);
					bluetoothV2Active = true;
				}else if (getConnectionModeInternal() == ConnectionModeInternal.BLUETOOTH_4) {
					btV2Controller = new BluetoothTransport(context, new BluetoothCallback(instance));
					PipedInputStream pipe = bluetoothHandler.openStream();
					// Without an open stream the BLE transport is never connected and
					// bluetoothV2Active keeps its previous value.
					if (pipe != null) {
						btV2Controller.connectWithStream(bluetoothHandler.readUuid, bluetoothHandler.writeUuid, pipe, BluetoothHandler.keyBytes);
						bluetoothV2Active = true;
					}
				}else if (getConnectionModeInternal() == ConnectionModeInternal.SERIAL) {
					bluetoothV2Active = true;
					btV2Controller = new BluetoothTransport(context, new BluetoothCallback(instance));
					btV2Controller.startSerial();
				}else if (getConnectionModeInternal() == ConnectionModeInternal.USB) {
					bluetoothV2Active = true;
					btV2Controller = new BluetoothTransport(context, new BluetoothCallback(instance));
					btV2Controller.startUsb();
				}else if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
					bluetoothV2Active = true;
					btV2Controller = new BluetoothTransport(context, new BluetoothCallback(instance));
					btV2Controller.startAudio();
					// Passes the controller's initialized flag to the audio transport.
					btV2Controller.setReady(initialized);
				}				
			}
		});
	}

    /**
     * Terminates communication with the currently connected BBDeviceController.
     */
    protected void closeConnection() {
        // Chooses the disconnect call that matches the transport's own connection type, then
        // releases the transport. With no transport it does nothing. connectionMode is not changed
        // here; stopUsb and releaseBBDeviceController set it afterwards.
        if (btV2Controller != null) {
            if (btV2Controller.getConnectionType() == BluetoothTransport.ConnectionType.AUDIO) {
                btV2Controller.disconnectAudio();
            } else if (btV2Controller.getConnectionType() == BluetoothTransport.ConnectionType.USB) {
                btV2Controller.disconnectUsb();
            } else if (btV2Controller.getConnectionType() == BluetoothTransport.ConnectionType.BLUETOOTH_2) {
                btV2Controller.disconnectBluetooth2();
            } else if (btV2Controller.getConnectionType() == BluetoothTransport.ConnectionType.BLUETOOTH_4) {
                btV2Controller.disconnectBluetooth4();
            } else if (btV2Controller.getConnectionType() == BluetoothTransport.ConnectionType.SERIAL){
                btV2Controller.disconnectSerial();
            }
            btV2Controller.release();
            btV2Controller = null;
        }
    }
    /**
     * Clears the stored vendor token and, through clearResponseData, the session data, so the
     * frame path then reports no session. Every connect and disconnect notification calls it.
     */
    protected void clearDeviceAddress() {
        deviceAddress = "";
        clearResponseData();
    }

    protected String getDeviceAddress() { return deviceAddress; }
    protected void setDeviceAddress(String readerType) { deviceAddress = readerType; }
    /**
     * Resets the session string and CommandMessage's static session fields together, keeping them
     * in step.
     */
    protected void clearResponseData() {
        deviceAddress2 = "";
        CommandMessage.sessionDataSet = false;
        CommandMessage.sessionData = null;
    }

    protected String getResponseData() { return deviceAddress2; }
    /**
     * Stores the session string, and through BluetoothUtils.toSessionData the matching session
     * bytes, on CommandMessage. From then on isSessionInitialized reports true on the frame path
     * as long as the string is non-empty.
     */
    protected void setResponseData(String responseData) {
        deviceAddress2 = responseData;
        CommandMessage.sessionDataSet = true;
        CommandMessage.sessionData = BluetoothUtils.toSessionData(deviceAddress2);
    }

    /**
     * The only setter of connectionMode. The start, stop and connect methods call it after their
     * own mode checks.
     */
    protected void setConnectionMode(ConnectionModeInternal mode) { connectionMode = mode; }
    protected ConnectionModeInternal getConnectionMode2() { return connectionMode; }
    protected void setConnectionState(ConnectionState state) { connectionState = state; }
    protected ConnectionState getConnectionState() { return connectionState; }


    // ----------------------------------------------------------------------------------------
    // Command message handling

    /**
     * Sends a message to the device.
     * @param request the message to send
     * @return          the transport's result, or true when no communication link is set up
     */
    protected boolean sendMessage(Request request) {
        boolean isSent;

        // Only a new command clears ignoreResponses and ackReceived. Response acknowledgements
        // sent through sendCommandCode leave both flags as they were.
        if(request instanceof CommandMessage) {
            ignoreResponses = false;
            ackReceived = false;
        }

        // SERIAL, USB and NONE have no handler here and fall through to the last branch.
        if (connectionMode == ConnectionModeInternal.AUDIO) {
            isSent = audioHandler.send(request);
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
            isSent = bluetoothHandler.send(request);
        } else {
            // Reports the missing link but still returns true, so callers that treat false as
            // DEVICE_BUSY do not add a second error.
            notifyError(Error.COMM_LINK_UNINITIALIZED, "");
            isSent = true;
        }

        return isSent;
    }

    /**
     * Sends a Response message to the device.
     * @param code the response code to send
     */
    protected void sendCommandCode(byte code) {
        // Answers the device with a Response holding the given code and 0x00 as its second byte;
        // sendCommandCodeWithFlag sends 0xF2 in that position instead.
        sendMessage(new Response(code, (byte)0x00));
    }

    protected void sendCommandCodeWithFlag(byte code){
        sendMessage(new Response(code, (byte) 0xF2));
    }

    /**
     * Processes a Response message received from the device.
     *
     * @param response the Response message
     */
    protected void onResponseReceived(Response response) {
        // Cleared for every reply, so it stays true only from an acknowledgement until the next
        // reply arrives.
        ackReceived = false;
        // While ignoreResponses is set, replies are dropped completely; the next frame command
        // sent clears the flag.
        if (ignoreResponses) {
            return;
        }
        // Statuses -16 and -14 count as an acknowledgement. The active handler's acknowledge
        // method is called, and handleResponse is not.
        if (response.getStatus() == -16 || response.getStatus() == -14) {
            // Acknowledged
            ackReceived = true;
            if (connectionMode == ConnectionModeInternal.AUDIO) {
                audioHandler.acknowledge(response.getCommand());
            } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
                bluetoothHandler.acknowledge();
            }
        }
        else if (response.getStatus() == -15) {
            // Command not accepted
            if (connectionMode == ConnectionModeInternal.AUDIO) {
                // Status -15 is acted on only when it answers the handler's current command, so a
                // late refusal of an earlier command changes nothing. A refused 126 reports a
                // failed cancel-check-card, a refused 92 reports a failed enable or disable
                // according to inputAmountEnabled, and any other command reports
                // CMD_NOT_AVAILABLE. The reply then still goes to handleResponse.
                if (audioHandler.getCurrentCommand() == response.getCommand()) {
                    if (response.getCommand() == 126) {
                        notifyCancelCheckCardResult(false);
                    } else if (response.getCommand() == 92) {
                        if (inputAmountEnabled) {
                            notifyEnableInputAmountResult(false);
                        } else {
                            notifyDisableInputAmountResult(false);
                        }
                    } else {
                        notifyError(Error.CMD_NOT_AVAILABLE, "");
                    }
                    audioHandler.handleResponse(response);
                }
            } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
                // On the Bluetooth path a refused command 80 is reported as a completed connection
                // instead, either BT2 or BT4 connected according to the current mode.
                if (bluetoothHandler.getCurrentCommand() == response.getCommand()) {
                    if (response.getCommand() == 126) {
                        notifyCancelCheckCardResult(false);
                    } else if (response.getCommand() == 92) {
                        if (inputAmountEnabled) {
                            notifyEnableInputAmountResult(false);
                        } else {
                            notifyDisableInputAmountResult(false);
                        }
                    } else if(response.getCommand() == 80){
                        if(getConnectionModeInternal() == BBDeviceController.ConnectionModeInternal.BLUETOOTH_2) {
                            notifyBluetooth2Connected(BluetoothHandler.instance);
                        } else if(getConnectionModeInternal() == BBDeviceController.ConnectionModeInternal.BLUETOOTH_4) {
                            notifyBluetooth4Connected(BluetoothHandler.instance);
                        }
                    } else {
                        notifyError(Error.CMD_NOT_AVAILABLE, "");
                    }
                    bluetoothHandler.handleResponse(response);
                }
            }
        }
        else if (response.getStatus() == -13) {
            // Status -13 reports TIMEOUT, and the reply is still passed on to the active handler.
            notifyError(Error.TIMEOUT, "");

            if (connectionMode == ConnectionModeInternal.AUDIO) {
                audioHandler.handleResponse(response);
            } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
                bluetoothHandler.handleResponse(response);
            }
        }
        else if (response.getStatus() == -12) {
            // Nothing to do for this status
        }
        else if (response.getStatus() == -11) {
            // Status -11 is treated as success for commands 126, 92 and 104, and it always reports
            // a low battery as well. For 104 the next CAPK block is sent, which keeps updateCAPK's
            // upload moving.
            if (response.getCommand() == 126){
                notifyCancelCheckCardResult(true);
            } else if(response.getCommand() == 92) {
                if(inputAmountEnabled) {
                    notifyEnableInputAmountResult(true);
                } else {
                    notifyDisableInputAmountResult(true);
                }
            } else if(response.getCommand() == 104){
                sendNextDataBlock();
            }

            notifyBatteryLow(BatteryStatus.LOW);

            if (connectionMode == ConnectionModeInternal.AUDIO) {
                audioHandler.handleResponse(response);
            } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
                bluetoothHandler.handleResponse(response);
            }
        }
        else if (response.getStatus() == -10) {
            // Status -10 reports a critically low battery and passes the reply on with no
            // command-specific callback.
            notifyBatteryLow(BatteryStatus.CRITICALLY_LOW);

            if (connectionMode == ConnectionModeInternal.AUDIO) {
                audioHandler.handleResponse(response);
            } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
                bluetoothHandler.handleResponse(response);
            }
        }
        else if (response.getStatus() == -9) {
            notifyError(Error.DEVICE_BUSY, "");

            if (connectionMode == ConnectionModeInternal.AUDIO) {
                audioHandler.handleResponse(response);
            } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
                bluetoothHandler.handleResponse(response);
            }
        }
        else if (response.getStatus() == -8) {
            // Statuses -8 and -7 both report INVALID_SESSION, and the reply still reaches the
            // handler.
            notifySessionError(SessionError.INVALID_SESSION, "");

            if (connectionMode == ConnectionModeInternal.AUDIO) {
                audioHandler.handleResponse(response);
            } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
                bluetoothHandler.handleResponse(response);
            }
        }
        else if (response.getStatus() == -7) {
            notifySessionError(SessionError.INVALID_SESSION, "");

            if (connectionMode == ConnectionModeInternal.AUDIO) {
                audioHandler.handleResponse(response);
            } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
                bluetoothHandler.handleResponse(response);
            }
        }
        else {
            // Any other status is an ordinary reply. The handler receives it first, then the same
            // success callbacks as for status -11 fire, without the battery warning. Example: an
            // ordinary reply to command 104 sends the next 240-byte block through
            // sendNextDataBlock.
            if (connectionMode == ConnectionModeInternal.AUDIO) {
                audioHandler.handleResponse(response);
            } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
                bluetoothHandler.handleResponse(response);
            }

            if(response.getCommand() == 126){
                notifyCancelCheckCardResult(true);
            }
            else if(response.getCommand() == 92) {
                if(inputAmountEnabled) {
                    notifyEnableInputAmountResult(true);
                } else {
                    notifyDisableInputAmountResult(true);
                }
            }
            else if(response.getCommand() == 104){
                sendNextDataBlock();
            }
        }
    }


    // ----------------------------------------------------------------------------------------
    // APIs

    protected void resetTransactionState() {
        // Returns the stored amounts, currency code and type to their initial values. With
        // transactionType back to null, the next notifySetAmountRequest asks the app for an amount
        // instead of reusing old values.
        amount = "0";
        amountText = "0";
        transactionType = null;
        otherAmountText = "";
    }

    /**
     * Sends the transaction request to the connected device.
     */
    protected void sendTransactionRequest() {
        // Works on the values stored by setAmount; otherAmt holds the padded currency code.
        String amt = amount;
        String msg = amountText;
        String otherAmt = otherAmountText;
        TransactionType txnType = transactionType;

        // Decimal places come from the currency table, with 2 as the default for a code that is
        // not listed.
        int decimalPositions;
        if (currencyDigits.containsKey(otherAmt)) {
            decimalPositions = currencyDigits.get(otherAmt);
        } else {
            decimalPositions = 2;
        }
        // Each amount is split at the dot and padded to exactly 12 digits: the integer part is
        // left-padded to 12-decimalPositions and the fraction right-padded to decimalPositions.
        // Example with 2 decimals: "12.5" becomes "0000000012" plus "50", giving "000000001250".
        // setAmount's pattern check keeps both parts within these widths.
        int separatorIndex = amt.indexOf(".");
        String integer = "";
        String fraction = "";
        if (separatorIndex != -1) {
            integer = amt.substring(0, separatorIndex);
            fraction = amt.substring(separatorIndex + 1);
        } else {
            integer = amt;
        }
        while (integer.length() < (12-decimalPositions)) {
            integer = "0" + integer;
        }
        while (fraction.length() < decimalPositions) {
            fraction = fraction + "0";
        }
        // The 12-digit string goes through ByteUtils.hexToBytes. The INQUIRY branch below writes
        // six zero bytes in place of each amount, which matches 12 digits taken two per byte.
        byte[] amountBuffer = ByteUtils.hexToBytes(integer + fraction);

        // The cashback amount held in amountText is split and padded in the same way.
        separatorIndex = msg.indexOf(".");
        integer = "";
        fraction = "";
        if (separatorIndex != -1) {
            integer = msg.substring(0, separatorIndex);
            fraction = msg.substring(separatorIndex + 1);
        } else {
            integer = msg;
        }
        while (integer.length() < (12-decimalPositions)) {
            integer = "0" + integer;
        }
        while (fraction.length() < decimalPositions) {
            fraction = fraction + "0";
        }
        byte[] amountTextBuffer = ByteUtils.hexToBytes(integer + fraction);

        ByteArrayOutputStream baos = new ByteArrayOutputStream( );
        // The currency code must be a hex string. Otherwise an error is reported, nothing is sent,
        // and the stored values remain so that setAmount can be called again.
        if (!BluetoothUtils.isHexString(otherAmt)) {
            notifyError(Error.INPUT_INVALID, "Invalid HEX string");
        } else {
            byte[] buffer = ByteUtils.hexToBytes(otherAmt);
            // Each transaction type writes the amount bytes, the cashback bytes and the currency
            // code bytes, then its own one-byte type code; INQUIRY sends zeros for both amounts. A
            // null type writes none of these bytes.
            if (txnType == TransactionType.GOODS) {
                baos.write(amountBuffer, 0, amountBuffer.length);
                baos.write(amountTextBuffer, 0, amountTextBuffer.length);
                baos.write(buffer, 0, buffer.length);
                baos.write(0x04);
            } else if (txnType == TransactionType.SERVICES) {
                baos.write(amountBuffer, 0, amountBuffer.length);
                baos.write(amountTextBuffer, 0, amountTextBuffer.length);
                baos.write(buffer, 0, buffer.length);
                baos.write(0x08);
            } else if (txnType == TransactionType.CASHBACK) {
                baos.write(amountBuffer, 0, amountBuffer.length);
                baos.write(amountTextBuffer, 0, amountTextBuffer.length);
                baos.write(buffer, 0, buffer.length);
                baos.write(0x02);
            } else if (txnType == TransactionType.INQUIRY) {
                baos.write(new byte[]{0, 0, 0, 0, 0, 0}, 0, 6);
                baos.write(new byte[]{0, 0, 0, 0, 0, 0}, 0, 6);
                baos.write(buffer, 0, buffer.length);
                baos.write(0x06);
            } else if (txnType == TransactionType.TRANSFER) {
                baos.write(amountBuffer, 0, amountBuffer.length);
                baos.write(amountTextBuffer, 0, amountTextBuffer.length);
                baos.write(buffer, 0, buffer.length);
                baos.write(0x10);
            } else if (txnType == TransactionType.PAYMENT) {
                baos.write(amountBuffer, 0, amountBuffer.length);
                baos.write(amountTextBuffer, 0, amountTextBuffer.length);
                baos.write(buffer, 0, buffer.length);
                baos.write(0x12);
            } else if (txnType == TransactionType.REFUND) {
                baos.write(amountBuffer, 0, amountBuffer.length);
                baos.write(amountTextBuffer, 0, amountTextBuffer.length);
                baos.write(buffer, 0, buffer.length);
                baos.write(0x14);
            } else if (txnType == TransactionType.VOID) {
                baos.write(amountBuffer, 0, amountBuffer.length);
                baos.write(amountTextBuffer, 0, amountTextBuffer.length);
                baos.write(buffer, 0, buffer.length);
                baos.write(0x5a);
            } else if (txnType == TransactionType.REVERSAL) {
                baos.write(amountBuffer, 0, amountBuffer.length);
                baos.write(amountTextBuffer, 0, amountTextBuffer.length);
                baos.write(buffer, 0, buffer.length);
                baos.write(0x5b);
            }
            // Optional trailer: the number of decimal places, the number of characters, then each
            // character's byte codes from CurrencyCodeTable.
            if (isCurrencyEnabled && currencyCharacters!=null) {
                baos.write((byte)decimalPositions);
                baos.write((byte)currencyCharacters.length);
                for (int i = 0; i < currencyCharacters.length; i++) {
                    byte[] codes = CurrencyCodeTable.characterCodes.get(currencyCharacters[i]);
                    baos.write(codes, 0, codes.length);
                }
            }

            // Sent as command 4. Afterwards amountPending and the stored values are cleared, so
            // the next transaction needs a new setAmount call.
            sendMessage(new CommandMessage((byte) 4, baos.toByteArray()));

            amountPending = false;
            resetTransactionState();
        }
    }

    /**
     * Sends the next block of encryption data to the connected device.
     */
    protected void sendNextFirmwareBlock() {
        // Block size depends on the link: 80 bytes over BLUETOOTH_4 and 240 bytes for every other
        // mode.
        int blockLength = 0; // Max block size to send

        // Bluetooth LE uses 80 byte packets
        if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
            blockLength = 80;
        }
        else {
            blockLength = 240;
        }

        int copyLength = 0; // The actual data block size to send

        // Determine whether the current block size exceeds remaining data and get block to send
        if (chunkIndex*blockLength+blockLength > encryptionData.length) {
            // The last block is shortened to the bytes that remain. Example: 500 bytes in 240-byte
            // blocks are sent as 240, 240 and 20; on a fourth call copyLength is 500 minus 720,
            // which is negative, so nothing is sent and the upload ends.
            copyLength = encryptionData.length-(chunkIndex*blockLength);
        }
        else {
            copyLength = blockLength;
        }

        // If there is any remaining data then send the next block
        if (copyLength > 0) {
            final byte[] chunk = new byte[copyLength];
            // Data block to send
            System.arraycopy(encryptionData, (chunkIndex*blockLength), chunk, 0, copyLength);

            // The parser is reset before the frame is built, as in the other frame senders.
            connectionManager.resetState();

            final int captureBlockLength = blockLength;
            final int captureCopyLength = copyLength;
            // The frame is built and sent on a new thread. Layout: commandHeader, the total block
            // count ceil(length/blockLength), the 1-based index of this block, then the block
            // data. chunkIndex is advanced inside this thread, so the next call sees the new index
            // only after this thread has run. Example: 500 bytes at 240 per block give a total of
            // 3 and indices 1, 2 and 3.
            new Thread(new Runnable() { public void run() {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                baos.write(commandHeader);
                baos.write((int) Math.ceil((double) encryptionData.length / (double) captureBlockLength)); // Total number of blocks
                chunkIndex += 1;
                baos.write(chunkIndex); // Index of current chunk
                baos.write(chunk, 0, captureCopyLength); // Chunk data block to send for current index

                boolean isSent = sendMessage(new CommandMessage((byte) 66, baos.toByteArray()));
                // A false result from sendMessage is reported as DEVICE_BUSY.
                if (!isSent) {
                    notifyError(Error.DEVICE_BUSY, "");
                }
            }}).start();
        }
    }

    /**
     * Sends the next data block to the connected device.
     */
    protected void sendNextDataBlock() {
        // CAPK data always uses fixed 240-byte blocks; the total-count line below also divides by
        // 240, so both values must change together.
        int blockLength = 240; // Max block size to send
        int copyLength = 0; // The actual data block size to send

        // Determine whether the current block size exceeds remaining data and get block to send
        if (chunkIndex*blockLength+blockLength > capkData.length) {
            // Example: 600 bytes are sent as 240, 240 and 120; the next call computes 600 minus
            // 720, which is negative, and the upload stops.
            copyLength = capkData.length-(chunkIndex*blockLength);
        }
        else {
            copyLength = blockLength;
        }

        // If there is any remaining data then send the next block
        if (copyLength > 0) {
            final byte[] chunk = new byte[copyLength];
            // Data block to send
            System.arraycopy(capkData, (chunkIndex*blockLength), chunk, 0, copyLength);

            final int captureCopyLength = copyLength;
            // On a Bluetooth transport this frame path is unavailable, so an error is reported and
            // nothing is sent.
            new Thread(new Runnable() { public void run() {
                if (bluetoothV2Active) {
                    notifyError(Error.CMD_NOT_AVAILABLE, "");
                } else {
                    // Frame layout: header, total block count, 1-based block index, then the data,
                    // sent as command 104. Each reply to 104 that onResponseReceived treats as
                    // success calls this method again for the following block.
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    baos.write(commandHeader);
                    baos.write((int) Math.ceil((double) capkData.length / 240.0)); // Total number of blocks
                    chunkIndex += 1;
                    baos.write(chunkIndex); // Index of current chunk
                    baos.write(chunk, 0, captureCopyLength); // Chunk data block to send for current index
                    connectionManager.resetState();
                    boolean isSent = sendMessage(new CommandMessage((byte) 104, baos.toByteArray()));
                    if (!isSent) {
                        notifyError(Error.DEVICE_BUSY, "");
                    }
                }
            }}).start();
        }
    }


    // ----------------------------------------------------------------------------------------
    // Messaging helper functions

    protected void processPendingMessage(CommandMessage m) {
        // Incoming frames are dropped while ignoreResponses is set.
        if (ignoreResponses) {
            return;
        }

        // Reset the transport when the command changes or the message has type 0
        if ((connectionManager.getLastCommand() != m.getCommand()) || (m.getType() == 0)) {
            if (connectionMode == ConnectionModeInternal.AUDIO) {
                audioHandler.reset();
            } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
                bluetoothHandler.reset();
            }
        }

        // Every frame then goes to the response parser, whose getLastCommand value drives the
        // reset check above.
        connectionManager.handleMessage(m);
    }

    /**
     * Compares two byte arrays as unsigned values, byte by byte over the length of bytes1, and
     * returns -1, 0 or 1. A null bytes1 counts as lower, so an unknown version selects the older
     * frame layout. bytes2 must be at least as long as bytes1. Example: comparing {0x03, 0x40}
     * with the bytes 0x03 0x38 gives 1 at the second byte.
     */
    protected static int compareBytes(byte[] bytes1, byte[] bytes2) {
        if (bytes1 == null) {
            return -1;
        }
        for (int i = 0; i < bytes1.length; i++) {
            if ((bytes1[i]&0xff) > (bytes2[i]&0xff)) {
                return 1;
            } else if ((bytes1[i]&0xff) < (bytes2[i]&0xff)) {
                return -1;
            }
        }
        return 0;
    }



    // ----------------------------------------------------------------------------------------
    // Listener functions

    protected void onInitialized() {
    }

    protected void notifyScanResults(final List<BluetoothDevice> foundDevices) {
        Logger.debug("[BBDeviceController] [onBTReturnScanResults] (2) foundDevices : " + BluetoothUtils.describeDevices(foundDevices));
        mainHandler.post(new Runnable() { public void run() { listener.onBTReturnScanResults(foundDevices); }});
    }

    /**
     * Session state is cleared before the callback, so a session from an earlier link is not
     * reported as initialized.
     */
    protected void notifyBluetooth2Connected(final BluetoothDevice bluetoothDevice) {
        Logger.debug("[BBDeviceController] [onBTConnected] (2) bluetoothDevice : " + bluetoothDevice);

        clearDeviceAddress();
        mainHandler.post(new Runnable() { public void run() { listener.onBTConnected(bluetoothDevice); }});
    }

    /**
     * Tears down shared state in a fixed order. It notifies the OTA controller when present,
     * clears bluetoothV2Active so calls stop routing to the transport, sets mode NONE so a new
     * connect is accepted, drops any stored transaction, clears the session, and finally tells the
     * listener.
     */
    protected void notifyBluetooth2Disconnected() {
        Logger.debug("[BBDeviceController] [onBTDisconnected] (2)");

        if (isOtaMode) {
            mainHandler.post(new Runnable() {
                public void run() {
                    // Any failure while reaching the OTA controller is swallowed, so the
                    // disconnect still completes.
                    try {
                        BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Bluetooth disconnected");
                    } catch (Throwable e) {}
                }});
        }

        bluetoothV2Active = false;
        setConnectionMode(ConnectionModeInternal.NONE);
        resetTransactionState();
        clearDeviceAddress();
        mainHandler.post(new Runnable() { public void run() { listener.onBTDisconnected(); }});
    }

    protected void notifyBluetooth2ScanStopped() {
        Logger.debug("[BBDeviceController] [onBTScanStopped] (2)");
        mainHandler.post(new Runnable() { public void run() { listener.onBTScanStopped(); }});
    }

    protected void notifyBluetooth2ScanTimeout() {
        Logger.debug("[BBDeviceController] [onBTScanTimeout] (2)");
        mainHandler.post(new Runnable() { public void run() { listener.onBTScanTimeout(); }});
    }

    protected void notifyBluetooth4Connected(final BluetoothDevice bluetoothDevice) {
        Logger.debug("[BBDeviceController] [onBTConnected] (4) bluetoothDevice : " + bluetoothDevice);

        clearDeviceAddress();
        mainHandler.post(new Runnable() { public void run() { listener.onBTConnected(bluetoothDevice); }});
    }

    /**
     * Performs the same teardown as the BT2 case, with a BLE message for the OTA controller.
     */
    protected void notifyBluetooth4Disconnected() {
        Logger.debug("[BBDeviceController] [onBTDisconnected] (4)");

        if (isOtaMode) {
            mainHandler.post(new Runnable() {
            public void run() {
                try {
                    BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "BLE disconnected");
                } catch (Throwable e) {}
            }});
        }

        bluetoothV2Active = false;
        setConnectionMode(ConnectionModeInternal.NONE);
        resetTransactionState();
        clearDeviceAddress();
        mainHandler.post(new Runnable() { public void run() { listener.onBTDisconnected(); }});
    }

    protected void notifyEmptyEvent() {
        mainHandler.post(new Runnable() { public void run() { }});
    }

    protected void notifySerialConnected() {
        Logger.debug("[BBDeviceController] [onSerialConnected]");

        clearDeviceAddress();
        mainHandler.post(new Runnable() { public void run() { listener.onSerialConnected(); }});
    }

    /**
     * Clears bluetoothV2Active and the session. connectionMode and the stored transaction are not
     * changed here.
     */
    protected void notifySerialDisconnected() {
        Logger.debug("[BBDeviceController] [onSerialDisconnected]");

        bluetoothV2Active = false;
        clearDeviceAddress();

        if (isOtaMode) {
            mainHandler.post(new Runnable() {
                public void run() {
                    try {
                        BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Serial disconnected");
                    } catch (Throwable e) {}
            }});
        }

        mainHandler.post(new Runnable() { public void run() { listener.onSerialDisconnected(); }});
    }

    /**
     * Moves connectionState to CONNECTED, which allows stopUsb to proceed.
     */
    protected void notifyUsbConnected() {
        Logger.debug("[BBDeviceController] [onUsbConnected]");

        setConnectionState(ConnectionState.CONNECTED);

        clearDeviceAddress();
        mainHandler.post(new Runnable() { public void run() { listener.onUsbConnected(); }});
    }

    /**
     * Returns connectionState to IDLE and clears the session; connectionMode is not changed here.
     */
    protected void notifyUsbDisconnected() {
        Logger.debug("[BBDeviceController] [onUsbDisconnected]");

        bluetoothV2Active = false;
        setConnectionState(ConnectionState.IDLE);
        clearDeviceAddress();

        if (isOtaMode) {
            mainHandler.post(new Runnable() {
                public void run() {
                    try {
                        BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "USB disconnected");
                    } catch (Throwable e) {}
            }});
        }

        mainHandler.post(new Runnable() { public void run() { listener.onUsbDisconnected(); }});
    }

    /**
     * Forwards to the two-argument form with no decoded data.
     */
    protected void notifyCheckCardResult(CheckCardResult cardStatus) {
        Logger.debug("[BBDeviceController] [onReturnCheckCardResult] cardStatus : " + cardStatus);
        notifyCheckCardResultWithData(cardStatus, (Hashtable<String, String>)null);
    }

    protected void notifyCheckCardResultWithData(final CheckCardResult result, final Hashtable<String, String> decodeData) {
        Logger.debug("[BBDeviceController] [onReturnCheckCardResult] cardStatus : " + result);
        Logger.debug("[BBDeviceController] [onReturnCheckCardResult] decodeData : " + decodeData);

        // For inserted and swiped cards the posted Runnable sleeps 100 ms on the main thread
        // before calling the listener. That delays this callback and every callback queued behind
        // it.
        mainHandler.post(new Runnable() { public void run() {
            if (result == CheckCardResult.INSERTED_CARD) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            } else if (result == CheckCardResult.MSR) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }

            listener.onReturnCheckCardResult(result, decodeData);
        }});
    }

    protected void notifyCancelCheckCardResult(final boolean isSuccess) {
        Logger.debug("[BBDeviceController] [onReturnCancelCheckCardResult] isSuccess : " + isSuccess);
        mainHandler.post(new Runnable() { public void run() { listener.onReturnCancelCheckCardResult(isSuccess); }});
    }
	
	/**
	 * Controls the LED lights on the device.
	 *
	 * @param data  Hashtable of data related to LED configurations
	 */
	public void controlLED(Hashtable<String, Object> data) {
		// Available only on a transport. Entries whose keys start with "ledIndex" hold per-LED
		// tables, and each LEDMode inside is replaced in place by the transport value from
		// BluetoothUtils.toLedMode, so the caller's table is modified. A mode that is not an
		// LEDMode, or that maps to null, stops the call with INPUT_INVALID before anything is
		// sent.
		Logger.debug("[BBDeviceController] [controlLED] data : " + data);
		
		if (bluetoothV2Active) {
			Object[] keys = data.keySet().toArray();
			Arrays.sort(keys);
			for (Object key : keys) {
				if (((String)key).startsWith("ledIndex")) {
					Hashtable<String, Object> ledData = (Hashtable<String, Object>) data.get((String)key);
					if (ledData.containsKey("mode")) {
						LEDMode mode = null;
						try {
							mode = (LEDMode) ledData.get("mode");
						} catch (Exception e) {
							notifyError(Error.INPUT_INVALID, "");
							return;
						}
						BluetoothTransport.LedState ledMode = BluetoothUtils.toLedMode(mode);
						if (ledMode == null) {
							notifyError(Error.INPUT_INVALID, "");
							return;
						}
						ledData.put("mode", ledMode);
						data.put((String)key, ledData);
					}
				}
			}
			btV2Controller.controlLED(data);
		} else {
			notifyError(Error.CMD_NOT_AVAILABLE, "");
		}
	}
	
	/**
	 * Asks the connected device to report whether it is present.
	 */
	public void isDeviceHere() {
		Logger.debug("[BBDeviceController] [isDeviceHere]");
		
		// AUDIO is tested before bluetoothV2Active, which is the routing order used by every
		// method of this kind in the class.
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioDevice.isDeviceHere();
		} else if (bluetoothV2Active) {
			btV2Controller.isDeviceHere();
		} else {
			notifyError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

	/**
	 * Checks whether headphone port is connected.
	 * 
	 * @return  true if headphone is connected, false otherwise
	 */
	public boolean isAudioDevicePlugged() {
		Logger.debug("[BBDeviceController] [isAudioDevicePlugged]");
		// Returns false once the device manager has been released.
		if (audioDevice != null) {
			return audioDevice.isDevicePlugged();
		} else {
			return false;
		}
	}

	/**
	 * Gets the current API version
	 * 
	 * @return  the current API version
	 */
	public static String getApiVersion() {
		String versionStr = "3.2.4";
		Logger.debug("[BBDeviceController] [getApiVersion] versionStr " + versionStr);
		return versionStr;
	}

	/**
	 * Gets the current connection mode
	 * 
	 * @return	the current connection mode
	 */
	public ConnectionMode getConnectionMode() {
		// Maps the internal mode to the public one; BLUETOOTH_2 and BLUETOOTH_4 both become
		// BLUETOOTH.
		ConnectionMode result = ConnectionMode.NONE;
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			result = ConnectionMode.AUDIO;
		} else if (getConnectionModeInternal() == ConnectionModeInternal.BLUETOOTH_2) {
			result = ConnectionMode.BLUETOOTH;
		} else if (getConnectionModeInternal() == ConnectionModeInternal.BLUETOOTH_4) {
			result = ConnectionMode.BLUETOOTH;
		} else if (getConnectionModeInternal() == ConnectionModeInternal.NONE) {
			result = ConnectionMode.NONE;
		} else if (getConnectionModeInternal() == ConnectionModeInternal.SERIAL) {
			result = ConnectionMode.SERIAL;
		} else if (getConnectionModeInternal() == ConnectionModeInternal.USB) {
			result = ConnectionMode.USB;
		}
		Logger.debug("[BBDeviceController] [getConnectionMode] result : " + result);
		return result;
	}

	/**
	 * Gets the current connection mode internal.
	 * 
	 * @return	the current connection mode internal
	 */
	protected ConnectionModeInternal getConnectionModeInternal() {
		return connectionMode;
	}

	/**
	 * Converts the bitmap to a monochrome printer command. The shorter of a
	 * run-length encoded form and a column-packed form is returned.
	 *
	 * @param bm  The bitmap to print
	 * @param softGrayThreshold  gray level below which an opaque pixel is printed black
	 * @return  the printer command, or null if the bitmap is wider than 384 pixels
	 */
	public static byte[] getImageCommand(Bitmap bm, int softGrayThreshold) {
		Logger.debug("[BBDeviceController] [getImageCommand] bitmap : " + bm + ", threshold : " + softGrayThreshold);
		// 384 pixels is the widest bitmap accepted; the barcode builder applies the same limit to
		// its module count.
		if (bm.getWidth() > 384) {
			return null;
		}
		
		int threshold = softGrayThreshold;
		
		byte[] result1 = null;
		// A run longer than 255 pixels is split: 255 is written, then a zero-length run of the
		// other colour, and counting continues. Example: 300 white pixels in a row are written as
		// 255, 0 and 45.
		int imageRepeatDataLimit = 255;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// One 0/1 value per pixel is kept from the first pass so that the column-packed encoding
		// can be built from it.
		byte[] tempData3 = new byte[bm.getWidth()*bm.getHeight()];

		// First encoding, one line per row: a three-byte header decoded from a hex string, the
		// width as two little-endian bytes, alternating run lengths starting with white, then byte
		// 10. Example: a 4-pixel row of black, black, white, white writes 0, 2, 2, where the
		// leading 0 is the empty white run.
		for (int i = 0; i < bm.getHeight(); i++) {
			byte[] command = ByteUtils.hexToBytes("1B2A43");
			baos.write(command, 0, command.length);
			baos.write((byte)bm.getWidth());
			baos.write((byte)(bm.getWidth()>>8));
			
			int currColor = 0;
			int currCount = 0;
			for (int j = 0; j < bm.getWidth(); j++) {
				int color = bm.getPixel(j,i);	// ARGB
				int a = (color>>24)&0xFF;
				int r = (color>>16)&0xFF;
				int g = (color>>8)&0xFF;
				int b = color&0xFF;
				// Gray is the plain average of the red, green and blue values.
				int gray = (r + g + b)/3;

				// nearly transparent pixels are always printed white
				if (a >= 50 && gray < threshold) {
					tempData3[i*bm.getWidth() + j] = 1;
					if (currColor == 1) {
						currCount++;
						if (currCount > imageRepeatDataLimit) {
							baos.write(-1);
							baos.write(0);
							currCount = currCount-imageRepeatDataLimit;
						}
					} else {
						currColor = 1;
						baos.write((byte)currCount);
						currCount = 1;
					}
				} else {
					tempData3[i*bm.getWidth() + j] = 0;
					if (currColor == 0) {
						currCount++;
						if (currCount > imageRepeatDataLimit) {
							baos.write(-1);
							baos.write(0);
							currCount = currCount-imageRepeatDataLimit;
						}
					} else {
						currColor = 0;
						baos.write((byte)currCount);
						currCount = 1;
					}
				}
			}
			// The last run of each row is always written.
			if (currCount > 0) {
				baos.write((byte)currCount);
				currCount = 0;
			}
			baos.write(10);
		}
		result1 = baos.toByteArray();

		
		// Second encoding packs 8 vertical pixels into each byte, with the top pixel in the most
		// significant bit, in bands of 8 rows. Example: height 10 gives 2 bands, and the second
		// band fills only its top 2 bits.
		byte[] tempData2 = new byte[bm.getWidth()*(int)Math.ceil(bm.getHeight()/8.0)];
		for (int x = 0; x < bm.getWidth(); x++) {
			for (int yb = 0; yb < (int)Math.ceil(bm.getHeight()/8.0); yb++) {
				for (int yc = 0; yc < 8; yc++) {
					if (yb*8 + yc < bm.getHeight()) {
						// Byte index is band times width plus column; pixel row yb*8+yc is shifted
						// left by 7-yc.
						tempData2[yb*bm.getWidth() + x] |= (tempData3[(yb*8 + yc)*bm.getWidth() + x] << (7-yc));
					}
				}
			}
		}
		
		baos.reset();
		// Each band becomes one line: a different three-byte header, the width bytes, one byte per
		// column of the band, then 10.
		for (int i = 0; i < tempData2.length/bm.getWidth(); i++) {
			byte[] command = ByteUtils.hexToBytes("1B2A00");
			baos.write(command, 0, command.length);
			baos.write((byte)bm.getWidth());
			baos.write((byte)(bm.getWidth()>>8));

			byte[] currLine = new byte[bm.getWidth()];
			System.arraycopy(tempData2, i*bm.getWidth(), currLine, 0, currLine.length);
			baos.write(currLine, 0, currLine.length);
			baos.write(10);
		}
		byte[] result2 = baos.toByteArray();
		
		// The shorter encoding is returned; when both have the same length, the column-packed one
		// is chosen.
		if (result1.length < result2.length) {
			return result1;
		}
		return result2;
	}
	
	/**
	 * Gets the printer command to print a barcode (type "39" or "128").
	 *
	 * @param value  <ul>
	 * 				   <li>barcodeType</li>
	 *                 <li>barcodeHeight</li>
	 *                 <li>barcodeDataString</li>
	 * 				</ul>
	 * @return  byte array of barcode data
	 */
	public static byte[] getBarcodeCommand(Hashtable<String, String> value) {
		Logger.debug("[BBDeviceController] [getBarcodeCommand] barcodeData : " + value);
		
		// Returns null for a missing key, empty data, a height that is not an integer, an unknown
		// type, a character missing from the pattern table, or a pattern longer than 384 modules.
		String barcodeDataString = value.get("barcodeDataString");
		String barcodeHeightString = value.get("barcodeHeight");
		String typeString = value.get("barcodeType");
		
		if (barcodeDataString == null || barcodeHeightString == null || typeString == null) {
			return null;
		} else if (barcodeDataString.equals("")) {
			return null;
		}
		
		int barcodeHeight = 0;
		try {
			barcodeHeight = Integer.parseInt(barcodeHeightString);
		} catch (Exception e) {
			return null;
		}
		
		// Type "39": a fixed start pattern, then each character's pattern followed by a single 0
		// gap, then a fixed stop pattern; no check character is added.
		if (typeString.equals("39")) {
			String barcodeCodeString = "1001011011010";
			for (int i = 0; i < barcodeDataString.length(); i++) {
				char currentChar = barcodeDataString.charAt(i);
				if (!BarcodeTables.code39Indices.containsKey(currentChar)) {
					return null;
				}
				int code = (Integer)BarcodeTables.code39Indices.get(currentChar);
				barcodeCodeString += BarcodeTables.code39Patterns[code] + "0";
			}
			barcodeCodeString += "100101101101";
			
			if (barcodeCodeString.length() > 384) {
				return null;
			}
			
			return BluetoothUtils.buildBarcodeCommand(barcodeCodeString, barcodeHeight);
		} else if (typeString.equals("128")) {
			// Type "128": a fixed start pattern, the character patterns, a check pattern, then a
			// fixed stop pattern. The check value starts at 104, adds each code multiplied by its
			// 1-based position, and is taken mod 103. Example: codes 33 and 34 give (104 + 33 +
			// 68) mod 103 = 102, so pattern 102 is appended.
			String barcodeCodeString = "11010010000";
			int checkSum = 104;

			for (int i = 0; i < barcodeDataString.length(); i++) {
				char currentChar = barcodeDataString.charAt(i);
				if (!BarcodeTables.code128Indices.containsKey(currentChar)) {
					return null;
				}
				int code = (Integer)BarcodeTables.code128Indices.get(currentChar);
				barcodeCodeString += BarcodeTables.code128Patterns[code];
				checkSum += (i+1)*code;
			}
			checkSum = checkSum%103;
			barcodeCodeString += BarcodeTables.code128Patterns[checkSum];
			barcodeCodeString += "1100011101011";
			
			if (barcodeCodeString.length() > 384) {
				return null;
			}

			// The string of 0s and 1s and the height are passed to
			// BluetoothUtils.buildBarcodeCommand.
			return BluetoothUtils.buildBarcodeCommand(barcodeCodeString, barcodeHeight);
		} else {
			return null;
		}

	}
	
	/**
	 * Gets the printer command to print text in UTF-16
	 *
	 * @param string  the text string to print
	 * @return  the printer command
	 */
	public static byte[] getUnicodeCommand(String string) {
		Logger.debug("[BBDeviceController] [getUnicodeCommand] s : " + string);
		
		// A null string gives an empty command rather than null.
		if (string == null) {
			return new byte[0];
		}
		
		// Each char becomes two bytes, high byte first. A character outside the basic plane
		// arrives as two surrogate chars and therefore takes four bytes.
		byte[] stringByte = new byte[string.length()*2];
		for (int i = 0; i < string.length(); i++) {
			char currentChar = string.charAt(i);
			stringByte[i*2] = (byte)((currentChar >> 8)&0xFF);
			stringByte[i*2 + 1] = (byte)(currentChar&0xFF);
		}
		
		// Header: two fixed bytes followed by the payload length, low byte first. Example: "Hi"
		// has 4 payload bytes, so bytes 2 and 3 are 4 and 0. Lengths above 65535 lose their upper
		// bits.
		byte[] result = new byte[stringByte.length+4];
		result[0] = (byte)0x1c;
		result[1] = (byte)0x55;
		result[2] = (byte)(stringByte.length & 0xff);
		result[3] = (byte)((stringByte.length >> 8) & 0xff);
		System.arraycopy(stringByte, 0, result, 4, stringByte.length);
		return result;
	}

	/**
	 * Starts a serial connection to the device.
	 * Requires android.permission.BBPOS.
	 */
	public void startSerial() {
		Logger.debug("[BBDeviceController] [startSerial]");
		Logger.debug("[BBDeviceController] [startSerial] " + Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.VERSION.RELEASE);

		// The custom permission is checked only from API 21; on older versions the check always
		// passes.
		if (!hasDevicePermission()) {
			notifyError(Error.SERIAL_PERMISSION_DENIED, "android.permission.BBPOS is required");
			return;
		}
		
		// Starts only from NONE. connectByMode then builds the serial transport on the main
		// looper, so the connection completes after this method returns.
		if (connectionMode == ConnectionModeInternal.NONE) {
			setConnectionMode(ConnectionModeInternal.SERIAL);
			
			connectByMode();
		} else if (connectionMode == ConnectionModeInternal.AUDIO) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start serial while audio is started");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start serial while bluetooth 2.0 is connected");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start serial while bluetooth low energy is connected");
		} else if (connectionMode == ConnectionModeInternal.USB) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start serial while USB is connected");
		} else if (connectionMode == ConnectionModeInternal.SERIAL) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start serial again while serial is connected");
		}
	}

	/**
	 * Stops the serial connection to the device.
	 * Must be called after startSerial().
	 * 
	 */
	public void stopSerial() {
		Logger.debug("[BBDeviceController] [stopSerial]");
		
		if (!hasDevicePermission()) {
			notifyError(Error.SERIAL_PERMISSION_DENIED, "android.permission.BBPOS is required");
			return;
		}
		
		// Disconnects the transport if one exists and sets the mode to NONE straight away, without
		// waiting for the disconnect notification.
		if (connectionMode == ConnectionModeInternal.SERIAL) {
			if (btV2Controller != null) {
				btV2Controller.disconnect();
			}
			setConnectionMode(ConnectionModeInternal.NONE);
		} else if (connectionMode == ConnectionModeInternal.AUDIO) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop serial because serial is not connected. Current connection mode is audio");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop serial because serial is not connected. Current connection mode is bluetooth 2.0");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop serial because serial is not connected. Current connection mode is bluetooth low energy");
		} else if (connectionMode == ConnectionModeInternal.USB) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop serial because serial is not connected. Current connection mode is USB");
		} else if (connectionMode == ConnectionModeInternal.NONE) {
			notifyError(Error.COMM_LINK_UNINITIALIZED, "Cannot stop serial because serial is not connected.");
		}
	}

	/**
	 * Connects to the device through the audio jack.
	 * Requires android.permission.RECORD_AUDIO.
	 * 
	 */
	public void startAudio() {
		Logger.debug("[BBDeviceController] [startAudio]");
		Logger.debug("[BBDeviceController] [startAudio] " + Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.VERSION.RELEASE);
		
		if (!hasAudioPermission()) {
			notifyError(Error.AUDIO_PERMISSION_DENIED, "android.permission.RECORD_AUDIO is required");
			return;
		}
		
		// Rebuilds the adapter and device manager if releaseBBDeviceController dropped them, then
		// starts audio. No transport is built here, so bluetoothV2Active is not changed.
		if (connectionMode == ConnectionModeInternal.NONE) {
			setConnectionMode(ConnectionModeInternal.AUDIO);

			if (audioListener == null) {
				audioListener = new ControllerAdapter(instance);
			}

			if (audioDevice == null) {
				audioDevice = AudioDeviceManager.getInstance(context, audioListener);
			}
			audioDevice.start();
		} else if (connectionMode == ConnectionModeInternal.AUDIO) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start audio again while audio is started");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start audio while bluetooth 2.0 is connected");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start audio while bluetooth low energy is connected");
		} else if (connectionMode == ConnectionModeInternal.SERIAL) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start audio while serial is connected");
		} else if (connectionMode == ConnectionModeInternal.USB) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start audio while USB is connected");
		}
	}

	/**
	 * Disconnect from the selected device. 
	 * Must be called after startAudio().
	 * 
	 */
	public void stopAudio() {
		Logger.debug("[BBDeviceController] [stopAudio]");
		
		if (!hasAudioPermission()) {
			notifyError(Error.AUDIO_PERMISSION_DENIED, "android.permission.RECORD_AUDIO is required");
			return;
		}
		
		if (connectionMode == ConnectionModeInternal.AUDIO) {
			// The session is reset before audio stops, while the device manager is still running.
			resetSession();
			audioDevice.stop();
			setConnectionMode(ConnectionModeInternal.NONE);
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop audio because audio is not started. Current connection mode is bluetooth 2.0");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop audio because audio is not started. Current connection mode is bluetooth low energy");
		} else if (connectionMode == ConnectionModeInternal.SERIAL) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop audio because audio is not started. Current connection mode is serial");
		} else if (connectionMode == ConnectionModeInternal.USB) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop audio because audio is not started. Current connection mode is USB");
		} else if (connectionMode == ConnectionModeInternal.NONE) {
			notifyError(Error.COMM_LINK_UNINITIALIZED, "Cannot stop audio because audio is not started.");
		}
	}

	/**
	 * Connects to the device over USB.
	 * Requires USB host support.
	 */
	public void startUsb() {
		Logger.debug("[BBDeviceController] [startUsb]");
		Logger.debug("[BBDeviceController] [startUsb] " + Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.VERSION.RELEASE);

		// USB host needs API 15 or later and the system feature. Otherwise USB_NOT_SUPPORTED is
		// reported, and notifyError uses that error to set connectionState to IDLE.
		if ((Build.VERSION.SDK_INT < 15) || (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST))) {
			notifyError(Error.USB_NOT_SUPPORTED, "");
			return;
		}
		
		if (getConnectionModeInternal() == ConnectionModeInternal.NONE) {
			setConnectionMode(ConnectionModeInternal.USB);
			// CONNECTING makes stopUsb refuse until notifyUsbConnected or a connection error
			// changes the state.
			setConnectionState(ConnectionState.CONNECTING);
			
			// Clears the version bytes left by any earlier device.
			responseBuffer = new byte[0];

			// Any leftover transport is closed before the new one is posted.
			closeConnection();
			connectByMode();
		} else if (connectionMode == ConnectionModeInternal.AUDIO) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start USB while audio is started");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start USB while bluetooth 2.0 is connected");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start USB while bluetooth low energy is connected");
		} else if (connectionMode == ConnectionModeInternal.USB) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start USB again while USB is connected");
		} else if (connectionMode == ConnectionModeInternal.SERIAL) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start USB while serial is connected");
		}
	}

	/**
	 * Disconnect from the selected device. 
	 * Must be called after startUsb().
	 * 
	 */
	public void stopUsb() {
		Logger.debug("[BBDeviceController] [stopUsb]");
		
		if ((Build.VERSION.SDK_INT < 15) || (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST))) {
			notifyError(Error.USB_NOT_SUPPORTED, "");
			return;
		}
		
		if (getConnectionModeInternal() == ConnectionModeInternal.USB) {
			// Refuses to stop while the link is still connecting. Once connected, it closes the
			// transport and sets NONE.
			if (getConnectionState() == ConnectionState.CONNECTING) {
				notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop USB because USB is connecting.");
				return;
			}
			
			closeConnection();
			setConnectionMode(ConnectionModeInternal.NONE);
		} else if (connectionMode == ConnectionModeInternal.AUDIO) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop USB because USB is not connected. Current connection mode is audio");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop USB because USB is not connected. Current connection mode is bluetooth 2.0");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop USB because USB is not connected. Current connection mode is bluetooth low energy");
		} else if (connectionMode == ConnectionModeInternal.SERIAL) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop USB because USB is not connected. Current connection mode is serial");
		} else if (connectionMode == ConnectionModeInternal.NONE) {
			notifyError(Error.COMM_LINK_UNINITIALIZED, "Cannot stop USB because USB is not connected.");
		}
	}

	/**
	 * Scans for Bluetooth compatible devices. 
	 * 
	 * @param deviceNamePrefixList  device name prefixes to scan for
	 * @param scanTimeout  scan timeout; negative values are treated as 0
	 */
	public void startBTScan(String[] deviceNamePrefixList, int scanTimeout) {
		Logger.debug("[BBDeviceController] [startScan] deviceNamePrefix : " + Arrays.toString(deviceNamePrefixList) + ", scanTimeout : " + scanTimeout);
		
		// Both Bluetooth permissions are required first, then the location permission, which is
		// checked only from API 23.
		if (!hasBluetoothPermission()) {
			notifyError(Error.BLUETOOTH_PERMISSION_DENIED, "android.permission.BLUETOOTH and android.permission.BLUETOOTH_ADMIN are required");
			return;
		} else if (!hasLocationPermission()) {
			notifyError(Error.BLUETOOTH_LOCATION_PERMISSION_DENIED, "android.permission.ACCESS_COARSE_LOCATION or android.permission.ACCESS_FINE_LOCATION is required");
			return;
		}
		
		if (connectionMode == ConnectionModeInternal.NONE) {
			// A negative timeout is clamped to 0 before the scan starts.
			scanBTv2(deviceNamePrefixList, (scanTimeout < 0 ? 0 : scanTimeout));
		
			if ((Build.VERSION.SDK_INT >= 18) && (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))) {
			}
		} else if (connectionMode == ConnectionModeInternal.AUDIO) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start scan while audio is started");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start scan while bluetooth 2.0 is connected");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start scan while bluetooth low energy is connected");
		} else if (connectionMode == ConnectionModeInternal.SERIAL) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start scan while serial is connected");
		} else if (connectionMode == ConnectionModeInternal.USB) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start scan while USB is connected");
		}
	}

	/**
	 * Repeats the caller's mode check; only NONE starts the handler's scan.
	 */
	private void scanBTv2(String[] bleNameList, int duration) {
		if (connectionMode == ConnectionModeInternal.NONE) {
			bluetoothHandler.startBTv2Scan(bleNameList, duration);
		} else if (connectionMode == ConnectionModeInternal.AUDIO) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv2 while audio is started");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv2 while bluetooth 2.0 is connected");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv2 while bluetooth 2.0 is connected");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv2 while bluetooth low energy is connected");
		} else if (connectionMode == ConnectionModeInternal.SERIAL) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv2 while serial is connected");
		} else if (connectionMode == ConnectionModeInternal.USB) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv2 while USB is connected");
		}
	}

	/**
	 * Stops scan for Bluetooth devices.
	 */
	public void stopBTScan() {
		Logger.log("[BBDeviceController] [stopScan]");
		if (!hasBluetoothPermission()) {
			notifyError(Error.BLUETOOTH_PERMISSION_DENIED, "android.permission.BLUETOOTH and android.permission.BLUETOOTH_ADMIN are required");
		} else if (!hasLocationPermission()) {
			notifyError(Error.BLUETOOTH_LOCATION_PERMISSION_DENIED, "android.permission.ACCESS_COARSE_LOCATION or android.permission.ACCESS_FINE_LOCATION is required");
		} else if (connectionMode == ConnectionModeInternal.NONE) {
			// Stops the handler's scan and reports onBTScanStopped.
			stopScanAndReset();

			if (Build.VERSION.SDK_INT >= 18 && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			}
		} else if (connectionMode == ConnectionModeInternal.AUDIO) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop scan because scan is not started. Current connection mode is audio");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop scan because scan is not started. Current connection mode is bluetooth 2.0");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop scan because scan is not started. Current connection mode is bluetooth low energy");
		} else if (connectionMode == ConnectionModeInternal.SERIAL) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop scan because scan is not started. Current connection mode is serial");
		} else if (connectionMode == ConnectionModeInternal.USB) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop scan because scan is not started. Current connection mode is USB");
		}
	}

	private void stopScanAndReset() {
		bluetoothHandler.stopBTv2Scan();
		notifyBluetooth2ScanStopped();
	}

	/**
	 * Connects with the selected Bluetooth device and establishes a communication pipeline between Android device and the reader.
	 *
	 * @param bluetoothDevice The chosen Bluetooth device.
	 */
	public void connectBT(BluetoothDevice bluetoothDevice) {
		Logger.log("[BBDeviceController] [connectBT] bluetoothDevice : " + BluetoothUtils.describeDevice(bluetoothDevice));
		Logger.log("[BBDeviceController] [connectBT] " + android.os.Build.MANUFACTURER + "-" + android.os.Build.MODEL + "-" + android.os.Build.VERSION.RELEASE);

		if (!hasBluetoothPermission()) {
			notifyError(Error.BLUETOOTH_PERMISSION_DENIED, "android.permission.BLUETOOTH and android.permission.BLUETOOTH_ADMIN are required");
		} else if (connectionMode == ConnectionModeInternal.NONE) {
			// Any running scan is stopped before connecting.
			bluetoothHandler.stopBTv2Scan();

			if (Build.VERSION.SDK_INT >= 18 && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			}

			// With BLE support, the device type chooses the link. A BLE-only device is first
			// matched to a classic counterpart through findClassicDevice and uses BLE only when
			// none is found; classic, dual and unknown types use classic Bluetooth. Without BLE
			// support the classic path is always taken.
			if (Build.VERSION.SDK_INT >= 18 && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				if (bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
					connectBTv2(bluetoothDevice);
				} else if (bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
					BluetoothDevice newBluetoothDevice = bluetoothHandler.findClassicDevice(bluetoothDevice);
					if (newBluetoothDevice == null) {
						connectBTLowEnergy(bluetoothDevice);
					} else {
						connectBTv2(newBluetoothDevice);
					}
				} else if (bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_DUAL) {
					connectBTv2(bluetoothDevice);
				} else {
					connectBTv2(bluetoothDevice);
				}
			} else {
				connectBTv2(bluetoothDevice);
			}

		} else if (connectionMode == ConnectionModeInternal.AUDIO) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while audio is started");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth again while bluetooth 2.0 is connected");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth again while bluetooth low energy is connected");
		} else if (connectionMode == ConnectionModeInternal.SERIAL) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while serial is connected");
		} else if (connectionMode == ConnectionModeInternal.USB) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while USB is connected");
		}
	}

	private void connectBTv2(BluetoothDevice bluetoothDevice) {
		if (connectionMode == ConnectionModeInternal.NONE) {
			// BLUETOOTH_2 is set before the handler starts connecting, so further connect calls
			// are refused while the connection is in progress.
			setConnectionMode(ConnectionModeInternal.BLUETOOTH_2);
			bluetoothHandler.connectBTv2(bluetoothDevice);
		} else if (connectionMode == ConnectionModeInternal.AUDIO) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start BTv2 while audio is started");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start BTv2 again while bluetooth is connected");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start BTv2 while bluetooth low energy is connected");
		} else if (connectionMode == ConnectionModeInternal.SERIAL) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start BTv2 while serial is connected");
		} else if (connectionMode == ConnectionModeInternal.USB) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start BTv2 while USB is connected");
		}
	}

	/**
	 * Attaches a classic socket that is already open instead of connecting, under the same mode
	 * rules as connectBT.
	 */
	public void internalFunction1(BluetoothDevice bluetoothDevice, BluetoothSocket bluetoothSocket) {
		Logger.logInternal("[BBDeviceController] [internalFunction1] bluetoothDevice : " + bluetoothDevice + ", bluetoothSocket : " + bluetoothSocket);

		if (connectionMode == ConnectionModeInternal.NONE) {
			setConnectionMode(ConnectionModeInternal.BLUETOOTH_2);
			bluetoothHandler.attachBTv2(bluetoothDevice, bluetoothSocket);
		} else if (connectionMode == ConnectionModeInternal.AUDIO) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while audio is started");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth again while bluetooth is connected");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while bluetooth low energy is connected");
		} else if (connectionMode == ConnectionModeInternal.SERIAL) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while serial is connected");
		} else if (connectionMode == ConnectionModeInternal.USB) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while USB is connected");
		}
	}

	/**
	 * Disconnects the currently connected Bluetooth device and terminates the communication pipeline between Android device and the reader.
	 */
	public void disconnectBT() {
		// Dispatches on the current mode. A BLE link is disconnected only where API 18 and the BLE
		// feature are present; otherwise nothing is reported.
		Logger.log("[BBDeviceController] [disconnectBT]");

		// try to disconnect BTv2 and BTv4
		if (!hasBluetoothPermission()) {
			notifyError(Error.BLUETOOTH_PERMISSION_DENIED, "android.permission.BLUETOOTH and android.permission.BLUETOOTH_ADMIN are required");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			disconnectBTv2();
		} else if (connectionMode == ConnectionModeInternal.AUDIO) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth because bluetooth is not connected. Current connection mode is audio");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			if (Build.VERSION.SDK_INT >= 18 && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				disconnectBTLowEnergy();
			}
		} else if (connectionMode == ConnectionModeInternal.SERIAL) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth because bluetooth is not connected. Current connection mode is serial");
		} else if (connectionMode == ConnectionModeInternal.USB) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth because bluetooth is not connected. Current connection mode is USB");
		} else {
			notifyError(Error.COMM_LINK_UNINITIALIZED, "Cannot disconnect bluetooth because bluetooth is not connected.");
		}
	}

	private void disconnectBTv2() {
		if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			// The transport is stopped and its classic socket closed before the handler
			// disconnects and reports the disconnection; the mode then becomes NONE.
			if (bluetoothV2Active) {
				btV2Controller.stop();
				btV2Controller.closeBTv2();
			}
			bluetoothHandler.disconnectBTv2(NotifyID.NotifyOnBTv2Disconnected);
			setConnectionMode(ConnectionModeInternal.NONE);
		} else if (connectionMode == ConnectionModeInternal.AUDIO) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop BTv2 because blutooth 2.0 is not connected. Current connection mode is audio");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop BTv2 because blutooth 2.0 is not connected. Current connection mode is bluetooth low energy");
		} else if (connectionMode == ConnectionModeInternal.SERIAL) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop BTv2 because blutooth 2.0 is not connected. Current connection mode is serial");
		} else if (connectionMode == ConnectionModeInternal.USB) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop BTv2 because blutooth 2.0 is not connected. Current connection mode is USB");
		} else {
			notifyError(Error.COMM_LINK_UNINITIALIZED, "Cannot stop BTv2 because blutooth 2.0 is not connected.");
		}
	}

	@Deprecated
	private void connectBTLowEnergy(BluetoothDevice bluetoothDevice) {
		// Needs API 18 and the BLE feature; the handler's BLE state is initialised before the
		// connect call.
		if (connectionMode == ConnectionModeInternal.NONE) {
			if (Build.VERSION.SDK_INT >= 18 && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				setConnectionMode(ConnectionModeInternal.BLUETOOTH_4);
				bluetoothHandler.initBTv4();
				bluetoothHandler.connectBTv4(bluetoothDevice);
			} else {
				notifyError(Error.BTV4_NOT_SUPPORTED, "");
			}
		} else if (connectionMode == ConnectionModeInternal.AUDIO) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while audio is started");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while bluetooth 2.0 is connected");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy again while bluetooth low energy is connected");
		} else if (connectionMode == ConnectionModeInternal.SERIAL) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while serial is connected");
		} else if (connectionMode == ConnectionModeInternal.USB) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while USB is connected");
		}
	}

	/**
	 * Attaches an existing GATT connection, characteristic and input pipe as a BLE link, under the
	 * same mode rules as connectBT.
	 */
	public void internalFunction2(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, PipedInputStream myPipedInputStream, Object lock) {
		Logger.logInternal("[BBDeviceController] [internalFunction2] bluetoothGatt : " + bluetoothGatt + ", bluetoothGattCharacteristic : " + bluetoothGattCharacteristic + ", myPipedInputStream : " + myPipedInputStream + ", lock : " + lock);

		if (connectionMode == ConnectionModeInternal.NONE) {
			if (Build.VERSION.SDK_INT >= 18 && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				setConnectionMode(ConnectionModeInternal.BLUETOOTH_4);
				bluetoothHandler.attachBTv4(bluetoothGatt, bluetoothGattCharacteristic, myPipedInputStream, lock);
			} else {
				notifyError(Error.BTV4_NOT_SUPPORTED, "");
			}
		} else if (connectionMode == ConnectionModeInternal.AUDIO) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while audio is started");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while bluetooth 2.0 is connected");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy again while bluetooth low energy is connected");
		} else if (connectionMode == ConnectionModeInternal.SERIAL) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while serial is connected");
		} else if (connectionMode == ConnectionModeInternal.USB) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while USB is connected");
		}
	}

	/**
	 * Sends a raw hex command. On the frame path the string must be non-empty hex, and it is sent
	 * as command 0x90 with commandHeader in front of the decoded bytes.
	 */
	public void internalFunction3(String command) {
		Logger.logInternal("[BBDeviceController] [internalFunction3] command : " + command);

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioDevice.sendCommand(command);
		} else if (bluetoothV2Active) {
			btV2Controller.sendCommand(command);
		} else if (connectionMode == ConnectionModeInternal.AUDIO && !audioHelper.isDevicePlugged()) {
			notifyNoAudioDeviceDetected();
		} else {
			if (command == null || command.equals("")) {
				notifyError(Error.INPUT_INVALID, "");
			} else if (!BluetoothUtils.isHexString(command)) {
				notifyError(Error.INPUT_INVALID, "Invalid HEX string");
			} else {
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				data.write(commandHeader);
				byte[] bytes = ByteUtils.hexStringToBytes(command);
				data.write(bytes, 0, bytes.length);
				if (!sendMessage((Request) new CommandMessage((byte) 0x90, data.toByteArray()))) {
					notifyError(Error.DEVICE_BUSY, "");
				}
			}
		}
	}

	/**
	 * Requests device information for the OTA controller. commandPending is set so that
	 * notifyDeviceInfo hands the reply to that controller instead of the listener; getDeviceInfo
	 * clears the flag again.
	 */
	public void internalFunction4() {
		Logger.logInternal("[BBDeviceController] [internalFunction4]");

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioDevice.sendReset();
		} else if (bluetoothV2Active) {
			btV2Controller.sendReset();
		} else if (connectionMode == ConnectionModeInternal.AUDIO && !audioHelper.isDevicePlugged()) {
			notifyNoAudioDeviceDetected();
		} else {
			connectionManager.resetState();
			commandPending = true;
			sendMessage((Request) new CommandMessage((byte) 0x08, new byte[]{commandHeader}));
		}
	}

	@Deprecated
	private void disconnectBTLowEnergy() {
		// Mirrors disconnectBTv2 for BLE: the transport is stopped and closed, then the handler
		// disconnects and the mode returns to NONE.
		if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			if (Build.VERSION.SDK_INT >= 18 && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				if (bluetoothV2Active) {
					btV2Controller.stop();
					btV2Controller.closeBTv4();
				}
				bluetoothHandler.disconnectBTv4();
				setConnectionMode(ConnectionModeInternal.NONE);
			} else {
				notifyError(Error.BTV4_NOT_SUPPORTED, "");
			}
		} else if (connectionMode == ConnectionModeInternal.AUDIO) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth low energy because blutooth low energy is not connected. Current connection mode is audio");
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth low energy because blutooth low energy is not connected. Current connection mode is bluetooth low energy");
		} else if (connectionMode == ConnectionModeInternal.SERIAL) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth low energy because blutooth low energy is not connected. Current connection mode is serial");
		} else if (connectionMode == ConnectionModeInternal.USB) {
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth low energy because blutooth low energy is not connected. Current connection mode is USB");
		} else {
			notifyError(Error.COMM_LINK_UNINITIALIZED, "Cannot disconnect bluetooth low energy because blutooth low energy is not connected.");
		}
	}

	/**
	 * Sets whether to detect audio jack plugged in or out.
	 *
	 * @param detectDeviceChange Determines whether audio jack is plugged in or out.
	 */
	public void setDetectAudioDevicePlugged(boolean detectDeviceChange) {
		Logger.log("[BBDeviceController] [setDetectAudioDevicePlugged] detectDeviceChange : " + detectDeviceChange);

		audioDevice.setDetectAudioDevicePlugged(detectDeviceChange);
	}

	/**
	 * Checks whether it is set to detect audio jack plugged in or out.
	 *
	 * @return True if it is set to detect audio jack plugged in or out; false otherwise.
	 */
	public boolean getDetectAudioDevicePlugged() {
		boolean result = audioDevice.getDetectAudioDevicePlugged();
		Logger.log("[BBDeviceController] [getDetectAudioDevicePlugged] result : " + result);

		return result;
	}

	/**
	 * Decodes string encoded TLV data into individual TLV objects.
	 *
	 * @param tlv String encoded TLV data.
	 * @return List of individual TLV objects.
	 */
	public static Hashtable<String, String> decodeTlv(String tlv) {
		Logger.log("[BBDeviceController] [decodeTlv] tlv : " + tlv);
		return TlvParser.parse(tlv);
	}

	/**
	 * Encodes individual TLV objects into string encoded TLV objects.
	 *
	 * @param data List of individual TLV objects.
	 * @return The string encoded TLV objects.
	 */
	public static String encodeTlv(Hashtable<String, String> data) {
		Logger.log("[BBDeviceController] [encodeTlv] data : " + data);
		return BluetoothTransport.encodeTlv(data);
	}

	/**
	 * Enables or disables the outputting of debug logs to logcat.
	 *
	 * @param isEnabled enable or disable debug logs.
	 */
	public static void setDebugLogEnabled(boolean isEnabled) {
		Logger.log("[BBDeviceController] [setDebugLogEnabled] isEnabled : " + isEnabled);

		Logger.setEnabled(isEnabled, instance);
	}

	/**
	 * Check whether the outputting of debug logs to logcat is enabled.
	 *
	 * @return whether debug logs is enabled.
	 */
	public static boolean isDebugLogEnabled() {
		boolean result = Logger.isEnabled();
		Logger.log("[BBDeviceController] [isDebugLogEnabled] result : " + result);

		return result;
	}

	/**
	 * Runtime location permission exists only from API 23; either coarse or fine location is
	 * enough.
	 */
	protected boolean hasLocationPermission() {
		// Android 6
		if (Build.VERSION.SDK_INT < 23) {
			return true;
		} else {
			if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
			        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Both Bluetooth permissions must be granted.
	 */
	protected boolean hasBluetoothPermission() {
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED &&
		        ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED) {
			return true;
		} else {
			return false;
		}
	}

	protected boolean hasAudioPermission() {
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Below API 21 the custom permission is not checked.
	 */
	protected boolean hasDevicePermission() {
		// Android 5
		if (Build.VERSION.SDK_INT < 21) {
			return true;
		} else {
			if (ContextCompat.checkSelfPermission(context, "android.permission.BBPOS") == PackageManager.PERMISSION_GRANTED) {
				return true;
			} else {
				return false;
			}
		}
	}

    /**
     * Only logs; no listener method is called.
     */
    protected void notifyAdviceProcess(String tlv) {
        Logger.log("[BBDeviceController] [onRequestAdviceProcess] resultTable : " + tlv);
    }

    protected void notifyFinalConfirm() {
        Logger.log("[BBDeviceController] [onRequestFinalConfirm]");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestFinalConfirm();
            }
        });
    }

    protected void notifyVerifyId(String tlv){
        Logger.log("[BBDeviceController] [onRequestVerifyID] tlv : " + tlv);
    }

    protected void notifyWaitingForCard(final CheckCardMode checkCardMode) {
        Logger.log("[BBDeviceController] [onWaitingForCard] checkCardMode : " + checkCardMode);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onWaitingForCard(checkCardMode);
            }
        });
    }

    protected void notifyPrintData(final int index, final boolean isReprint) {
        Logger.log("[BBDeviceController] [onRequestPrintData] index : " + index + ", isReprint : " + isReprint);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestPrintData(index, isReprint);
            }
        });
    }

    protected void notifyBatteryLow(final BatteryStatus batteryStatus) {
        Logger.log("[BBDeviceController] [onBatteryLow] batteryStatus : " + batteryStatus);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBatteryLow(batteryStatus);
            }
        });
    }

    protected void notifyBtV2DeviceNotFound() {
        Logger.log("[BBDeviceController] [onBTv2DeviceNotFound]");
    }

    protected void notifyNoAudioDeviceDetected() {
        Logger.log("[BBDeviceController] [onNoAudioDeviceDetected]");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onNoAudioDeviceDetected();
            }
        });
    }

    protected void notifyDeviceHere(boolean isDeviceHere) {
        Logger.log("[BBDeviceController] [onDeviceHere]");
        final boolean isHere = isDeviceHere;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDeviceHere(isHere);
            }
        });
    }

    protected void notifyAudioDevicePlugged() {
        Logger.log("[BBDeviceController] [onAudioDevicePlugged]");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAudioDevicePlugged();
            }
        });
    }

    protected void notifyAudioDeviceUnplugged() {
        Logger.log("[BBDeviceController] [onAudioDeviceUnplugged]");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAudioDeviceUnplugged();
            }
        });
    }

    /**
     * Notifies that the session has been initialized.
     */
    protected void notifySessionInitialized() {
        Logger.log("[BBDeviceController] [onSessionInitialized]");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSessionInitialized();
            }
        });
    }

    /**
     * Notifies that there is a session error.
     *
     * @param errorState   session error state, one of the SessionError values
     * @param errorMessage detailed error message describing the error
     */
    protected void notifySessionError(final SessionError errorState, final String errorMessage) {
        // In OTA mode, each of the four session errors is also forwarded to the OTA controller
        // with a text message. The listener is told in every case, after that forwarding has been
        // posted.
        Logger.log("[BBDeviceController] [onSessionError] sessionError : " + errorState + ", errorMessage : " + errorMessage);
        if (isOtaMode) {
            if (errorState == SessionError.SESSION_NOT_INITIALIZED) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Session not initialized");
                        } catch (Throwable ex) {
                        }
                    }
                });
            } else if (errorState == SessionError.FIRMWARE_NOT_SUPPORTED) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Fimware not supported");
                        } catch (Throwable ex) {
                        }
                    }
                });
            } else if (errorState == SessionError.INVALID_SESSION) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Invalid session");
                        } catch (Throwable ex) {
                        }
                    }
                });
            } else if (errorState == SessionError.INVALID_VENDOR_TOKEN) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Invalid Vendor Token");
                        } catch (Throwable ex) {
                        }
                    }
                });
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSessionError(errorState, errorMessage);
            }
        });
    }

    /**
     * In OTA mode, several errors are also forwarded to the OTA controller, each in its own posted
     * Runnable that swallows any failure.
     */
    protected void notifyError(final Error error, final String msg) {
        Logger.log("[BBDeviceController] [onError] errorState : " + error + ", errorMessage : " + msg);
        if (isOtaMode) {
            if (error == Error.COMM_ERROR) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Communication error");
                        } catch (Throwable ex) {
                        }
                    }
                });
            }

            if (error == Error.CRC_ERROR) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "CRC error");
                        } catch (Throwable ex) {
                        }
                    }
                });
            }

            if (error == Error.DEVICE_BUSY) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Device busy");
                        } catch (Throwable ex) {
                        }
                    }
                });
            }

            if (error == Error.INPUT_INVALID) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Input invalid");
                        } catch (Throwable ex) {
                        }
                    }
                });
            }

            if (error == Error.UNKNOWN) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Unknown");
                        } catch (Throwable ex) {
                        }
                    }
                });
            }

            if (error == Error.CMD_NOT_AVAILABLE) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Device cannot support OTA");
                        } catch (Throwable ex) {
                        }
                    }
                });
            }

            if (error == Error.TIMEOUT) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Device timeout");
                        } catch (Throwable ex) {
                        }
                    }
                });
            }
        }

        // These connection-related errors reset connectionState to IDLE, which also lifts
        // stopUsb's CONNECTING refusal.
        if (error == Error.USB_DEVICE_NOT_FOUND ||
                error == Error.USB_DEVICE_PERMISSION_DENIED ||
                error == Error.USB_NOT_SUPPORTED ||
                error == Error.BLUETOOTH_PERMISSION_DENIED ||
                error == Error.BTV4_NOT_SUPPORTED ||
                error == Error.FAIL_TO_START_AUDIO ||
                error == Error.FAIL_TO_START_BT ||
                error == Error.FAIL_TO_START_SERIAL)
            setConnectionState(ConnectionState.IDLE);

        // The listener call is posted last, so on the main looper it runs after any OTA forwarding
        // queued above.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(error, msg);
            }
        });
    }

    protected void notifyAudioAutoConfigProgressUpdate(final double percentage) {
        Logger.log("[BBDeviceController] [onAudioAutoConfigProgressUpdate] percentage : " + percentage);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAudioAutoConfigProgressUpdate(percentage);
            }
        });
    }

    protected void notifyAudioAutoConfigCompleted(final boolean isDefaultSettings, final String mccStatus) {
        Logger.log("[BBDeviceController] [onAudioAutoConfigCompleted] isDefaultSettings : " + isDefaultSettings + ", autoConfigSettings : " + mccStatus);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAudioAutoConfigCompleted(isDefaultSettings, mccStatus);
            }
        });
    }

    protected void notifyAudioAutoConfigError(final AudioAutoConfigError autoConfigError) {
        Logger.log("[BBDeviceController] [onAudioAutoConfigError] autoConfigError : " + autoConfigError);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAudioAutoConfigError(autoConfigError);
            }
        });
    }

    protected void notifyBatchDataDetected() {
        Logger.log("[BBDeviceController] [onBatchDataDetected]");
    }

    protected void notifyOnlineProcessDataDetected() {
        Logger.log("[BBDeviceController] [onOnlineProcessDataDetected]");
    }

    protected void notifyPowerDown() {
        Logger.log("[BBDeviceController] [onPowerDown]");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPowerDown();
            }
        });
    }

    protected void notifyPowerButtonPressed() {
        Logger.log("[BBDeviceController] [onPowerButtonPressed]");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPowerButtonPressed();
            }
        });
    }

    protected void notifyDeviceReset() {
        Logger.log("[BBDeviceController] [onDeviceReset]");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDeviceReset();
            }
        });
    }

    protected void notifyEnterStandbyMode() {
        Logger.log("[BBDeviceController] [onEnterStandbyMode]");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onEnterStandbyMode();
            }
        });
    }

    protected void notifyRequestDisconnect() {
        Logger.log("[BBDeviceController] [onRequestDisconnect]");

        // Immediately disconnect through the active connection mode
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The mode is read when the Runnable runs, and the matching public stop method
                // applies its own permission and state checks.
                if (getConnectionModeInternal() == ConnectionModeInternal.BLUETOOTH_2) {
                    disconnectBT();
                } else if (getConnectionModeInternal() == ConnectionModeInternal.BLUETOOTH_4) {
                    disconnectBT();
                } else if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
                    stopAudio();
                } else if (getConnectionModeInternal() == ConnectionModeInternal.SERIAL) {
                    stopSerial();
                } else if (getConnectionModeInternal() == ConnectionModeInternal.USB) {
                    stopUsb();
                }
            }
        });
    }

    protected void notifyNfcDataExchangeResult(final boolean isSuccess, final Hashtable<String, String> mccStatus){
        Logger.log("[BBDeviceController] [onReturnNfcDataExchangeResult] isSuccess : " + isSuccess + ", " + mccStatus);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnNfcDataExchangeResult(isSuccess, mccStatus);
            }
        });
    }

    protected void notifyNfcDetectCardResult(final NfcDetectCardResult nfcDetectCardResult, final Hashtable<String, Object> mccStatus) {
        Logger.log("[BBDeviceController] [onReturnNfcDetectCardResult] nfcDetectCardResult : " + nfcDetectCardResult + ", data : " + mccStatus);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnNfcDetectCardResult(nfcDetectCardResult, mccStatus);
            }
        });
    }

    protected void notifyControlLedResult(final boolean isSuccess, final String errorMsg) {
        Logger.log("[BBDeviceController] [onReturnControlLEDResult] isSuccess : " + isSuccess + ", errorMessage : " + errorMsg);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnControlLEDResult(isSuccess, errorMsg);
            }
        });
    }

    public void onReturnVasResult(final VASResult vasResult, final Hashtable<String, Object> mccStatus) {
        Logger.log("[BBDeviceController] [onReturnVasResult] result : " + vasResult + ", data : " + mccStatus);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnVasResult(vasResult, mccStatus);
            }
        });
    }

    protected void notifyRequestStartEmv() {
        Logger.log("[BBDeviceController] [onRequestStartEmv]");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestStartEmv();
            }
        });
    }

    protected void notifyReversalDataDetected() {
        Logger.log("[BBDeviceController] [onReversalDataDetected]");
    }

    protected void notifyRequestPinEntry() {
        Logger.log("[BBDeviceController] [onRequestPinEntry]");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestPinEntry(PinEntrySource.PHONE);
            }
        });
    }

    protected void notifyBarcodeReaderConnected() {
        Logger.log("[BBDeviceController] [onBarcodeReaderConnected]");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBarcodeReaderConnected();
            }
        });
    }

    protected void notifyBarcodeReaderDisconnected() {
        Logger.log("[BBDeviceController] [onBarcodeReaderDisconnected]");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBarcodeReaderDisconnected();
            }
        });
    }


    protected void notifyBarcode(final String barcode) {
        Logger.log("[BBDeviceController] [onReturnBarcode] barcode : " + barcode);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnBarcode(barcode);
            }
        });
    }

    protected void notifyEmpty(String str) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    /**
     * Gets BBDeviceController instance.
     *
     * @param context  application context
     * @param listener device listener to listen to events from BBDeviceController
     * @return BBDeviceController instance
     */
    public static BBDeviceController getInstance(Context context, BBDeviceControllerListener listener) {
        Logger.log("[BBDeviceController] [getInstance] context : " + context + ", listener : " + listener);

        // A listener is required on every call; a context is needed only on the first call, which
        // builds the instance.
        if (listener == null) {
            throw new IllegalArgumentException("BBDeviceControllerListener cannot be null");
        }
        if (instance == null) {
            if (context == null) {
                throw new IllegalArgumentException("Context cannot be null");
            } else {
                instance = new BBDeviceController(context, listener);
            }
        } else {
            // A later call only replaces the shared listener and keeps the existing context.
            BBDeviceController.listener = listener;
        }

        // Rebuilds the audio adapter and device manager after releaseBBDeviceController, using the
        // context passed to this call.
        if (audioListener == null) {
            audioListener = new ControllerAdapter(instance);
        }
        if (audioDevice == null) {
            audioDevice = AudioDeviceManager.getInstance(context, audioListener);
        }

        return instance;
    }

    public void releaseBBDeviceController() {
        Logger.log("[BBDeviceController] [releaseBBDeviceController]");

        // Closes the transport, releases or stops the audio device, and returns to NONE. The
        // singleton itself is kept, so a later getInstance reuses it and rebuilds the audio
        // objects.
        if (btV2Controller != null) {
            closeConnection();
        }
        if (audioDevice != null) {
            if (audioDevice instanceof AudioDeviceManager) {
                audioDevice.release();

            } else {
                audioDevice.stop();
            }
            audioDevice = null;
        }
        audioListener = null;
        setConnectionMode(ConnectionModeInternal.NONE);
    }

    /**
     * Gets device information.
     */
    public void getDeviceInfo() {
        Logger.log("[BBDeviceController] [getDeviceInfo]");

        if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
            audioDevice.getDeviceInfo();
        } else if (bluetoothV2Active) {
            btV2Controller.getDeviceInfo();
        } else {
            if (connectionMode == ConnectionModeInternal.AUDIO && audioHelper.isDevicePlugged() == false) {
                notifyNoAudioDeviceDetected();
                return;
            }

            connectionManager.resetState();
            // Clears commandPending so the reply goes to the app listener rather than the OTA
            // controller; the frame is command 8 carrying only the header.
            commandPending = false;
            Request request = new CommandMessage((byte) 8, new byte[]{ commandHeader });
            sendMessage(request);
        }
    }

    protected void getKsn() {
        Logger.log("[BBDeviceController] [getKsn]");

        if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
            audioDevice.getKsn();
        } else if (bluetoothV2Active) {
            btV2Controller.getKsn();
        } else {
            notifyError(Error.CMD_NOT_AVAILABLE, "");
        }
    }


    /***************************************************************************************************** callback */

    protected void notifyDeviceInfo(final Hashtable<String, String> deviceInfoTable) {

        Logger.debug("[BBDeviceController] [onReturnDeviceInfo] deviceInfoTable : " + deviceInfoTable);

        // When internalFunction4 made the request, the table gains an isNewProtocol entry and goes
        // to the OTA controller; any failure there becomes an UNKNOWN error.
        if (commandPending) {
            try {
                deviceInfoTable.put("isNewProtocol", bluetoothV2Active + "");
                BBDeviceOTAController.getInstance(null, null).internalFunction2(deviceInfoTable);
            } catch (Throwable e) {
                notifyError(Error.UNKNOWN, "");
            }
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onReturnDeviceInfo(deviceInfoTable);
                }
            });
        }

    }

    protected void notifyEmvTransactionLog(String[] transactionLogs) {

        Logger.debug("[BBDeviceController] [onReturnEmvTransactionLog] transactionLogs : " + transactionLogs);
    }

    protected void notifyEmvLoadLog(String[] loadLogs) {

        Logger.debug("[BBDeviceController] [onReturnEmvLoadLog] loadLogs : " + loadLogs);


    }

    protected void notifyTransactionResult(final TransactionResult transResult, final Hashtable<String, String> data) {

        Logger.debug("[BBDeviceController] [onReturnTransactionResult] transResult : " + transResult);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnTransactionResult(transResult);
            }
        });
    }

    protected void notifyBatchData(final String tlv) {

        Logger.debug("[BBDeviceController] [onReturnBatchData]");

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnBatchData(tlv);
            }
        });
    }

    protected void notifyReversalData(final String tlv) {

        Logger.debug("[BBDeviceController] [onReturnReversalData]");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnReversalData(tlv);
            }
        });

    }

    protected void notifyAmountConfirmResult(final boolean isConfirmed) {

        Logger.debug("[BBDeviceController] [onReturnAmountConfirmResult] isConfirmed : " + isConfirmed);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Sleeps 100 ms on the main thread before the callback runs.
                try {
                    java.lang.Thread.sleep(100);
                } catch (Exception ex) {
                }
                listener.onReturnAmountConfirmResult(isConfirmed);
            }
        });
    }

    protected void notifyPinEntryResult(final PinEntryResult pinEntryResult, final Hashtable<String, String> data) {

        Logger.debug("[BBDeviceController] [onReturnPinEntryResult] pinEntryResult : " + pinEntryResult);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnPinEntryResult(pinEntryResult, data);
            }
        });

    }

    protected void notifyPhoneNumber(final PhoneEntryResult phoneEntryResult, final String phoneNumber) {

        Logger.debug("[BBDeviceController] [onReturnPhoneNumber] phoneEntryResult : " + phoneEntryResult + ", phoneNumber : " + phoneNumber);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnPhoneNumber(phoneEntryResult, phoneNumber);
            }
        });

    }

    protected void notifyEmvCardBalance(final boolean isSuccess, final String tlv) {

        Logger.debug("[BBDeviceController] [onReturnEmvCardBalance] isSuccess : " + isSuccess);

    }

    protected void notifyEmvCardDataResult(final boolean isSuccess, final String tlv) {

        Logger.debug("[BBDeviceController] [onReturnEmvCardDataResult] isSuccess : " + isSuccess);
        // One device reply answers both getEmvCardData and getEmvCardNumber, since both send
        // command 44. isEmvCardNumberRequested, as last set by either method, decides which
        // callback fires.
        if (!isEmvCardNumberRequested) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onReturnEmvCardDataResult(isSuccess, tlv);
                }
            });
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!isSuccess) {
                        listener.onReturnEmvCardNumber(false, "");
                    } else {
                        // The masked PAN is read from the decoded TLV. Every f or F becomes X and
                        // trailing X characters are removed. Example: "1234FFFF5678FF" becomes
                        // "1234XXXX5678XX" and then "1234XXXX5678". A missing entry is reported as
                        // failure with an empty number.
                        String cardNumber = decodeTlv(tlv).get("maskedPAN");

                        if (cardNumber == null) {
                            listener.onReturnEmvCardNumber(false, "");
                        } else {
                            cardNumber = cardNumber.replaceAll("f", "X").replaceAll("F", "X");
                            while (cardNumber.endsWith("X")) {
                                cardNumber = cardNumber.substring(0, cardNumber.length() - 1);
                            }
                            listener.onReturnEmvCardNumber(true, cardNumber);
                        }
                    }
                }
            });
        }


    }

    protected void notifyEmvCardNumber(final boolean isSuccess, final String cardNumber) {

        Logger.debug("[BBDeviceController] [onReturnEmvCardNumber] isSuccess : " + isSuccess);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnEmvCardNumber(isSuccess, cardNumber);
            }
        });

    }

    protected void notifyCapkList(final List<CAPK> capkList) {

        Logger.debug("[BBDeviceController] [onReturnCAPKList] capkList : " + capkList);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnCAPKList(capkList);
            }
        });

    }

    protected void notifyCapkDetail(final CAPK capk) {

        Logger.debug("[BBDeviceController] [onReturnCAPKDetail] capk : " + capk);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnCAPKDetail(capk);
            }
        });
    }

    protected void notifyCapkLocation(final String location) {

        Logger.debug("[BBDeviceController] [onReturnCAPKLocation] location : " + location);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnCAPKLocation(location);
            }
        });
    }

    protected void notifyUpdateCapkResult(final boolean isSuccess) {

        Logger.debug("[BBDeviceController] [onReturnUpdateCAPKResult] isSuccess : " + isSuccess);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnUpdateCAPKResult(isSuccess);
            }
        });

    }

    protected void notifyEmvReportList(final Hashtable<String, String> data) {

        Logger.debug("[BBDeviceController] [onReturnEmvReportList] data : " + data);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnEmvReportList(data);
            }
        });

    }

    protected void notifyEmvReport(final String tlv) {

        Logger.debug("[BBDeviceController] [onReturnEmvReport]");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnEmvReport(tlv);
            }
        });

    }

    protected void notifyMagStripeCardNumber(final CheckCardResult checkCardResult, final String cardNumber) {

        Logger.debug("[BBDeviceController] [onReturnMagStripeCardNumber] checkCardResult : " + checkCardResult);

    }


    public void onReturnEncryptPinResult(final boolean isSuccess, final Hashtable<String, String> data) {

        Logger.debug("[BBDeviceController] [onReturnEncryptPinResult] isSuccess : " + isSuccess);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnEncryptPinResult(isSuccess, data);
            }
        });


    }

    protected void notifyEncryptDataResult(final boolean isSuccess, final Hashtable<String, String> data) {

        Logger.debug("[BBDeviceController] [onReturnEncryptDataResult] isSuccess : " + isSuccess);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnEncryptDataResult(isSuccess, data);
            }
        });

    }

    protected void notifyInjectSessionKeyResult(final boolean isSuccess,
                                                final Hashtable<String, String> data) {

        Logger.debug("[BBDeviceController] [onReturnInjectSessionKeyResult] isSuccess : " + isSuccess);

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnInjectSessionKeyResult(isSuccess, data);
            }
        });


    }

    protected void notifyViposBatchExchangeApduResult(final Hashtable<Integer, String> data) {

        Logger.debug("[BBDeviceController] [onReturnViposBatchExchangeApduResult]");
    }

    protected void notifyViposExchangeApduResult(final String apdu) {

        Logger.debug("[BBDeviceController] [onReturnViposExchangeApduResult]");
    }

    protected void notifyPowerOnIccResult(final boolean isSuccess, final String ksn, final String atr, final int atrLength) {

        Logger.debug("[BBDeviceController] [onReturnPowerOnIccResult] isSuccess : " + isSuccess + ", ksn : " + ksn + ", atr : " + atr + ", atrLength : " + atrLength);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnPowerOnIccResult(isSuccess, ksn, atr, atrLength);
            }
        });
    }

    protected void notifyPowerOffIccResult(final boolean isSuccess) {

        Logger.debug("[BBDeviceController] [onReturnPowerOffIccResult] isSuccess : " + isSuccess);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnPowerOffIccResult(isSuccess);
            }
        });

    }

    protected void notifyApduResult(final boolean isSuccess, final Hashtable<String, Object> data) {

        Logger.debug("[BBDeviceController] [onReturnApduResult] isSuccess : " + isSuccess);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnApduResult(isSuccess, data);
            }
        });

    }

    protected void notifyPrintResult(final PrintResult printResult) {

        Logger.debug("[BBDeviceController] [onReturnPrintResult] printResult : " + printResult);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnPrintResult(printResult);
            }
        });

    }

    protected void notifyAmount(final Hashtable<String, String> data) {

        Logger.debug("[BBDeviceController] [onReturnAmount] data : " + data);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnAmount(data);
            }
        });

    }

    protected void notifyUpdateAidResult(final Hashtable<String, TerminalSettingStatus> data) {

        Logger.debug("[BBDeviceController] [onReturnUpdateAIDResult] data : " + data);

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnUpdateAIDResult(data);
            }
        });
    }

    protected void notifyUpdateGprsSettingsResult(final boolean isSuccess, final Hashtable<String, TerminalSettingStatus> data) {

        Logger.debug("[BBDeviceController] [onReturnUpdateGprsSettingsResult] isSuccess : " + isSuccess + ", data : " + data);

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnUpdateGprsSettingsResult(isSuccess, data);
            }
        });


    }

    protected void notifyUpdateTerminalSettingResult(final TerminalSettingStatus terminalSettingStatus) {

        Logger.debug("[BBDeviceController] [onReturnUpdateTerminalSettingResult] terminalSettingStatus : " + terminalSettingStatus);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnUpdateTerminalSettingResult(terminalSettingStatus);
            }
        });

    }

    protected void notifyUpdateWiFiSettingsResult(final boolean isSuccess, final Hashtable<String, TerminalSettingStatus> data) {

        Logger.debug("[BBDeviceController] [onReturnUpdateWiFiSettingsResult] isSuccess : " + isSuccess + ", data : " + data);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnUpdateWiFiSettingsResult(isSuccess, data);
            }
        });

    }

    protected void notifyReadAidResult(final Hashtable<String, Object> data) {

        Logger.debug("[BBDeviceController] [onReturnReadAIDResult] data : " + data);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnReadAIDResult(data);
            }
        });
    }

    protected void notifyReadGprsSettingsResult(final boolean isSuccess, final Hashtable<String, Object> data) {

        Logger.debug("[BBDeviceController] [onReturnReadGprsSettingsResult] isSuccess : " + isSuccess + ", data : " + data);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnReadGprsSettingsResult(isSuccess, data);
            }
        });

    }

    protected void notifyReadTerminalSettingResult(final TerminalSettingStatus terminalSettingStatus, final String value) {

        Logger.debug("[BBDeviceController] [onReturnReadTerminalSettingResult] terminalSettingStatus : " + terminalSettingStatus + ", value : " + value);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnReadTerminalSettingResult(terminalSettingStatus, value);
            }
        });
    }

    protected void notifyReadWiFiSettingsResult(final boolean isSuccess, final Hashtable<String, Object> data) {

        Logger.debug("[BBDeviceController] [onReturnReadWiFiSettingsResult] isSuccess : " + isSuccess + ", data : " + data);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnReadWiFiSettingsResult(isSuccess, data);
            }
        });

    }

    protected void notifyEnableAccountSelectionResult(final boolean isSuccess) {

        Logger.debug("[BBDeviceController] [onReturnEnableAccountSelectionResult] isSuccess : " + isSuccess);

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnEnableAccountSelectionResult(isSuccess);
            }
        });

    }

    protected void notifyDisableAccountSelectionResult(final boolean isSuccess) {

        Logger.debug("[BBDeviceController] [onReturnDisableAccountSelectionResult] isSuccess : " + isSuccess);

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnDisableAccountSelectionResult(isSuccess);
            }
        });
    }

    protected void notifyAccountSelectionResult(final AccountSelectionResult AccountSelectionResult, final int selectedAccountType) {

        Logger.debug("[BBDeviceController] [onReturnAccountSelectionResult] AccountSelectionResult : " + AccountSelectionResult + ", selectedAccountType : " + selectedAccountType);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnAccountSelectionResult(AccountSelectionResult, selectedAccountType);
            }
        });
    }

    protected void notifyEnableInputAmountResult(final boolean isSuccess) {

        Logger.debug("[BBDeviceController] [onReturnEnableInputAmountResult] isSuccess : " + isSuccess);

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnEnableInputAmountResult(isSuccess);
            }
        });
    }

    protected void notifyDisableInputAmountResult(final boolean isSuccess) {

        Logger.debug("[BBDeviceController] [onReturnDisableInputAmountResult] isSuccess : " + isSuccess);

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnDisableInputAmountResult(isSuccess);
            }
        });
    }

    protected void notifyPrintDataCancelled() {

        Logger.debug("[BBDeviceController] [onPrintDataCancelled]");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPrintDataCancelled();
            }
        });
    }

    protected void notifyPrintDataEnd() {

        Logger.debug("[BBDeviceController] [onPrintDataEnd]");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPrintDataEnd();
            }
        });
    }


    protected void notifyKeyExchangeResult(final boolean isSuccess,
                                           final Hashtable<String, String> data) {

        Logger.debug("[BBDeviceController] [onReturnKeyExchangeResult] isSuccess : " + isSuccess);

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Only listeners that also implement KeyManagementListener receive this result;
                // any other listener gets nothing.
                if (listener instanceof KeyManagement.KeyManagementListener) {
                    ((KeyManagement.KeyManagementListener)listener).onReturnKeyExchangeResult(isSuccess, data);
                }
            }
        });

    }

    protected void notifyPanConfirmRequest() {

        Logger.debug("[BBDeviceController] [onRequestPanConfirm]");
    }

    protected void notifyPanConfirmResult(final boolean isSuccess) {

        Logger.debug("[BBDeviceController] [onReturnPanConfirmResult]");
    }

    protected void notifyInjectMasterKeyResult(final boolean isSuccess,
                                               final Hashtable<String, String> data) {

        Logger.debug("[BBDeviceController] [onReturnInjectMasterKeyResult] isSuccess : " + isSuccess);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener instanceof KeyManagement.KeyManagementListener) {
                    ((KeyManagement.KeyManagementListener)listener).onReturnInjectMasterKeyResult(isSuccess, data);
                }
            }
        });
    }

    protected void notifyIntegrityCheckResult(final boolean isSuccess) {

        Logger.debug("[BBDeviceController] [onReturnIntegrityCheckResult] isSuccess : " + isSuccess);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener instanceof KeyManagement.KeyManagementListener) {
                    ((KeyManagement.KeyManagementListener)listener).onReturnIntegrityCheckResult(isSuccess);
                }
            }
        });

    }

    protected void notifyDisableInjectMasterKey(final boolean isSuccess) {

        Logger.debug("[BBDeviceController] [onReturnDisableInjectMasterKey] isSuccess : " + isSuccess);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {

            }
        });

    }




    protected void notifySetAmountRequest() {

        Logger.debug("[BBDeviceController] [onRequestSetAmount]");
        // If setAmount already stored a type, the stored transaction is sent now. Otherwise
        // amountPending is set and the app is asked, and the next valid setAmount sends the
        // transaction directly.
        if (transactionType != null) {
            sendTransactionRequest();
        } else {
            amountPending = true;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onRequestSetAmount();
                }
            });
        }
    }

    protected void notifySelectApplication(final ArrayList<String> appList) {

        Logger.debug("[BBDeviceController] [onRequestSelectApplication] appList : " + appList);
        // Records the list size so that selectApplication can reject indices outside the list.
        activeSlot = appList.size();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestSelectApplication(appList);
            }
        });
    }

    protected void notifyPinEntryRequest(final PinEntrySource pinEntrySource) {

        Logger.debug("[BBDeviceController] [onRequestPinEntry] pinEntrySource : " + pinEntrySource);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestPinEntry(pinEntrySource);
            }
        });
    }

    protected void notifyServerConnectivityCheck() {

        Logger.debug("[sendServerConnectivity] [onRequestCheckServerConnectivity]");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Answered automatically with connected set to true; the app is never asked.
                sendServerConnectivity(true);
            }
        });

    }

    protected void notifyOnlineProcess(final String tlv) {

        Logger.debug("[BBDeviceController] [onRequestOnlineProcess]");

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestOnlineProcess(tlv);
            }
        });
    }

    protected void notifyTerminalTimeRequest() {

        Logger.debug("[BBDeviceController] [onRequestTerminalTime]");

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestTerminalTime();
            }
        });
    }

    protected void notifyDisplayText(final DisplayText displayText) {

        Logger.debug("[BBDeviceController] [onRequestDisplayText] displayText : " + displayText);

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestDisplayText(displayText);
            }
        });
    }

    protected void notifyDisplayAsterisk(final int numofAsterisk) {

        Logger.debug("[BBDeviceController] [onRequestDisplayAsterisk] numofAsterisk : " + numofAsterisk);

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestDisplayAsterisk(numofAsterisk);
            }
        });
    }

    protected void notifyDisplayLedIndicator(final ContactlessStatus status) {
        Logger.debug("[BBDeviceController] [onRequestDisplayLEDIndicator] status : " + status);

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestDisplayLEDIndicator(status);
            }
        });
    }

    protected void notifyProduceAudioTone(final ContactlessStatusTone tone) {
        Logger.debug("[BBDeviceController] [onRequestProduceAudioTone] tone : " + tone);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestProduceAudioTone(tone);
            }
        });
    }

    protected void notifyClearDisplay() {

        Logger.debug("[BBDeviceController] [onRequestClearDisplay]");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestClearDisplay();
            }
        });
    }

    protected void notifyReferProcess(final String s) {

        Logger.debug("[BBDeviceController] [onRequestReferProcess]");

    }

	public boolean setAmount(String amount, String cashbackAmount,
							 String currencyCode, TransactionType transactionType,
							 CurrencyCharacter[] currencyCharacters) {
		Logger.debug("[BBDeviceController] [setAmount] amount : " + amount
						+ ", cashbackAmount : " + cashbackAmount + ", currencyCode : " + currencyCode + ", transactionType : " + transactionType + ", currencyCharacters : " + currencyCharacters);
		// The audio and transport paths only convert the type and hand the values over. Validation
		// and storage happen only on the frame path below.
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			return audioDevice
					.setAmount(
							amount,
							cashbackAmount,
							currencyCode,
							AudioParamConverter
									.toInternalTransactionType(transactionType));
		} else if (bluetoothV2Active) {
			Hashtable<String, Object> data = new Hashtable<String, Object>();
			data.put("amount", amount);
			data.put("cashbackAmount", cashbackAmount);
			data.put("currencyCode", currencyCode);
			BluetoothTransport.TransactionTypeCode transactionTypeCode = BluetoothUtils.encodeTransactionType(transactionType);
			// A type with no transport code is rejected before anything is sent.
			if (transactionTypeCode == null) {
				notifyError(Error.INPUT_INVALID, "");
				return false;
			}
			data.put("transactionType", transactionTypeCode);
			if (currencyCharacters != null) {
				data.put("currencyCharacters", BluetoothUtils.encodeCurrencyCharacters(currencyCharacters));
			}
			return btV2Controller.setAmount(data);
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioHelper.isDevicePlugged()) {
				notifyNoAudioDeviceDetected();
				return true;
			}

			// A null or empty amount counts as 0, and a comma is accepted as the decimal
			// separator.
			if (amount == null || amount.equals("")) {
				amount = "0";
			}
			if (cashbackAmount == null || cashbackAmount.equals("")) {
				cashbackAmount = "0";
			}
			amount = amount.replaceAll(",", ".");
			cashbackAmount = cashbackAmount.replaceAll(",", ".");

			// pad the currency code to four digits
			while (currencyCode.length() < 4) {
				currencyCode = "0" + currencyCode;
			}
			// The padded code must decode to exactly two bytes through ByteUtils.toBytes. Anything
			// else, or an exception, is reported as INPUT_INVALID. Example: "392" is padded to
			// "0392" before this check.
			try {
				byte[] temp = ByteUtils.toBytes(currencyCode);
				if (temp.length != 2) {
					notifyError(Error.INPUT_INVALID, "");
					return false;
				}
			} catch (Exception e) {
				notifyError(Error.INPUT_INVALID, "");
				return false;
			}

			if (transactionType == null) {
				notifyError(Error.INPUT_INVALID, "");
				return false;
			}

			// The code must be in currencyDigits, and its decimal count shapes the pattern below.
			// Currency characters, when supplied, must number from 1 to 3.
			if (currencyDigits.containsKey(currencyCode)) {
				int digits = currencyDigits.get(currencyCode);
				if (currencyCharacters != null
						&& (currencyCharacters.length < 1 || currencyCharacters.length > 3)) {
					notifyError(Error.INPUT_INVALID, "");
					return false;
				}

				// at most 12 digits in total, with the currency's number of decimals
				String validateAmountString = "\\d{1," + (12 - digits) + "}";
				// Example: 2 decimals give \d{1,10}(\.\d{1,2})?, so "1234.56" passes and
				// "1234.567" fails with INPUT_INVALID_FORMAT. 0 decimals give \d{1,12}, so any
				// amount containing a dot fails.
				if (digits > 0) {
					validateAmountString += "(\\.\\d{1," + digits + "})?";
				}

				if (!Pattern.matches(validateAmountString, amount)) {
					notifyError(Error.INPUT_INVALID_FORMAT, "");
					return false;
				} else {
					double temp = Double.parseDouble(amount);

					if (!Pattern.matches(validateAmountString, cashbackAmount)) {
						notifyError(Error.INPUT_INVALID_FORMAT, "");
						return false;
					} else {
						double temp1 = Double.parseDouble(cashbackAmount);
						// Goods, services, transfer, payment and refund require a positive amount
						// and no cashback. Cashback requires a positive cashback amount. Inquiry,
						// void and reversal skip both checks.
						if (transactionType == TransactionType.GOODS
								|| transactionType == TransactionType.SERVICES
								|| transactionType == TransactionType.TRANSFER
								|| transactionType == TransactionType.PAYMENT
								|| transactionType == TransactionType.REFUND) {
							if (temp <= 0) {
								notifyError(Error.INPUT_INVALID, "");
								return false;
							} else if (temp1 > 0) {
								notifyError(Error.CASHBACK_NOT_SUPPORTED, "");
								return false;
							}
						} else if (transactionType == TransactionType.CASHBACK) {
							if (temp1 <= 0) {
								notifyError(Error.INPUT_INVALID, "");
								return false;
							}
						}

						// Zero values are stored as "0"; these statics are what
						// sendTransactionRequest reads.
						BBDeviceController.amount = (temp == 0) ? "0" : amount;
						BBDeviceController.amountText = (temp1 == 0) ? "0" : cashbackAmount;
						BBDeviceController.otherAmountText = currencyCode;
						BBDeviceController.transactionType = transactionType;
						BBDeviceController.currencyCharacters = currencyCharacters;

						// If the device has already asked for the amount, the transaction is sent
						// now. Otherwise command 124 is sent, and the device's later request
						// reaches sendTransactionRequest through notifySetAmountRequest.
						if (amountPending) {
							sendTransactionRequest();
						} else {
							connectionManager.resetState();
							if (!sendMessage((Request) new CommandMessage((byte) 124, new byte[]{commandHeader}))) {
								notifyError(Error.DEVICE_BUSY, "");
							}
						}
						// true means the input was accepted and queued, not that the device
						// accepted the transaction.
						return true;
					}
				}
			} else {
				notifyError(Error.INPUT_INVALID, "");
				return false;
			}
		}
	}

	/**
	 * This method cancels the amount entry on the device and clears the
	 * stored amount.
	 */
	public void cancelSetAmount() {
		Logger.debug("[BBDeviceController] [cancelSetAmount]");
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioDevice.cancelSetAmount();
		} else if (bluetoothV2Active) {
			btV2Controller.cancelSetAmount();
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioHelper.isDevicePlugged()) {
				notifyNoAudioDeviceDetected();
				return;
			}

			// Clears the pending request and the stored values, then sends command 4 with the
			// single byte 0xF4 instead of amount data.
			amountPending = false;
			amount = "0";
			amountText = "0";
			otherAmountText = "";
			transactionType = null;
			boolean isSent = sendMessage((Request) new CommandMessage((byte) 4, new byte[]{(byte) 0xF4}));

			if (!isSent) {
				notifyError(Error.DEVICE_BUSY, "");
			}
		}
	}

	/**
	 * Samples
	 *
	 * // sample 1: this example will set check card mode as SWIPE_OR_INSERT, which means check magstripe or ICC card (default)
	 * Hashtable<String, Object> checkCardMode = new Hashtable<String, Object>();
	 * checkCardMode.put("checkCardMode", CheckCardMode.SWIPE_OR_INSERT);
	 * bbDeviceController.checkCard(checkCardMode);
	 *
	 * // sample 2: this example will set check card mode as SWIPE, in this case check magstripe card
	 * Hashtable<String, Object> checkCardMode = new Hashtable<String, Object>();
	 * checkCardMode.put("checkCardMode", CheckCardMode.SWIPE);
	 * bbDeviceController.checkCard(checkCardMode);
	 *
	 * // sample 3: this example will set check card mode as INSERT, which means check ICC card only
	 * Hashtable<String, Object> checkCardMode = new Hashtable<String, Object>();
	 * checkCardMode.put("checkCardMode", CheckCardMode.INSERT);
	 * bbDeviceController.checkCard(checkCardMode);
	 *
	 * // sample 4: this example will set check card mode as TAP, which means check NFC card only
	 * Hashtable<String, Object> checkCardMode = new Hashtable<String, Object>();
	 * checkCardMode.put("checkCardMode", CheckCardMode.TAP);
	 * bbDeviceController.checkCard(checkCardMode);
	 *
	 * // sample 5: this example will set check card mode as SWIPE_OR_TAP, which means check magstripe or NFC card
	 * Hashtable<String, Object> checkCardMode = new Hashtable<String, Object>();
	 * checkCardMode.put("checkCardMode", CheckCardMode.SWIPE_OR_TAP);
	 * bbDeviceController.checkCard(checkCardMode);
	 *
	 * // sample 6: this example will set check card mode as INSERT_OR_TAP, which means check ICC or NFC card
	 * Hashtable<String, Object> checkCardMode = new Hashtable<String, Object>();
	 * checkCardMode.put("checkCardMode", CheckCardMode.INSERT_OR_TAP);
	 * bbDeviceController.checkCard(checkCardMode);
	 *
	 * // sample 7: this example will set check card mode as SWIPE_OR_INSERT_OR_TAP, which means check magstripe, ICC or NFC card
	 * Hashtable<String, Object> checkCardMode = new Hashtable<String, Object>();
	 * checkCardMode.put("checkCardMode", CheckCardMode.SWIPE_OR_INSERT_OR_TAP);
	 * bbDeviceController.checkCard(checkCardMode);
	 *
	 * // sample 8: this example will set check card mode as SWIPE_OR_TAP, with a check card timeout
	 * Hashtable<String, Object> checkCardMode = new Hashtable<String, Object>();
	 * checkCardMode.put("checkCardMode", CheckCardMode.SWIPE_OR_TAP);
	 * checkCardMode.put("checkCardTimeout", 20);
	 * bbDeviceController.checkCard(checkCardMode);
	 *
	 * @param data Checkcard parameters
	 */
	public void checkCard(Hashtable<String, Object> data) {
		Logger.debug("[BBDeviceController] [checkCard] data : " + data);
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			// In audio mode a null table is allowed and defaults to SWIPE_OR_INSERT. The caller's
			// table is modified in place with the converted mode.
			if (data == null) {
				data = new Hashtable<String, Object>();
			}
			if (data.containsKey("checkCardMode")) {
				CheckCardMode checkCardMode;
				try {
					checkCardMode = (CheckCardMode) data.get("checkCardMode");
				} catch (Exception e) {
					notifyError(Error.INPUT_INVALID, "");
					return;
				}
				AudioController.AudioCheckCardMode internalMode = AudioParamConverter.toInternalCheckCardMode(checkCardMode);
				if (internalMode == null) {
					notifyError(Error.INPUT_INVALID, "");
					return;
				}
				data.put("checkCardMode", internalMode);
			} else {
				data.put("checkCardMode", AudioController.AudioCheckCardMode.SWIPE_OR_INSERT);
			}
			audioDevice.checkCard(data);
		} else if (bluetoothV2Active) {
			// The transport receives a new table holding only the converted mode and the keys
			// copied below; any other key is dropped.
			Hashtable<String, Object> mergedData = new Hashtable<String, Object>();

			if (data.containsKey("checkCardMode")) {
				CheckCardMode checkCardMode;
				try {
					checkCardMode = (CheckCardMode) data.get("checkCardMode");
				} catch (Exception e) {
					notifyError(Error.INPUT_INVALID, "");
					return;
				}
				BluetoothTransport.CheckCardModeCode checkCardModeCode = BluetoothUtils.encodeCheckCardMode(checkCardMode);
				if (checkCardModeCode == null) {
					notifyError(Error.INPUT_INVALID, "");
					return;
				}
				mergedData.put("checkCardMode", checkCardModeCode);
			} else {
				mergedData.put("checkCardMode", BluetoothTransport.CheckCardModeCode.SWIPE_OR_INSERT);
			}
			if (data.containsKey("checkCardTimeout")) {
				mergedData.put("checkCardTimeout", data.get("checkCardTimeout"));
			}

			if (data.containsKey("orderID")) {
				mergedData.put("orderID", data.get("orderID"));
			}
			if (data.containsKey("randomNumber")) {
				mergedData.put("randomNumber", data.get("randomNumber"));
			}
			if (data.containsKey("encPinKey")) {
				mergedData.put("encPinKey", data.get("encPinKey"));
			}
			if (data.containsKey("encDataKey")) {
				mergedData.put("encDataKey", data.get("encDataKey"));
			}
			if (data.containsKey("encMacKey")) {
				mergedData.put("encMacKey", data.get("encMacKey"));
			}
			if (data.containsKey("amount")) {
				mergedData.put("amount", data.get("amount"));
			}
			if (data.containsKey("data")) {
				mergedData.put("data", data.get("data"));
			}

			btV2Controller.checkCard(mergedData);
		} else {
			// Frame path: a missing mode defaults to SWIPE_OR_INSERT. The payload is commandHeader
			// plus one mode byte for SWIPE or INSERT. SWIPE_OR_INSERT, and every other mode, sends
			// the header alone. Sent as command 122.
			CheckCardMode checkCardMode;
			try {
				checkCardMode = (CheckCardMode) data.get("checkCardMode");
			} catch (Exception e) {
				notifyError(Error.INPUT_INVALID, "");
				return;
			}
			if (checkCardMode == null) {
				checkCardMode = CheckCardMode.SWIPE_OR_INSERT;
			}
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioHelper.isDevicePlugged()) {
				notifyNoAudioDeviceDetected();
				return;
			}

			this.checkCardMode = null;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(commandHeader);
			switch (checkCardMode) {
				case SWIPE_OR_INSERT:
					this.checkCardMode = CheckCardMode.SWIPE_OR_INSERT;
					break;
				case SWIPE:
					this.checkCardMode = CheckCardMode.SWIPE;
					baos.write(0x02);
					break;
				case INSERT:
					this.checkCardMode = CheckCardMode.INSERT;
					baos.write(0x01);
					break;
				default:
					break;
			}
			connectionManager.resetState();
			if (!sendMessage((Request) new CommandMessage((byte) 122, baos.toByteArray()))) {
				notifyError(Error.DEVICE_BUSY, "");
			}
		}
	}

	/**
	 * Start swipe card check.
	 * To stop swipe card check, call <i>cancelCheckCard</i>.
	 */
	public void startSwipe() {
		Logger.debug("[BBDeviceController] [startSwipe]");
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioDevice.startSwipe();
		} else if (bluetoothV2Active) {
			Hashtable<String, Object> mergedData = new Hashtable<String, Object>();
			mergedData.put("checkCardMode", BluetoothTransport.CheckCardModeCode.SWIPE);
			btV2Controller.checkCard(mergedData);
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioHelper.isDevicePlugged()) {
				notifyNoAudioDeviceDetected();
				return;
			}
			connectionManager.resetState();
			// Command -6, which is 0xFA as a byte, carries only the header.
			boolean isSent = sendMessage((Request) new CommandMessage((byte) -6, new byte[]{commandHeader}));
			if (!isSent) {
				notifyError(Error.DEVICE_BUSY, "");
			}
		}
	}

	/**
	 * This method cancels the currently in-progress check card process.
	 */
	public void cancelCheckCard() {
		Logger.debug("[BBDeviceController] [cancelCheckCard]");
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioDevice.cancelCheckCard();
		} else if (bluetoothV2Active) {
			btV2Controller.cancelCheckCard();
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioHelper.isDevicePlugged()) {
				notifyNoAudioDeviceDetected();
				return;
			}
			connectionManager.resetState();
			// Command 126 has no payload; onResponseReceived turns its reply into
			// onReturnCancelCheckCardResult.
			boolean isSent = sendMessage((Request) new CommandMessage((byte) 126, null));
			if (!isSent) {
				notifyError(Error.DEVICE_BUSY, "");
			}
		}
	}

	/**
	 * This method instructs the device to perform PIN entry from the connected
	 * device's keypad.<br>
	 *
	 * @param data PIN entry parameters
	 */
	public void startPinEntry(Hashtable<String, Object> data) {
		Logger.debug("[BBDeviceController] [startPinEntry] data : " + data);

		// PIN entry is rejected in audio mode; the transport receives only the randomNumber,
		// pinEntryTimeout and pan keys.
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			notifyError(Error.CMD_NOT_AVAILABLE, "startPinEntry is not available in audio channel");
		} else if (bluetoothV2Active) {
			Hashtable<String, Object> mergedData = new Hashtable<String, Object>();
			if (data.containsKey("randomNumber")) {
				mergedData.put("randomNumber", data.get("randomNumber"));
			}
			if (data.containsKey("pinEntryTimeout")) {
				mergedData.put("pinEntryTimeout", data.get("pinEntryTimeout"));
			}
			if (data.containsKey("pan")) {
				mergedData.put("pan", data.get("pan"));
			}
			btV2Controller.startPinEntry(mergedData);
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioHelper.isDevicePlugged()) {
				notifyNoAudioDeviceDetected();
				return;
			}
			connectionManager.resetState();
			boolean isSent = false;
			// With a PAN, its DF03 TLV bytes follow commandHeader, and a PAN that cannot be
			// encoded gives INPUT_INVALID. Without a PAN only the header is sent. Sent as command
			// 112.
			if (data.containsKey("pan")) {
				String panText = "";
				try {
					Object pan = data.get("pan");
					if (pan != null) {
						String formattedPan = BluetoothUtils.tlvValue(pan, "DF03");
						if (formattedPan == null) {
							notifyError(Error.INPUT_INVALID, "");
							return;
						}
						panText += formattedPan;
					}
				} catch (Exception e) {
					notifyError(Error.INPUT_INVALID, "");
					return;
				}

				byte[] panInByte = BluetoothUtils.hexStringToBytes(panText);
				byte[] cmdByte = new byte[panInByte.length+1];
				System.arraycopy(panInByte, 0, cmdByte, 1, panInByte.length);
				cmdByte[0] = commandHeader;
				isSent = sendMessage((Request) new CommandMessage((byte) 112, cmdByte));
			} else {
				isSent = sendMessage((Request) new CommandMessage((byte) 112, new byte[]{commandHeader}));
			}
			if (!isSent) {
				notifyError(Error.DEVICE_BUSY, "");
			}
		}
	}

	/**
	 * This method cancels the currently in-progress PIN entry process.
	 */
	public void cancelPinEntry() {
		Logger.debug("[BBDeviceController] [cancelPinEntry]");

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			notifyError(Error.CMD_NOT_AVAILABLE, "cancelPinEntry is not available in audio channel");
		} else if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioDevice.cancelPinEntry();
		} else if (bluetoothV2Active) {
			btV2Controller.cancelPinEntry();
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioHelper.isDevicePlugged()) {
				notifyNoAudioDeviceDetected();
				return;
			}
			connectionManager.resetState();
			// Command 10 with 0xFE; bypassPinEntry sends command 10 with 0xFF.
			boolean isSent = sendMessage((Request) new CommandMessage((byte) 10, new byte[]{(byte) 0xFE}));
			if (!isSent) {
				notifyError(Error.DEVICE_BUSY, "");
			}
		}
	}

	/**
	 * This method allows the user to bypass the PIN entry.
	 */
	public void bypassPinEntry() {
		Logger.debug("[BBDeviceController] [bypassPinEntry]");

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioDevice.bypassPinEntry();
		} else if (bluetoothV2Active) {
			btV2Controller.bypassPinEntry();
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioHelper.isDevicePlugged()) {
				notifyNoAudioDeviceDetected();
				return;
			}
			connectionManager.resetState();
			boolean isSent = sendMessage((Request) new CommandMessage((byte) 10, new byte[]{(byte) 0xFF}));
			if (!isSent) {
				notifyError(Error.DEVICE_BUSY, "");
			}
		}
	}

	/**
	 * Passes a PIN to the connected device.
	 *
	 * @param pin PIN to be passed into the connected device.<br>
	 */
	public void sendPinEntryResult(String pin) {
		// The PIN is masked in the log.
		Logger.debug("[BBDeviceController] [sendPinEntryResult] pin : " + (pin == null ? null : "****"));

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioDevice.sendPinEntryResult(pin);
		} else if (bluetoothV2Active) {
			btV2Controller.sendPinEntryResult(pin);
		} else {
			// No frame form exists, so serial, USB and unconnected modes report CMD_NOT_AVAILABLE.
			notifyError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

	public void startGetPhoneNumber() {
		Logger.debug("[BBDeviceController] [startGetPhoneNumber]");

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			notifyError(Error.CMD_NOT_AVAILABLE,
					"startGetPhoneNumber is not available in audio channel");
		} else if (bluetoothV2Active) {
			btV2Controller.startGetPhoneNumber();
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioHelper.isDevicePlugged()) {
				notifyNoAudioDeviceDetected();
				return;
			}
			connectionManager.resetState();
			// Command 114 with the header; cancelGetPhoneNumber sends 116 the same way.
			boolean isSent = sendMessage((Request) new CommandMessage((byte) 114, new byte[]{commandHeader}));
			if (!isSent) {
				notifyError(Error.DEVICE_BUSY, "");
			}
		}
	}

	public void cancelGetPhoneNumber() {
		Logger.debug("[BBDeviceController] [cancelGetPhoneNumber]");

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			notifyError(Error.CMD_NOT_AVAILABLE,
					"cancelGetPhoneNumber is not available in audio channel");
		} else if (bluetoothV2Active) {
			btV2Controller.cancelGetPhoneNumber();
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioHelper.isDevicePlugged()) {
				notifyNoAudioDeviceDetected();
				return;
			}
			connectionManager.resetState();
			boolean isSent = sendMessage((Request) new CommandMessage((byte) 116, new byte[]{commandHeader}));
			if (!isSent) {
				notifyError(Error.DEVICE_BUSY, "");
			}
		}
	}

    public void startEmv(Hashtable<String, Object> startEmvParams) {
        Logger.debug("[BBDeviceController] [startEmv] data : " + startEmvParams);

        if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
            // Audio path: a null table is allowed. emvOption may be an EmvOption or a string,
            // where empty or "START" means START, and the caller's table is rewritten in place
            // with internal codes. currencyCharacters is removed, and the card mode defaults to
            // INSERT.
            if (startEmvParams == null) {
                startEmvParams = new Hashtable<String, Object>();
            }

            EmvOption emvOption = null;
            if (startEmvParams.get("emvOption") == null) {
                emvOption = EmvOption.START;
            } else {
                if (startEmvParams.get("emvOption") instanceof EmvOption) {
                    emvOption = (EmvOption) startEmvParams.get("emvOption");
                } else if (startEmvParams.get("emvOption") instanceof String) {
                    if (startEmvParams.get("emvOption").equals("") || startEmvParams.get("emvOption").equals("START")) {
                        emvOption = EmvOption.START;
                    } else if (startEmvParams.get("emvOption").equals("START_WITH_FORCE_ONLINE")) {
                        emvOption = EmvOption.START_WITH_FORCE_ONLINE;
                    } else {
                        notifyError(Error.INPUT_INVALID, "");
                        return;
                    }
                } else {
                    notifyError(Error.INPUT_INVALID, "");
                    return;
                }
            }

            startEmvParams.put("emvOption", AudioParamConverter.toInternalEmvOption(emvOption));

            if (startEmvParams.containsKey("currencyCharacters")) {
                startEmvParams.remove("currencyCharacters");
            }

            if (startEmvParams.containsKey("transactionType")) {
                TransactionType transactionType = null;
                try {
                    transactionType = (TransactionType) startEmvParams.get("transactionType");
                } catch (Exception e) {
                    notifyError(Error.INPUT_INVALID, "");
                    return;
                }

                AudioController.AudioTransactionType transactionTypeCode = AudioParamConverter.toInternalTransactionType(transactionType);

                if (transactionTypeCode == null) {
                    notifyError(Error.INPUT_INVALID, "");
                    return;
                }

                startEmvParams.put("transactionType", transactionTypeCode);
            }

            if (startEmvParams.containsKey("checkCardMode")) {
                CheckCardMode checkCardMode = null;
                try {
                    checkCardMode = (CheckCardMode) startEmvParams.get("checkCardMode");
                } catch (Exception e) {
                    notifyError(Error.INPUT_INVALID, "");
                    return;
                }

                AudioController.AudioCheckCardMode checkCardModeCode = AudioParamConverter.toInternalCheckCardMode(checkCardMode);

                if (checkCardModeCode == null) {
                    notifyError(Error.INPUT_INVALID, "");
                    return;
                }

                startEmvParams.put("checkCardMode", checkCardModeCode);
            } else {
                startEmvParams.put("checkCardMode", AudioController.AudioCheckCardMode.INSERT);
            }

            audioDevice.startEmvTransaction(startEmvParams);
        } else if (bluetoothV2Active) {
            // Transport path: the option is validated the same way, then only known keys are
            // copied into a new table, with enum values converted to transport codes. A missing
            // checkCardMode defaults to INSERT.
            Hashtable<String, Object> params = new Hashtable<String, Object>();

            // emvOption
            EmvOption emvOption = null;
            if (startEmvParams.get("emvOption") == null) {
                emvOption = EmvOption.START;
            } else {
                if (startEmvParams.get("emvOption") instanceof EmvOption) {
                    emvOption = (EmvOption) startEmvParams.get("emvOption");
                } else if (startEmvParams.get("emvOption") instanceof String) {
                    if (startEmvParams.get("emvOption").equals("") || startEmvParams.get("emvOption").equals("START")) {
                        emvOption = EmvOption.START;
                    } else if (startEmvParams.get("emvOption").equals("START_WITH_FORCE_ONLINE")) {
                        emvOption = EmvOption.START_WITH_FORCE_ONLINE;
                    } else {
                        notifyError(Error.INPUT_INVALID, "");
                        return;
                    }
                } else {
                    notifyError(Error.INPUT_INVALID, "");
                    return;
                }
            }

            switch (emvOption) {
                case START:
                    params.put("emvOption", BluetoothTransport.EmvOptionCode.START);
                    break;
                case START_WITH_FORCE_ONLINE:
                    params.put("emvOption", BluetoothTransport.EmvOptionCode.START_WITH_FORCE_ONLINE);
                    break;
                default:
                    notifyError(Error.INPUT_INVALID, "");
                    return;
            }

            if (startEmvParams.containsKey("orderID")) {
                params.put("orderID", startEmvParams.get("orderID"));
            }

            if (startEmvParams.containsKey("randomNumber")) {
                params.put("randomNumber", startEmvParams.get("randomNumber"));
            }

            if (startEmvParams.containsKey("epbRandomNumber")) {
                params.put("epbRandomNumber", startEmvParams.get("epbRandomNumber"));
            }

            if (startEmvParams.containsKey("checkCardTimeout")) {
                params.put("checkCardTimeout", startEmvParams.get("checkCardTimeout"));
            }

            if (startEmvParams.containsKey("pinEntryTimeout")) {
                params.put("pinEntryTimeout", startEmvParams.get("pinEntryTimeout"));
            }

            if (startEmvParams.containsKey("selectApplicationTimeout")) {
                params.put("selectApplicationTimeout", startEmvParams.get("selectApplicationTimeout"));
            }

            if (startEmvParams.containsKey("setAmountTimeout")) {
                params.put("setAmountTimeout", startEmvParams.get("setAmountTimeout"));
            }

            if (startEmvParams.containsKey("onlineProcessTimeout")) {
                params.put("onlineProcessTimeout", startEmvParams.get("onlineProcessTimeout"));
            }

            if (startEmvParams.containsKey("finalConfirmTimeout")) {
                params.put("finalConfirmTimeout", startEmvParams.get("finalConfirmTimeout"));
            }

            if (startEmvParams.containsKey("amount")) {
                params.put("amount", startEmvParams.get("amount"));
            }

            if (startEmvParams.containsKey("cashbackAmount")) {
                params.put("cashbackAmount", startEmvParams.get("cashbackAmount"));
            }

            if (startEmvParams.containsKey("currencyCode")) {
                params.put("currencyCode", startEmvParams.get("currencyCode"));
            }

            if (startEmvParams.containsKey("currencyCharacters")) {
                Object obj = startEmvParams.get("currencyCharacters");

                // currencyCharacters must be a CurrencyCharacter array; anything else is
                // INPUT_INVALID.
                if (obj instanceof CurrencyCharacter[]) {
                    params.put("currencyCharacters", BluetoothUtils.encodeCurrencyCharacters((CurrencyCharacter[]) obj));
                } else {
                    notifyError(Error.INPUT_INVALID, "");
                    return;
                }
            }

            if (startEmvParams.containsKey("encPinKey")) {
                params.put("encPinKey", startEmvParams.get("encPinKey"));
            }

            if (startEmvParams.containsKey("encDataKey")) {
                params.put("encDataKey", startEmvParams.get("encDataKey"));
            }

            if (startEmvParams.containsKey("encMacKey")) {
                params.put("encMacKey", startEmvParams.get("encMacKey"));
            }

            if (startEmvParams.containsKey("transactionType")) {
                TransactionType transactionType = null;
                try {
                    transactionType = (TransactionType) startEmvParams.get("transactionType");
                } catch (Exception e) {
                    notifyError(Error.INPUT_INVALID, "");
                    return;
                }

                BluetoothTransport.TransactionTypeCode transactionTypeCode = BluetoothUtils.encodeTransactionType(transactionType);

                if (transactionTypeCode == null) {
                    notifyError(Error.INPUT_INVALID, "");
                    return;
                }

                params.put("transactionType", transactionTypeCode);
            }

            if (startEmvParams.containsKey("terminalTime")) {
                params.put("terminalTime", startEmvParams.get("terminalTime"));
            }

            if (startEmvParams.containsKey("checkCardMode")) {
                CheckCardMode checkCardMode = null;
                try {
                    checkCardMode = (CheckCardMode) startEmvParams.get("checkCardMode");
                } catch (Exception e) {
                    notifyError(Error.INPUT_INVALID, "");
                    return;
                }

                BluetoothTransport.CheckCardModeCode checkCardModeCode = BluetoothUtils.encodeCheckCardMode(checkCardMode);

                if (checkCardModeCode == null) {
                    notifyError(Error.INPUT_INVALID, "");
                    return;
                }

                params.put("checkCardMode", checkCardModeCode);
            } else {
                params.put("checkCardMode", BluetoothTransport.CheckCardModeCode.INSERT);
            }

            if (startEmvParams.containsKey("enableDisplayText")) {
                params.put("enableDisplayText", startEmvParams.get("enableDisplayText"));
            }

            if (startEmvParams.containsKey("systemRef")) {
                params.put("systemRef", startEmvParams.get("systemRef"));
            }

            if (startEmvParams.containsKey("transactionNo")) {
                params.put("transactionNo", startEmvParams.get("transactionNo"));
            }

            if (startEmvParams.containsKey("transactionDate")) {
                params.put("transactionDate", startEmvParams.get("transactionDate"));
            }

            if (startEmvParams.containsKey("voidType")) {
                params.put("voidType", startEmvParams.get("voidType"));
            }

            if (startEmvParams.containsKey("authCode")) {
                params.put("authCode", startEmvParams.get("authCode"));
            }

            if (startEmvParams.containsKey("data")) {
                params.put("data", startEmvParams.get("data"));
            }

            if (startEmvParams.containsKey("agnosInitTransactionParameter")) {
                params.put("agnosInitTransactionParameter", startEmvParams.get("agnosInitTransactionParameter"));
            }

            if (startEmvParams.containsKey("disableQuickChip")) {
                params.put("disableQuickChip", startEmvParams.get("disableQuickChip"));
            }

            btV2Controller.startEmvTransaction(params);
        } else if (connectionMode == ConnectionModeInternal.AUDIO && !audioHelper.isDevicePlugged()) {
            notifyNoAudioDeviceDetected();
        } else {
            // Frame path: the option is parsed as in the other branches before the layout is
            // chosen.
            connectionManager.resetState();

            // emvOption
            EmvOption emvOption = null;
            if (startEmvParams.get("emvOption") == null) {
                emvOption = EmvOption.START;
            } else {
                if (startEmvParams.get("emvOption") instanceof EmvOption) {
                    emvOption = (EmvOption) startEmvParams.get("emvOption");
                } else if (startEmvParams.get("emvOption") instanceof String) {
                    if (startEmvParams.get("emvOption").equals("") || startEmvParams.get("emvOption").equals("START")) {
                        emvOption = EmvOption.START;
                    } else if (startEmvParams.get("emvOption").equals("START_WITH_FORCE_ONLINE")) {
                        emvOption = EmvOption.START_WITH_FORCE_ONLINE;
                    } else {
                        notifyError(Error.INPUT_INVALID, "");
                        return;
                    }
                } else {
                    notifyError(Error.INPUT_INVALID, "");
                    return;
                }
            }

            boolean isSuccess;
            // from version 0x0338 on, the start command carries its parameters as TLV
            boolean newProtocol = (compareBytes(responseBuffer, ByteUtils.hexToBytes("0338")) >= 0);
            // The newer layout starts a TLV string with DF39 holding 100, then appends one TLV for
            // each option supplied. Any option that cannot be encoded, or that breaks a length
            // rule, stops the call with INPUT_INVALID.
            if (newProtocol) {
                String tlv = "" + BluetoothUtils.tlvValue(100, "DF39");

                try {
                    if (startEmvParams.get("checkCardTimeout") != null) {
                        String tempTlvValue = BluetoothUtils.tlvValue(startEmvParams.get("checkCardTimeout"), "DF60");

                        if (tempTlvValue == null) {
                            notifyError(Error.INPUT_INVALID, "");
                            return;
                        }

                        tlv += tempTlvValue;
                    }

                    if (startEmvParams.get("pinEntryTimeout") != null) {
                        String tempTlvValue = BluetoothUtils.tlvValue(startEmvParams.get("pinEntryTimeout"), "DF61");

                        if (tempTlvValue == null) {
                            notifyError(Error.INPUT_INVALID, "");
                            return;
                        }

                        tlv += tempTlvValue;
                    }

                    if (startEmvParams.get("selectApplicationTimeout") != null) {
                        String tempTlvValue = BluetoothUtils.tlvValue(startEmvParams.get("selectApplicationTimeout"), "DF64");

                        if (tempTlvValue == null) {
                            notifyError(Error.INPUT_INVALID, "");
                            return;
                        }

                        tlv += tempTlvValue;
                    }

                    if (startEmvParams.get("setAmountTimeout") != null) {
                        String tempTlvValue = BluetoothUtils.tlvValue(startEmvParams.get("setAmountTimeout"), "DF65");

                        if (tempTlvValue == null) {
                            notifyError(Error.INPUT_INVALID, "");
                            return;
                        }

                        tlv += tempTlvValue;
                    }

                    if (startEmvParams.get("onlineProcessTimeout") != null) {
                        String tempTlvValue = BluetoothUtils.tlvValue(startEmvParams.get("onlineProcessTimeout"), "DF67");

                        if (tempTlvValue == null) {
                            notifyError(Error.INPUT_INVALID, "");
                            return;
                        }

                        tlv += tempTlvValue;
                    }

                    if (startEmvParams.get("finalConfirmTimeout") != null) {
                        String tempTlvValue = BluetoothUtils.tlvValue(startEmvParams.get("finalConfirmTimeout"), "DF68");

                        if (tempTlvValue == null) {
                            notifyError(Error.INPUT_INVALID, "");
                            return;
                        }

                        tlv += tempTlvValue;
                    }

                    // systemRef, transactionDate and authCode must also have exact lengths of 24,
                    // 4 and 12 characters.
                    if (startEmvParams.get("systemRef") != null) {
                        String tempTlvValue = BluetoothUtils.tlvValue(startEmvParams.get("systemRef"), "DF8236");

                        if (tempTlvValue == null) {
                            notifyError(Error.INPUT_INVALID, "");
                            return;
                        } else if (((String) startEmvParams.get("systemRef")).length() != 24) {
                            notifyError(Error.INPUT_INVALID, "");
                            return;
                        }

                        tlv += tempTlvValue;
                    }

                    if (startEmvParams.get("transactionNo") != null) {
                        String tempTlvValue = BluetoothUtils.tlvValue(startEmvParams.get("transactionNo"), "DF826C");

                        if (tempTlvValue == null) {
                            notifyError(Error.INPUT_INVALID, "");
                            return;
                        }

                        tlv += tempTlvValue;
                    }

                    if (startEmvParams.get("transactionDate") != null) {
                        String tempTlvValue = BluetoothUtils.tlvValue(startEmvParams.get("transactionDate"), "DF826D");

                        if (tempTlvValue == null) {
                            notifyError(Error.INPUT_INVALID, "");
                            return;
                        } else if (((String) startEmvParams.get("transactionDate")).length() != 4) {
                            notifyError(Error.INPUT_INVALID, "");
                            return;
                        }

                        tlv += tempTlvValue;
                    }

                    if (startEmvParams.get("voidType") != null) {
                        String tempTlvValue = BluetoothUtils.tlvValue(startEmvParams.get("voidType"), "DF8234");

                        if (tempTlvValue == null) {
                            notifyError(Error.INPUT_INVALID, "");
                            return;
                        }

                        tlv += tempTlvValue;
                    }

                    if (startEmvParams.get("authCode") != null) {
                        String tempTlvValue = BluetoothUtils.tlvValue(startEmvParams.get("authCode"), "DF8235");

                        if (tempTlvValue == null) {
                            notifyError(Error.INPUT_INVALID, "");
                            return;
                        } else if (((String) startEmvParams.get("authCode")).length() != 12) {
                            notifyError(Error.INPUT_INVALID, "");
                            return;
                        }

                        tlv += tempTlvValue;
                    }

                    if (startEmvParams.get("checkCardMode") != null) {
                        String tempTlvValue = BluetoothUtils.tlvValue(startEmvParams.get("checkCardMode"), "DF0E");

                        if (tempTlvValue == null) {
                            notifyError(Error.INPUT_INVALID, "");
                            return;
                        }

                        tlv += tempTlvValue;
                    }

                    // When either amount is given, amount, cashback, currency code and type are
                    // encoded together by tlvAmounts.
                    if (startEmvParams.get("amount") != null || startEmvParams.get("cashbackAmount") != null) {
                        String tempTlvValue = BluetoothUtils.tlvAmounts(startEmvParams.get("amount"), startEmvParams.get("cashbackAmount"), startEmvParams.get("currencyCode"), startEmvParams.get("transactionType"));

                        if (tempTlvValue == null) {
                            notifyError(Error.INPUT_INVALID, "");
                            return;
                        }

                        tlv += tempTlvValue;
                    }

                    if (startEmvParams.get("currencyCharacters") != null) {
                        String tempTlvValue = BluetoothUtils.tlvValue(startEmvParams.get("currencyCharacters"), "DF32");

                        if (tempTlvValue == null) {
                            notifyError(Error.INPUT_INVALID, "");
                            return;
                        }

                        tlv += tempTlvValue;
                    }

                    if (startEmvParams.get("cardScheme") != null) {
                        String tempTlvValue = BluetoothUtils.tlvValue(startEmvParams.get("cardScheme"), "DF8318");

                        if (tempTlvValue == null) {
                            notifyError(Error.INPUT_INVALID, "");
                            return;
                        }

                        tlv += tempTlvValue;
                    }
                } catch (Exception e) {
                    notifyError(Error.INPUT_INVALID, "");
                    return;
                }

                // Frame: commandHeader, an option byte (0 for START, 1 for
                // START_WITH_FORCE_ONLINE), then the TLV payload bytes, sent as command -122.
                byte[] primitiveData = BluetoothUtils.buildPayload(tlv);
                byte[] data = new byte[primitiveData.length + 2];
                System.arraycopy(primitiveData, 0, data, 2, primitiveData.length);
                data[0] = commandHeader;

                if (emvOption == EmvOption.START) {
                    data[1] = 0;
                    isSuccess = sendMessage(new CommandMessage((byte) -122, data));
                } else if (emvOption == EmvOption.START_WITH_FORCE_ONLINE) {
                    data[1] = 1;
                    isSuccess = sendMessage(new CommandMessage((byte) -122, data));
                } else {
                    notifyError(Error.INPUT_INVALID, "");
                    return;
                }
            } else {
                // The older layout sends only the header and the option byte.
                if (emvOption == EmvOption.START) {
                    isSuccess = sendMessage(new CommandMessage((byte) -122, new byte[]{commandHeader, 0}));
                } else if (emvOption == EmvOption.START_WITH_FORCE_ONLINE) {
                    isSuccess = sendMessage(new CommandMessage((byte) -122, new byte[]{commandHeader, 1}));
                } else {
                    notifyError(Error.INPUT_INVALID, "");
                    return;
                }
            }

            if (!isSuccess) {
                notifyError(Error.DEVICE_BUSY, "");
            }
        }
    }

    public void selectApplication(int appIndex) {
        Logger.debug("[BBDeviceController] [selectApplication] index : " + appIndex);
        if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
            audioDevice.selectApplication(appIndex);
        } else if (bluetoothV2Active) {
            btV2Controller.selectApplication(appIndex);
        } else if (connectionMode == ConnectionModeInternal.AUDIO && !audioHelper.isDevicePlugged()) {
            notifyNoAudioDeviceDetected();
        } else if (appIndex >= 0 && appIndex < activeSlot) {
            byte[] data = new byte[] { (byte) (appIndex + 1) };
            if (!sendMessage(new CommandMessage((byte) 6, data))) {
                notifyError(Error.DEVICE_BUSY, "");
            }
        } else {
            notifyError(Error.INPUT_OUT_OF_RANGE, "");
            cancelSelectApplication();
        }
    }

    public void cancelSelectApplication() {
        Logger.debug("[BBDeviceController] [cancelSelectApplication]");
        if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
            audioDevice.cancelSelectApplication();
        } else if (bluetoothV2Active) {
            btV2Controller.cancelSelectApplication();
        } else if (connectionMode == ConnectionModeInternal.AUDIO && !audioHelper.isDevicePlugged()) {
            notifyNoAudioDeviceDetected();
        } else if (!sendMessage(new CommandMessage((byte) 6, new byte[] { 0 }))) {
            notifyError(Error.DEVICE_BUSY, "");
        }
    }

    protected void sendServerConnectivity(boolean isConnected) {
        Logger.debug("[BBDeviceController] [sendServerConnectivity] isConnected : " + isConnected);

        if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
            audioDevice.sendServerConnectivity(isConnected);
        } else if (bluetoothV2Active) {
            // nothing is sent in this mode
        } else if (connectionMode == ConnectionModeInternal.AUDIO && !audioHelper.isDevicePlugged()) {
            notifyNoAudioDeviceDetected();
            return;
        } else {
            // Inverted encoding: connected sends 0 and not connected sends 1.
            int isConnectedByte = isConnected ? 0 : 1;
            if (!sendMessage(new CommandMessage((byte) 12, new byte[] { (byte) isConnectedByte }))) {
                notifyError(Error.DEVICE_BUSY, "");
            }
        }
    }

    public void sendOnlineProcessResult(String tlv) {
        Logger.debug("[BBDeviceController] [sendOnlineProcessResult] tlv : " + tlv);

        if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
            audioDevice.sendOnlineProcessResult(tlv);
        } else if (bluetoothV2Active) {
            btV2Controller.sendOnlineProcessResult(tlv);
        } else if (connectionMode == ConnectionModeInternal.AUDIO && !audioHelper.isDevicePlugged()) {
            notifyNoAudioDeviceDetected();
        } else {
            boolean isSuccess;
            // A null TLV sends command 18 with no payload; otherwise the string must be hex.
            if (tlv != null) {
                if (!BluetoothUtils.isHexString(tlv)) {
                    notifyError(Error.INPUT_INVALID, "Invalid HEX string");
                    return;
                }

                byte[] data = ByteUtils.hexToBytes(tlv);
                isSuccess = sendMessage(new CommandMessage((byte) 18, data));
            } else {
                isSuccess = sendMessage(new CommandMessage((byte) 18, null));
            }

            if (!isSuccess) {
                notifyError(Error.DEVICE_BUSY, "");
            }
        }
    }

    public void sendTerminalTime(String terminalTime) {
        Logger.debug("[BBDeviceController] [sendTerminalTime] terminalTime : " + terminalTime);

        if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
            audioDevice.sendTerminalTime(terminalTime);
        } else if (bluetoothV2Active) {
            btV2Controller.sendTerminalTime(terminalTime);
        } else if (connectionMode == ConnectionModeInternal.AUDIO && !audioHelper.isDevicePlugged()) {
            notifyNoAudioDeviceDetected();
        } else if (terminalTime.length() != 12) {
            notifyError(Error.INPUT_INVALID_FORMAT, "");
        } else {
            byte[] data;

            try {
                data = new byte[terminalTime.length() / 2];
                for (int i = 0; i < terminalTime.length() - 1; i += 2) {
                    data[i / 2] = (byte) (Integer.parseInt(terminalTime.substring(i, i + 2)) & 0xff);
                }
            } catch (Exception e) {
                notifyError(Error.INPUT_INVALID_FORMAT, "");
                return;
            }

            if (!sendMessage(new CommandMessage((byte) -128, data))) {
                notifyError(Error.DEVICE_BUSY, "");
            }
        }
    }

    public void sendFinalConfirmResult(boolean isConfirmed) {
        Logger.debug("[BBDeviceController] [sendFinalConfirmResult] isConfirmed : " + isConfirmed);

        if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
            audioDevice.sendFinalConfirmResult(isConfirmed);
        } else if (bluetoothV2Active) {
            btV2Controller.sendFinalConfirmResult(isConfirmed);
        } else if (connectionMode == ConnectionModeInternal.AUDIO && !audioHelper.isDevicePlugged()) {
            notifyNoAudioDeviceDetected();
        } else {
            boolean isSuccess;
            // Confirmed sends 0 and declined sends 1, as command 36.
            if (isConfirmed) {
                isSuccess = sendMessage(new CommandMessage((byte) 36, new byte[] { 0 }));
            } else {
                isSuccess = sendMessage(new CommandMessage((byte) 36, new byte[] { 1 }));
            }

            if (!isSuccess) {
                notifyError(Error.DEVICE_BUSY, "");
            }
        }
    }

    public void sendFinalConfirmResult(boolean isConfirmed, String cardTransactionDataHexString) {
        Logger.debug("[BBDeviceController] [sendFinalConfirmResult] isConfirmed : " + isConfirmed + ", tlv : " + cardTransactionDataHexString);

        if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
            // The audio and transport paths pass the hex string on together with the decision.
            audioDevice.sendFinalConfirmResult(isConfirmed, cardTransactionDataHexString);
        } else if (bluetoothV2Active) {
            btV2Controller.sendFinalConfirmResult(isConfirmed, cardTransactionDataHexString);
        } else if (connectionMode == ConnectionModeInternal.AUDIO && !audioHelper.isDevicePlugged()) {
            notifyNoAudioDeviceDetected();
            return;
        } else {
            boolean isSuccess;
            if (isConfirmed) {
                isSuccess = sendMessage(new CommandMessage((byte) 36, new byte[] { 0 }));
            } else {
                isSuccess = sendMessage(new CommandMessage((byte) 36, new byte[] { 1 }));
            }
            
            if (!isSuccess) {
                notifyError(Error.DEVICE_BUSY, "");
            }
        }
    }

	public void startPrint(int numOfReceipt, int reprintOrPrintNextTimeout) {
		Logger.debug("[BBDeviceController] [startPrinting] numOfReceipt : "+numOfReceipt + ", reprintOrPrintNextTimeout : "+reprintOrPrintNextTimeout);
		// Printing is available only on a transport. The receipt count and timeout are sent under
		// the keys numOfReceipt and reprintTimeout.
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			notifyError(Error.CMD_NOT_AVAILABLE, "startPrinting is not available in audio channel");
		} else if (bluetoothV2Active) {
			Hashtable<String,Object> data = new Hashtable<String, Object>();
			data.put("numOfReceipt", numOfReceipt);
			data.put("reprintTimeout", reprintOrPrintNextTimeout);
			btV2Controller.startPrint(data);
		}
		else {
			notifyError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

	public void sendPrintData(byte[] data) {
		Logger.debug("[BBDeviceController] [sendPrintData] data : "+data);
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			notifyError(Error.CMD_NOT_AVAILABLE, "sendPrintData is not available in audio channel");
		} else if (bluetoothV2Active) {
			btV2Controller.sendPrintData(data);
		}
		else {
			notifyError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

	public void enableAccountSelection(Hashtable<String,Object> data) {
		Logger.debug("[BBDeviceController] [enableAccountSelection] data : "+data);
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			notifyError(Error.CMD_NOT_AVAILABLE, "enableAccountSelection is not available in audio channel");
		} else if (bluetoothV2Active) {
			btV2Controller.enableAccountSelection(data);
		}
		else {
			notifyError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

	public void disableAccountSelection() {
		Logger.debug("[BBDeviceController] [disableAccountSelection]");
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			notifyError(Error.CMD_NOT_AVAILABLE, "disableAccountSelection is not available in audio channel");
		} else if (bluetoothV2Active) {
			btV2Controller.disableAccountSelection();
		}
		else {
			notifyError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

	public void enableInputAmount(Hashtable<String,Object> data) {
		Logger.debug("[BBDeviceController] [enableInputAmount] data : "+data);
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			notifyError(Error.CMD_NOT_AVAILABLE, "enableInputAmount is not available in audio channel");
		} else {
			// All three inputs are read first; a value of the wrong type in any of them gives
			// INPUT_INVALID.
			String currencyCode = null;
			CurrencyCharacter[] currencyCharacters = null;
			AmountInputType amountInputType = null;
			try {
				currencyCode = (String) data.get("currencyCode");
				currencyCharacters = (CurrencyCharacter[]) data.get("currencyCharacters");
				amountInputType = (AmountInputType) data.get("amountInputType");
			} catch (Exception e) {
				notifyError(Error.INPUT_INVALID, "");
				return;
			}
			if (bluetoothV2Active) {
				Hashtable<String, Object> dataToSend = new Hashtable<String, Object>();
				// The transport receives only the code and the encoded characters; amountInputType
				// is used only on the frame path.
				if (currencyCode != null) {
					dataToSend.put("currencyCode", currencyCode);
				}
				if (currencyCharacters != null) {
					dataToSend.put("currencyCharacters", BluetoothUtils.encodeCurrencyCharacters(currencyCharacters));
				}
				btV2Controller.enableInputAmount(dataToSend);
			} else {
				if (connectionMode == ConnectionModeInternal.AUDIO && !audioHelper.isDevicePlugged()) {
					notifyNoAudioDeviceDetected();
					return;
				}

				// Pads the code to four digits and requires it to decode to two bytes, as
				// setAmount does.
				while (currencyCode.length() < 4) {
					currencyCode = "0" + currencyCode;
				}

				byte[] currencyCodeBytes = null;
				try {
					currencyCodeBytes = ByteUtils.hexToBytes(currencyCode);
					if (currencyCodeBytes.length != 2) {
						notifyError(Error.INPUT_INVALID, "");
						return;
					}
				} catch (Exception e) {
					notifyError(Error.INPUT_INVALID, "");
					return;
				}

				// Frame payload: header, 0 for enable, the two currency code bytes, the decimal
				// places, the character count, the character codes, then for newer versions an
				// input-type byte (0 amount only, 1 with cashback, 2 cashback only). With no
				// characters supplied, one DOLLAR character is used.
				if (currencyDigits.containsKey(currencyCode)) {
					int fractionalDigit = currencyDigits.get(currencyCode);
					if (currencyCharacters != null && (currencyCharacters.length < 1 || currencyCharacters.length > 3)) {
						notifyError(Error.INPUT_INVALID, "");
						return;
					} else if (currencyCharacters == null) {
						currencyCharacters = new CurrencyCharacter[]{CurrencyCharacter.DOLLAR};
					}
					// Set before sending, so a reply to command 92 is reported through
					// onReturnEnableInputAmountResult.
					inputAmountEnabled = true;
					ByteArrayOutputStream cmdMsg = new ByteArrayOutputStream();
					cmdMsg.write(commandHeader);
					cmdMsg.write(0);
					cmdMsg.write(currencyCodeBytes, 0, currencyCodeBytes.length);
					cmdMsg.write(fractionalDigit);
					cmdMsg.write(currencyCharacters.length);
					for (int i = 0; i < currencyCharacters.length; i++) {
						byte[] code = CurrencyCodeTable.characterCodes.get(currencyCharacters[i]);
						cmdMsg.write(code, 0, code.length);
					}
					// The amount input type is only sent to devices at version 0321 or later
					if (compareBytes(responseBuffer, ByteUtils.hexToBytes("0321")) >= 0 && amountInputType != null) {
						if (amountInputType == AmountInputType.AMOUNT_ONLY) {
							cmdMsg.write(0);
						} else if (amountInputType == AmountInputType.AMOUNT_AND_CASHBACK) {
							cmdMsg.write(1);
						} else if (amountInputType == AmountInputType.CASHBACK_ONLY) {
							cmdMsg.write(2);
						}
					}
					// Command 92 enables or disables amount input
					CommandMessage msg = new CommandMessage((byte) 92, cmdMsg.toByteArray());
					if (!sendMessage(msg)) {
						notifyError(Error.DEVICE_BUSY, "");
						return;
					}
				} else {
					notifyError(Error.INPUT_INVALID, "");
					return;
				}
			}
		}
	}

	public void disableInputAmount() {
		Logger.debug("[BBDeviceController] [disableInputAmount]");
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			notifyError(Error.CMD_NOT_AVAILABLE, "disableInputAmount is not available in audio channel");
		} else if (bluetoothV2Active) {
			btV2Controller.disableInputAmount();
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioHelper.isDevicePlugged()) {
				notifyNoAudioDeviceDetected();
				return;
			}

			// Cleared before sending, so the reply to 92 reports the disable result; the payload
			// is the header followed by 1.
			inputAmountEnabled = false;

			ByteArrayOutputStream cmdMsg = new ByteArrayOutputStream();
			cmdMsg.write(commandHeader);
			cmdMsg.write(1);
			CommandMessage msg = new CommandMessage((byte) 92, cmdMsg.toByteArray());
			if (!sendMessage(msg)) {
				notifyError(Error.DEVICE_BUSY, "");
				return;
			}
		}
	}

	public void updateAID(Hashtable<String, String> data) {
		Logger.debug("[BBDeviceController] [updateAID] data : "+data);
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			notifyError(Error.CMD_NOT_AVAILABLE, "updateAID is not available in audio channel");
		} else if (bluetoothV2Active) {
			btV2Controller.updateAID(data);
		}
		else {
			notifyError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

	public void updateGprsSettings(Hashtable<String,String> data) {
		Logger.debug("[BBDeviceController] [updateGprsSettings] data : "+data);
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			notifyError(Error.CMD_NOT_AVAILABLE, "updateGprsSettings is not available in audio channel");
		} else if (bluetoothV2Active) {
			btV2Controller.updateGprsSettings(data);
		}
		else {
			notifyError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

	/**
	 * Update the terminal setting.
	 * 
	 * @param tlv a single terminal setting as a hex TLV string
	 */
	public void updateTerminalSetting(String tlv) {
		Logger.debug("[BBDeviceController] [updateTerminalSetting] tlv : "+tlv);
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioDevice.updateTerminalSetting(tlv);
		} else if (bluetoothV2Active) {
			btV2Controller.updateTerminalSetting(tlv);
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioHelper.isDevicePlugged()) {
				notifyNoAudioDeviceDetected();
				return;
			}

			// 480 hex characters is 240 bytes.
			if (tlv.length() > 480) {
				notifyError(Error.INPUT_OUT_OF_RANGE, "");
				return;
			}

			if (tlv.length() % 2 != 0) {
				notifyError(Error.INPUT_INVALID_FORMAT, "");
				return;
			}

			if (!BluetoothUtils.isHexString(tlv)) {
				notifyError(Error.INPUT_INVALID, "Invalid HEX string");
				return;
			}

			// Exactly one TLV is accepted: none gives TLV_INCORRECT and more than one gives
			// INPUT_INVALID.
			Hashtable<String, String> dataDict = TlvParser.parseTlv(tlv);
			if (dataDict.size() > 1) {
				notifyError(Error.INPUT_INVALID, "Multiple TLV");
				return;
			}

			if (dataDict.size() == 0) {
				notifyUpdateTerminalSettingResult(TerminalSettingStatus.TLV_INCORRECT);
				return;
			}

			Object[] keyArray = dataDict.keySet().toArray();
			Arrays.sort(keyArray);
			for (Object objkey : keyArray) {
				String key = (String) objkey;
				int checkTagHexToInt = 0;
				try {
					checkTagHexToInt = Integer.parseInt(key, 16);
				} catch (Exception e) {
					notifyError(Error.INPUT_INVALID, "");
				}
				// Writable tags are this list plus DF8400 to DF847F; any other tag gives
				// TAG_NOT_ALLOWED_TO_ACCESS. Some listed tags have fixed lengths, checked in hex
				// characters, which is twice the byte count named in the messages; for example, a
				// 9F1A value must be 4 characters.
				if (key.equalsIgnoreCase("9F01") || key.equalsIgnoreCase("9F1A")
						|| key.equalsIgnoreCase("5F2A") || key.equalsIgnoreCase("5F36")
						|| key.equalsIgnoreCase("9F4E") || key.equalsIgnoreCase("9F16")
						|| key.equalsIgnoreCase("9F1C") || key.equalsIgnoreCase("DF8238")
						|| key.equalsIgnoreCase("DF8272") || key.equalsIgnoreCase("DF8273")
						|| key.equalsIgnoreCase("DF8274") || key.equalsIgnoreCase("DF8275")
						|| key.equalsIgnoreCase("DF8276") || key.equalsIgnoreCase("DF8277")
						|| key.equalsIgnoreCase("DF8367") || key.equalsIgnoreCase("DF8370")
						|| key.equalsIgnoreCase("DF837B") || key.equalsIgnoreCase("DFDF02")
						|| key.equalsIgnoreCase("DFDF05") || key.equalsIgnoreCase("DFDF45") || key.equalsIgnoreCase("DFDF46")) {
					String value = dataDict.get(key);
					if (key.equalsIgnoreCase("9F01")) {
						if (value.length() != 12) {
							notifyError(Error.INPUT_INVALID, "The length of 9F01 is not equal to 6");
							return;
						}
					} else if (key.equalsIgnoreCase("9F1A")) {
						if (value.length() != 4) {
							notifyError(Error.INPUT_INVALID, "The length of 9F1A is not equal to 2");
							return;
						}
					} else if (key.equalsIgnoreCase("5F2A")) {
						if (value.length() != 4) {
							notifyError(Error.INPUT_INVALID, "The length of 5F2A is not equal to 2");
							return;
						}
					} else if (key.equalsIgnoreCase("5F36")) {
						if (value.length() != 2) {
							notifyError(Error.INPUT_INVALID, "The length of 5F36 is not equal to 1");
							return;
						}
					} else if (key.equalsIgnoreCase("9F4E")) {
						// 9F4E has no fixed length
					} else if (key.equalsIgnoreCase("9F16")) {
						if (value.length() != 30) {
							notifyError(Error.INPUT_INVALID, "The length of 9F16 is not equal to 15");
							return;
						}
					} else if (key.equalsIgnoreCase("9F1C")) {
						if (value.length() != 16) {
							notifyError(Error.INPUT_INVALID, "The length of 9F1C is not equal to 8");
							return;
						}
					} else if (key.equalsIgnoreCase("DF8367")) {
						if (value.length() != 2) {
							notifyError(Error.INPUT_INVALID, "The length of DF8367 is not equal to 1");
							return;
						}
					} else if (key.equalsIgnoreCase("DF8370")) {
						if (value.length() != 2 && value.length() != 8) {
							notifyError(Error.INPUT_INVALID, "The length of DF8370 is not equal to 1 or 4");
							return;
						}
					} else if (key.equalsIgnoreCase("DF837B")) {
						if (value.length() != 2) {
							notifyError(Error.INPUT_INVALID, "The length of DF837B is not equal to 1");
							return;
						}
					}
				} else if (checkTagHexToInt >= 0x00DF8400 && checkTagHexToInt <= 0x00DF847F) {
					// tags DF8400 to DF847F are allowed without a length check
				} else {
					notifyUpdateTerminalSettingResult(TerminalSettingStatus.TAG_NOT_ALLOWED_TO_ACCESS);
					return;
				}
			}

			if (!BluetoothUtils.isHexString(tlv)) {
				notifyError(Error.INPUT_INVALID, "Invalid HEX string");
				return;
			}

			// Frame: commandHeader followed by the TLV bytes, sent as command 70.
			byte[] tlvBytes = ByteUtils.hexToBytes(tlv);
			ByteArrayOutputStream cmdMsg = new ByteArrayOutputStream();
			cmdMsg.write(commandHeader);
			cmdMsg.write(tlvBytes, 0, tlvBytes.length);

			connectionManager.resetState();
			CommandMessage msg = new CommandMessage((byte) 70, cmdMsg.toByteArray());
			if(!sendMessage(msg)) {
				notifyError(Error.DEVICE_BUSY, "");
				return;
			}
		}
	}

	public void updateWiFiSettings(Hashtable<String,String> data) {
		Logger.debug("[BBDeviceController] [updateWiFiSettings] data : "+data);
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			notifyError(Error.CMD_NOT_AVAILABLE, "updateWiFiSettings is not available in audio channel");
		} else if (bluetoothV2Active) {
			btV2Controller.updateWiFiSettings(data);
		}
		else {
			notifyError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

	public void readAID(String appIndex) {
		Logger.debug("[BBDeviceController] [readAID] appIndex : "+appIndex);
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			notifyError(Error.CMD_NOT_AVAILABLE, "readAID is not available in audio channel");
		} else if (bluetoothV2Active) {
			btV2Controller.readAID(appIndex);
		}
		else {
			notifyError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

	public void readGprsSettings() {
		Logger.debug("[BBDeviceController] [readGprsSettings]");
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			notifyError(Error.CMD_NOT_AVAILABLE, "readGprsSettings is not available in audio channel");
		} else if (bluetoothV2Active) {
			btV2Controller.readGprsSettings();
		}
		else {
			notifyError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

	/**
	 * Read a terminal setting.
	 * 
	 * @param tag a single tag as a hex string
	 */
	public void readTerminalSetting(String tag) {
		Logger.debug("[BBDeviceController] [readTerminalSetting] tag : "+tag);

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioDevice.readTerminalSetting(tag);
		} else if (bluetoothV2Active) {
			btV2Controller.readTerminalSetting(tag);
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioHelper.isDevicePlugged()) {
				notifyNoAudioDeviceDetected();
				return;
			}

			// The tag must be non-empty, of even length, hex, and split into exactly one tag.
			if (tag.length() == 0 || tag.length() % 2 != 0) {
				notifyError(Error.INPUT_INVALID_FORMAT, "");
				return;
			}

			if (!BluetoothUtils.isHexString(tag)) {
				notifyError(Error.INPUT_INVALID, "Invalid HEX string");
				return;
			}

			List<String> tagList = BluetoothUtils.splitTags(tag);
			if (tagList.size() > 1) {
				notifyError(Error.INPUT_INVALID, "Multiple Tags");
				return;
			}

			if (tagList.size() == 0) {
				notifyReadTerminalSettingResult(TerminalSettingStatus.TLV_INCORRECT, "");
				return;
			}

			int checkTagHexToInt = 0;
			try {
				checkTagHexToInt = Integer.parseInt(tag, 16);
			} catch (Exception e) {
				notifyError(Error.INPUT_INVALID, "");
			}
			// The readable list is the writable list plus 9F33 and 9F35.
			if (tag.equalsIgnoreCase("9F01") || tag.equalsIgnoreCase("9F1A")
					|| tag.equalsIgnoreCase("5F2A") || tag.equalsIgnoreCase("5F36")
					|| tag.equalsIgnoreCase("9F4E") || tag.equalsIgnoreCase("9F16")
					|| tag.equalsIgnoreCase("9F1C") || tag.equalsIgnoreCase("DF8238")
					|| tag.equalsIgnoreCase("DF8272") || tag.equalsIgnoreCase("DF8273")
					|| tag.equalsIgnoreCase("DF8274") || tag.equalsIgnoreCase("DF8275")
					|| tag.equalsIgnoreCase("DF8276") || tag.equalsIgnoreCase("DF8277") ||
					tag.equalsIgnoreCase("9F33") || tag.equalsIgnoreCase("9F35") ||
					tag.equalsIgnoreCase("DF8367") || tag.equalsIgnoreCase("DF8370") ||
					tag.equalsIgnoreCase("DF837B") || tag.equalsIgnoreCase("DFDF02") ||
					tag.equalsIgnoreCase("DFDF05") || tag.equalsIgnoreCase("DFDF45") || tag.equalsIgnoreCase("DFDF46") ||
					(checkTagHexToInt >= 0x00DF8400 && checkTagHexToInt <= 0x00DF847F)) {
				// tag may be read
			} else {
				notifyReadTerminalSettingResult(TerminalSettingStatus.TAG_NOT_ALLOWED_TO_ACCESS, "");
				return;
			}

			if (!BluetoothUtils.isHexString(tag)) {
				notifyError(Error.INPUT_INVALID, "Invalid HEX string");
				return;
			}

			// Sent as command 72 with the header and the tag bytes.
			byte[] tagBytes = ByteUtils.hexToBytes(tag);
			ByteArrayOutputStream cmdMsg = new ByteArrayOutputStream();
			cmdMsg.write(commandHeader);
			cmdMsg.write(tagBytes, 0, tagBytes.length);

			connectionManager.resetState();
			CommandMessage msg = new CommandMessage((byte) 72, cmdMsg.toByteArray());
			if(!sendMessage(msg)) {
				notifyError(Error.DEVICE_BUSY, "");
				return;
			}
		}
	}

	public void readWiFiSettings() {
		Logger.debug("[BBDeviceController] [readWiFiSettings]");
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			notifyError(Error.CMD_NOT_AVAILABLE, "readWiFiSettings is not available in audio channel");
		} else if (bluetoothV2Active) {
			btV2Controller.readWiFiSettings();
		}
		else {
			notifyError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

	public void getEmvCardData() {
		Logger.debug("[BBDeviceController] [getEmvCardData]");
		// Cleared before sending, so the reply reaches onReturnEmvCardDataResult. getEmvCardNumber
		// sets the flag and sends the same command 44.
		isEmvCardNumberRequested = false;
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioDevice.getEmvCardData();
		} else if (bluetoothV2Active) {
			btV2Controller.getEmvCardData();
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioHelper.isDevicePlugged()) {
				notifyNoAudioDeviceDetected();
				return;
			}

			connectionManager.resetState();

			ByteArrayOutputStream cmdMsg = new ByteArrayOutputStream();
			cmdMsg.write(commandHeader);
			CommandMessage msg = new CommandMessage((byte) 44, cmdMsg.toByteArray());
			if(!sendMessage(msg)) {
				notifyError(Error.DEVICE_BUSY, "");
				return;
			}
		}
	}

	public void getEmvCardNumber() {
		Logger.debug("[BBDeviceController] [getEmvCardNumber]");
		isEmvCardNumberRequested = true;
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioDevice.getEmvCardNumber();
		} else if (bluetoothV2Active) {
			btV2Controller.getEmvCardNumber();
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioHelper.isDevicePlugged()) {
				notifyNoAudioDeviceDetected();
				return;
			}

			connectionManager.resetState();
			ByteArrayOutputStream cmdMsg = new ByteArrayOutputStream();
			cmdMsg.write(commandHeader);
			CommandMessage msg = new CommandMessage((byte) 44, cmdMsg.toByteArray());
			if(!sendMessage(msg)) {
				notifyError(Error.DEVICE_BUSY, "");
				return;
			}
		}
	}

	public void getCAPKList() {
		Logger.debug("[BBDeviceController] [getCAPKList]");
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioDevice.getCAPKList();
		} else if (bluetoothV2Active) {
			btV2Controller.getCAPKList();
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioHelper.isDevicePlugged()) {
				notifyNoAudioDeviceDetected();
				return;
			}

			connectionManager.resetState();
			ByteArrayOutputStream cmdMsg = new ByteArrayOutputStream();
			cmdMsg.write(commandHeader);
			// Command 110 carrying only the header.
			CommandMessage msg = new CommandMessage((byte) 110, cmdMsg.toByteArray());
			if(!sendMessage(msg)) {
				notifyError(Error.DEVICE_BUSY, "");
				return;
			}
		}
	}

	/**
	 * Get the detail of a public key in the key list.
	 * 
	 * @param location location of the CAPK table entry to return, as a hex string
	 */
	public void getCAPKDetail(String location) {
		Logger.debug("[BBDeviceController] [getCAPKDetail] location : "+location);
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioDevice.getCAPKDetail(location);
		} else if (bluetoothV2Active) {
			btV2Controller.getCAPKDetail(location);
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioHelper.isDevicePlugged()) {
				notifyNoAudioDeviceDetected();
				return;
			}

			if (!BluetoothUtils.isHexString(location)) {
				notifyError(Error.INPUT_INVALID, "Invalid HEX string");
				return;
			}

			Hashtable<String, String> dataDict = new Hashtable<String, String>();
			dataDict.put("location", location);
			if (!BluetoothUtils.isValidCapkLocation(dataDict)) {
				notifyError(Error.INPUT_INVALID, "Invalid CAPK location");
				return;
			}

			String amountData = location;
			// An odd-length location gets a leading 0 so it decodes to whole bytes. It is then
			// wrapped as a DF824A TLV using TlvParser.encodeLength and sent as command 100.
			if (amountData.length() % 2 != 0) {
				amountData = "0" + amountData;
			}
			// Wrap the location in a DF824A TLV
			String data = "DF824A" + TlvParser.encodeLength(amountData.length() / 2) + amountData;
			if (!BluetoothUtils.isHexString(data)) {
				notifyError(Error.INPUT_INVALID, "Invalid HEX string");
				return;
			}

			ByteArrayOutputStream cmdMsg = new ByteArrayOutputStream();
			cmdMsg.write(commandHeader);
			cmdMsg.write(ByteUtils.hexToBytes(data), 0, data.length() / 2);

			connectionManager.resetState();
			CommandMessage msg = new CommandMessage((byte) 100, cmdMsg.toByteArray());
			if(!sendMessage(msg)) {
				notifyError(Error.DEVICE_BUSY, "");
				return;
			}
		}
	}

    public void findCAPKLocation(Hashtable<String, String> hashtable) {
        Logger.debug("[BBDeviceController] [findCAPKLocation] data : " + hashtable);
        if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
            audioDevice.findCAPKLocation(hashtable);
        } else if (bluetoothV2Active) {
            btV2Controller.findCAPKLocation(hashtable);
        } else if (connectionMode == ConnectionModeInternal.AUDIO && !audioHelper.isDevicePlugged()) {
            notifyNoAudioDeviceDetected();
        } else {
            String rid = hashtable.get("rid");
            String index = hashtable.get("index");
            if (rid == null || index == null) {
                notifyError(Error.INPUT_INVALID, "");
            } else {
                if (!BluetoothUtils.isValidCapkLocationQuery(hashtable)) {
                    notifyError(Error.INPUT_INVALID, "Invalid input");
                } else {
                    // Index and RID are each padded to even length and wrapped as 9F22 and DF824B
                    // TLVs, index first, then sent as command 102.
                    if (index.length() % 2 != 0) {
                        index = "0" + index;
                    }
                    String data = "9F22" + TlvParser.lengthToHex(index.length() / 2) + index;
                    if (rid.length() % 2 != 0) {
                        rid = "0" + rid;
                    }
                    data += "DF824B" + TlvParser.lengthToHex(rid.length() / 2) + rid;
                    if (!BluetoothUtils.isHexString(data)) {
                        notifyError(Error.INPUT_INVALID, "Invalid HEX string");
                    } else {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        baos.write(commandHeader);
                        baos.write(ByteUtils.hexToBytes(data), 0, data.length() / 2);

                        connectionManager.resetState();
                        if (!sendMessage(new CommandMessage((byte) 102, baos.toByteArray()))) {
                            notifyError(Error.DEVICE_BUSY, "");
                        }
                    }
                }
            }
        }
    }

    public void updateCAPK(CAPK capk) {
        Logger.debug("[BBDeviceController] [updateCAPK] CAPK : " + BluetoothUtils.capkToString(capk));
        if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
            audioDevice.updateCAPK(AudioParamConverter.toInternalCapk(capk));
        } else if (bluetoothV2Active) {
            btV2Controller.updateCAPK(BluetoothUtils.toBluetoothCapk(capk));
        } else if (connectionMode == ConnectionModeInternal.AUDIO && !audioHelper.isDevicePlugged()) {
            notifyNoAudioDeviceDetected();
        } else {
            // The CAPK must pass format validation, and its checksum must equal the one computed
            // by BluetoothUtils, compared ignoring case.
            if (!BluetoothUtils.isValidCapk(capk)) {
                notifyError(Error.INPUT_INVALID, "Invalid input. CAPK format error");
            } else {
                if (!BluetoothUtils.calculateCapkChecksum(capk).equalsIgnoreCase(capk.checksum)) {
                    notifyError(Error.INPUT_INVALID, "Invalid input. CAPK checksum error");
                } else {
                    // Seven TLVs in a fixed order: location, RID, index, exponent, size, modulus
                    // and checksum, each value left-padded to even length.
                    String location = capk.location;
                    if (location.length() % 2 != 0) {
                        location = "0" + location;
                    }

                    String data = "";
                    data += "DF824A" + TlvParser.lengthToHex(location.length() / 2) + location;

                    String rid = capk.rid;
                    if (rid.length() % 2 != 0) {
                        rid = "0" + rid;
                    }

                    data += "DF824B" + TlvParser.lengthToHex(rid.length() / 2) + rid;

                    String index = capk.index;
                    if (index.length() % 2 != 0) {
                        index = "0" + index;
                    }

                    data += "9F22" + TlvParser.lengthToHex(index.length() / 2) + index;

                    String exponent = capk.exponent;
                    if (exponent.length() % 2 != 0) {
                        exponent = "0" + exponent;
                    }

                    data += "DF824D" + TlvParser.lengthToHex(exponent.length() / 2) + exponent;

                    String size = capk.size;
                    if (size.length() % 2 != 0) {
                        size = "0" + size;
                    }

                    data += "DF8250" + TlvParser.lengthToHex(size.length() / 2) + size;

                    String modulus = capk.modulus;
                    if (modulus.length() % 2 != 0) {
                        modulus = "0" + modulus;
                    }

                    data += "DF824E" + TlvParser.lengthToHex(modulus.length() / 2) + modulus;

                    String checksum = capk.checksum;
                    if (checksum.length() % 2 != 0) {
                        checksum = "0" + checksum;
                    }

                    data += "DF824F" + TlvParser.lengthToHex(checksum.length() / 2) + checksum;

                    if (!BluetoothUtils.isHexString(data)) {
                        notifyError(Error.INPUT_INVALID, "Invalid HEX string");
                    } else {
                        // The whole TLV is uploaded in blocks. chunkIndex restarts at 0 and the
                        // first block is sent now; replies to command 104 send the remaining
                        // blocks.
                        capkData = ByteUtils.hexToBytes(data);
                        chunkIndex = 0;
                        sendNextDataBlock();

                    }
                }
            }
        }
    }

    public void getEmvReportList() {
        Logger.debug("[BBDeviceController] [getEmvReportList]");
        if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
            audioDevice.getEmvReportList();
        } else if (bluetoothV2Active) {
            btV2Controller.getEmvReportList();
        } else if (connectionMode == ConnectionModeInternal.AUDIO && !audioHelper.isDevicePlugged()) {
            notifyNoAudioDeviceDetected();
        } else {
            connectionManager.resetState();
            // Command 106 carrying only the header.
            if (!sendMessage(new CommandMessage((byte) 106, new byte[]{commandHeader}))) {
                notifyError(Error.DEVICE_BUSY, "");
            }
        }
    }

    public void getEmvReport(String applicationIndex) {
        Logger.debug("[BBDeviceController] [getEmvReport] applicationIndex : " + applicationIndex);
        if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
            audioDevice.getEmvReport(applicationIndex);
        } else if (bluetoothV2Active) {
            btV2Controller.getEmvReport(applicationIndex);
        } else if (connectionMode == ConnectionModeInternal.AUDIO && !audioHelper.isDevicePlugged()) {
            notifyNoAudioDeviceDetected();
        } else {
            // Pads the application index to even length and wraps it as a DF24 TLV, sent as
            // command 108.
            if (applicationIndex.length() % 2 != 0) {
                applicationIndex = "0" + applicationIndex;
            }
            String data = "DF24" + TlvParser.lengthToHex(applicationIndex.length() / 2) + applicationIndex;

            if (!BluetoothUtils.isHexString(data)) {
                notifyError(Error.INPUT_INVALID, "Invalid HEX string");
            } else {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                baos.write(commandHeader);
                baos.write(ByteUtils.hexToBytes(data), 0, data.length() / 2);

                connectionManager.resetState();
                if (!sendMessage(new CommandMessage((byte) 108, baos.toByteArray()))) {
                    notifyError(Error.DEVICE_BUSY, "");
                }
            }
        }
    }

    public void encryptPin(Hashtable<String, Object> hashtable) {
        Logger.debug("[BBDeviceController] [encryptPin]");
        if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
            audioDevice.encryptPin(hashtable);
        } else if (bluetoothV2Active) {
            btV2Controller.encryptPin(hashtable);
        } else {
            notifyError(Error.CMD_NOT_AVAILABLE, "");
        }
    }

    public void encryptDataWithSettings(Hashtable<String, Object> hashtable) {
        Logger.debug("[BBDeviceController] [encryptDataWithSettings] data : " + hashtable);
        if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
            // The audio and transport paths convert the enum values in the caller's table in
            // place. A value of the wrong type throws and is reported as INPUT_INVALID.
            try {
                if (hashtable.containsKey("encryptionMethod")) {
                    hashtable.put("encryptionMethod", AudioParamConverter.toInternalEncryptionMethod((EncryptionMethod) hashtable.get("encryptionMethod")));
                }
                if (hashtable.containsKey("encryptionKeySource")) {
                    hashtable.put("encryptionKeySource", AudioParamConverter.toInternalKeySource((EncryptionKeySource) hashtable.get("encryptionKeySource")));
                }
                if (hashtable.containsKey("encryptionPaddingMethod")) {
                    hashtable.put("encryptionPaddingMethod", AudioParamConverter.toInternalPaddingMethod((EncryptionPaddingMethod) hashtable.get("encryptionPaddingMethod")));
                }
                if (hashtable.containsKey("keyUsage")) {
                    hashtable.put("keyUsage", AudioParamConverter.toInternalKeyUsage((EncryptionKeyUsage) hashtable.get("keyUsage")));
                }
                audioDevice.encryptDataWithSettings(hashtable);
            } catch (Exception e) {
                notifyError(Error.INPUT_INVALID, "");
            }
        } else if (bluetoothV2Active) {
            try {
                if (hashtable.containsKey("encryptionMethod")) {
                    hashtable.put("encryptionMethod", BluetoothUtils.toBluetoothEncryptionMethod((EncryptionMethod) hashtable.get("encryptionMethod")));
                }
                if (hashtable.containsKey("encryptionKeySource")) {
                    hashtable.put("encryptionKeySource", BluetoothUtils.toBluetoothKeySource((EncryptionKeySource) hashtable.get("encryptionKeySource")));
                }
                if (hashtable.containsKey("encryptionPaddingMethod")) {
                    hashtable.put("encryptionPaddingMethod", BluetoothUtils.toBluetoothPaddingMethod((EncryptionPaddingMethod) hashtable.get("encryptionPaddingMethod")));
                }
                if (hashtable.containsKey("keyUsage")) {
                    hashtable.put("keyUsage", BluetoothUtils.toBluetoothKeyUsage((EncryptionKeyUsage) hashtable.get("keyUsage")));
                }
                btV2Controller.encryptDataWithSettings(hashtable);
            } catch (Exception e) {
                notifyError(Error.INPUT_INVALID, "");
            }
        } else if (connectionMode == ConnectionModeInternal.AUDIO && !audioHelper.isDevicePlugged()) {
            notifyNoAudioDeviceDetected();
        } else {
            // Frame path: only the data key is used. Its hex length must be a multiple of 16,
            // which means whole 8-byte blocks, and the bytes are uploaded by sendNextFirmwareBlock
            // starting from block 0.
            connectionManager.resetState();
            if (!hashtable.containsKey("data")) {
                notifyError(Error.INPUT_INVALID, "");
            } else {
                String data;
                try {
                    data = (String) hashtable.get("data");
                } catch (Exception e) {
                    notifyError(Error.INPUT_INVALID, "");
                    return;
                }
                if (data.length() % 16 != 0) {
                    notifyError(Error.INPUT_INVALID, "");
                } else {
                    if (!BluetoothUtils.isHexString(data)) {
                        notifyError(Error.INPUT_INVALID, "Invalid HEX string");
                    } else {
                        encryptionData = ByteUtils.hexToBytes(data);
                        chunkIndex = 0;
                        sendNextFirmwareBlock();
                    }
                }
            }
        }
    }

    public void injectSessionKey(Hashtable<String, String> hashtable) {
        Logger.debug("[BBDeviceController] [injectSessionKey]");
        if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
            notifyError(Error.CMD_NOT_AVAILABLE, "injectSessionKey is not available in audio channel");
        } else if (bluetoothV2Active) {
            btV2Controller.injectSessionKey(hashtable);
        } else if (connectionMode == ConnectionModeInternal.AUDIO && !audioHelper.isDevicePlugged()) {
            notifyNoAudioDeviceDetected();
        } else {
            // Two input forms are accepted: a data key holding a key batch, sent as a DF827D TLV
            // with command -94, or the three keys index, encSK and kcv.
            if (hashtable.get("data") != null && !hashtable.get("data").equals("")) {
                connectionManager.resetState();

                String data = "";

                String keyBatchTlv = BluetoothUtils.toTlv(hashtable.get("data"), "DF827D");
                if (keyBatchTlv == null) {
                    notifyError(Error.INPUT_INVALID, "");
                    return;
                }
                data += "" + keyBatchTlv;

                if (!BluetoothUtils.isHexString(data)) {
                    notifyError(Error.INPUT_INVALID, "Invalid HEX string");
                } else {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] dataBytes = ByteUtils.hexToBytes(data);
                    baos.write(commandHeader);
                    baos.write(dataBytes, 0, dataBytes.length);

                    if (!sendMessage(new CommandMessage((byte) -94, baos.toByteArray()))) {
                        notifyError(Error.DEVICE_BUSY, "");
                    } else {
                        sessionKeyInjecting = true;
                    }
                }
            } else if (hashtable.get("index") != null && hashtable.get("encSK") != null && hashtable.get("kcv") != null && !hashtable.get("index").equals("") && !hashtable.get("encSK").equals("") && !hashtable.get("kcv").equals("")) {
                // index must be 0 to 4, encSK 8 or 16 bytes, and kcv 3 bytes.
                int index = 0;
                byte[] encSK = null;
                byte[] kcv = null;

                try {
                    index = Integer.parseInt(hashtable.get("index"));
                    if (index < 0 || index > 4) {
                        notifyError(Error.INPUT_INVALID, "");
                        return;
                    }

                    encSK = ByteUtils.hexToBytes(hashtable.get("encSK"));
                    if (encSK.length != 16 && encSK.length != 8) {
                        notifyError(Error.INPUT_INVALID, "");
                        return;
                    }

                    kcv = ByteUtils.hexToBytes(hashtable.get("kcv"));
                    if (kcv.length != 3) {
                        notifyError(Error.INPUT_INVALID, "");
                        return;
                    }
                } catch (Exception e) {
                    notifyError(Error.INPUT_INVALID, "");
                    return;
                }

                connectionManager.resetState();

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Fixed prefix bytes followed by one length byte equal to encSK + 1 + kcv.
                // Example: a 16-byte key and a 3-byte kcv give 20, written as hex 14.
                byte[] tlvBytes = ByteUtils.hexToBytes("A8000101" + ByteUtils.byteToHex((byte) (encSK.length + 1 + kcv.length)));

                baos.write(commandHeader);
                baos.write(tlvBytes, 0, tlvBytes.length);    // tag / length
                baos.write(index);    // index
                baos.write(encSK, 0, encSK.length);
                baos.write(kcv, 0, kcv.length);

                // Sent as command -112; sessionKeyInjecting is set only if sendMessage accepted
                // the frame.
                if (!sendMessage(new CommandMessage((byte) -112, baos.toByteArray()))) {
                    notifyError(Error.DEVICE_BUSY, "");
                } else {
                    sessionKeyInjecting = true;
                }
            } else {
                notifyError(Error.INPUT_INVALID, "");
            }
        }
    }

    public void powerOnIcc(Hashtable<String, Object> hashtable) {
        Logger.debug("[BBDeviceController] [powerOnIcc]");
        if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
            audioDevice.powerOnIcc();
        } else if (bluetoothV2Active) {
            btV2Controller.powerOnIcc(hashtable);
        } else if (connectionMode == ConnectionModeInternal.AUDIO && !audioHelper.isDevicePlugged()) {
            notifyNoAudioDeviceDetected();
        } else {
            connectionManager.resetState();
            // Command 38 with the header; powerOffIcc sends 40 the same way.
            if (!sendMessage(new CommandMessage((byte) 38, new byte[]{commandHeader}))) {
                notifyError(Error.DEVICE_BUSY, "");
            }
        }
    }

    public void powerOffIcc() {
        Logger.debug("[BBDeviceController] [powerOffIcc]");
        if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
            audioDevice.powerOffIcc();
        } else if (bluetoothV2Active) {
            btV2Controller.powerOffIcc();
        } else if (connectionMode == ConnectionModeInternal.AUDIO && !audioHelper.isDevicePlugged()) {
            notifyNoAudioDeviceDetected();
        } else {
            connectionManager.resetState();
            if (!sendMessage(new CommandMessage((byte) 40, new byte[]{commandHeader}))) {
                notifyError(Error.DEVICE_BUSY, "");
            }
        }
    }

    public void sendApdu(Hashtable<String, Object> hashtable) {
        Logger.debug("[BBDeviceController] [sendApdu] data : " + hashtable);
        if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
            // Audio path: a missing apduLength uses sendApduWithoutLength. A length may be given
            // as a String or an Integer.
            if (hashtable.containsKey("apdu")) {
                if (hashtable.get("apdu") instanceof String) {
                    String apdu = (String) hashtable.get("apdu");
                    int apduLength = 0;
                    if (!hashtable.containsKey("apduLength")) {
                        audioDevice.sendApduWithoutLength(apdu);
                    } else {
                        if (hashtable.get("apduLength") instanceof String) {
                            try {
                                apduLength = Integer.parseInt((String) hashtable.get("apduLength"));
                                audioDevice.sendApdu(apdu, apduLength);
                            } catch (Exception e) {
                                notifyError(Error.INPUT_INVALID, "");
                            }
                        } else if (hashtable.get("apduLength") instanceof Integer) {
                            apduLength = ((Integer) hashtable.get("apduLength")).intValue();
                            audioDevice.sendApdu(apdu, apduLength);
                        } else {
                            notifyError(Error.INPUT_INVALID, "");
                        }
                    }
                } else {
                    notifyError(Error.INPUT_INVALID, "");
                }
            } else {
                notifyError(Error.INPUT_INVALID, "");
            }
        } else if (bluetoothV2Active) {
            btV2Controller.sendApdu(hashtable);
        } else if (!hashtable.containsKey("apdu") || !(hashtable.get("apdu") instanceof String)) {
            notifyError(Error.INPUT_INVALID, "");
        } else {
            String apdu = (String) hashtable.get("apdu");
            int apduLength = 0;
            if (hashtable.containsKey("apduLength")) {
                if (hashtable.get("apduLength") instanceof String) {
                    try {
                        apduLength = Integer.parseInt((String) hashtable.get("apduLength"));
                    } catch (Exception e) {
                        notifyError(Error.INPUT_INVALID, "");
                        return;
                    }
                } else if (hashtable.get("apduLength") instanceof Integer) {
                    apduLength = (Integer) hashtable.get("apduLength");
                } else {
                    notifyError(Error.INPUT_INVALID, "");
                    return;
                }
            }

            if (apdu.length() == 0 || !BluetoothUtils.isHexString(apdu)) {
                notifyError(Error.INPUT_INVALID, "");
            } else {
                if (hashtable.containsKey("apduLength")) {
                    apduWithoutLength = false;
                } else {
                    apduWithoutLength = true;
                }

                connectionManager.resetState();

                if (!BluetoothUtils.isHexString(apdu)) {
                    notifyError(Error.INPUT_INVALID, "Invalid HEX string");
                } else {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // Frame: a two-byte big-endian length, then the APDU bytes, sent as command
                    // 120. Example: apduLength 300 writes 0x01 then 0x2C.
                    baos.write((byte) ((apduLength >> 8) & 0xff));
                    baos.write((byte) (apduLength & 0xff));
                    byte[] apduBytes = ByteUtils.hexToBytes(apdu);
                    baos.write(apduBytes, 0, apduBytes.length);

                    if (!sendMessage(new CommandMessage((byte) 120, baos.toByteArray()))) {
                        notifyError(Error.DEVICE_BUSY, "");
                    }
                }
            }
        }
    }

    public void initSession(String vendorToken) {
        Logger.debug("[BBDeviceController] [initSession]");
        if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
            audioDevice.initSession(vendorToken);
        } else if (bluetoothV2Active) {
            btV2Controller.initSession(vendorToken);
        } else if (connectionMode == ConnectionModeInternal.AUDIO && !audioHelper.isDevicePlugged()) {
            notifyNoAudioDeviceDetected();
        } else {
            connectionManager.resetState();
            String data = "";
            try {
                // A non-empty vendor token adds a DF8303 TLV holding "00". The token itself is not
                // placed in the frame; it is stored through setDeviceAddress.
                if (vendorToken != null && !vendorToken.equalsIgnoreCase("")) {
                    String sessionId = BluetoothUtils.toTlv((Object) "00", "DF8303");
                    if (sessionId == null) {
                        notifyError(Error.INPUT_INVALID, "");
                        return;
                    }
                    data += "" + sessionId;
                }
            } catch (Exception e) {
                notifyError(Error.INPUT_INVALID, "");
                return;
            }
            setDeviceAddress(vendorToken);
            byte[] dataBytes = BluetoothUtils.hexStringToBytes(data);
            // Frame: commandHeader, 0x00, 0xFA, then the TLV bytes, sent as command 80.
            byte[] finalDataBytes = new byte[dataBytes.length + 3];
            System.arraycopy(dataBytes, 0, finalDataBytes, 3, dataBytes.length);
            finalDataBytes[0] = commandHeader;
            finalDataBytes[1] = (byte) 0x00;
            finalDataBytes[2] = (byte) 0xfa;

            sendMessage(new CommandMessage((byte) 80, finalDataBytes));
        }
    }

    public boolean isSessionInitialized() {
        Logger.debug("[BBDeviceController] [isSessionInitialized]");
        if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
            return audioDevice.isSessionInitialized();
        } else if (bluetoothV2Active) {
            return btV2Controller.isSessionInitialized();
        } else {
            // Frame path: true when the session string set by setResponseData is non-empty.
            return !(deviceAddress2 == null || deviceAddress2.equalsIgnoreCase(""));
        }
    }

    public void resetSession() {
        Logger.debug("[BBDeviceController] [resetSession]");
        if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
            audioDevice.resetSession();
        } else if (bluetoothV2Active) {
            btV2Controller.resetSession();
        } else {
            // The frame path only clears the stored token and session data locally; nothing is
            // sent to the device.
            clearDeviceAddress();
        }
    }

    public void startAudioAutoConfig() {
        Logger.debug("[BBDeviceController] [startAudioAutoConfig]");
        audioDevice.startAudioAutoConfig();
    }

    public void cancelAudioAutoConfig() {
        Logger.debug("[BBDeviceController] [cancelAudioAutoConfig]");
        audioDevice.cancelAudioAutoConfig();
    }

    public void setAudioAutoConfig(String data) {
        Logger.debug("[BBDeviceController] [setAudioAutoConfig] settings : " + data);
        audioDevice.setAudioAutoConfig(data);
    }

    /**
     * Resets the audio reader's configuration.
     */
    public void resetAudioConfig() {
        Logger.debug("[BBDeviceController] [resetConfig]");
        audioDevice.resetAudioConfig();
    }

    public void startNfcDetection(Hashtable<String, Object> hashtable) {
        Logger.debug("[BBDeviceController] [startNfcDetection] data : " + hashtable);
        if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
            // The VAS terminal mode in the caller's table is replaced in place by the audio or
            // transport code; a value that cannot be converted gives INPUT_INVALID.
            if (hashtable.containsKey("vasTerminalMode")) {
                VASTerminalMode vasTerminalMode;
                try {
                    vasTerminalMode = (VASTerminalMode) hashtable.get("vasTerminalMode");
                } catch (Exception e) {
                    notifyError(Error.INPUT_INVALID, "");
                    return;
                }
                AudioController.AudioVasMode internalVASTerminalMode = AudioParamConverter.toInternalVasTerminalMode(vasTerminalMode);

                if (internalVASTerminalMode == null) {
                    notifyError(Error.INPUT_INVALID, "");
                    return;
                }
                hashtable.put("vasTerminalMode", internalVASTerminalMode);
            }
            audioDevice.startNfcDetection(hashtable);
        } else if (bluetoothV2Active) {
            if (hashtable.containsKey("vasTerminalMode")) {
                VASTerminalMode vasTerminalMode;
                try {
                    vasTerminalMode = (VASTerminalMode) hashtable.get("vasTerminalMode");
                } catch (Exception e) {
                    notifyError(Error.INPUT_INVALID, "");
                    return;
                }
                BluetoothTransport.NfcTerminalMode nfcTerminalMode = BluetoothUtils.toBluetoothVasTerminalMode(vasTerminalMode);

                if (nfcTerminalMode == null) {
                    notifyError(Error.INPUT_INVALID, "");
                    return;
                }
                hashtable.put("vasTerminalMode", nfcTerminalMode);
            }
            btV2Controller.startNfcDetection(hashtable);
        } else {
            notifyError(Error.CMD_NOT_AVAILABLE, "");
        }
    }

    public void startBarcodeReader() {
        Logger.debug("[BBDeviceController] [startBarcodeReader]");
        // The barcode reader runs independently of connectionMode.
        barcodeReader.startReading();
    }

    public void stopBarcodeReader() {
        Logger.debug("[BBDeviceController] [stopBarcodeReader]");
        barcodeReader.stopReading();
    }

    public boolean getBarcode() {
        Logger.debug("[BBDeviceController] [getBarcode]");
        return barcodeReader.getBarcode();
    }

    public void stopNfcDetection(Hashtable<String, Object> hashtable) {
        Logger.debug("[BBDeviceController] [stopNfcDetection] data : " + hashtable);
        if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
            audioDevice.stopNfcDetection(hashtable);
        } else if (bluetoothV2Active) {
            btV2Controller.stopNfcDetection(hashtable);
        } else {
            notifyError(Error.CMD_NOT_AVAILABLE, "");
        }
    }

    public void nfcDataExchange(Hashtable<String, Object> hashtable) {
        Logger.debug("[BBDeviceController] [nfcDataExchange] data : " + hashtable);
        if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
            // Works on a shallow clone of the table, so the caller's readNdefRecord value is not
            // replaced.
            Hashtable<String, Object> clonedHashTable = (Hashtable<String, Object>) hashtable.clone();
            if (hashtable.containsKey("readNdefRecord")) {
                clonedHashTable.put("readNdefRecord", AudioParamConverter.toInternalNdefRecord((ReadNdefRecord) hashtable.get("readNdefRecord")));
            }
            audioDevice.nfcDataExchange(clonedHashTable);
        } else if (bluetoothV2Active) {
            Hashtable<String, Object> clonedHashTable = (Hashtable<String, Object>) hashtable.clone();
            if (hashtable.containsKey("readNdefRecord")) {
                clonedHashTable.put("readNdefRecord", BluetoothUtils.toBluetoothNdefRecord((ReadNdefRecord) hashtable.get("readNdefRecord")));
            }
            btV2Controller.nfcDataExchange(clonedHashTable);
        } else {
            notifyError(Error.CMD_NOT_AVAILABLE, "");
        }
    }

    public void powerDown() {
        Logger.debug("[BBDeviceController] [powerDown]");
        // Available only while bluetoothV2Active is set.
        if (bluetoothV2Active) {
            btV2Controller.powerDown();
        } else {
            notifyError(Error.CMD_NOT_AVAILABLE, "");
        }
    }

    public void enterStandbyMode() {
        Logger.debug("[BBDeviceController] [enterStandbyMode]");
        if (bluetoothV2Active) {
            btV2Controller.enterStandbyMode();
        } else {
            notifyError(Error.CMD_NOT_AVAILABLE, "");
        }
    }
	/**
	 * Callbacks the app implements. The notify methods in this class post them to the main looper,
	 * so they run on the UI thread in the order they were posted.
	 */
	public interface BBDeviceControllerListener {
		void onWaitingForCard(CheckCardMode checkCardMode);

		void onReturnReversalData(String tlv);

		void onReturnBatchData(String tlv);

		void onReturnTransactionResult(TransactionResult transactionResult);

		void onReturnAmountConfirmResult(boolean isConfirmed);

		void onReturnCancelCheckCardResult(boolean isSuccess);

		void onReturnCheckCardResult(CheckCardResult checkCardResult, Hashtable<String, String> decodeData);

		void onReturnEmvCardDataResult(boolean isSuccess, String cardData);

		void onReturnApduResult(boolean isSuccess, Hashtable<String, Object> apduResult);

		void onReturnPinEntryResult(PinEntryResult pinEntryResult, Hashtable<String, String> decodeData);

		void onReturnUpdateGprsSettingsResult(boolean isSuccess,
				Hashtable<String, TerminalSettingStatus> result);

		void onReturnPrintResult(PrintResult printResult);

		/**
		 * Called with the masked number built in notifyEmvCardDataResult, or with the value passed
		 * to notifyEmvCardNumber.
		 */
		void onReturnEmvCardNumber(boolean isSuccess, String fallback);

		void onReturnInjectSessionKeyResult(boolean isSuccess, Hashtable<String, String> result);

		void onReturnDeviceInfo(Hashtable<String, String> deviceInfo);

		void onReturnEmvReport(String emvReport);

		void onReturnCAPKList(List<CAPK> list);

		void onReturnCAPKDetail(CAPK capk);

		void onReturnCAPKLocation(String capkLocation);

		void onReturnPowerOffIccResult(boolean isSuccess);

		/**
		 * notifyPowerOnIccResult passes its ksn, atr and atrLength arguments to these parameters
		 * in that order.
		 */
		void onReturnPowerOnIccResult(boolean isSuccess, String atr, String atrLength,
				int powerOnIccResult);

		void onReturnReadGprsSettingsResult(boolean isSuccess, Hashtable<String, Object> tags);

		void onWaitingReprintOrPrintNext();

		void onPrintDataCancelled();

		void onPrintDataEnd();

		void onReturnControlLEDResult(boolean isSuccess, String result);

		void onError(final Error errorState, String errorMessage);

		void onReturnBarcode(String barcode);

		void onReturnUpdateCAPKResult(boolean isSuccess);

		void onReturnUpdateTerminalSettingResult(TerminalSettingStatus updateTerminalSettingResult);

		void onReturnUpdateAIDResult(Hashtable<String, TerminalSettingStatus> result);

		void onReturnReadTerminalSettingResult(TerminalSettingStatus readTerminalSettingResult,
				String terminalSettingValue);

		void onReturnReadAIDResult(Hashtable<String, Object> data);

		void onReturnReadWiFiSettingsResult(boolean isSuccess, Hashtable<String, Object> tlv);

		void onReturnUpdateWiFiSettingsResult(boolean isSuccess,
				Hashtable<String, TerminalSettingStatus> result);

		void onReturnEmvReportList(Hashtable<String, String> emvReportList);

		void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> result);

		void onReturnEncryptPinResult(boolean isSuccess, Hashtable<String, String> result);

		void onReturnVasResult(VASResult vasResult, Hashtable<String, Object> data);

		void onBarcodeReaderConnected();

		void onBarcodeReaderDisconnected();

		void onEnterStandbyMode();

		void onPowerDown();

		void onRequestDisplayText(DisplayText displayText);

		/**
		 * Answer with selectApplication using a 0-based index into this list, or with
		 * cancelSelectApplication.
		 */
		void onRequestSelectApplication(ArrayList<String> applicationLabelList);

		/**
		 * Raised only when no transaction type was stored beforehand; answer with setAmount.
		 */
		void onRequestSetAmount();

		void onRequestPinEntry(PinEntrySource pinEntrySource);

		void onRequestOnlineProcess(String tlv);

		void onRequestPrintData(int index, boolean isReversal);

		void onRequestTerminalTime();

		void onSerialConnected();

		void onSerialDisconnected();

		void onUsbConnected();

		void onUsbDisconnected();

		void onSessionInitialized();

		void onSessionError(SessionError error, String errorMessage);

		void onReturnNfcDetectCardResult(NfcDetectCardResult result, Hashtable<String, Object> data);

		void onReturnNfcDataExchangeResult(boolean isSuccess, Hashtable<String, String> data);

		void onReturnPhoneNumber(PhoneEntryResult phoneEntryResult, String phoneNumber);

		void onBTConnected(BluetoothDevice bluetoothDevice);

		void onBTDisconnected();

		void onNoAudioDeviceDetected();

		void onAudioDevicePlugged();

		void onAudioDeviceUnplugged();

		void onAudioAutoConfigProgressUpdate(double percentage);

		void onAudioAutoConfigError(AudioAutoConfigError audioAutoConfigError);

		void onAudioAutoConfigCompleted(boolean isTrack1DataFound, String decodeData);

		void onDeviceReset();

		void onRequestFinalConfirm();

		void onRequestDisplayAsterisk(int asteriskLength);

		void onRequestDisplayLEDIndicator(ContactlessStatus contactlessStatus);

		void onRequestClearDisplay();

		void onRequestProduceAudioTone(ContactlessStatusTone contactlessStatusTone);

		void onRequestStartEmv();

		void onBTReturnScanResults(List<BluetoothDevice> scanResults);

		void onBTScanTimeout();

		void onBTScanStopped();

		void onDeviceHere(boolean isDeviceHere);

		void onPowerButtonPressed();

		void onReturnEnableInputAmountResult(boolean isSuccess);

		void onReturnDisableInputAmountResult(boolean isSuccess);

		void onBatteryLow(BatteryStatus batteryStatus);

		void onReturnAmount(Hashtable<String, String> result);

		void onReturnAccountSelectionResult(AccountSelectionResult accountSelectionResult,
				int account);

		void onReturnEnableAccountSelectionResult(boolean isSuccess);

		void onReturnDisableAccountSelectionResult(boolean isSuccess);
	}

	/**
	 * In OTA mode, notifySessionError forwards each of these values to the OTA controller as well.
	 */
	public enum SessionError {
		FIRMWARE_NOT_SUPPORTED, INVALID_SESSION, INVALID_VENDOR_TOKEN, SESSION_NOT_INITIALIZED
	}

	protected enum SerialDriverStatus {
		OK, POS_LIB_ERROR, POS_LIB_NOT_FOUND, SERIAL_PORT_LIB_ERROR, SERIAL_PORT_LIB_NOT_FOUND
	}

	public enum CardScheme {
		VISA, MASTER, UNIONPAY
	}

	public enum PinEntrySource {
		PHONE, KEYPAD
	}

	public enum EncryptionPaddingMethod {
		ZERO_PADDING, PKCS7
	}
    
	public enum EncryptionMethod {
		TDES_ECB, TDES_CBC, AES_ECB, AES_CBC, MAC_ANSI_X9_9, MAC_ANSI_X9_19, MAC_METHOD_1, MAC_METHOD_2
	}

	public enum EncryptionKeyUsage {
		TEK, TAK, TPK
	}

	public enum EncryptionKeySource {
		BY_DEVICE_16_BYTES_RANDOM_NUMBER, BY_DEVICE_8_BYTES_RANDOM_NUMBER, BOTH, BY_SERVER_16_BYTES_WORKING_KEY, BY_SERVER_8_BYTES_WORKING_KEY, STORED_IN_DEVICE_16_BYTES_KEY
	}

	public enum AudioAutoConfigError {
		PHONE_NOT_SUPPORTED, INTERRUPTED
	}

	/**
	 * Only the USB path sets CONNECTING and CONNECTED; the USB disconnect and certain errors set
	 * IDLE.
	 */
	protected enum ConnectionState {
		IDLE, CONNECTING, DISCONNECTING, CONNECTED
	}

	/**
	 * Public view returned by getConnectionMode; both internal Bluetooth variants map to
	 * BLUETOOTH.
	 */
	public enum ConnectionMode {
		NONE, AUDIO, BLUETOOTH, SERIAL, USB
	}

	/**
	 * Value held in connectionMode for routing; NONE is the only state from which a link may be
	 * started.
	 */
	protected enum ConnectionModeInternal {
		NONE, AUDIO, BLUETOOTH_2, BLUETOOTH_4, SERIAL, USB
	}

	public enum TerminalSettingStatus {
		SUCCESS, TAG_NOT_FOUND, LENGTH_INCORRECT, TLV_INCORRECT, BOOTLOADER_NOT_SUPPORT, TAG_NOT_ALLOWED_TO_ACCESS, USER_DEFINED_DATA_NOT_ENALBLED, TAG_NOT_WRITTEN_CORRECTLY, INVALID_VALUE
	}

	protected enum NotifyID {
		NotifyOnBTv2Disconnected, NotifyOnError
	}

	/**
	 * Each value maps to its byte codes in CurrencyCodeTable.characterCodes; setAmount and
	 * enableInputAmount accept from 1 to 3 of them.
	 */
	public enum CurrencyCharacter {
		A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, RUPEE, YEN, POUND, EURO, WON, DIRHAM, RIYAL, RIYAL_2, DOLLAR, SPACE, SLASH_AND_DOT, DOT, YUAN, NEW_SHEKEL
	}

	public enum PrintResult {
		SUCCESS, NO_PAPER_OR_COVER_OPENED, WRONG_PRINTER_COMMAND, OVERHEAT, PRINTER_ERROR
	}

	public enum PhoneEntryResult {
		ENTERED, TIMEOUT, CANCEL, WRONG_LENGTH, BYPASS
	}

	public enum BatteryStatus {
		LOW, CRITICALLY_LOW
	}
	
	public enum PinEntryResult {
		ENTERED, BYPASS, CANCEL, TIMEOUT, WRONG_PIN_LENGTH, INCORRECT_PIN
	}

	public enum DisplayText {
		APPROVED, CALL_YOUR_BANK, DECLINED, ENTER_AMOUNT, ENTER_PIN, INCORRECT_PIN, INSERT_CARD, NOT_ACCEPTED, PIN_OK, PLEASE_WAIT, REMOVE_CARD, USE_MAG_STRIPE, TRY_AGAIN, REFER_TO_YOUR_PAYMENT_DEVICE, TRANSACTION_TERMINATED, PROCESSING, LAST_PIN_TRY, PRESENT_CARD, SELECT_ACCOUNT, APPROVED_PLEASE_SIGN, PRESENT_CARD_AGAIN, AUTHORISING, INSERT_SWIPE_OR_TRY_ANOTHER_CARD, INSERT_OR_SWIPE_CARD, MULTIPLE_CARDS_DETECTED, TIMEOUT, APPLICATION_EXPIRED, FINAL_CONFIRM, SHOW_THANK_YOU, PIN_TRY_LIMIT_EXCEEDED, NOT_ICC_CARD, CARD_INSERTED, CARD_REMOVED, NO_EMV_APPS
	}

	public enum TransactionResult {
		APPROVED, TERMINATED, DECLINED, CANCELED_OR_TIMEOUT, CAPK_FAIL, NOT_ICC, SELECT_APP_FAIL, DEVICE_ERROR, APPLICATION_BLOCKED, ICC_CARD_REMOVED, CARD_BLOCKED, CARD_NOT_SUPPORTED, CONDITION_NOT_SATISFIED, INVALID_ICC_DATA, MISSING_MANDATORY_DATA, NO_EMV_APPS, CARD_SCHEME_NOT_MATCHED, CANCELED, TIMEOUT
	}

	/**
	 * On the frame path, sendTransactionRequest appends a distinct type byte for each value, and
	 * setAmount applies amount rules per type.
	 */
	public enum TransactionType {
		GOODS, SERVICES, CASHBACK, INQUIRY, TRANSFER, PAYMENT, REFUND, VOID, REVERSAL
	}

	public enum CheckCardResult {
		NO_CARD, INSERTED_CARD, NOT_ICC, BAD_SWIPE, MSR, MAG_HEAD_FAIL, USE_ICC_CARD, TAP_CARD_DETECTED, MANUAL_PAN_ENTRY
	}

	/**
	 * The connection-related subset listed in notifyError also resets connectionState to IDLE.
	 */
	public enum Error {
		UNKNOWN, CMD_NOT_AVAILABLE, TIMEOUT, DEVICE_BUSY, INPUT_OUT_OF_RANGE, INPUT_INVALID_FORMAT, INPUT_INVALID, CASHBACK_NOT_SUPPORTED, CRC_ERROR, COMM_ERROR, FAIL_TO_START_BT, VOLUME_WARNING_NOT_ACCEPTED, FAIL_TO_START_AUDIO, INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, COMM_LINK_UNINITIALIZED, @Deprecated BTV4_NOT_SUPPORTED, FAIL_TO_START_SERIAL, USB_DEVICE_NOT_FOUND, USB_DEVICE_PERMISSION_DENIED, USB_NOT_SUPPORTED, CHANNEL_BUFFER_FULL, BLUETOOTH_PERMISSION_DENIED, HARDWARE_NOT_SUPPORTED, TAMPER, PCI_ERROR, AUDIO_PERMISSION_DENIED, BLUETOOTH_LOCATION_PERMISSION_DENIED, SERIAL_PERMISSION_DENIED
	}
	
    /**
     * Only SWIPE_OR_INSERT, SWIPE and INSERT change the frame payload in checkCard. The audio and
     * transport paths convert each value and reject those with no code.
     */
    public enum CheckCardMode {
        SWIPE_OR_INSERT,
        SWIPE,
        INSERT,
        TAP,
        SWIPE_OR_TAP,
        INSERT_OR_TAP,
        SWIPE_OR_INSERT_OR_TAP,
        MANUAL_PAN_ENTRY
    }

	/**
	 * Sent as option byte 0 or 1 on the frame path; startEmv also accepts their names as strings.
	 */
	public enum EmvOption {
		START, START_WITH_FORCE_ONLINE
	}

	/**
	 * Converted to audio or transport codes in nfcDataExchange.
	 */
	public enum ReadNdefRecord {
		READ_1ST, READ_NEXT
	}

	public enum NfcDetectCardResult {
		WAITING_FOR_CARD, CARD_DETECTED, WAITING_CARD_REMOVAL, CARD_REMOVED, TIMEOUT, CARD_NOT_SUPPORTED, MULTIPLE_CARD_DETECTED
	}

	/**
	 * Converted to audio or transport codes in startNfcDetection.
	 */
	public enum VASTerminalMode {
		VAS, DUAL, SINGLE, PAYMENT
	}
    
	public enum ContactlessStatus {
		NOT_READY, IDLE, READY_TO_READ, PROCESSING, CARD_READ_SUCCESS, PROCESSING_ERROR_OR_CARD_NOT_REMOVED
	}

	public enum ContactlessStatusTone {
		SUCCESS, ALERT
	}

	public enum AccountSelectionResult {
		SUCCESS, CANCEL, TIMEOUT, INVALID_SELECTION
	}

	/**
	 * Converted by BluetoothUtils.toLedMode in controlLED.
	 */
	public enum LEDMode {
		DEFAULT, ON, OFF, FLASH
	}

	public enum VASResult {
		SUCCESS, VAS_DATA_NOT_FOUND, VAS_DATA_NOT_ACTIVATED, USER_INTERVENTION_REQUIRED, INCORRECT_COMMAND_DATA, UNSUPPORTED_APP_VERSION, NON_VAS_CARD_DETECTED
	}

	public enum VASProtocolMode {
		URL, FULL
	}

	/**
	 * Encoded as 0, 1 and 2 in enableInputAmount for devices at the newer version.
	 */
	public enum AmountInputType {
		AMOUNT_ONLY, AMOUNT_AND_CASHBACK, CASHBACK_ONLY
	}

	/**
	 * Reacts to headset plug broadcasts. It reports plug or unplug to the owning controller and
	 * sets the music stream volume: the maximum minus a per-model level on plug, and 0 on unplug.
	 */
	private class HeadsetPlugReceiver extends BroadcastReceiver {
		/**
		 * controller is used only for volume logging and owner for the plug callbacks.
		 */
		BBDeviceController controller;
		private BBDeviceController owner;
        private boolean headsetPlugged;

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
				int state = intent.getExtras().getInt("state");
				int mic = intent.getExtras().getInt("microphone");
				// Counts as plugged only when both the state and microphone extras are non-zero,
				// so a headset without a microphone is treated as unplugged.
				headsetPlugged = !(state == 0 || mic == 0);
				AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
				if (headsetPlugged) {
					owner.notifyAudioDevicePlugged();
					// Per-model offset subtracted from the maximum music stream volume
					int level = 1;

					// Level chain: specific models get 4, 3 or 2. The listed manufacturer and the
					// models in the last list keep 1, and every other phone gets 0, which means
					// full volume.
					if (Build.MODEL.equalsIgnoreCase("HTC One"))		level = 4; 
					else if (Build.MODEL.equalsIgnoreCase("HYUNDAI H6"))level = 3;
					else if (Build.MODEL.equalsIgnoreCase("milestone")	|| Build.MODEL.equalsIgnoreCase("mb860")
																		|| Build.MODEL.equalsIgnoreCase("DROID RAZR")
																		|| Build.MODEL.equalsIgnoreCase("droid2")
																		|| Build.MODEL.equalsIgnoreCase("GT-P3100")
																		|| Build.MODEL.equalsIgnoreCase("GT-P3110")
																		|| Build.MODEL.equalsIgnoreCase("GT-P3113")
																		|| Build.MODEL.equalsIgnoreCase("GT-I8250") 
																		|| Build.MODEL.equalsIgnoreCase("GT-S5570I") 
																		|| Build.MODEL.equalsIgnoreCase("ME525+"))		level = 2;
					else if (!(Build.MANUFACTURER.equalsIgnoreCase("motorola")	|| Build.MODEL.equalsIgnoreCase("Galaxy Nexus")
																				|| Build.MODEL.equalsIgnoreCase("GT-P7510") 
																				|| Build.MODEL.equalsIgnoreCase("U9500") 
																				|| Build.MODEL.equalsIgnoreCase("T9200") 
																				|| Build.MODEL.equalsIgnoreCase("MT870")
																				|| Build.MODEL.equalsIgnoreCase("GT-I9300") 
																				|| Build.MODEL.equalsIgnoreCase("GT-I9500") 
																				|| Build.MODEL.equalsIgnoreCase("GT-I9505") 
																				|| Build.MODEL.equalsIgnoreCase("GT-S7568") 
																				|| Build.MODEL.equalsIgnoreCase("ZTE N881E")
																				|| Build.MODEL.equalsIgnoreCase("XT1058")
																				|| Build.MODEL.equalsIgnoreCase("HTC One_M8")))
																				level = 0;

					// Three timing variants. One model sets the volume in a posted Runnable after
					// a 50 ms sleep on the main thread, three models set it from a new thread
					// after 300 ms, and all others sleep 50 ms inline in onReceive first. Example:
					// a maximum volume of 15 with level 2 sets the volume to 13.
					if (Build.MODEL.equalsIgnoreCase("GT-I8250")) {
                        final int localLevel = level;
						BBDeviceController.mainHandler.post(new Runnable() {
							@Override
							public void run() {
								try {
									Thread.sleep(50);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								int volume = (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - localLevel);
								audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
								controller.logDebug( "[HeadsetPlugReceiver] [onReceive] setStreamVolume : " + volume + " (2)" );
							}
						});
					}
					else if (Build.MODEL.equalsIgnoreCase("SPH-D600") || Build.MODEL.equalsIgnoreCase("SPH-M830") || Build.MODEL.equalsIgnoreCase("SPH-M950")) {
                        final int localLevel = level;
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									Thread.sleep(300);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								int volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - localLevel;
								audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
								controller.logDebug( "[HeadsetPlugReceiver] [onReceive] setStreamVolume : " + volume + "(2)" );
							}}).start();
					} else {
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						int volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - level;
						audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
						controller.logDebug( "[HeadsetPlugReceiver] [onReceive] setStreamVolume : " + volume + "(3)" );
					}
				} else {
					// On unplug the volume goes to 0, using the same 300 ms thread for the three
					// models handled that way above.
					owner.notifyAudioDeviceUnplugged();
					
					if (Build.MODEL.equalsIgnoreCase("SPH-D600") || Build.MODEL.equalsIgnoreCase("SPH-M830") || Build.MODEL.equalsIgnoreCase("SPH-M950")) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									Thread.sleep(300);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
								controller.logDebug( "[HeadsetPlugReceiver] [onReceive] setStreamVolume : 0 (4)" );
							}}).start();
					} else {
						audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
						controller.logDebug( "[HeadsetPlugReceiver] [onReceive] setStreamVolume : 0 (4)" );
					}
				}
			}
		}

        /**
         * Last plug state seen by onReceive; false before any broadcast arrives.
         */
        private boolean isHeadsetPlugged() {
            return headsetPlugged;
        }

    }
}
