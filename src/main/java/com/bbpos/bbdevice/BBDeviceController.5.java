package com.bbpos.bbdevice;

import com.bbpos.bb03z.AudioCheckCard;
import com.bbpos.bb03z.AudioDeviceManager;
import com.bbpos.bbdevice001.BluetoothTransport;
import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.regex.Pattern;

/**
 * Connection, transport and pending-amount state are static, so every instance shares them; only
 * checkCardMode and initialized belong to each instance. Each public command tries the audio
 * device first, then the Bluetooth v2 transport, then falls back to building a CommandMessage.
 */
public class BBDeviceController {
	private static ConnectionManager connectionManager;
	private static AudioHelper audioHelper;

	protected enum ConnectionModeInternal {
		NONE, AUDIO, BLUETOOTH_2, BLUETOOTH_4, SERIAL, USB
	}

	private static ConnectionModeInternal connectionMode;
	protected static final Hashtable<String, Integer> currencyDigits = new Hashtable<String, Integer>();

	protected static BluetoothTransport btV2Controller = null;

	// audio Controller
	protected static AudioDeviceManager audioDevice = null;
	protected static boolean bluetoothV2Active = false;

	private static ConnectionState connectionState = ConnectionState.IDLE;

	private static boolean amountPending = false;
	private static String amount = "0"; // format checked
	private static String amountText = "0"; // format checked
	private static String otherAmountText = ""; // format checked

	private static TransactionType transactionType = null; // format checked
	private static CurrencyCharacter[] currencyCharacters = null;

	protected static byte commandHeader;

	protected CheckCardMode checkCardMode = null;
	private boolean initialized = false;

	public enum TransactionType {
		GOODS, SERVICES, CASHBACK, INQUIRY, TRANSFER, PAYMENT, REFUND, VOID, REVERSAL
	}

	public enum CurrencyCharacter {
		A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, RUPEE, YEN, POUND, EURO, WON, DIRHAM, RIYAL, RIYAL_2, DOLLAR, SPACE, SLASH_AND_DOT, DOT, YUAN, NEW_SHEKEL
	}

	public enum CheckCardMode {
		SWIPE_OR_INSERT, SWIPE, INSERT, TAP, SWIPE_OR_TAP, INSERT_OR_TAP, SWIPE_OR_INSERT_OR_TAP, MANUAL_PAN_ENTRY
	}

	public boolean setAmount(String amount, String cashbackAmount,
							 String currencyCode, TransactionType transactionType,
							 CurrencyCharacter[] currencyCharacters) {
		Logger.debug("[BBDeviceController] [setAmount] amount : " + amount
						+ ", cashbackAmount : " + cashbackAmount + ", currencyCode : " + currencyCode + ", transactionType : " + transactionType + ", currencyCharacters : " + currencyCharacters);
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			// The audio path hands the raw values to the audio device, and none of the format
			// checks below run.
			return audioDevice
					.setAmount(
							amount,
							cashbackAmount,
							currencyCode,
							EnumConverter
									.toInternalTransactionType(transactionType));
		} else if (bluetoothV2Active) {
			Hashtable<String, Object> data = new Hashtable<String, Object>();
			data.put("amount", amount);
			data.put("cashbackAmount", cashbackAmount);
			data.put("currencyCode", currencyCode);
			// Transaction types the transport cannot encode are rejected here, before anything is
			// sent.
			BluetoothTransport.TransactionTypeCode transactionTypeCode = RequestBuilder.toTransactionType(transactionType);
			if (transactionTypeCode == null) {
				notifyError(Error.INPUT_INVALID, "");
				return false;
			}
			data.put("transactionType", transactionTypeCode);
			if (currencyCharacters != null) {
				data.put("currencyCharacters", RequestBuilder.toCurrencyCharacters(currencyCharacters));
			}
			return btV2Controller.setAmount(data);
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioHelper.isAudioReady()) {
				notifyNoAudioDeviceDetected();
				return true;
			}

			if (amount == null || amount.equals("")) {
				amount = "0";
			}
			if (cashbackAmount == null || cashbackAmount.equals("")) {
				cashbackAmount = "0";
			}
			// A comma decimal separator becomes a dot, so "12,50" is checked as "12.50".
			amount = amount.replaceAll(",", ".");
			cashbackAmount = cashbackAmount.replaceAll(",", ".");

