/*
 * Translates enum values one by one between the BBDeviceController types and this package's Device
 * types, in both directions. Each static method is stateless and stands alone. It starts from
 * null, switches on the input constant and returns the matching constant, so a null input or a
 * constant without a case gives null instead of an exception. Check-card mode is converted both
 * ways. Currency characters, transaction type and EMV option go toward BBDeviceController, and the
 * card source, transaction, PIN, print, TLV, phone input, display, battery, error and keypad
 * results go toward Device. Several mappings rename or merge constants, so converting a value and
 * back does not always give the starting value.
 */
package com.bbpos.bbdevice001;

import com.bbpos.bbdevice.BBDeviceController;

// Maps between the BBDeviceController enums and the Device enums.
class DeviceEnumConverter {
	/**
	 * Converts a BBDeviceController check-card mode to the Device card entry mode, matching all
	 * eight listed constants by name, e.g. SWIPE_OR_TAP becomes SWIPE_OR_TAP. For these eight,
	 * toInternalCheckCardMode is the exact inverse.
	 */
	protected static Device.CardEntryMode toCheckCardMode(BBDeviceController.CheckCardMode checkcardMode) {
		Device.CardEntryMode checkcardMode2 = null;
		if (checkcardMode != null) {
			switch (checkcardMode) {
			case INSERT:
				// checkcardMode2 is still null here, but Java resolves a static member reached
				// through a variable by the variable's declared type, Device.CardEntryMode, so no
				// NullPointerException occurs. The same holds for every later case in this switch.
				checkcardMode2 = checkcardMode2.INSERT;
				break;
			case SWIPE:
				checkcardMode2 = checkcardMode2.SWIPE;
				break;
			case SWIPE_OR_INSERT:
				checkcardMode2 = checkcardMode2.SWIPE_OR_INSERT;
				break;
			case TAP:
				checkcardMode2 = checkcardMode2.TAP;
				break;
			case SWIPE_OR_TAP:
				checkcardMode2 = checkcardMode2.SWIPE_OR_TAP;
				break;
			case INSERT_OR_TAP:
				checkcardMode2 = checkcardMode2.INSERT_OR_TAP;
				break;
			case SWIPE_OR_INSERT_OR_TAP:
				checkcardMode2 = checkcardMode2.SWIPE_OR_INSERT_OR_TAP;
				break;
			case MANUAL_PAN_ENTRY:
				checkcardMode2 = checkcardMode2.MANUAL_PAN_ENTRY;
				break;
			default:
				break;
			}
		}
		// Null here means either a null argument or a mode with no case. Callers get no exception
		// for either and must check for null themselves.
		return checkcardMode2;
	}

	/**
	 * Goes in the opposite direction to toCheckCardMode, turning a Device card entry mode into the
	 * BBDeviceController check-card mode with the same eight name-for-name pairs. Null input or an
	 * unlisted constant returns null.
	 */
	protected static BBDeviceController.CheckCardMode toInternalCheckCardMode(Device.CardEntryMode checkcardMode) {
		BBDeviceController.CheckCardMode checkcardMode2 = null;
		if (checkcardMode != null) {
			switch (checkcardMode) {
			case INSERT:
				checkcardMode2 = BBDeviceController.CheckCardMode.INSERT;
				break;
			case SWIPE:
				checkcardMode2 = BBDeviceController.CheckCardMode.SWIPE;
				break;
			case SWIPE_OR_INSERT:
				checkcardMode2 = BBDeviceController.CheckCardMode.SWIPE_OR_INSERT;
				break;
			case TAP:
				checkcardMode2 = BBDeviceController.CheckCardMode.TAP;
				break;
			case SWIPE_OR_TAP:
				checkcardMode2 = BBDeviceController.CheckCardMode.SWIPE_OR_TAP;
				break;
			case INSERT_OR_TAP:
				checkcardMode2 = BBDeviceController.CheckCardMode.INSERT_OR_TAP;
				break;
			case SWIPE_OR_INSERT_OR_TAP:
				checkcardMode2 = BBDeviceController.CheckCardMode.SWIPE_OR_INSERT_OR_TAP;
				break;
			case MANUAL_PAN_ENTRY:
				checkcardMode2 = BBDeviceController.CheckCardMode.MANUAL_PAN_ENTRY;
				break;
			default:
				break;
			}
		}
		return checkcardMode2;
	}

