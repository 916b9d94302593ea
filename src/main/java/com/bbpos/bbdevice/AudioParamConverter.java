/*
 * Converts values in both directions between the public BBDeviceController and CAPK types and the
 * com.bbpos.bb03z audio library types. Requests going to the device, such as keys, encryption
 * options, card modes, transaction type and EMV options, are mapped to the internal enums and
 * AudioCapk. Results coming back, such as errors, display prompts, card, NFC, VAS and transaction
 * results and setting statuses, are mapped to the public enums. Every method is static and the
 * class holds no fields, so calls need no order and share no state. Most enum converters follow
 * one shape: a null check, then a switch with no default, so a null argument, or a constant with
 * no case, yields null.
 */
package com.bbpos.bbdevice;

import java.util.Arrays;
import java.util.Hashtable;

// Maps values between the public BBDeviceController types and the bb03z library's own types.
class AudioParamConverter {
	
	/**
	 * Builds a new AudioCapk from a public CAPK by plain field assignment, with no checks on
	 * length, index or checksum. A null argument returns null instead of throwing. Reference-typed
	 * fields end up pointing at the same objects in both instances.
	 */
	protected static com.bbpos.bb03z.AudioCapk toInternalCapk(CAPK capk) {
		com.bbpos.bb03z.AudioCapk internalCapk = null;
		// The null guard makes the converter null-tolerant, so callers can pass an optional key
		// straight through and test the result for null.
		if(capk != null) {
			internalCapk = new com.bbpos.bb03z.AudioCapk();
			// Seven fields are copied one to one under the same names; a field added to one class
			// but not listed here is left at its default in the result.
			internalCapk.checksum = capk.checksum;
			internalCapk.exponent = capk.exponent;
			internalCapk.index = capk.index;
			internalCapk.location = capk.location;
			internalCapk.modulus = capk.modulus;
			internalCapk.rid = capk.rid;
			internalCapk.size = capk.size;
		}
		return internalCapk;
	}
	
	/**
	 * Inverse of toInternalCapk, using the same seven fields. A round trip through both methods
	 * gives a new CAPK whose fields hold the same values as the start, while the instance itself
	 * is different.
	 */
	protected static CAPK toCapk(com.bbpos.bb03z.AudioCapk internalCapk) {
		CAPK capk = null;
		if(internalCapk != null) {
			capk = new CAPK();
			capk.checksum = internalCapk.checksum;
			capk.exponent = internalCapk.exponent;
			capk.index = internalCapk.index;
			capk.location = internalCapk.location;
			capk.modulus = internalCapk.modulus;
			capk.rid = internalCapk.rid;
			capk.size = internalCapk.size;
		}
		return capk;
	}
	
	/**
	 * Maps the public key source to the audio library enum by matching constant names. For
	 * example, BY_SERVER_16_BYTES_WORKING_KEY becomes the internal BY_SERVER_16_BYTES_WORKING_KEY.
	 */
	protected static com.bbpos.bb03z.AudioController.AudioEncryptionKeySource toInternalKeySource(BBDeviceController.EncryptionKeySource keySource) {
		com.bbpos.bb03z.AudioController.AudioEncryptionKeySource result = null;
		// Switching on a null enum throws NullPointerException, so this guard is what lets a null
		// argument come back as null.
		if(keySource != null) {
			// There is no default branch, so a public constant with no case here leaves result at
			// null, with no exception raised.
			switch(keySource) {
			case BOTH:
				result = com.bbpos.bb03z.AudioController.AudioEncryptionKeySource.BOTH;
				break;
			case BY_DEVICE_16_BYTES_RANDOM_NUMBER:
				result = com.bbpos.bb03z.AudioController.AudioEncryptionKeySource.BY_DEVICE_16_BYTES_RANDOM_NUMBER;
				break;
			case BY_DEVICE_8_BYTES_RANDOM_NUMBER:
				result = com.bbpos.bb03z.AudioController.AudioEncryptionKeySource.BY_DEVICE_8_BYTES_RANDOM_NUMBER;
				break;
			case BY_SERVER_16_BYTES_WORKING_KEY:
				result = com.bbpos.bb03z.AudioController.AudioEncryptionKeySource.BY_SERVER_16_BYTES_WORKING_KEY;
				break;
			case BY_SERVER_8_BYTES_WORKING_KEY:
				result = com.bbpos.bb03z.AudioController.AudioEncryptionKeySource.BY_SERVER_8_BYTES_WORKING_KEY;
				break;
			case STORED_IN_DEVICE_16_BYTES_KEY:
				result = com.bbpos.bb03z.AudioController.AudioEncryptionKeySource.STORED_IN_DEVICE_16_BYTES_KEY;
				break;
			}
		}
		// Callers receive null both for a null argument and for a constant with no case, and
		// cannot tell the two apart from the return value.
		return result;
	}
	
