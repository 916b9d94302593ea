package com.bbpos.bbdevice;

import com.bbpos.audio.AudioDeviceManager;
import com.bbpos.bluetooth.BluetoothTransport;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/**
 * Each request goes to the audio device manager when the internal mode is AUDIO, to the Bluetooth
 * transport when bluetoothV2Active is set, and otherwise this class builds and sends the command
 * frame itself. All state except busy is static, so every instance shares it.
 */
public class BBDeviceController {
	protected static enum ConnectionModeInternal {
		NONE,
		AUDIO,
		BLUETOOTH_2,
		BLUETOOTH_4,
		SERIAL,
		USB
	}

	/** Amount input options, sent to the device when amount input is enabled. */
	public static enum AmountInputType {
		/**
		 * The byte sent for each type is chosen by identity in enableInputAmount (0, 1 or 2), not
		 * by ordinal, so reordering these constants does not change what is sent.
		 */
		AMOUNT_ONLY, 

		AMOUNT_AND_CASHBACK, 

		CASHBACK_ONLY
	}

	/** Result status of reading or updating a terminal setting. */
	public static enum TerminalSettingStatus {
		SUCCESS,
		TAG_NOT_FOUND,
		LENGTH_INCORRECT,
		TLV_INCORRECT,
		BOOTLOADER_NOT_SUPPORT, 
		TAG_NOT_ALLOWED_TO_ACCESS, 
		USER_DEFINED_DATA_NOT_ENALBLED, 
		TAG_NOT_WRITTEN_CORRECTLY, 
		INVALID_VALUE
	}

	/** Currency characters that can be sent with {@link #enableInputAmount(Hashtable)}. */
	public static enum CurrencyCharacter {
		/**
		 * The bytes sent come from CurrencyCodeTable.characterCodes, not from the ordinal. Every
		 * constant passed to enableInputAmount on the direct path needs an entry there, or writing
		 * its code fails.
		 */
		A, 
		B, 
		C, 
		D,
		E, 
		F, 
		G, 
		H,
		I, 
		J, 
		K, 
		L,
		M, 
		N, 
		O, 
		P,
		Q, 
		R, 
		S, 
		T,
		U, 
		V, 
		W, 
		X,
		Y, 
		Z, 
		RUPEE, 
		YEN, 
		POUND,
		EURO,
		WON, 
		DIRHAM, 
		RIYAL, 
		RIYAL_2, 
		DOLLAR,
		SPACE,
		SLASH_AND_DOT,
		DOT,
		YUAN,
		NEW_SHEKEL
	};

	/**
	 * Keys are 4-digit currency codes, matching the zero-padded form built in enableInputAmount. A
	 * code with no entry is rejected as INPUT_INVALID.
	 */
	protected static final Hashtable<String, Integer> currencyDigits = new Hashtable<String, Integer>();
	protected static BluetoothTransport btV2Controller = null;
	protected static AudioDeviceManager audioDevice = null;
	protected static byte[] responseBuffer = null;
	protected static boolean bluetoothV2Active = false;
	private static ResponseParser connectionManager;
	private static AudioConnectionMonitor audioHelper;
	private static ConnectionModeInternal connectionMode;
	private static boolean emvCardNumberRequested = false;
	private static ConnectionState connectionState = ConnectionState.IDLE;
	protected static boolean inputAmountEnabled = false;
	/**
	 * This is the first byte of every command payload built in this class.
	 */
	protected static byte commandHeader = '\0';
	private boolean busy = false;