	/**
	 * Converts each Device currency character to the BBDeviceController one at the same index, so
	 * the output keeps the input's length and order, e.g. {DOLLAR, DOT} becomes {DOLLAR, DOT}. A
	 * null array returns null, and an empty array returns a new empty array.
	 */
	protected static BBDeviceController.CurrencyCharacter[] toCurrencyCharacters(
			Device.CurrencyCharacter[] currencyChars) {
		BBDeviceController.CurrencyCharacter[] currencyChars2 = null;
		if (currencyChars != null) {
			currencyChars2 = new BBDeviceController.CurrencyCharacter[currencyChars.length];
			for (int i = 0; i < currencyChars.length; i++) {
				// A switch on a null enum element throws NullPointerException, so every entry of
				// the input array must be non-null.
				switch (currencyChars[i]) {
				case A:
					currencyChars2[i] = BBDeviceController.CurrencyCharacter.A;
					break;
				case B:
					currencyChars2[i] = BBDeviceController.CurrencyCharacter.B;
					break;
				case C:
					currencyChars2[i] = BBDeviceController.CurrencyCharacter.C;
					break;
				case D:
					currencyChars2[i] = BBDeviceController.CurrencyCharacter.D;
					break;
				case DIRHAM:
					currencyChars2[i] = BBDeviceController.CurrencyCharacter.DIRHAM;
					break;
				case DOLLAR:
					currencyChars2[i] = BBDeviceController.CurrencyCharacter.DOLLAR;
					break;
				case DOT:
					currencyChars2[i] = BBDeviceController.CurrencyCharacter.DOT;
					break;
				case E:
					currencyChars2[i] = BBDeviceController.CurrencyCharacter.E;
					break;
				case EURO:
					currencyChars2[i] = BBDeviceController.CurrencyCharacter.EURO;
					break;
				case F:
					currencyChars2[i] = BBDeviceController.CurrencyCharacter.F;
					break;
				case G:
					currencyChars2[i] = BBDeviceController.CurrencyCharacter.G;
					break;
				case H:
					currencyChars2[i] = BBDeviceController.CurrencyCharacter.H;
					break;
				case I:
					currencyChars2[i] = BBDeviceController.CurrencyCharacter.I;
					break;
				case J:
					currencyChars2[i] = BBDeviceController.CurrencyCharacter.J;
					break;
				case K:
					currencyChars2[i] = BBDeviceController.CurrencyCharacter.K;
					break;
				case L:
					currencyChars2[i] = BBDeviceController.CurrencyCharacter.L;
					break;
				case M:
					currencyChars2[i] = BBDeviceController.CurrencyCharacter.M;
					break;
				case N:
					currencyChars2[i] = BBDeviceController.CurrencyCharacter.N;
					break;
				// This is the only pair whose names differ: the Device constant is spelled o while
				// the BBDeviceController constant is O.
				case o:
					currencyChars2[i] = BBDeviceController.CurrencyCharacter.O;
					break;
				case P:
					currencyChars2[i] = BBDeviceController.CurrencyCharacter.P;
					break;
				case POUND:
					currencyChars2[i] = BBDeviceController.CurrencyCharacter.POUND;
					break;
				case Q:
					currencyChars2[i] = BBDeviceController.CurrencyCharacter.Q;
					break;
				case R:
					currencyChars2[i] = BBDeviceController.CurrencyCharacter.R;
					break;
				case RIYAL:
					currencyChars2[i] = BBDeviceController.CurrencyCharacter.RIYAL;
					break;
				case RIYAL_2:
					currencyChars2[i] = BBDeviceController.CurrencyCharacter.RIYAL_2;
					break;
				case RUPEE:
					currencyChars2[i] = BBDeviceController.CurrencyCharacter.RUPEE;
					break;
				case S:
					currencyChars2[i] = BBDeviceController.CurrencyCharacter.S;
					break;
				case SLASH_AND_DOT:
					currencyChars2[i] = BBDeviceController.CurrencyCharacter.SLASH_AND_DOT;
					break;
				case SPACE:
					currencyChars2[i] = BBDeviceController.CurrencyCharacter.SPACE;
					break;
				case T:
					currencyChars2[i] = BBDeviceController.CurrencyCharacter.T;
					break;
				case U:
					currencyChars2[i] = BBDeviceController.CurrencyCharacter.U;
					break;
				case V:
					currencyChars2[i] = BBDeviceController.CurrencyCharacter.V;
					break;
				case W:
					currencyChars2[i] = BBDeviceController.CurrencyCharacter.W;
					break;
				case WON:
					currencyChars2[i] = BBDeviceController.CurrencyCharacter.WON;
					break;
				case X:
					currencyChars2[i] = BBDeviceController.CurrencyCharacter.X;
					break;
				case Y:
					currencyChars2[i] = BBDeviceController.CurrencyCharacter.Y;
					break;
				case YEN:
					currencyChars2[i] = BBDeviceController.CurrencyCharacter.YEN;
					break;
				case YUAN:
					currencyChars2[i] = BBDeviceController.CurrencyCharacter.YUAN;
					break;
				case Z:
					currencyChars2[i] = BBDeviceController.CurrencyCharacter.Z;
					break;
				case NEW_SHEKEL:
					currencyChars2[i] = BBDeviceController.CurrencyCharacter.NEW_SHEKEL;
					break;
				// A constant without a case makes the whole conversion return null rather than a
				// partly filled array. The elements already converted are discarded, so a caller
				// sees null for a null array and for an unmappable element alike.
				default:
					return null;
				}
			}
		}
		return currencyChars2;
	}

