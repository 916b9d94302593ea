package com.bbpos.bbdevice;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Declares the listener callbacks and the enums used for results, errors and modes in the device
 * API.
 */
public class BBDeviceController {
	/**
	 * Callbacks for results, requests and connection events. Each request type has its own
	 * onReturn... or onRequest... method, and failures arrive through onError or onSessionError.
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

		void onReturnEmvCardNumber(boolean isSuccess, String fallback);

		void onReturnInjectSessionKeyResult(boolean isSuccess, Hashtable<String, String> result);

		void onReturnDeviceInfo(Hashtable<String, String> deviceInfo);

		void onReturnEmvReport(String emvReport);

		void onReturnCAPKList(List<CAPK> list);

		void onReturnCAPKDetail(CAPK capk);

		void onReturnCAPKLocation(String capkLocation);

		void onReturnPowerOffIccResult(boolean isSuccess);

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

		void onRequestSelectApplication(ArrayList<String> applicationLabelList);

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
	 * Connection lifecycle states. CONNECTING and DISCONNECTING are the transitions between IDLE
	 * and CONNECTED.
	 */
	protected enum ConnectionState {
		IDLE, CONNECTING, DISCONNECTING, CONNECTED
	}

	public enum ConnectionMode {
		NONE, AUDIO, BLUETOOTH, SERIAL, USB
	}

	/**
	 * Internal counterpart of ConnectionMode. It splits BLUETOOTH into BLUETOOTH_2 and
	 * BLUETOOTH_4, which the public enum reports as one mode.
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

	public enum TransactionType {
		GOODS, SERVICES, CASHBACK, INQUIRY, TRANSFER, PAYMENT, REFUND, VOID, REVERSAL
	}

	public enum CheckCardResult {
		NO_CARD, INSERTED_CARD, NOT_ICC, BAD_SWIPE, MSR, MAG_HEAD_FAIL, USE_ICC_CARD, TAP_CARD_DETECTED, MANUAL_PAN_ENTRY
	}

	public enum Error {
		UNKNOWN, CMD_NOT_AVAILABLE, TIMEOUT, DEVICE_BUSY, INPUT_OUT_OF_RANGE, INPUT_INVALID_FORMAT, INPUT_INVALID, CASHBACK_NOT_SUPPORTED, CRC_ERROR, COMM_ERROR, FAIL_TO_START_BT, VOLUME_WARNING_NOT_ACCEPTED, FAIL_TO_START_AUDIO, INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, COMM_LINK_UNINITIALIZED, @Deprecated BTV4_NOT_SUPPORTED, FAIL_TO_START_SERIAL, USB_DEVICE_NOT_FOUND, USB_DEVICE_PERMISSION_DENIED, USB_NOT_SUPPORTED, CHANNEL_BUFFER_FULL, BLUETOOTH_PERMISSION_DENIED, HARDWARE_NOT_SUPPORTED, TAMPER, PCI_ERROR, AUDIO_PERMISSION_DENIED, BLUETOOTH_LOCATION_PERMISSION_DENIED, SERIAL_PERMISSION_DENIED
	}
	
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

	public enum EmvOption {
		START, START_WITH_FORCE_ONLINE
	}

	public enum ReadNdefRecord {
		READ_1ST, READ_NEXT
	}

	public enum NfcDetectCardResult {
		WAITING_FOR_CARD, CARD_DETECTED, WAITING_CARD_REMOVAL, CARD_REMOVED, TIMEOUT, CARD_NOT_SUPPORTED, MULTIPLE_CARD_DETECTED
	}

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

	public enum LEDMode {
		DEFAULT, ON, OFF, FLASH
	}

	public enum VASResult {
		SUCCESS, VAS_DATA_NOT_FOUND, VAS_DATA_NOT_ACTIVATED, USER_INTERVENTION_REQUIRED, INCORRECT_COMMAND_DATA, UNSUPPORTED_APP_VERSION, NON_VAS_CARD_DETECTED
	}

	public enum VASProtocolMode {
		URL, FULL
	}

	public enum AmountInputType {
		AMOUNT_ONLY, AMOUNT_AND_CASHBACK, CASHBACK_ONLY
	}

	/**
	 * Bound to the main looper when the class loads. Runnables posted here run on the UI thread in
	 * posting order.
	 */
	private static Handler mainHandler = new Handler(Looper.getMainLooper());
	protected static boolean sharedFlag = false;
	private static int sharedCount = 0;
	private static boolean sharedSwitch = false;

	/**
	 * Reacts to headset plug broadcasts by sending plug and unplug events to owner and setting the
	 * music stream volume. Events go through owner and logging goes through controller, so both
	 * must be non-null before a broadcast arrives.
	 */
	private class HeadsetPlugReceiver extends BroadcastReceiver {
		BBDeviceController controller;
		private BBDeviceController owner;
        private boolean headsetPlugged;

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
				int state = intent.getExtras().getInt("state");
				int mic = intent.getExtras().getInt("microphone");
				// A plug counts only when both state and microphone are non-zero, so a headset
				// without a microphone is handled like an unplug and the music volume drops to 0.
				// Bundle.getInt returns 0 for a missing extra, so an intent without these keys
				// also counts as unplugged.
				headsetPlugged = !(state == 0 || mic == 0);
				AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
				if (headsetPlugged) {
					// The listener is notified before the volume is adjusted, so it can be called
					// while the stream is still at its old level.
					owner.notifyAudioDevicePlugged();
					// Per-model offset subtracted from the maximum music stream volume
					int level = 1;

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

					// For this model the change is posted to the main looper instead of made
					// inline, so it runs only after onReceive has returned. The 50 ms sleep then
					// still blocks the main thread.
					if (Build.MODEL.equalsIgnoreCase("GT-I8250")) {
                        // The anonymous Runnable needs a final value, and level is assigned more
                        // than once, so a final copy is captured.
                        final int localLevel = level;
						BBDeviceController.mainHandler.post(new Runnable() {
							@Override
							public void run() {
								try {
									// An interrupt only prints the stack trace. The volume is set
									// anyway, just sooner than planned.
									Thread.sleep(50);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								// The value is read again inside the task, so it reflects the
								// stream maximum at the time the task runs, not when the broadcast
								// arrived.
								int volume = (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - localLevel);
								audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
								controller.logDebug( "[HeadsetPlugReceiver] [onReceive] setStreamVolume : " + volume + " (2)" );
							}
						});
					}
					else if (Build.MODEL.equalsIgnoreCase("SPH-D600") || Build.MODEL.equalsIgnoreCase("SPH-M830") || Build.MODEL.equalsIgnoreCase("SPH-M950")) {
                        // These models wait 300 ms on a separate thread, so the receiver returns
                        // at once and the volume changes later, asynchronously.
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
						// Other models sleep 50 ms directly in onReceive before setting the
						// volume, so the receiving thread is blocked for that time.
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
					owner.notifyAudioDeviceUnplugged();
					
					// The same three models set the volume to 0 after an unplug with the same 300
					// ms delay on a separate thread. All other models set it immediately.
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
         * Returns the state from the most recent ACTION_HEADSET_PLUG broadcast. It is false until
         * the first one is received.
         */
        private boolean isHeadsetPlugged() {
            return headsetPlugged;
        }

    }

}