	/**
	 * Name-for-name mapping of the three listed key usages, TAK, TEK and TPK; anything else,
	 * including null, gives null.
	 */
	protected static com.bbpos.bb03z.AudioController.AudioEncryptionKeyUsage toInternalKeyUsage(BBDeviceController.EncryptionKeyUsage keyUsage) {
		com.bbpos.bb03z.AudioController.AudioEncryptionKeyUsage result = null;
		if(keyUsage != null) {
			switch(keyUsage) {
			case TAK:
				result = com.bbpos.bb03z.AudioController.AudioEncryptionKeyUsage.TAK;
				break;
			case TEK:
				result = com.bbpos.bb03z.AudioController.AudioEncryptionKeyUsage.TEK;
				break;
			case TPK:
				result = com.bbpos.bb03z.AudioController.AudioEncryptionKeyUsage.TPK;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Maps the eight listed cipher and MAC methods by identical names. For example, TDES_CBC
	 * becomes the internal TDES_CBC; a null argument returns null.
	 */
	protected static com.bbpos.bb03z.AudioController.AudioEncryptionMethod toInternalEncryptionMethod(BBDeviceController.EncryptionMethod encryptionMethod) {
		com.bbpos.bb03z.AudioController.AudioEncryptionMethod result = null;
		if(encryptionMethod != null) {
			switch(encryptionMethod) {
			case AES_CBC:
				result = com.bbpos.bb03z.AudioController.AudioEncryptionMethod.AES_CBC;
				break;
			case AES_ECB:
				result = com.bbpos.bb03z.AudioController.AudioEncryptionMethod.AES_ECB;
				break;
			case MAC_ANSI_X9_19:
				result = com.bbpos.bb03z.AudioController.AudioEncryptionMethod.MAC_ANSI_X9_19;
				break;
			case MAC_ANSI_X9_9:
				result = com.bbpos.bb03z.AudioController.AudioEncryptionMethod.MAC_ANSI_X9_9;
				break;
			case MAC_METHOD_1:
				result = com.bbpos.bb03z.AudioController.AudioEncryptionMethod.MAC_METHOD_1;
				break;
			case MAC_METHOD_2:
				result = com.bbpos.bb03z.AudioController.AudioEncryptionMethod.MAC_METHOD_2;
				break;
			case TDES_CBC:
				result = com.bbpos.bb03z.AudioController.AudioEncryptionMethod.TDES_CBC;
				break;
			case TDES_ECB:
				result = com.bbpos.bb03z.AudioController.AudioEncryptionMethod.TDES_ECB;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Only PKCS7 and ZERO_PADDING have cases; null or any other constant yields a null padding
	 * method.
	 */
	protected static com.bbpos.bb03z.AudioController.AudioPaddingMethod toInternalPaddingMethod(BBDeviceController.EncryptionPaddingMethod paddingMethod) {
		com.bbpos.bb03z.AudioController.AudioPaddingMethod result = null;
		if(paddingMethod != null) {
			switch(paddingMethod) {
			case PKCS7:
				result = com.bbpos.bb03z.AudioController.AudioPaddingMethod.PKCS7;
				break;
			case ZERO_PADDING:
				result = com.bbpos.bb03z.AudioController.AudioPaddingMethod.ZERO_PADDING;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Maps the seven listed transaction types by name. For example, REFUND becomes the internal
	 * REFUND; a null argument gives null.
	 */
	protected static com.bbpos.bb03z.AudioController.AudioTransactionType toInternalTransactionType(BBDeviceController.TransactionType transactionType) {
		com.bbpos.bb03z.AudioController.AudioTransactionType result = null;
		if(transactionType != null) {
			switch(transactionType) {
			case CASHBACK:
				result = com.bbpos.bb03z.AudioController.AudioTransactionType.CASHBACK;
				break;
			case GOODS:
				result = com.bbpos.bb03z.AudioController.AudioTransactionType.GOODS;
				break;
			case INQUIRY:
				result = com.bbpos.bb03z.AudioController.AudioTransactionType.INQUIRY;
				break;
			case PAYMENT:
				result = com.bbpos.bb03z.AudioController.AudioTransactionType.PAYMENT;
				break;
			case REFUND:
				result = com.bbpos.bb03z.AudioController.AudioTransactionType.REFUND;
				break;
			case SERVICES:
				result = com.bbpos.bb03z.AudioController.AudioTransactionType.SERVICES;
				break;
			case TRANSFER:
				result = com.bbpos.bb03z.AudioController.AudioTransactionType.TRANSFER;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Maps the eight listed card-entry modes by name. It is the inverse of toCheckCardMode below,
	 * so converting INSERT_OR_TAP there and back returns INSERT_OR_TAP.
	 */
	protected static com.bbpos.bb03z.AudioController.AudioCheckCardMode toInternalCheckCardMode(BBDeviceController.CheckCardMode checkCardMode) {
		com.bbpos.bb03z.AudioController.AudioCheckCardMode result = null;
		if(checkCardMode != null) {
			switch(checkCardMode) {
			case INSERT:
				result = com.bbpos.bb03z.AudioController.AudioCheckCardMode.INSERT;
				break;
			case SWIPE:
				result = com.bbpos.bb03z.AudioController.AudioCheckCardMode.SWIPE;
				break;
			case SWIPE_OR_INSERT:
				result = com.bbpos.bb03z.AudioController.AudioCheckCardMode.SWIPE_OR_INSERT;
				break;
			case TAP:
				result = com.bbpos.bb03z.AudioController.AudioCheckCardMode.TAP;
				break;
			case SWIPE_OR_TAP:
				result = com.bbpos.bb03z.AudioController.AudioCheckCardMode.SWIPE_OR_TAP;
				break;
			case INSERT_OR_TAP:
				result = com.bbpos.bb03z.AudioController.AudioCheckCardMode.INSERT_OR_TAP;
				break;
			case SWIPE_OR_INSERT_OR_TAP:
				result = com.bbpos.bb03z.AudioController.AudioCheckCardMode.SWIPE_OR_INSERT_OR_TAP;
				break;
			case MANUAL_PAN_ENTRY:
				result = com.bbpos.bb03z.AudioController.AudioCheckCardMode.MANUAL_PAN_ENTRY;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Reverse of toInternalCheckCardMode over the same eight constants. Keeping both case lists in
	 * step keeps round trips lossless.
	 */
	protected static BBDeviceController.CheckCardMode toCheckCardMode(com.bbpos.bb03z.AudioController.AudioCheckCardMode internalCheckCardMode) {
		BBDeviceController.CheckCardMode checkCardMode = null;
		if(internalCheckCardMode != null) {
			switch(internalCheckCardMode) {
			case INSERT:
				checkCardMode = BBDeviceController.CheckCardMode.INSERT;
				break;
			case SWIPE:
				checkCardMode = BBDeviceController.CheckCardMode.SWIPE;
				break;
			case SWIPE_OR_INSERT:
				checkCardMode = BBDeviceController.CheckCardMode.SWIPE_OR_INSERT;
				break;
			case TAP:
				checkCardMode = BBDeviceController.CheckCardMode.TAP;
				break;
			case SWIPE_OR_TAP:
				checkCardMode = BBDeviceController.CheckCardMode.SWIPE_OR_TAP;
				break;
			case INSERT_OR_TAP:
				checkCardMode = BBDeviceController.CheckCardMode.INSERT_OR_TAP;
				break;
			case SWIPE_OR_INSERT_OR_TAP:
				checkCardMode = BBDeviceController.CheckCardMode.SWIPE_OR_INSERT_OR_TAP;
				break;
			case MANUAL_PAN_ENTRY:
				checkCardMode = BBDeviceController.CheckCardMode.MANUAL_PAN_ENTRY;
				break;
			}
		}
		return checkCardMode;
	}
	
	/**
	 * Only START and START_WITH_FORCE_ONLINE are mapped; null or any other option returns null.
	 */
	protected static com.bbpos.bb03z.AudioController.AudioEmvOption toInternalEmvOption(BBDeviceController.EmvOption emvOption) {
		com.bbpos.bb03z.AudioController.AudioEmvOption result = null;
		if(emvOption != null) {
			switch(emvOption) {
			case START:
				result = com.bbpos.bb03z.AudioController.AudioEmvOption.START;
				break;
			case START_WITH_FORCE_ONLINE:
				result = com.bbpos.bb03z.AudioController.AudioEmvOption.START_WITH_FORCE_ONLINE;
				break;
			}
		}
		return result;
	}
	
	/**
	 * READ_1ST and READ_NEXT map to the internal constants of the same name; any other value gives
	 * null.
	 */
	protected static com.bbpos.bb03z.AudioController.AudioNdefRecord toInternalNdefRecord(BBDeviceController.ReadNdefRecord ndefRecord) {
		com.bbpos.bb03z.AudioController.AudioNdefRecord result = null;
		if(ndefRecord != null) {
			switch(ndefRecord) {
			case READ_1ST:
				result = com.bbpos.bb03z.AudioController.AudioNdefRecord.READ_1ST;
				break;
			case READ_NEXT:
				result = com.bbpos.bb03z.AudioController.AudioNdefRecord.READ_NEXT;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Converts the library's audio configuration error to the public one. Only INTERRUPTED and
	 * PHONE_NOT_SUPPORTED have cases, so any other internal error becomes null.
	 */
	protected static BBDeviceController.AudioAutoConfigError toAudioAutoConfigError(com.bbpos.bb03z.AudioController.AudioConfigError internalAudioAutoConfigError) {
		BBDeviceController.AudioAutoConfigError audioAutoConfigError = null;
		if(internalAudioAutoConfigError != null) {
			switch(internalAudioAutoConfigError) {
			case INTERRUPTED:
				audioAutoConfigError = BBDeviceController.AudioAutoConfigError.INTERRUPTED;
				break;
			case PHONE_NOT_SUPPORTED:
				audioAutoConfigError = BBDeviceController.AudioAutoConfigError.PHONE_NOT_SUPPORTED;
				break;
			}
		}
		return audioAutoConfigError;
	}
	
	/**
	 * Only CRITICALLY_LOW and LOW are mapped, so any other internal battery status, like a null
	 * argument, yields null.
	 */
	protected static BBDeviceController.BatteryStatus toBatteryStatus(com.bbpos.bb03z.AudioController.AudioBatteryStatus internalBatteryStatus) {
		BBDeviceController.BatteryStatus batteryStatus = null;
		if(internalBatteryStatus != null) {
			switch(internalBatteryStatus) {
			case CRITICALLY_LOW:
				batteryStatus = BBDeviceController.BatteryStatus.CRITICALLY_LOW;
				break;
			case LOW:
				batteryStatus = BBDeviceController.BatteryStatus.LOW;
				break;
			}
		}
		return batteryStatus;
	}
	
	/**
	 * Maps library errors to public errors, mostly by identical name, though some distinct
	 * internal errors merge into one public value, so this mapping cannot be inverted.
	 */
	protected static BBDeviceController.Error toError(com.bbpos.bb03z.AudioController.AudioError internalResult) {
		BBDeviceController.Error error = null;
		if(internalResult != null) {
			switch(internalResult) {
			case CASHBACK_NOT_SUPPORTED:
				error = BBDeviceController.Error.CASHBACK_NOT_SUPPORTED;
				break;
			case CMD_NOT_AVAILABLE:
				error = BBDeviceController.Error.CMD_NOT_AVAILABLE;
				break;
			case COMM_ERROR:
				error = BBDeviceController.Error.COMM_ERROR;
				break;
			case CRC_ERROR:
				error = BBDeviceController.Error.CRC_ERROR;
				break;
			case DEVICE_BUSY:
				error = BBDeviceController.Error.DEVICE_BUSY;
				break;
			case FAIL_TO_START_AUDIO:
				error = BBDeviceController.Error.FAIL_TO_START_AUDIO;
				break;
			// Four internal input errors, INPUT_INVALID, INPUT_INVALID_FORMAT, INPUT_OUT_OF_RANGE
			// and INPUT_ZERO_VALUES, all become the one public INPUT_INVALID. The public error no
			// longer tells format, range and zero problems apart.
			case INPUT_INVALID:
				error = BBDeviceController.Error.INPUT_INVALID;
				break;
			case INPUT_INVALID_FORMAT:
				error = BBDeviceController.Error.INPUT_INVALID;
				break;
			case INPUT_OUT_OF_RANGE:
				error = BBDeviceController.Error.INPUT_INVALID;
				break;
			case INPUT_ZERO_VALUES:
				error = BBDeviceController.Error.INPUT_INVALID;
				break;
			case TIMEOUT:
				error = BBDeviceController.Error.TIMEOUT;
				break;
			case UNKNOWN:
				error = BBDeviceController.Error.UNKNOWN;
				break;
			case VOLUME_WARNING_NOT_ACCEPTED:
				error = BBDeviceController.Error.VOLUME_WARNING_NOT_ACCEPTED;
				break;
			case COMM_LINK_UNINITIALIZED:
				error = BBDeviceController.Error.COMM_LINK_UNINITIALIZED;
				break;
			// The internal name differs here: INVALID_FUNCTION_IN_CURRENT_MODE is reported
			// publicly as INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE.
			case INVALID_FUNCTION_IN_CURRENT_MODE:
				error = BBDeviceController.Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE;
				break;
			case USB_DEVICE_NOT_FOUND:
				error = BBDeviceController.Error.USB_DEVICE_NOT_FOUND;
				break;
			case USB_DEVICE_PERMISSION_DENIED:
				error = BBDeviceController.Error.USB_DEVICE_PERMISSION_DENIED;
				break;
			case USB_NOT_SUPPORTED:
				error = BBDeviceController.Error.USB_NOT_SUPPORTED;
				break;
			}
		}
		return error;
	}
	
	/**
	 * Maps device prompt codes to public display texts, mostly by identical name. Two cases rename
	 * the prompt, and internal codes with no case return null.
	 */
	protected static BBDeviceController.DisplayText toDisplayText(com.bbpos.bb03z.AudioController.AudioDisplayText internalResult) {
		BBDeviceController.DisplayText result = null;
		if(internalResult != null) {
			switch(internalResult) {
			case APPROVED:
				result = BBDeviceController.DisplayText.APPROVED;
				break;
			case APPROVED_PLEASE_SIGN:
				result = BBDeviceController.DisplayText.APPROVED_PLEASE_SIGN;
				break;
			case AUTHORISING:
				result = BBDeviceController.DisplayText.AUTHORISING;
				break;
			case CALL_YOUR_BANK:
				result = BBDeviceController.DisplayText.CALL_YOUR_BANK;
				break;
			case DECLINED:
				result = BBDeviceController.DisplayText.DECLINED;
				break;
			case ENTER_AMOUNT:
				result = BBDeviceController.DisplayText.ENTER_AMOUNT;
				break;
			case ENTER_PIN:
				result = BBDeviceController.DisplayText.ENTER_PIN;
				break;
			case INCORRECT_PIN:
				result = BBDeviceController.DisplayText.INCORRECT_PIN;
				break;
			case INSERT_CARD:
				result = BBDeviceController.DisplayText.INSERT_CARD;
				break;
			case INSERT_OR_SWIPE_CARD:
				result = BBDeviceController.DisplayText.INSERT_OR_SWIPE_CARD;
				break;
			case INSERT_SWIPE_OR_TRY_ANOTHER_CARD:
				result = BBDeviceController.DisplayText.INSERT_SWIPE_OR_TRY_ANOTHER_CARD;
				break;
			// Renamed mapping: the internal INSERT_OR_TAP_CARD prompt is exposed as the public
			// PRESENT_CARD.
			case INSERT_OR_TAP_CARD:
				result = BBDeviceController.DisplayText.PRESENT_CARD;
				break;
			case LAST_PIN_TRY:
				result = BBDeviceController.DisplayText.LAST_PIN_TRY;
				break;
			case MULTIPLE_CARDS_DETECTED:
				result = BBDeviceController.DisplayText.MULTIPLE_CARDS_DETECTED;
				break;
			case NOT_ACCEPTED:
				result = BBDeviceController.DisplayText.NOT_ACCEPTED;
				break;
			case PIN_OK:
				result = BBDeviceController.DisplayText.PIN_OK;
				break;
			case PLEASE_WAIT:
				result = BBDeviceController.DisplayText.PLEASE_WAIT;
				break;
			case PROCESSING:
				result = BBDeviceController.DisplayText.PROCESSING;
				break;
			case REFER_TO_YOUR_PAYMENT_DEVICE:
				result = BBDeviceController.DisplayText.REFER_TO_YOUR_PAYMENT_DEVICE;
				break;
			case REMOVE_CARD:
				result = BBDeviceController.DisplayText.REMOVE_CARD;
				break;
			case SELECT_ACCOUNT:
				result = BBDeviceController.DisplayText.SELECT_ACCOUNT;
				break;
			// Renamed mapping: the internal TAP_CARD_AGAIN prompt is exposed as the public
			// PRESENT_CARD_AGAIN.
			case TAP_CARD_AGAIN:
				result = BBDeviceController.DisplayText.PRESENT_CARD_AGAIN;
				break;
			case TRANSACTION_TERMINATED:
				result = BBDeviceController.DisplayText.TRANSACTION_TERMINATED;
				break;
			case TRY_AGAIN:
				result = BBDeviceController.DisplayText.TRY_AGAIN;
				break;
			case USE_MAG_STRIPE:
				result = BBDeviceController.DisplayText.USE_MAG_STRIPE;
				break;
			case NOT_ICC_CARD:
				result = BBDeviceController.DisplayText.NOT_ICC_CARD;
				break;
			case CARD_INSERTED:
				result = BBDeviceController.DisplayText.CARD_INSERTED;
				break;
			case CARD_REMOVED:
				result = BBDeviceController.DisplayText.CARD_REMOVED;
				break;
			case NO_EMV_APPS:
				result = BBDeviceController.DisplayText.NO_EMV_APPS;
				break;
			case TIMEOUT:
				result = BBDeviceController.DisplayText.TIMEOUT;
				break;
			case APPLICATION_EXPIRED:
				result = BBDeviceController.DisplayText.APPLICATION_EXPIRED;
				break;
			case FINAL_CONFIRM:
				result = BBDeviceController.DisplayText.FINAL_CONFIRM;
				break;
			case SHOW_THANK_YOU:
				result = BBDeviceController.DisplayText.SHOW_THANK_YOU;
				break;
			case PIN_TRY_LIMIT_EXCEEDED:
				result = BBDeviceController.DisplayText.PIN_TRY_LIMIT_EXCEEDED;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Maps the card-detection outcome. Two internal results share one public value, and the
	 * internal NONE is renamed, so this mapping is not one to one.
	 */
	protected static BBDeviceController.CheckCardResult toCheckCardResult(com.bbpos.bb03z.AudioController.AudioCheckCardResult internalResult) {
		BBDeviceController.CheckCardResult result = null;
		if (internalResult != null) {
			switch (internalResult) {
			case BAD_SWIPE:
				result = BBDeviceController.CheckCardResult.BAD_SWIPE;
				break;
			case INSERTED_CARD:
				result = BBDeviceController.CheckCardResult.INSERTED_CARD;
				break;
			case MAG_HEAD_FAIL:
				result = BBDeviceController.CheckCardResult.MAG_HEAD_FAIL;
				break;
			// The internal MCR result is reported as the public MSR.
			case MCR:
				result = BBDeviceController.CheckCardResult.MSR;
				break;
			// The internal NONE means no card result and is exposed as NO_CARD.
			case NONE:
				result = BBDeviceController.CheckCardResult.NO_CARD;
				break;
			case NOT_ICC:
				result = BBDeviceController.CheckCardResult.NOT_ICC;
				break;
			case TAP_CARD_DETECTED:
				result = BBDeviceController.CheckCardResult.TAP_CARD_DETECTED;
				break;
			// TRACK2_ONLY also becomes MSR, so callers see the same result as for MCR and cannot
			// tell from it that only track 2 was read.
			case TRACK2_ONLY:
				result = BBDeviceController.CheckCardResult.MSR;
				break;
			case USE_ICC_CARD:
				result = BBDeviceController.CheckCardResult.USE_ICC_CARD;
				break;
			case MANUAL_PAN_ENTRY:
				result = BBDeviceController.CheckCardResult.MANUAL_PAN_ENTRY;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Maps the nine listed terminal setting statuses by identical name, spelling included. For
	 * example, TAG_NOT_FOUND becomes the public TAG_NOT_FOUND; any other internal status returns
	 * null.
	 */
	protected static BBDeviceController.TerminalSettingStatus toTerminalSettingStatus(com.bbpos.bb03z.AudioController.AudioTerminalSettingStatus internalResult) {
		BBDeviceController.TerminalSettingStatus result = null;
		if(internalResult != null) {
			switch(internalResult) {
			case LENGTH_INCORRECT:
				result = BBDeviceController.TerminalSettingStatus.LENGTH_INCORRECT;
				break;
			case SUCCESS:
				result = BBDeviceController.TerminalSettingStatus.SUCCESS;
				break;
			case TAG_NOT_FOUND:
				result = BBDeviceController.TerminalSettingStatus.TAG_NOT_FOUND;
				break;
			case TLV_INCORRECT:
				result = BBDeviceController.TerminalSettingStatus.TLV_INCORRECT;
				break;
			case BOOTLOADER_NOT_SUPPORT:
				result = BBDeviceController.TerminalSettingStatus.BOOTLOADER_NOT_SUPPORT;
				break;
			case TAG_NOT_ALLOWED_TO_ACCESS:
				result = BBDeviceController.TerminalSettingStatus.TAG_NOT_ALLOWED_TO_ACCESS;
				break;
			case USER_DEFINED_DATA_NOT_ENALBLED:
				result = BBDeviceController.TerminalSettingStatus.USER_DEFINED_DATA_NOT_ENALBLED;
				break;
			case TAG_NOT_WRITTEN_CORRECTLY:
				result = BBDeviceController.TerminalSettingStatus.TAG_NOT_WRITTEN_CORRECTLY;
				break;
			case INVALID_VALUE:
				result = BBDeviceController.TerminalSettingStatus.INVALID_VALUE;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Converts a map from tag key to internal status into a new map of public statuses under the
	 * same keys. The argument must be non-null, because keySet() is called on it directly.
	 */
	protected static Hashtable<String, BBDeviceController.TerminalSettingStatus> toTerminalSettingStatusMap(Hashtable<String, com.bbpos.bb03z.AudioController.AudioTerminalSettingStatus> map) {
		// A fresh table is returned, so the input map is left unchanged.
		Hashtable<String, BBDeviceController.TerminalSettingStatus> returnMap = new Hashtable<String, BBDeviceController.TerminalSettingStatus>();
		// The keys are taken into an array first, so each key is looked up once while the loop
		// fills a different table.
		Object[] allKeys = map.keySet().toArray();
		// Arrays.sort on Object[] uses natural ordering, so the String keys are visited in
		// ascending string order. For example, the keys b, a and c are visited as a, b, c.
		Arrays.sort(allKeys);
		for(Object tlv : allKeys) {
			String key = (String)tlv;
			// Hashtable rejects null values. If toTerminalSettingStatus returns null for a status
			// with no case there, this put throws NullPointerException and the whole conversion
			// fails.
			returnMap.put(key, toTerminalSettingStatus(map.get(key)));
		}
		return returnMap;
	}

	/**
	 * Converts a mixed settings map whose values are either raw Strings or internal setting
	 * statuses. Strings are kept as they are, statuses are converted, and entries of any other
	 * type are left out. For example, {b=hello, a=SUCCESS, c=5} becomes
	 * {a=TerminalSettingStatus.SUCCESS, b=hello}, with c dropped. The map argument must not be
	 * null.
	 */
	protected static Hashtable<String, Object> convertSettings(Hashtable<String, Object> map) {
		Hashtable<String, Object> returnMap = new Hashtable<String, Object>();
		Object[] allKeys = map.keySet().toArray();
		Arrays.sort(allKeys);
		// Keys are visited in sorted order as above; each value is fetched again from map for its
		// type test and its conversion.
		for(Object tlv : allKeys) {
			String key = (String) tlv;
			// The instanceof test is false for a null value, so an entry only enters the output
			// when its value is a String or an internal status.
			if(map.get(tlv) instanceof String) {
				returnMap.put(key, (String)map.get(tlv));
			}
			else if(map.get(tlv) instanceof com.bbpos.bb03z.AudioController.AudioTerminalSettingStatus) {
				returnMap.put(key, toTerminalSettingStatus((com.bbpos.bb03z.AudioController.AudioTerminalSettingStatus)map.get(tlv)));
			}
		}
		return returnMap;
	}

	/**
	 * Maps the EMV transaction outcome to the public result, mostly by identical name. An internal
	 * result with no case gives null, as does a null argument.
	 */
	protected static BBDeviceController.TransactionResult toTransactionResult(com.bbpos.bb03z.AudioController.AudioTransactionResult result) {
		BBDeviceController.TransactionResult transactionResult = null;
		if(result != null) {
			switch(result) {				
			case APPLICATION_BLOCKED:
				transactionResult = BBDeviceController.TransactionResult.APPLICATION_BLOCKED;
				break;
			case APPROVED:
				transactionResult = BBDeviceController.TransactionResult.APPROVED;
				break;
			case CANCELED_OR_TIMEOUT:
				transactionResult = BBDeviceController.TransactionResult.CANCELED_OR_TIMEOUT;
				break;
			case CAPK_FAIL:
				transactionResult = BBDeviceController.TransactionResult.CAPK_FAIL;
				break;
			case CARD_BLOCKED:
				transactionResult = BBDeviceController.TransactionResult.CARD_BLOCKED;
				break;
			case CARD_NOT_SUPPORTED:
				transactionResult = BBDeviceController.TransactionResult.CARD_NOT_SUPPORTED;
				break;
			case CONDITION_NOT_SATISFIED:
				transactionResult = BBDeviceController.TransactionResult.CONDITION_NOT_SATISFIED;
				break;
			case DECLINED:
				transactionResult = BBDeviceController.TransactionResult.DECLINED;
				break;
			// DEVICE_ERROR is reported as the public DECLINED, so the public result alone cannot
			// tell a device error from a declined card.
			case DEVICE_ERROR:
				transactionResult = BBDeviceController.TransactionResult.DECLINED;
				break;
			case ICC_CARD_REMOVED:
				transactionResult = BBDeviceController.TransactionResult.ICC_CARD_REMOVED;
				break;
			case INVALID_ICC_DATA:
				transactionResult = BBDeviceController.TransactionResult.INVALID_ICC_DATA;
				break;
			case MISSING_MANDATORY_DATA:
				transactionResult = BBDeviceController.TransactionResult.MISSING_MANDATORY_DATA;
				break;
			case NOT_ICC:
				transactionResult = BBDeviceController.TransactionResult.NOT_ICC;
				break;
			case NO_EMV_APPS:
				transactionResult = BBDeviceController.TransactionResult.NO_EMV_APPS;
				break;
			case TERMINATED:
				transactionResult = BBDeviceController.TransactionResult.TERMINATED;
				break;
			case CANCELED:
				transactionResult = BBDeviceController.TransactionResult.CANCELED;
				break;
			case TIMEOUT:
				transactionResult = BBDeviceController.TransactionResult.TIMEOUT;
				break;
			}
		}
		return transactionResult;
	}
	
	/**
	 * Maps the seven listed NFC detection states by identical name, such as WAITING_CARD_REMOVAL
	 * to WAITING_CARD_REMOVAL; null or an unlisted state yields null.
	 */
	protected static BBDeviceController.NfcDetectCardResult toNfcDetectCardResult(com.bbpos.bb03z.AudioController.AudioNfcDetectCardResult internalResult) {
		BBDeviceController.NfcDetectCardResult result = null;
		if(internalResult != null) {
			switch(internalResult) {
			case WAITING_FOR_CARD:
				result = BBDeviceController.NfcDetectCardResult.WAITING_FOR_CARD;
				break;
			case CARD_DETECTED:
				result = BBDeviceController.NfcDetectCardResult.CARD_DETECTED;
				break;
			case WAITING_CARD_REMOVAL:
				result = BBDeviceController.NfcDetectCardResult.WAITING_CARD_REMOVAL;
				break;
			case CARD_REMOVED:
				result = BBDeviceController.NfcDetectCardResult.CARD_REMOVED;
				break;
			case TIMEOUT:
				result = BBDeviceController.NfcDetectCardResult.TIMEOUT;
				break;
			case CARD_NOT_SUPPORTED:
				result = BBDeviceController.NfcDetectCardResult.CARD_NOT_SUPPORTED;
				break;
			case MULTIPLE_CARD_DETECTED:
				result = BBDeviceController.NfcDetectCardResult.MULTIPLE_CARD_DETECTED;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Maps the four listed session errors by name, for example INVALID_VENDOR_TOKEN to
	 * INVALID_VENDOR_TOKEN; any other value gives null.
	 */
	protected static BBDeviceController.SessionError toSessionError(com.bbpos.bb03z.AudioController.AudioSessionError internalError) {
		BBDeviceController.SessionError error = null;
		if(internalError != null) {
			switch(internalError) {
			case FIRMWARE_NOT_SUPPORTED:
				error = BBDeviceController.SessionError.FIRMWARE_NOT_SUPPORTED;
				break;
			case INVALID_SESSION:
				error = BBDeviceController.SessionError.INVALID_SESSION;
				break;
			case INVALID_VENDOR_TOKEN:
				error = BBDeviceController.SessionError.INVALID_VENDOR_TOKEN;
				break;
			case SESSION_NOT_INITIALIZED:
				error = BBDeviceController.SessionError.SESSION_NOT_INITIALIZED;
				break;
			}
		}
		return error;
	}
	
	/**
	 * Converts the public VAS terminal mode to the internal AudioVasMode. VAS, DUAL, SINGLE and
	 * PAYMENT keep their names; null returns null.
	 */
	protected static com.bbpos.bb03z.AudioController.AudioVasMode toInternalVasTerminalMode(BBDeviceController.VASTerminalMode vasTerminalMode) {
		com.bbpos.bb03z.AudioController.AudioVasMode result = null;
		if(vasTerminalMode != null) {
			switch(vasTerminalMode) {
			case VAS:
				result = com.bbpos.bb03z.AudioController.AudioVasMode.VAS;
				break;
			case DUAL:
				result = com.bbpos.bb03z.AudioController.AudioVasMode.DUAL;
				break;
			case SINGLE:
				result = com.bbpos.bb03z.AudioController.AudioVasMode.SINGLE;
				break;
			case PAYMENT:
				result = com.bbpos.bb03z.AudioController.AudioVasMode.PAYMENT;
				break;
			}
		}
		return result;
	}

	/**
	 * Maps the seven listed VAS results by identical name, for example NON_VAS_CARD_DETECTED to
	 * NON_VAS_CARD_DETECTED; null or an unlisted result returns null.
	 */
	protected static BBDeviceController.VASResult toVasResult(com.bbpos.bb03z.AudioController.AudioVasResult internalResult) {
		BBDeviceController.VASResult result = null;
		if(internalResult != null) {
			switch(internalResult) {
			case SUCCESS:
				result = BBDeviceController.VASResult.SUCCESS;
				break;
			case VAS_DATA_NOT_FOUND:
				result = BBDeviceController.VASResult.VAS_DATA_NOT_FOUND;
				break;
			case VAS_DATA_NOT_ACTIVATED:
				result = BBDeviceController.VASResult.VAS_DATA_NOT_ACTIVATED;
				break;
			case USER_INTERVENTION_REQUIRED:
				result = BBDeviceController.VASResult.USER_INTERVENTION_REQUIRED;
				break;
			case INCORRECT_COMMAND_DATA:
				result = BBDeviceController.VASResult.INCORRECT_COMMAND_DATA;
				break;
			case UNSUPPORTED_APP_VERSION:
				result = BBDeviceController.VASResult.UNSUPPORTED_APP_VERSION;
				break;
			case NON_VAS_CARD_DETECTED:
				result = BBDeviceController.VASResult.NON_VAS_CARD_DETECTED;
				break;
			}
		}
		return result;
	}
	
}