	/**
	 * Maps the nine listed Device transaction types to BBDeviceController types with the same
	 * names. With no default branch, null input and any other constant both return null.
	 */
	protected static BBDeviceController.TransactionType toTransactionType(Device.TransactionType transactionType) {
		BBDeviceController.TransactionType transactionType2 = null;
		if (transactionType != null) {
			switch (transactionType) {
			case CASHBACK:
				transactionType2 = BBDeviceController.TransactionType.CASHBACK;
				break;
			case GOODS:
				transactionType2 = BBDeviceController.TransactionType.GOODS;
				break;
			case INQUIRY:
				transactionType2 = BBDeviceController.TransactionType.INQUIRY;
				break;
			case PAYMENT:
				transactionType2 = BBDeviceController.TransactionType.PAYMENT;
				break;
			case REFUND:
				transactionType2 = BBDeviceController.TransactionType.REFUND;
				break;
			case REVERSAL:
				transactionType2 = BBDeviceController.TransactionType.REVERSAL;
				break;
			case SERVICES:
				transactionType2 = BBDeviceController.TransactionType.SERVICES;
				break;
			case TRANSFER:
				transactionType2 = BBDeviceController.TransactionType.TRANSFER;
				break;
			case VOID:
				transactionType2 = BBDeviceController.TransactionType.VOID;
				break;
			}
		}
		return transactionType2;
	}

	/**
	 * Only START and START_WITH_FORCE_ONLINE have cases, so every other value, and null, gives
	 * null.
	 */
	protected static BBDeviceController.EmvOption toEmvOption(Device.EmvOption option) {
		BBDeviceController.EmvOption option2 = null;
		if (option != null) {
			switch (option) {
			case START:
				option2 = BBDeviceController.EmvOption.START;
				break;
			case START_WITH_FORCE_ONLINE:
				option2 = BBDeviceController.EmvOption.START_WITH_FORCE_ONLINE;
				break;
			}
		}
		return option2;
	}

	/**
	 * Turns the BBDeviceController check-card result into the Device card source. Names match in
	 * all nine cases except one rename.
	 */
	protected static Device.CardSource toInternalCheckCardResult(BBDeviceController.CheckCardResult checkcardResult) {
		Device.CardSource checkcardResult2 = null;
		if (checkcardResult != null) {
			switch (checkcardResult) {
			case BAD_SWIPE:
				checkcardResult2 = Device.CardSource.BAD_SWIPE;
				break;
			case INSERTED_CARD:
				checkcardResult2 = Device.CardSource.INSERTED_CARD;
				break;
			case MAG_HEAD_FAIL:
				checkcardResult2 = Device.CardSource.MAG_HEAD_FAIL;
				break;
			case MSR:
				// MSR on the BBDeviceController side becomes MCR on the Device side, so code that
				// compares Device card sources must test for MCR.
				checkcardResult2 = Device.CardSource.MCR;
				break;
			case NO_CARD:
				checkcardResult2 = Device.CardSource.NO_CARD;
				break;
			case NOT_ICC:
				checkcardResult2 = Device.CardSource.NOT_ICC;
				break;
			case TAP_CARD_DETECTED:
				checkcardResult2 = Device.CardSource.TAP_CARD_DETECTED;
				break;
			case USE_ICC_CARD:
				checkcardResult2 = Device.CardSource.USE_ICC_CARD;
				break;
			case MANUAL_PAN_ENTRY:
				checkcardResult2 = Device.CardSource.MANUAL_PAN_ENTRY;
				break;

			}
		}
		return checkcardResult2;
	}

