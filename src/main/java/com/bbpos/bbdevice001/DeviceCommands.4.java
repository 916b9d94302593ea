/*
 * Builds device commands from caller-supplied Hashtables and sends them: audio calibration,
 * starting an EMV transaction, an empty request, VAS configuration and PIN entry. Every command
 * first checks the shared static commLink, then the session through device. When Device.delegate
 * is set, the work is handed to the delegate (calibrateAudio, startEmv) or rejected with
 * CMD_NOT_SUPPORT. Otherwise the parameters are encoded by ByteEncoder into one concatenated hex
 * TLV string, wrapped in an ApduCommand kept in pendingCommand, and sent over commLink. Apart from
 * audio calibration's checks, all of this runs on a new thread, so failures reach the caller only
 * through device.reportError.
 */
package com.bbpos.bbdevice001;

import com.bbpos.bbdevice.BBDeviceController;
import com.bbpos.bbdevice.VASMerchantConfig;
import java.util.Hashtable;
import java.util.List;

class DeviceCommands {
	private static String[] errorNames;

	protected static String deviceName = "";
	protected static int activeIndex = -1;
	/**
	 * Null means the link was never set up; every command then reports COMM_LINK_UNINITIALIZED and
	 * sends nothing.
	 */
	private static CommLink commLink = null;
	protected static String lastError = "";
	/**
	 * Cleared just before a START_EMV command is sent.
	 */
	protected static boolean ready = false;
	/**
	 * Cleared together with ready just before a START_EMV command is sent.
	 */
	private static boolean cashbackPending = false;
	/**
	 * Hex text that startTransaction2 appends to the START_EMV payload when neither amount nor
	 * cashbackAmount is given. It is emptied once used, and also whenever an amount is encoded.
	 */
	private static String lastCommandName = "";
	
	private static String[] abortTransaction;
	/**
	 * Receives every error report and answers the session check, so it must be set before any
	 * command method runs; each path dereferences it.
	 */
	private static Device device = null;
	/**
	 * Holds the last APDU sent and is overwritten by each command, so only the most recent request
	 * stays reachable here.
	 */
	private static ApduCommand pendingCommand = null;
	private static ApduCommand pendingCommand2 = null;
	/**
	 * Reset to 0 before every send.
	 */
	private static int commandIndex = 0;

	protected int state = 0;