			// pad the currency code to four digits
			while (currencyCode.length() < 4) {
				currencyCode = "0" + currencyCode;
			}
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

			// Only currency codes listed in currencyDigits are accepted. The stored value is the
			// number of decimal places allowed for that currency.
			if (currencyDigits.containsKey(currencyCode)) {
				int digits = currencyDigits.get(currencyCode);
				// When display characters are given, there must be one to three of them; null
				// means none.
				if (currencyCharacters != null
						&& (currencyCharacters.length < 1 || currencyCharacters.length > 3)) {
					notifyError(Error.INPUT_INVALID, "");
					return false;
				}

				// at most 12 digits in total, with the currency's number of decimals
				String validateAmountString = "\\d{1," + (12 - digits) + "}";
				if (digits > 0) {
					validateAmountString += "(\\.\\d{1," + digits + "})?";
				}

				if (!Pattern.matches(validateAmountString, amount)) {
					notifyError(Error.INPUT_INVALID_FORMAT, "");
					return false;
				} else {
					// This cannot throw, because the pattern has already limited amount to digits
					// with at most one decimal point.
					double temp = Double.parseDouble(amount);

					if (!Pattern.matches(validateAmountString, cashbackAmount)) {
						notifyError(Error.INPUT_INVALID_FORMAT, "");
						return false;
					} else {
						double temp1 = Double.parseDouble(cashbackAmount);
						// For these types the amount must be above zero and cashback must be zero.
						// CASHBACK only requires a positive cashback. INQUIRY, VOID and REVERSAL
						// accept zero for both.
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

						// Any zero value, such as "0.00", is stored as "0". Otherwise the input
						// string is stored after the comma-to-dot change.
						BBDeviceController.amount = (temp == 0) ? "0" : amount;
						BBDeviceController.amountText = (temp1 == 0) ? "0" : cashbackAmount;
						// otherAmountText keeps the padded four-character currency code, not an
						// amount.
						BBDeviceController.otherAmountText = currencyCode;
						BBDeviceController.transactionType = transactionType;
						BBDeviceController.currencyCharacters = currencyCharacters;

						// If an amount was waiting, the transaction request goes out straight
						// away. Otherwise command 124 is sent with the header byte.
						if (amountPending) {
							sendTransactionRequest();
						} else {
							connectionManager.resetState();
							if (!sendMessage((Request) new CommandMessage((byte) 124, new byte[]{commandHeader}))) {
								notifyError(Error.DEVICE_BUSY, "");
							}
						}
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
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioHelper.isAudioReady()) {
				notifyNoAudioDeviceDetected();
				return;
			}

			// The stored amount state is cleared before the cancel is sent, so it stays cleared
			// even if the device is busy.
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
			// The audio path accepts null data and changes the caller's table in place, replacing
			// checkCardMode with the internal mode value.
			if (data == null) {
				data = new Hashtable<String, Object>();
			}
			if (data.containsKey("checkCardMode")) {
				CheckCardMode checkCardMode;
				try {
					// A value of the wrong type under checkCardMode causes a ClassCastException,
					// which is reported as INPUT_INVALID.
					checkCardMode = (CheckCardMode) data.get("checkCardMode");
				} catch (Exception e) {
					notifyError(Error.INPUT_INVALID, "");
					return;
				}
				AudioCheckCard.Mode internalMode = EnumConverter.toInternalCheckCardMode(checkCardMode);
				if (internalMode == null) {
					notifyError(Error.INPUT_INVALID, "");
					return;
				}
				data.put("checkCardMode", internalMode);
			} else {
				data.put("checkCardMode", AudioCheckCard.Mode.SWIPE_OR_INSERT);
			}
			audioDevice.checkCard(data);
		} else if (bluetoothV2Active) {
			// Only the keys copied below reach the transport; any other key in data is ignored.
			Hashtable<String, Object> mergedData = new Hashtable<String, Object>();

			if (data.containsKey("checkCardMode")) {
				CheckCardMode checkCardMode;
				try {
					checkCardMode = (CheckCardMode) data.get("checkCardMode");
				} catch (Exception e) {
					notifyError(Error.INPUT_INVALID, "");
					return;
				}
				BluetoothTransport.CheckCardModeCode checkCardModeCode = RequestBuilder.toCheckCardMode(checkCardMode);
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
			CheckCardMode checkCardMode;
			try {
				checkCardMode = (CheckCardMode) data.get("checkCardMode");
			} catch (Exception e) {
				notifyError(Error.INPUT_INVALID, "");
				return;
			}
			// If checkCardMode is absent it defaults to SWIPE_OR_INSERT.
			if (checkCardMode == null) {
				checkCardMode = CheckCardMode.SWIPE_OR_INSERT;
			}
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioHelper.isAudioReady()) {
				notifyNoAudioDeviceDetected();
				return;
			}

			// Cleared first, so a mode not handled by the switch leaves it null.
			this.checkCardMode = null;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The payload is the header, then one mode byte for SWIPE (0x02) or INSERT (0x01).
			// SWIPE_OR_INSERT and all other modes send the header alone.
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
			// On Bluetooth v2 a swipe is started as a card check in SWIPE mode.
			mergedData.put("checkCardMode", BluetoothTransport.CheckCardModeCode.SWIPE);
			btV2Controller.checkCard(mergedData);
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioHelper.isAudioReady()) {
				notifyNoAudioDeviceDetected();
				return;
			}
			connectionManager.resetState();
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
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioHelper.isAudioReady()) {
				notifyNoAudioDeviceDetected();
				return;
			}
			connectionManager.resetState();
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
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioHelper.isAudioReady()) {
				notifyNoAudioDeviceDetected();
				return;
			}
			connectionManager.resetState();
			boolean isSent = false;
			if (data.containsKey("pan")) {
				String panText = "";
				try {
					Object pan = data.get("pan");
					if (pan != null) {
						// The PAN is formatted as the value of tag DF03. A null result is reported
						// as invalid input.
						String formattedPan = RequestBuilder.formatTagValue(pan, "DF03");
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

				byte[] panInByte = RequestBuilder.toBytes(panText);
				// One byte is reserved at index 0 for the header, and the PAN bytes follow it.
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
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioHelper.isAudioReady()) {
				notifyNoAudioDeviceDetected();
				return;
			}
			connectionManager.resetState();
			// Cancel and bypass both use command 10 and differ only in the payload byte: 0xFE
			// here, 0xFF for bypass.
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
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioHelper.isAudioReady()) {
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
		// The PIN itself is never logged; only whether it was null.
		Logger.debug("[BBDeviceController] [sendPinEntryResult] pin : " + (pin == null ? null : "****"));

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioDevice.sendPinEntryResult(pin);
		} else if (bluetoothV2Active) {
			btV2Controller.sendPinEntryResult(pin);
		} else {
			// Passing a PIN is supported only over audio and Bluetooth v2.
			notifyError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

	/**
	 * Starts phone number entry on the device. This is not available on the audio channel;
	 * otherwise it sends command 114 with the header byte.
	 */
	public void startGetPhoneNumber() {
		Logger.debug("[BBDeviceController] [startGetPhoneNumber]");

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			notifyError(Error.CMD_NOT_AVAILABLE,
					"startGetPhoneNumber is not available in audio channel");
		} else if (bluetoothV2Active) {
			btV2Controller.startGetPhoneNumber();
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioHelper.isAudioReady()) {
				notifyNoAudioDeviceDetected();
				return;
			}
			connectionManager.resetState();
			boolean isSent = sendMessage((Request) new CommandMessage((byte) 114, new byte[]{commandHeader}));
			if (!isSent) {
				notifyError(Error.DEVICE_BUSY, "");
			}
		}
	}

	/**
	 * Cancels phone number entry. This is not available on the audio channel; otherwise it sends
	 * command 116 with the header byte.
	 */
	public void cancelGetPhoneNumber() {
		Logger.debug("[BBDeviceController] [cancelGetPhoneNumber]");

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			notifyError(Error.CMD_NOT_AVAILABLE,
					"cancelGetPhoneNumber is not available in audio channel");
		} else if (bluetoothV2Active) {
			btV2Controller.cancelGetPhoneNumber();
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioHelper.isAudioReady()) {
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

}