	/**
	 * Maps the BBDeviceController transaction outcome to the Device outcome by identical names for
	 * all eighteen listed cases. A null argument and an unlisted constant both return null, so the
	 * result alone cannot tell them apart.
	 */
	protected static Device.TransactionResult toInternalTransactionResult(
			BBDeviceController.TransactionResult transactionResult) {
		Device.TransactionResult transactionResult2 = null;
		if (transactionResult != null) {
			switch (transactionResult) {
			case APPLICATION_BLOCKED:
				transactionResult2 = Device.TransactionResult.APPLICATION_BLOCKED;
				break;
			case APPROVED:
				transactionResult2 = Device.TransactionResult.APPROVED;
				break;
			// CANCELED_OR_TIMEOUT stays its own constant and is not split into CANCELED or
			// TIMEOUT, which each have their own case below.
			case CANCELED_OR_TIMEOUT:
				transactionResult2 = Device.TransactionResult.CANCELED_OR_TIMEOUT;
				break;
			case CAPK_FAIL:
				transactionResult2 = Device.TransactionResult.CAPK_FAIL;
				break;
			case CARD_BLOCKED:
				transactionResult2 = Device.TransactionResult.CARD_BLOCKED;
				break;
			case CARD_NOT_SUPPORTED:
				transactionResult2 = Device.TransactionResult.CARD_NOT_SUPPORTED;
				break;
			case CONDITION_NOT_SATISFIED:
				transactionResult2 = Device.TransactionResult.CONDITION_NOT_SATISFIED;
				break;
			case DECLINED:
				transactionResult2 = Device.TransactionResult.DECLINED;
				break;
			case DEVICE_ERROR:
				transactionResult2 = Device.TransactionResult.DEVICE_ERROR;
				break;
			case ICC_CARD_REMOVED:
				transactionResult2 = Device.TransactionResult.ICC_CARD_REMOVED;
				break;
			case INVALID_ICC_DATA:
				transactionResult2 = Device.TransactionResult.INVALID_ICC_DATA;
				break;
			case MISSING_MANDATORY_DATA:
				transactionResult2 = Device.TransactionResult.MISSING_MANDATORY_DATA;
				break;
			case NOT_ICC:
				transactionResult2 = Device.TransactionResult.NOT_ICC;
				break;
			case NO_EMV_APPS:
				transactionResult2 = Device.TransactionResult.NO_EMV_APPS;
				break;
			case SELECT_APP_FAIL:
				transactionResult2 = Device.TransactionResult.SELECT_APP_FAIL;
				break;
			case TERMINATED:
				transactionResult2 = Device.TransactionResult.TERMINATED;
				break;
			case CANCELED:
				transactionResult2 = Device.TransactionResult.CANCELED;
				break;
			case TIMEOUT:
				transactionResult2 = Device.TransactionResult.TIMEOUT;
				break;

			}
		}
		return transactionResult2;
	}

	/**
	 * Maps the six listed PIN entry outcomes name for name into Device.PinEntryResult, e.g.
	 * WRONG_PIN_LENGTH becomes WRONG_PIN_LENGTH. Null or any other constant yields null.
	 */
	protected static Device.PinEntryResult toInternalPinEntryResult(BBDeviceController.PinEntryResult pinEntryResult) {
		Device.PinEntryResult pinEntryResult2 = null;
		if (pinEntryResult != null) {
			switch (pinEntryResult) {
			case BYPASS:
				pinEntryResult2 = Device.PinEntryResult.BYPASS;
				break;
			case CANCEL:
				pinEntryResult2 = Device.PinEntryResult.CANCEL;
				break;
			case ENTERED:
				pinEntryResult2 = Device.PinEntryResult.ENTERED;
				break;
			case INCORRECT_PIN:
				pinEntryResult2 = Device.PinEntryResult.INCORRECT_PIN;
				break;
			case TIMEOUT:
				pinEntryResult2 = Device.PinEntryResult.TIMEOUT;
				break;
			case WRONG_PIN_LENGTH:
				pinEntryResult2 = Device.PinEntryResult.WRONG_PIN_LENGTH;
				break;

			}
		}
		return pinEntryResult2;
	}