	/**
	 * Runs its checks on the caller's thread in a fixed order: link present, link is audio,
	 * session initialized, delegate present. Only the calibration itself goes to a background
	 * thread, so a rejected call never starts one.
	 */
	protected void startAudioCalibration() {
		if (commLink == null) {
			device.reportError(Device.ErrorType.COMM_LINK_UNINITIALIZED, "");
		} else if (commLink.getConnectionType() != Device.ConnectionType.AUDIO) {
			device.reportError(Device.ErrorType.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		} else if (!device.isSessionInitialized()) {
			device.onSessionNotInitialized();
		} else if ( Device.delegate != null ) {
			Device.delegate.calibrateAudio();
		} else {
			// Rejects a second calibration with DEVICE_BUSY while AudioCalibrator reports one as
			// running, instead of starting another thread.
			if (AudioCalibrator.running) {
				device.reportError(Device.ErrorType.DEVICE_BUSY, "");
				return;
			}
			new Thread(new Runnable() {
				@Override
				public void run() {
					AudioCalibrator.runCalibration();
				}
			}).start();
		}
	}
	
	/**
	 * Checks and encoding run on a new thread, so the caller returns at once, and input errors
	 * arrive later through device.reportError.
	 */
	protected void startTransaction2(final Hashtable<String, Object> data) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (commLink == null) {
					device.reportError(Device.ErrorType.COMM_LINK_UNINITIALIZED, "");
				} else if (!device.isSessionInitialized()) {
					device.onSessionNotInitialized();
				} else {
					// An audio link without a delegate is connected on demand. If the connection
					// still fails, the method returns with no error report and no command.
					if (commLink.getConnectionType() == Device.ConnectionType.AUDIO && !commLink.connected && Device.delegate == null) {
						commLink.connect();	
						if (!commLink.connected && Device.delegate == null) {
							return;
						}
					}
					// Delegate path: enum options are replaced in the caller's own Hashtable by
					// their converted forms before startEmv, so the map is changed in place. A bad
					// cast is reported as INPUT_INVALID.
					if ( Device.delegate != null ) {
						try {
							Object option = data.get("emvOption");
							if ( option != null ) {
								data.put("emvOption", EnumConverter.convertEmvOption((Device.EmvOption)option));
							}
							option = data.get("checkCardMode");
							if ( option != null ) {
								data.put("checkCardMode", EnumConverter.convertCardEntryMode((Device.CardEntryMode)option));
							}
							option = data.get("transactionType");
							if ( option != null ) {
								data.put("transactionType", EnumConverter.convertTransactionType((Device.TransactionType)option));
							}
							
							Device.delegate.startEmv(data);
						} catch (Exception e) {
							device.reportError(Device.ErrorType.INPUT_INVALID, "");
						}
					} else {
						// The payload always starts with tag DF39, carrying the code that
						// CommLink.connectionTypeCodes maps to the current connection type.
						String dataString = "" + ByteEncoder.encodeTlv(CommLink.connectionTypeCodes.get(commLink.getConnectionType()), "DF39");

						// Each optional key below is encoded under a fixed tag and appended in
						// this exact order; absent keys are skipped. A null from encodeTlv means
						// the value could not be encoded, so INPUT_INVALID is reported and nothing
						// is sent. For example, data holding only emvOption gives DF39 TLV
						// followed by DF20 TLV.
						try {
							Object option = data.get("emvOption");
							if (option != null) {
								String option_string = ByteEncoder.encodeTlv(option, "DF20");
								if (option_string == null) {
									device.reportError(Device.ErrorType.INPUT_INVALID, "");
									return;
								}
								dataString += option_string;
							}

							Object orderID = data.get("orderID");
							if (orderID != null) {
								String orderID_string = ByteEncoder.encodeTlv(orderID, "DF21");
								if (orderID_string == null) {
									device.reportError(Device.ErrorType.INPUT_INVALID, "");
									return;
								}
								dataString += orderID_string;
							}

							Object randomNumber = data.get("randomNumber");
							if (randomNumber != null) {
								String randomNumber_string = ByteEncoder.encodeTlv(randomNumber, "CA");
								if (randomNumber_string == null) {
									device.reportError(Device.ErrorType.INPUT_INVALID, "");
									return;
								}
								dataString += randomNumber_string;
							}

							Object epbRandomNumber = data.get("epbRandomNumber");
							if (epbRandomNumber != null) {
								String epbRandomNumber_string = ByteEncoder.encodeTlv(epbRandomNumber, "DF8321");
								if (epbRandomNumber_string == null) {
									device.reportError(Device.ErrorType.INPUT_INVALID, "");
									return;
								}
								dataString += epbRandomNumber_string;
							}

							option = data.get("checkCardMode");
							if (option != null) {
								String option_string = ByteEncoder.encodeTlv(option, "DF0E");
								if (option_string == null) {
									device.reportError(Device.ErrorType.INPUT_INVALID, "");
									return;
								}
								dataString += option_string;
							}

							option = data.get("checkCardTimeout");
							if (option != null) {
								String option_string = ByteEncoder.encodeTlv(option, "DF60");
								if (option_string == null) {
									device.reportError(Device.ErrorType.INPUT_INVALID, "");
									return;
								}
								dataString += option_string;
							}

							option = data.get("pinEntryTimeout");
							if (option != null) {
								String option_string = ByteEncoder.encodeTlv(option, "DF61");
								if (option_string == null) {
									device.reportError(Device.ErrorType.INPUT_INVALID, "");
									return;
								}
								dataString += option_string;
							}

							option = data.get("selectApplicationTimeout");
							if (option != null) {
								String option_string = ByteEncoder.encodeTlv(option, "DF64");
								if (option_string == null) {
									device.reportError(Device.ErrorType.INPUT_INVALID, "");
									return;
								}
								dataString += option_string;
							}

							option = data.get("setAmountTimeout");
							if (option != null) {
								String option_string = ByteEncoder.encodeTlv(option, "DF65");
								if (option_string == null) {
									device.reportError(Device.ErrorType.INPUT_INVALID, "");
									return;
								}
								dataString += option_string;
							}

							option = data.get("onlineProcessTimeout");
							if (option != null) {
								String option_string = ByteEncoder.encodeTlv(option, "DF67");
								if (option_string == null) {
									device.reportError(Device.ErrorType.INPUT_INVALID, "");
									return;
								}
								dataString += option_string;
							}

							option = data.get("finalConfirmTimeout");
							if (option != null) {
								String option_string = ByteEncoder.encodeTlv(option, "DF68");
								if (option_string == null) {
									device.reportError(Device.ErrorType.INPUT_INVALID, "");
									return;
								}
								dataString += option_string;
							}

							// Amount and cashback are encoded together with currencyCode and
							// transactionType as one block; either amount alone or cashback alone
							// is enough to take this branch.
							Object amount = data.get("amount");
							Object cashbackAmount = data.get("cashbackAmount");
							if (amount != null || cashbackAmount != null) {
								Object currencyCode = data.get("currencyCode");
								Object emvOption = data.get("transactionType");
								// One-element out parameter: encodeAmount sets retValue[0] to 1 so
								// that a cashback refusal can be told apart from other encoding
								// failures.
								int[] retValue = new int[1];
								String subString = ByteEncoder.encodeAmount(amount, cashbackAmount, currencyCode, emvOption, retValue);
								// A null result with flag 1 becomes CASHBACK_NOT_SUPPORTED; a null
								// result with any other flag becomes INPUT_INVALID.
								if (subString == null && retValue[0] == 1) {
									device.reportError(Device.ErrorType.CASHBACK_NOT_SUPPORTED, "Cashback not supported");
									return;
								} else if (subString == null) {
									device.reportError(Device.ErrorType.INPUT_INVALID, "");
									return;
								}
								dataString += subString;
								lastCommandName = "";
							} else if (lastCommandName != null && !lastCommandName.equals("")) {
								dataString += lastCommandName;
								lastCommandName = "";
							}

							Object terminalTime = data.get("terminalTime");
							if (terminalTime != null) {
								String terminalTime_string = ByteEncoder.encodeTlv(terminalTime, "DF04");
								if (terminalTime_string == null) {
									device.reportError(Device.ErrorType.INPUT_INVALID, "");
									return;
								}
								dataString += terminalTime_string;
							}

							Object currencyCharacters = data.get("currencyCharacters");
							if (currencyCharacters != null) {
								String currencyCharacters_string = ByteEncoder.encodeTlv(currencyCharacters, "DF32");
								if (currencyCharacters_string == null) {
									device.reportError(Device.ErrorType.INPUT_INVALID, "");
									return;
								}
								dataString += currencyCharacters_string;
							}

							Object enableDisplayText = data.get("enableDisplayText");
							if (enableDisplayText != null) {
								String enableDisplayText_string = ByteEncoder.encodeTlv(enableDisplayText, "DF22");
								if (enableDisplayText_string == null) {
									device.reportError(Device.ErrorType.INPUT_INVALID, "");
									return;
								}
								dataString += enableDisplayText_string;
							}
							
							Object encOnlineMessageTags = data.get("encOnlineMessageTags");
							if (encOnlineMessageTags != null) {
								String enc_string = ByteEncoder.encodeTlv(encOnlineMessageTags, "DFDF02");
								if (enc_string == null) {
									device.reportError(Device.ErrorType.INPUT_INVALID, "");
									return;
								}
								dataString += enc_string;
							}
														
							Object encBatchDataTags = data.get("encBatchDataTags");
							if (encBatchDataTags != null) {
								String enc_string = ByteEncoder.encodeTlv(encBatchDataTags, "DFDF45");
								if (enc_string == null) {
									device.reportError(Device.ErrorType.INPUT_INVALID, "");
									return;
								}
								dataString += enc_string;
							}
							
							Object encReversalDataTags = data.get("encReversalDataTags");
							if (encReversalDataTags != null) {
								String enc_string = ByteEncoder.encodeTlv(encReversalDataTags, "DFDF46");
								if (enc_string == null) {
									device.reportError(Device.ErrorType.INPUT_INVALID, "");
									return;
								}
								dataString += enc_string;
							}
							
							Object encPinKey = data.get("encPinKey");
							if (encPinKey != null) {
								String enc_string = ByteEncoder.encodeTlv(encPinKey, "DF8254");
								if (enc_string == null) {
									device.reportError(Device.ErrorType.INPUT_INVALID, "");
									return;
								}
								dataString += enc_string;
							}
														
							Object encDataKey = data.get("encDataKey");
							if (encDataKey != null) {
								String enc_string = ByteEncoder.encodeTlv(encDataKey, "DF8255");
								if (enc_string == null) {
									device.reportError(Device.ErrorType.INPUT_INVALID, "");
									return;
								}
								dataString += enc_string;
							}
														
							Object encMacKey = data.get("encMacKey");
							if (encMacKey != null) {
								String enc_string = ByteEncoder.encodeTlv(encMacKey, "DF8256");
								if (enc_string == null) {
									device.reportError(Device.ErrorType.INPUT_INVALID, "");
									return;
								}
								dataString += enc_string;
							}
							
							Object data_value = data.get("data");
							if (data_value != null) {
								String data_string = ByteEncoder.encodeTlv(data_value, "DF8314");
								if (data_string == null) {
									device.reportError(Device.ErrorType.INPUT_INVALID, "");
									return;
								}
								dataString += data_string;
							}
							
							Object agnosInitTransactionParameter = data.get("agnosInitTransactionParameter");
							if (agnosInitTransactionParameter != null) {
								String agnos_string = ByteEncoder.encodeTlv(agnosInitTransactionParameter, "DF825B");
								if (agnos_string == null) {
									device.reportError(Device.ErrorType.INPUT_INVALID, "");
									return;
								}
								dataString += agnos_string;
							}

							Object disableQuickChip = data.get("disableQuickChip");
							if (disableQuickChip != null) {
								String tag_string = ByteEncoder.encodeTlv(disableQuickChip, "DF8356");
								if (tag_string == null) {
									device.reportError(Device.ErrorType.INPUT_INVALID, "");
									return;
								}
								dataString += tag_string;
							}
							
						} catch (Exception e) {
							device.reportError(Device.ErrorType.INPUT_INVALID, "");
							return;
						}
						// Flags and link state are reset only after the whole payload has been
						// built, so a rejected request leaves them untouched.
						ready = false;
						cashbackPending = false;
						commLink.reset();
						commandIndex = 0;
						// The concatenated hex text is turned into bytes for the APDU body; P1 and
						// P2 are both zero.
						pendingCommand = new ApduCommand(CommandCode.START_EMV, (byte) 0x00, (byte) 0x00, ByteEncoder.hexToBytes(dataString));
						commLink.send(pendingCommand);
					}
				}
			}
		}).start();
	}

	/**
	 * Sends START-free EMPTY_REQUEST with no body. The delegate cannot do this, so that path
	 * reports CMD_NOT_SUPPORT.
	 */
	protected void sendEmptyRequest() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (commLink == null) {
					device.reportError(Device.ErrorType.COMM_LINK_UNINITIALIZED, "");
				} else if (!device.isSessionInitialized()) {
					device.onSessionNotInitialized();
				} else {
					if (commLink.getConnectionType() == Device.ConnectionType.AUDIO && !commLink.connected && Device.delegate == null ) {
						commLink.connect();	
						if (!commLink.connected && Device.delegate == null) {
							return;
						}
					}
					if ( Device.delegate != null ) {
						device.reportError(Device.ErrorType.CMD_NOT_SUPPORT, "");
					} else {
						commandIndex = 0;
						pendingCommand = new ApduCommand(CommandCode.EMPTY_REQUEST, (byte) 0x00, (byte) 0x00, null);
						commLink.send(pendingCommand);
					}
				}
			}
		}).start();
	}

	/**
	 * If none of the keys are present, dataString stays empty and START_VAS is still sent, with an
	 * empty body.
	 */
	protected void startVasConfig(final Hashtable<String, Object> data) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (commLink == null) {
					device.reportError(Device.ErrorType.COMM_LINK_UNINITIALIZED, "");
				} else if (!device.isSessionInitialized()) {
					device.onSessionNotInitialized();
				} else {
					if (commLink.getConnectionType() == Device.ConnectionType.AUDIO && !commLink.connected && Device.delegate == null ) {
						commLink.connect();	
						if (!commLink.connected && Device.delegate == null) {
							return;
						}
					}
					if ( Device.delegate != null ) {
						device.reportError(Device.ErrorType.CMD_NOT_SUPPORT, "");
					} else {
						String dataString = "";
						try {
							Object nfcCardDetectionTimeout = data.get("nfcCardDetectionTimeout");
							if (nfcCardDetectionTimeout != null) {
								String nfcCardDetectionTimeout_string = ByteEncoder.encodeTlv(nfcCardDetectionTimeout, "DF60");
								if (nfcCardDetectionTimeout_string == null) {
									device.reportError(Device.ErrorType.INPUT_INVALID, "");
									return;
								}
								dataString += nfcCardDetectionTimeout_string;
							}
							
							// Stays null unless nfcOperationMode is given. The vasTerminalMode
							// check below uses it, so the nfcOperationMode block must stay before
							// that check.
							List<NamedItem> list = null;
							Object nfcOperationMode = data.get("nfcOperationMode");
							if (nfcOperationMode != null) {
								String nfcOperationMode_string = ByteEncoder.encodeTlv(nfcOperationMode, "DF8361");
								if (nfcOperationMode_string == null) {
									device.reportError(Device.ErrorType.INPUT_INVALID, "");
									return;
								}
								dataString += nfcOperationMode_string;
								
								// Re-parses the encoded TLV to read back the operation mode value
								// that was just sent.
								list = TlvParser.parse(nfcOperationMode_string);
							}
	
							Object vasTerminalMode = data.get("vasTerminalMode");
							if (vasTerminalMode != null) {
								String vasTerminalMode_string = ByteEncoder.encodeTlv(vasTerminalMode, "DF8610");
								if (vasTerminalMode_string == null) {
									device.reportError(Device.ErrorType.INPUT_INVALID, "");
									return;
								}
								dataString += vasTerminalMode_string;
								
								Device.VasTerminalMode mode = null;
								try {
									// A value that is not a Device.VasTerminalMode throws here and
									// is reported as INPUT_INVALID by the inner catch; its TLV has
									// already been appended, but nothing is sent.
									mode = (Device.VasTerminalMode) vasTerminalMode;
									// When the first parsed value reads as 0x00 in hex, the DUAL,
									// SINGLE and PAYMENT terminal modes are refused. If
									// nfcOperationMode is absent, no mode is refused.
									if (list != null && list.size() > 0 && Integer.parseInt(list.get(0).value, 16) == 0x00) {
										if (mode == Device.VasTerminalMode.DUAL || mode == Device.VasTerminalMode.SINGLE || mode == Device.VasTerminalMode.PAYMENT) {
											device.reportError(Device.ErrorType.INPUT_INVALID, "Invalid vasTerminalMode");
											return;
										}
									}
								} catch (Exception e) {
									device.reportError(Device.ErrorType.INPUT_INVALID, "");
									return;
								}
							}
							
							Object vasMerchantConfigs = data.get("vasMerchantConfigs");
							if (vasMerchantConfigs != null) {
								// The list itself is cast unchecked. A wrong element type only
								// fails at get(i), where the outer catch turns it into
								// INPUT_INVALID.
								@SuppressWarnings("unchecked")
								List<VASMerchantConfig> vasConfigs = (List<VASMerchantConfig>) vasMerchantConfigs;
												
								String protocolMode = "";
								// At most 200 configs are encoded; entries beyond that are dropped
								// with no error.
								for (int i=0; i < vasConfigs.size() && i < 200; i++) {
									VASMerchantConfig config = vasConfigs.get(i);
									// each merchant config is wrapped in its own E6 template
									String subString = "";
									
									// protocolMode is required for each config; one bad config
									// aborts the whole command, including configs already encoded.
									if (config.protocolMode != null) {
										protocolMode = ByteEncoder.encodeTlv(config.protocolMode, "DF8620");
									} else {
										device.reportError(Device.ErrorType.INPUT_INVALID, "Missing protocolMode");
										return;
									}
									if (protocolMode == null) {
										device.reportError(Device.ErrorType.INPUT_INVALID, "Invalid protocolMode");
										return;
									}
									subString += protocolMode;
									
									// URL protocol mode needs a non-empty url; other modes may
									// omit it.
									if (config.protocolMode == BBDeviceController.VASProtocolMode.URL && (config.url == null || config.url.equals(""))) {
										device.reportError(Device.ErrorType.INPUT_INVALID, "Missing url");
										return;
									}
									
									if (config.merchantID == null || config.merchantID.equalsIgnoreCase("")) {
										device.reportError(Device.ErrorType.INPUT_INVALID, "Missing merchantID");
										return;
									}
									String merchantID = ByteEncoder.encodeTlv((Object) config.merchantID, "DF8611");
									if (merchantID == null) {
										device.reportError(Device.ErrorType.INPUT_INVALID, "Invalid merchantID");
										return;
									}
									subString += merchantID;
									
									// The index is 1-based, so the first config is sent as 1 and
									// the 200th as 200.
									String index = ByteEncoder.encodeTlv(Integer.valueOf(i+1), "DF861A");
									if (index == null) {
										device.reportError(Device.ErrorType.INPUT_INVALID, "Invalid index");
										return;
									}
									subString += index;
									
									if (config.url != null && !config.url.equalsIgnoreCase("")) {
										String url = ByteEncoder.encodeTlv((Object) config.url, "DF8612");
										if (url == null) {
											device.reportError(Device.ErrorType.INPUT_INVALID, "Invalid url");
											return;
										}
										subString += url;
									}
	
									if (config.filter != null && !config.filter.equalsIgnoreCase("")) {
										String filter = ByteEncoder.encodeTlv((Object) config.filter, "DF8613");
										if (filter == null) {
											device.reportError(Device.ErrorType.INPUT_INVALID, "Invalid filter");
											return;
										}
										subString += filter;
									}
									
									if (!subString.equalsIgnoreCase("")) {
										// The E6 length counts bytes, which is half the number of
										// hex characters. For example, a 40-character subString is
										// wrapped with encodeLength(20).
										dataString += "E6" + ByteEncoder.encodeLength(subString.length()/2) + subString;
									}
								}
							}
						} catch (Exception e) {
							device.reportError(Device.ErrorType.INPUT_INVALID, "");
							return;
						}
						
						// The body is whatever was built above: DF60, DF8361, DF8610, then one E6
						// block per config, in that order.
						commandIndex = 0;
						pendingCommand = new ApduCommand(CommandCode.START_VAS, (byte) 0x00, (byte) 0x00, ByteEncoder.hexToBytes(dataString));
						commLink.send(pendingCommand);
					}
				}
			}
		}).start();
	}

	/**
	 * Encodes pinEntryTimeout (DF61), randomNumber (CA) and pan (DF03) in that order, skipping
	 * absent keys. An empty map sends START_PIN_ENTRY with an empty body.
	 */
	protected void startPinEntry(final Hashtable<String, Object> data) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (commLink == null) {
					device.reportError(Device.ErrorType.COMM_LINK_UNINITIALIZED, "");
				} else if (!device.isSessionInitialized()) {
					device.onSessionNotInitialized();
				} else {
					if (commLink.getConnectionType() == Device.ConnectionType.AUDIO && !commLink.connected && Device.delegate == null ) {
						commLink.connect();	
						if (!commLink.connected && Device.delegate == null) {
							return;
						}
					}
					if (Device.delegate != null) {
						device.reportError(Device.ErrorType.CMD_NOT_SUPPORT, "");
					} else {
						String dataString = "";
						try {
							Object pinEntryTimeout = data.get("pinEntryTimeout");
							if (pinEntryTimeout != null) {
								String pinEntryTimeout_string = ByteEncoder.encodeTlv(pinEntryTimeout, "DF61");
								if (pinEntryTimeout_string == null) {
									device.reportError(Device.ErrorType.INPUT_INVALID, "");
									return;
								}
								// Each encoded value is appended straight after the previous one,
								// so the device receives the tags in the order the blocks appear.
								dataString += pinEntryTimeout_string;
							}
	
							Object randomNumber = data.get("randomNumber");
							if (randomNumber != null) {
								String randomNumber_string = ByteEncoder.encodeTlv(randomNumber, "CA");
								if (randomNumber_string == null) {
									device.reportError(Device.ErrorType.INPUT_INVALID, "");
									return;
								}
								dataString += randomNumber_string;
							}
	
							Object pan = data.get("pan");
							if (pan != null) {
								String pan_string = ByteEncoder.encodeTlv(pan, "DF03");
								if (pan_string == null) {
									device.reportError(Device.ErrorType.INPUT_INVALID, "");
									return;
								}
								dataString += pan_string;
							}
						} catch (Exception e) {
							// A cast or encoding exception for any of the three values aborts the
							// request as INPUT_INVALID before commandIndex is reset.
							device.reportError(Device.ErrorType.INPUT_INVALID, "");
							return;
						}
	
						// The link must have passed the earlier null, session and connection
						// checks before this point, since send is called on commLink directly.
						commandIndex = 0;
						pendingCommand = new ApduCommand(CommandCode.START_PIN_ENTRY, (byte) 0x00, (byte) 0x00, ByteEncoder.hexToBytes(dataString));
						commLink.send(pendingCommand);
					}
				}
			}
		}).start();
	}
}