	/**
	 * Printing is only available over the Bluetooth transport; every other mode reports
	 * CMD_NOT_AVAILABLE.
	 */
	public void startPrint(int numOfReceipt, int reprintOrPrintNextTimeout) {
		Logger.debug("[BBDeviceController] [startPrinting] numOfReceipt : "+numOfReceipt + ", reprintOrPrintNextTimeout : "+reprintOrPrintNextTimeout);
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			notifyError(Error.CMD_NOT_AVAILABLE, "startPrinting is not available in audio channel");
		} else if (bluetoothV2Active) {
			Hashtable<String,Object> data = new Hashtable<String, Object>();
			data.put("numOfReceipt", numOfReceipt);
			// The transport reads this value under the key "reprintTimeout", not under the
			// parameter's name.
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

	/**
	 * Casting the map values inside the try turns a value of the wrong type into INPUT_INVALID
	 * rather than an exception. The Bluetooth path forwards only the currency code and characters.
	 */
	public void enableInputAmount(Hashtable<String,Object> data) {
		Logger.debug("[BBDeviceController] [enableInputAmount] data : "+data);
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			notifyError(Error.CMD_NOT_AVAILABLE, "enableInputAmount is not available in audio channel");
		} else {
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
				if (currencyCode != null) {
					dataToSend.put("currencyCode", currencyCode);
				}
				if (currencyCharacters != null) {
					dataToSend.put("currencyCharacters", BluetoothUtils.encodeCurrencyCharacters(currencyCharacters));
				}
				btV2Controller.enableInputAmount(dataToSend);
			} else {
				if (connectionMode == ConnectionModeInternal.AUDIO && !audioHelper.isDevicePresent()) {
					notifyNoAudioDeviceDetected();
					return;
				}

				// The direct path needs exactly 4 hex digits, which make two bytes. For example,
				// "840" becomes "0840" and is sent as 0x08 0x40. Padding happens before the
				// currencyDigits lookup, so that lookup also uses the padded form.
				while (currencyCode.length() < 4) {
					currencyCode = "0" + currencyCode;
				}

				byte[] currencyCodeBytes = null;
				try {
					currencyCodeBytes = ByteUtils.hexToBytes(currencyCode);
					// A longer code, such as "12345", still parses, but it gives three bytes and
					// is rejected here.
					if (currencyCodeBytes.length != 2) {
						notifyError(Error.INPUT_INVALID, "");
						return;
					}
				} catch (Exception e) {
					notifyError(Error.INPUT_INVALID, "");
					return;
				}

				if (currencyDigits.containsKey(currencyCode)) {
					int fractionalDigit = currencyDigits.get(currencyCode);
					// Between one and three currency characters are accepted. When none are given,
					// a single DOLLAR is used.
					if (currencyCharacters != null && (currencyCharacters.length < 1 || currencyCharacters.length > 3)) {
						notifyError(Error.INPUT_INVALID, "");
						return;
					} else if (currencyCharacters == null) {
						currencyCharacters = new CurrencyCharacter[]{CurrencyCharacter.DOLLAR};
					}
					inputAmountEnabled = true;
					ByteArrayOutputStream cmdMsg = new ByteArrayOutputStream();
					cmdMsg.write(commandHeader);
					// Byte 0 after the header means enable; disableInputAmount sends 1 in this
					// position.
					cmdMsg.write(0);
					cmdMsg.write(currencyCodeBytes, 0, currencyCodeBytes.length);
					// The payload layout is: header, flag, 2-byte currency code, fractional
					// digits, character count, the character codes, and an optional amount-type
					// byte.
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
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioHelper.isDevicePresent()) {
				notifyNoAudioDeviceDetected();
				return;
			}

			inputAmountEnabled = false;

			ByteArrayOutputStream cmdMsg = new ByteArrayOutputStream();
			cmdMsg.write(commandHeader);
			// Disable flag; this is the same command 92 that enableInputAmount sends with 0.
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
		// On the direct path, the TLV is checked for size, even length, hex form, a single entry
		// and an allowed tag before it is sent as command 70.
		Logger.debug("[BBDeviceController] [updateTerminalSetting] tlv : "+tlv);
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioDevice.updateTerminalSetting(tlv);
		} else if (bluetoothV2Active) {
			btV2Controller.updateTerminalSetting(tlv);
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioHelper.isDevicePresent()) {
				notifyNoAudioDeviceDetected();
				return;
			}

			// Lengths here are counted in hex characters, so 480 characters is 240 bytes.
			if (tlv.length() > 480) {
				notifyError(Error.INPUT_OUT_OF_RANGE, "");
				return;
			}

			// An odd count cannot be split into whole bytes.
			if (tlv.length() % 2 != 0) {
				notifyError(Error.INPUT_INVALID_FORMAT, "");
				return;
			}

			if (!BluetoothUtils.isHexString(tlv)) {
				notifyError(Error.INPUT_INVALID, "Invalid HEX string");
				return;
			}

			Hashtable<String, String> dataDict = TlvParser.parseTlv(tlv);
			if (dataDict.size() > 1) {
				notifyError(Error.INPUT_INVALID, "Multiple TLV");
				return;
			}

			// Input that parses to no TLV at all is reported as a setting result, not as an error.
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
				// This is the writable tag list. It differs from the readable list in
				// readTerminalSetting, which also allows 9F33 and 9F35. Tags in this list without
				// a case below are accepted at any length.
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
						// Value lengths are hex characters, twice the byte count in the messages;
						// for example, 12 characters is 6 bytes.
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
					// Any tag outside the list and outside DF8400 to DF847F is refused before
					// anything is sent.
					notifyUpdateTerminalSettingResult(TerminalSettingStatus.TAG_NOT_ALLOWED_TO_ACCESS);
					return;
				}
			}

			if (!BluetoothUtils.isHexString(tlv)) {
				notifyError(Error.INPUT_INVALID, "Invalid HEX string");
				return;
			}

			byte[] tlvBytes = ByteUtils.hexToBytes(tlv);
			ByteArrayOutputStream cmdMsg = new ByteArrayOutputStream();
			cmdMsg.write(commandHeader);
			cmdMsg.write(tlvBytes, 0, tlvBytes.length);

			// Parser state is reset before each command, so a new response is not read against a
			// previous one.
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
		// On the direct path, exactly one allowed tag is sent as command 72.
		Logger.debug("[BBDeviceController] [readTerminalSetting] tag : "+tag);

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioDevice.readTerminalSetting(tag);
		} else if (bluetoothV2Active) {
			btV2Controller.readTerminalSetting(tag);
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioHelper.isDevicePresent()) {
				notifyNoAudioDeviceDetected();
				return;
			}

			// An empty tag is rejected here, before splitTags sees it.
			if (tag.length() == 0 || tag.length() % 2 != 0) {
				notifyError(Error.INPUT_INVALID_FORMAT, "");
				return;
			}

			if (!BluetoothUtils.isHexString(tag)) {
				notifyError(Error.INPUT_INVALID, "Invalid HEX string");
				return;
			}

			// Only one tag per request is accepted; a string holding several tags is an error, not
			// a batch read.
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
			// The tag is parsed as a whole number, so a 3-byte tag such as DF8401 falls inside the
			// range check (DF8400 to DF847F, 128 tags).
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
		// getEmvCardData and getEmvCardNumber send the same command 44 and differ only in this
		// flag. The flag is therefore set before the routing, on every path.
		emvCardNumberRequested = false;
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioDevice.getEmvCardData();
		} else if (bluetoothV2Active) {
			btV2Controller.getEmvCardData();
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioHelper.isDevicePresent()) {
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
		// Set before routing for the same reason as in getEmvCardData; both share command 44.
		emvCardNumberRequested = true;
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioDevice.getEmvCardNumber();
		} else if (bluetoothV2Active) {
			btV2Controller.getEmvCardNumber();
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioHelper.isDevicePresent()) {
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
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioHelper.isDevicePresent()) {
				notifyNoAudioDeviceDetected();
				return;
			}

			connectionManager.resetState();
			ByteArrayOutputStream cmdMsg = new ByteArrayOutputStream();
			cmdMsg.write(commandHeader);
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
		// On the direct path, the location is checked, padded to whole bytes and wrapped in a
		// DF824A TLV before it is sent as command 100.
		Logger.debug("[BBDeviceController] [getCAPKDetail] location : "+location);
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioDevice.getCAPKDetail(location);
		} else if (bluetoothV2Active) {
			btV2Controller.getCAPKDetail(location);
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioHelper.isDevicePresent()) {
				notifyNoAudioDeviceDetected();
				return;
			}

			if (!BluetoothUtils.isHexString(location)) {
				notifyError(Error.INPUT_INVALID, "Invalid HEX string");
				return;
			}

			Hashtable<String, String> dataDict = new Hashtable<String, String>();
			dataDict.put("location", location);
			// Validation runs on the location as given, before any padding.
			if (!BluetoothUtils.isValidCapkLocation(dataDict)) {
				notifyError(Error.INPUT_INVALID, "Invalid CAPK location");
				return;
			}

			// An odd-length location gets a leading zero; for example, "5" becomes "05", a 1-byte
			// value whose length TlvParser.encodeLength writes after DF824A.
			String amountData = location;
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
			// data has an even length at this point, so data.length() / 2 equals the number of
			// decoded bytes.
			cmdMsg.write(ByteUtils.hexToBytes(data), 0, data.length() / 2);

			connectionManager.resetState();
			CommandMessage msg = new CommandMessage((byte) 100, cmdMsg.toByteArray());
			if(!sendMessage(msg)) {
				notifyError(Error.DEVICE_BUSY, "");
				return;
			}
		}
	}
}