	/**
	 * Converts a BBDeviceController print result into a Device printer status, pairing SUCCESS and
	 * the four listed error states by name, e.g. OVERHEAT becomes OVERHEAT.
	 */
	protected static Device.PrinterStatus toInternalPrintResult(BBDeviceController.PrintResult printResult) {
		Device.PrinterStatus printerStatus = null;
		if (printResult != null) {
			switch (printResult) {
			case NO_PAPER_OR_COVER_OPENED:
				printerStatus = Device.PrinterStatus.NO_PAPER_OR_COVER_OPENED;
				break;
			case OVERHEAT:
				printerStatus = Device.PrinterStatus.OVERHEAT;
				break;
			case PRINTER_ERROR:
				printerStatus = Device.PrinterStatus.PRINTER_ERROR;
				break;
			case SUCCESS:
				printerStatus = Device.PrinterStatus.SUCCESS;
				break;
			case WRONG_PRINTER_COMMAND:
				printerStatus = Device.PrinterStatus.WRONG_PRINTER_COMMAND;
				break;

			}
		}
		return printerStatus;
	}

	/**
	 * Converts a terminal setting status into a Device TLV error code. Three names change:
	 * LENGTH_INCORRECT becomes INVALID_LENGTH, TLV_INCORRECT becomes INVALID_TLV_FORMAT and
	 * BOOTLOADER_NOT_SUPPORT becomes BOOTLOADER_NOT_SUPPORTED. A search by the BBDeviceController
	 * name will not find the Device constant.
	 */
	protected static Device.TlvErrorCode toInternalTerminalSettingStatus(
			BBDeviceController.TerminalSettingStatus terminalSettingStatus) {
		Device.TlvErrorCode tlvErrorCode = null;
		if (terminalSettingStatus != null) {
			switch (terminalSettingStatus) {
			case LENGTH_INCORRECT:
				tlvErrorCode = Device.TlvErrorCode.INVALID_LENGTH;
				break;
			case SUCCESS:
				tlvErrorCode = Device.TlvErrorCode.SUCCESS;
				break;
			case TAG_NOT_FOUND:
				tlvErrorCode = Device.TlvErrorCode.TAG_NOT_FOUND;
				break;
			case TLV_INCORRECT:
				tlvErrorCode = Device.TlvErrorCode.INVALID_TLV_FORMAT;
				break;
			case BOOTLOADER_NOT_SUPPORT:
				tlvErrorCode = Device.TlvErrorCode.BOOTLOADER_NOT_SUPPORTED;
				break;
			case TAG_NOT_ALLOWED_TO_ACCESS:
				tlvErrorCode = Device.TlvErrorCode.TAG_NOT_ALLOWED_TO_ACCESS;
				break;
			// The spelling ENALBLED is part of both constant names and must be matched exactly on
			// each side, or the case label and the assignment stop compiling.
			case USER_DEFINED_DATA_NOT_ENALBLED:
				tlvErrorCode = Device.TlvErrorCode.USER_DEFINED_DATA_NOT_ENALBLED;
				break;
			case TAG_NOT_WRITTEN_CORRECTLY:
				tlvErrorCode = Device.TlvErrorCode.TAG_NOT_WRITTEN_CORRECTLY;
				break;
			case INVALID_VALUE:
				tlvErrorCode = Device.TlvErrorCode.INVALID_VALUE;
				break;

			}
		}
		return tlvErrorCode;
	}

	/**
	 * Phone number entry results map name for name into Device.InputResult, e.g. WRONG_LENGTH
	 * becomes WRONG_LENGTH. Null input or any unlisted constant returns null.
	 */
	protected static Device.InputResult toInternalPhoneEntryResult(
			BBDeviceController.PhoneEntryResult phoneEntryResult) {
		Device.InputResult phoneEntryResult2 = null;
		if (phoneEntryResult != null) {
			switch (phoneEntryResult) {
			case BYPASS:
				phoneEntryResult2 = Device.InputResult.BYPASS;
				break;
			case CANCEL:
				phoneEntryResult2 = Device.InputResult.CANCEL;
				break;
			case ENTERED:
				phoneEntryResult2 = Device.InputResult.ENTERED;
				break;
			case TIMEOUT:
				phoneEntryResult2 = Device.InputResult.TIMEOUT;
				break;
			case WRONG_LENGTH:
				phoneEntryResult2 = Device.InputResult.WRONG_LENGTH;
				break;

			}
		}
		return phoneEntryResult2;
	}

	/**
	 * Converts BBDeviceController display text to a Device display message, mostly by name. As in
	 * toCheckCardMode, the constants are read through the null local, which works because the
	 * lookup uses the declared type.
	 */
	protected static Device.DisplayMessage toInternalDisplayText(BBDeviceController.DisplayText displayText) {
		Device.DisplayMessage displayText2 = null;
		if (displayText != null) {
			switch (displayText) {
			case APPROVED:
				displayText2 = displayText2.APPROVED;
				break;
			case APPROVED_PLEASE_SIGN:
				displayText2 = displayText2.APPROVED_PLEASE_SIGN;
				break;
			case AUTHORISING:
				displayText2 = displayText2.AUTHORISING;
				break;
			case CALL_YOUR_BANK:
				displayText2 = displayText2.CALL_YOUR_BANK;
				break;
			case DECLINED:
				displayText2 = displayText2.DECLINED;
				break;
			case ENTER_AMOUNT:
				displayText2 = displayText2.ENTER_AMOUNT;
				break;
			case ENTER_PIN:
				displayText2 = displayText2.ENTER_PIN;
				break;
			case INCORRECT_PIN:
				displayText2 = displayText2.INCORRECT_PIN;
				break;
			case INSERT_CARD:
				displayText2 = displayText2.INSERT_CARD;
				break;
			case INSERT_OR_SWIPE_CARD:
				displayText2 = displayText2.INSERT_OR_SWIPE_CARD;
				break;
			case INSERT_SWIPE_OR_TRY_ANOTHER_CARD:
				displayText2 = displayText2.INSERT_SWIPE_OR_TRY_ANOTHER_CARD;
				break;
			case PRESENT_CARD:
				// PRESENT_CARD is renamed to INSERT_OR_TAP_CARD on the Device side. Likewise
				// PRESENT_CARD_AGAIN further down becomes TAP_CARD_AGAIN, so the two sides' names
				// do not line up for these prompts.
				displayText2 = displayText2.INSERT_OR_TAP_CARD;
				break;
			case LAST_PIN_TRY:
				displayText2 = displayText2.LAST_PIN_TRY;
				break;
			case MULTIPLE_CARDS_DETECTED:
				displayText2 = displayText2.MULTIPLE_CARDS_DETECTED;
				break;
			case NOT_ACCEPTED:
				displayText2 = displayText2.NOT_ACCEPTED;
				break;
			case PIN_OK:
				displayText2 = displayText2.PIN_OK;
				break;
			case PLEASE_WAIT:
				displayText2 = displayText2.PLEASE_WAIT;
				break;
			case PROCESSING:
				displayText2 = displayText2.PROCESSING;
				break;
			case REFER_TO_YOUR_PAYMENT_DEVICE:
				displayText2 = displayText2.REFER_TO_YOUR_PAYMENT_DEVICE;
				break;
			case REMOVE_CARD:
				displayText2 = displayText2.REMOVE_CARD;
				break;
			case SELECT_ACCOUNT:
				displayText2 = displayText2.SELECT_ACCOUNT;
				break;
			case PRESENT_CARD_AGAIN:
				displayText2 = displayText2.TAP_CARD_AGAIN;
				break;
			case TRANSACTION_TERMINATED:
				displayText2 = displayText2.TRANSACTION_TERMINATED;
				break;
			case TRY_AGAIN:
				displayText2 = displayText2.TRY_AGAIN;
				break;
			case USE_MAG_STRIPE:
				displayText2 = displayText2.USE_MAG_STRIPE;
				break;
			case TIMEOUT:
				displayText2 = displayText2.TIMEOUT;
				break;
			case APPLICATION_EXPIRED:
				displayText2 = displayText2.APPLICATION_EXPIRED;
				break;
			case FINAL_CONFIRM:
				displayText2 = displayText2.FINAL_CONFIRM;
				break;
			case SHOW_THANK_YOU:
				displayText2 = displayText2.SHOW_THANK_YOU;
				break;
			case PIN_TRY_LIMIT_EXCEEDED:
				displayText2 = displayText2.PIN_TRY_LIMIT_EXCEEDED;
				break;
			}
		}
		return displayText2;
	}

	/**
	 * Only CRITICALLY_LOW and LOW have cases, so any other battery status constant and a null
	 * argument both produce null. The static constants are again reached through the null local by
	 * its declared type.
	 */
	protected static Device.BatteryStatus toInternalBatteryStatus(BBDeviceController.BatteryStatus batteryStatus) {
		Device.BatteryStatus batteryStatus2 = null;
		if (batteryStatus != null) {
			switch (batteryStatus) {
			case CRITICALLY_LOW:
				batteryStatus2 = batteryStatus2.CRITICALLY_LOW;
				break;
			case LOW:
				batteryStatus2 = batteryStatus2.LOW;
				break;

			}
		}
		return batteryStatus2;
	}

	/**
	 * Maps BBDeviceController errors to Device error codes, several of them many-to-one.
	 * CASHBACK_NOT_SUPPORTED, INPUT_INVALID, INPUT_INVALID_FORMAT and INPUT_OUT_OF_RANGE all
	 * become INPUT_INVALID, so the specific cause cannot be recovered from the result.
	 */
	protected static Device.ErrorCode toInternalError(BBDeviceController.Error error) {
		Device.ErrorCode error2 = null;
		if (error != null) {
			switch (error) {
			case BTV4_NOT_SUPPORTED:
				error2 = Device.ErrorCode.BTV4_NOT_SUPPORTED;
				break;
			case CASHBACK_NOT_SUPPORTED:
				// Unsupported cashback is reported as INPUT_INVALID, not as a code of its own, so
				// a caller sees it the same way as malformed input.
				error2 = Device.ErrorCode.INPUT_INVALID;
				break;
			case CMD_NOT_AVAILABLE:
				error2 = Device.ErrorCode.CMD_NOT_AVAILABLE;
				break;
			case COMM_ERROR:
				error2 = Device.ErrorCode.COMM_ERROR;
				break;
			case COMM_LINK_UNINITIALIZED:
				error2 = Device.ErrorCode.COMM_LINK_UNINITIALIZED;
				break;
			case CRC_ERROR:
				error2 = Device.ErrorCode.CRC_ERROR;
				break;
			case DEVICE_BUSY:
				error2 = Device.ErrorCode.DEVICE_BUSY;
				break;
			case FAIL_TO_START_AUDIO:
				error2 = Device.ErrorCode.FAIL_TO_START_AUDIO;
				break;
			case FAIL_TO_START_BT:
				// FAIL_TO_START_BT becomes FAIL_TO_START_BTV2. Further down,
				// INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE becomes
				// INVALID_FUNCTION_IN_CURRENT_MODE, so these names differ between the two sides.
				error2 = Device.ErrorCode.FAIL_TO_START_BTV2;
				break;
			case FAIL_TO_START_SERIAL:
				error2 = Device.ErrorCode.FAIL_TO_START_SERIAL;
				break;
			case INPUT_INVALID:
				error2 = Device.ErrorCode.INPUT_INVALID;
				break;
			case INPUT_INVALID_FORMAT:
				error2 = Device.ErrorCode.INPUT_INVALID;
				break;
			case INPUT_OUT_OF_RANGE:
				error2 = Device.ErrorCode.INPUT_INVALID;
				break;
			case INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE:
				error2 = Device.ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE;
				break;
			case TIMEOUT:
				error2 = Device.ErrorCode.TIMEOUT;
				break;
			case UNKNOWN:
				error2 = Device.ErrorCode.UNKNOWN;
				break;

			}
		}
		return error2;
	}

	/**
	 * Maps where the PIN was entered to a Device keypad type, KEYPAD and PHONE by name. It returns
	 * null for null input or any other source.
	 */
	protected static Device.KeypadType toInternalPinEntrySource(BBDeviceController.PinEntrySource pinEntrySource) {
		Device.KeypadType pinEntrySource2 = null;
		if (pinEntrySource != null) {
			switch (pinEntrySource) {
			case KEYPAD:
				pinEntrySource2 = Device.KeypadType.KEYPAD;
				break;
			case PHONE:
				pinEntrySource2 = Device.KeypadType.PHONE;
				break;
			}
		}
		return pinEntrySource2;
	}

}
