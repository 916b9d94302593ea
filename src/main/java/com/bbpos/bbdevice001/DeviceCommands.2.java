/*
 * Builds device command packets and sends them over a shared communication link, each on its own
 * background thread. Every public entry point runs the same checks in the same order: the link
 * must exist, the session must be ready, and an audio link is started if needed. If a command
 * delegate is registered, the request is handed to it untouched. Otherwise the inputs are encoded
 * as hex TLV strings, wrapped in an ApduCommand with both parameter bytes zero, and stored in the
 * static pendingCommand before commLink.send. All link, device and command state is static, so
 * every instance and thread shares it, and commandIndex is reset to 0 for each new command.
 */
package com.bbpos.bbdevice001;
import java.util.Hashtable;
import java.util.List;

class DeviceCommands {
	/**
	 * Shared device used for all error and session-readiness reports; it must be set before any
	 * command method runs, since each worker thread dereferences it unconditionally.
	 */
	private static Device device;
	/**
	 * Shared link that every command goes out on; a null value makes each method report
	 * COMM_LINK_UNINITIALIZED and return without sending.
	 */
	private static CommLink commLink;
	/**
	 * Holds the command most recently built by any method here; each send replaces it, so it
	 * reflects whichever thread sent last.
	 */
	private static ApduCommand pendingCommand;
	private static ApduCommand pendingCommand2;
	/**
	 * Reset to 0 just before every send, so numbering starts over for each new command.
	 */
	private static int commandIndex;
	
	protected static String deviceName = "";
	protected static int activeIndex = -1;
	protected static String lastError = "";
	/**
	 * Cleared after a terminal data query is sent, by both the full and the partial form.
	 */
	protected static boolean active = false;
	/**
	 * The full terminal data query clears this after sending, while the partial query sets it
	 * before sending and leaves it set.
	 */
	protected static boolean isBusy = false;
	protected static boolean ready = false;

	/**
	 * Set by enableCardDetect and cleared by disableCardDetect; both send the same CARD_DETECT
	 * command with no payload, so locally this flag is the only difference between them.
	 */
	private static boolean cashbackPending = false;

	private static final String className = DeviceCommands.class.getName();


	/**
	 * Per-instance mode value, unlike the static fields above: configureUsbMode sets it to 1 on a
	 * USB link and to 0 otherwise.
	 */
	protected int state = 0;

	/**
	 * Per-instance list that configureUsbMode clears to null before either kind of USB mode
	 * command is sent.
	 */
	protected List<PendingItem> accumulatedItems = null;

	/**
	 * Returns at once; all work, including error reports, happens later on a new thread, so
	 * callers learn the outcome only through the device callbacks.
	 */
	protected void sendSecureData (final Hashtable<String, Object> dataInfo) {
		new Thread(new Runnable() {
			@Override
			public void run () {
				if (commLink == null) {
					DeviceCommands.device.reportError(Device.ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;	
				}
				if (!DeviceCommands.device.isSessionReady()) {
					DeviceCommands.device.reportSessionNotReady();
					return;	
				}
				// An audio link has to be started before a command can go out
				if (commLink.getConnectionType() == Device.ConnectionType2.AUDIO) {
					// The delegate check is repeated here so that, with a delegate registered,
					// audio is never started. If startAudio leaves audio stopped, the method
					// returns without reporting any error.
					if (!commLink.audioStarted && Device.commandDelegate == null) {
						commLink.startAudio();
						if (!commLink.audioStarted && Device.commandDelegate == null) {
							return;
						}
					}
				}
				if (Device.commandDelegate != null) {
					// The delegate receives only the "data" entry, cast to String; a missing key
					// or a failed cast or call is reported as INPUT_INVALID.
					if (dataInfo.containsKey("data")) {
						try {
							Device.commandDelegate.sendSecureData((String)dataInfo.get("data"));
						}
						catch (Exception excp) {
							DeviceCommands.device.reportError(Device.ErrorCode.INPUT_INVALID, "");
						}
					}
					else {
						DeviceCommands.device.reportError(Device.ErrorCode.INPUT_INVALID, "");
					}
					return;
				}
				String dataStr = "";
				// The first TLV always encodes the current connection type under DF39, so the
				// payload is never empty even if every optional field is absent.
				dataStr += BytesUtil2.toTlv(CommLink.connectionTypeCodes.get(commLink.getConnectionType()), "DF39");
				
				Object dataBuffer = dataInfo.get("data");
				// Each optional field is skipped when absent; when present, a null result from the
				// encoder aborts the whole command with INPUT_INVALID, so no partial payload is
				// ever sent.
				if (dataBuffer != null) {
					String str = BytesUtil2.toTlv(dataBuffer, "DF1E");
					if (str == null) {
						DeviceCommands.device.reportError(Device.ErrorCode.INPUT_INVALID, "");
						return;
					}
					dataStr += str;
				}
				
				Object randomNumber = dataInfo.get("randomNumber");
				if (randomNumber != null) {
					String str = BytesUtil2.toTlv(randomNumber, "CA");
					if (str == null) {
						DeviceCommands.device.reportError(Device.ErrorCode.INPUT_INVALID, "");
						return;
					}
					dataStr += str;
				}
				
				Object encryptionMethod = dataInfo.get("encryptionMethod");
				Object encryptionKeySource = dataInfo.get("encryptionKeySource");
				Object encryptionPaddingMethod = dataInfo.get("encryptionPaddingMethod");
				Object macLength = dataInfo.get("macLength");
				// The four encryption settings are encoded together by a single helper as soon as
				// any one of them is given, so missing ones reach that helper as null.
				if (encryptionMethod != null || encryptionKeySource != null || encryptionPaddingMethod != null || macLength != null) {
					String str = BytesUtil2.encryptionSettingsTlv(encryptionMethod, encryptionKeySource, encryptionPaddingMethod, macLength);
					if (str == null) {
						DeviceCommands.device.reportError(Device.ErrorCode.INPUT_INVALID, "");
						return;
					}
					dataStr += str;
				}
				
				Object encWorkingKey = dataInfo.get("encWorkingKey");
				Object kcvOfWorkingKey = dataInfo.get("kcvOfWorkingKey");
				// The key check value is passed along only when the working key itself is present;
				// a check value given alone is ignored.
				if (encWorkingKey != null) {
					String str = BytesUtil2.workingKeyTlv(encWorkingKey, kcvOfWorkingKey);
					if (str == null) {
						DeviceCommands.device.reportError(Device.ErrorCode.INPUT_INVALID, "");
						return;
					}
					dataStr += str;
				}
				
				Object keyUsage = dataInfo.get("keyUsage");
				if (keyUsage != null) {
					String str = BytesUtil2.toTlv(keyUsage, "DF5A");
					if (str == null) {
						DeviceCommands.device.reportError(Device.ErrorCode.INPUT_INVALID, "");
						return;
					}
					dataStr += str;
				}
				
				Object initialVector = dataInfo.get("initialVector");
				if (initialVector != null) {
					String str = BytesUtil2.toTlv(initialVector, "DF1D");
					if (str == null) {
						DeviceCommands.device.reportError(Device.ErrorCode.INPUT_INVALID, "");
						return;
					}
					dataStr += str;
				}
				
				// TLVs are appended in the fixed order of the code above, and the concatenated hex
				// string becomes the raw command body.
				commandIndex = 0;
				pendingCommand = new ApduCommand(CommandCode.SECURE_DATA, (byte)0x00, (byte)0x00, BytesUtil2.hexToBytes(dataStr));
				commLink.send(pendingCommand);
			}
		}).start();
	}

	
	protected void sendPinData (final Hashtable<String, Object> dataInfo) {
		new Thread(new Runnable() {
			@Override
			public void run () {
				if (commLink == null) {
					DeviceCommands.device.reportError(Device.ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;	
				}
				if (!DeviceCommands.device.isSessionReady()) {
					DeviceCommands.device.reportSessionNotReady();
					return;	
				}
				if (commLink.getConnectionType() == Device.ConnectionType2.AUDIO) {
					if (!commLink.audioStarted && Device.commandDelegate == null) {
						commLink.startAudio();
						if (!commLink.audioStarted && Device.commandDelegate == null) {
							return;
						}
					}
				}
				if (Device.commandDelegate != null) {
					// Unlike sendSecureData, the delegate gets the whole table, even when it is
					// null.
					Device.commandDelegate.sendPinData(dataInfo);
					return;
				}
				String dataStr = "";

				// With a null table nothing is appended and the command goes out with a body built
				// from an empty hex string.
				if (dataInfo != null) {
					// Any exception while encoding, not only a null TLV result, is reported as
					// INPUT_INVALID and stops the send.
					try {
						Object pin = dataInfo.get("pin");
						if (pin != null) {
							String str = BytesUtil2.toTlv(pin, "DF28");
							if (str == null) {
								DeviceCommands.device.reportError(Device.ErrorCode.INPUT_INVALID, "");
								return;
							}
							dataStr += str;
						}
						
						Object pan = dataInfo.get("pan");
						if (pan != null) {
							String str = BytesUtil2.toTlv(pan, "DF03");
							if (str == null) {
								DeviceCommands.device.reportError(Device.ErrorCode.INPUT_INVALID, "");
								return;
							}
							dataStr += str;
						}
						
						Object randomNumber = dataInfo.get("randomNumber");
						if (randomNumber != null) {
							String str = BytesUtil2.toTlv(randomNumber, "CA");
							if (str == null) {
								DeviceCommands.device.reportError(Device.ErrorCode.INPUT_INVALID, "");
								return;
							}
							dataStr += str;
						}
						
						Object encPinKey = dataInfo.get("encPinKey");
						if (encPinKey != null) {
							String str = BytesUtil2.toTlv(encPinKey, "DF8254");
							if (str == null) {
								DeviceCommands.device.reportError(Device.ErrorCode.INPUT_INVALID, "");
								return;
							}
							dataStr += str;
						}
						
						Object encDataKey = dataInfo.get("encDataKey");
						if (encDataKey != null) {
							String str = BytesUtil2.toTlv(encDataKey, "DF8255");
							if (str == null) {
								DeviceCommands.device.reportError(Device.ErrorCode.INPUT_INVALID, "");
								return;
							}
							dataStr += str;
						}
						
						Object encMacKey = dataInfo.get("encMacKey");
						if (encMacKey != null) {
							String str = BytesUtil2.toTlv(encMacKey, "DF8256");
							if (str == null) {
								DeviceCommands.device.reportError(Device.ErrorCode.INPUT_INVALID, "");
								return;
							}
							dataStr += str;
						}
					}
					catch (Exception e) {
						DeviceCommands.device.reportError(Device.ErrorCode.INPUT_INVALID, "");
						return;
					}
				}
				
				commandIndex = 0;
				pendingCommand = new ApduCommand(CommandCode.PIN_DATA, (byte)0x00, (byte)0x00, BytesUtil2.hexToBytes(dataStr));
				commLink.send(pendingCommand);
			}
		}).start();
	}
	
	
	/**
	 * Same dispatch as the other commands; the parameters are validated only on the non-delegate
	 * path, after the delegate has had its chance.
	 */
	protected void getCapkInfo (final Hashtable<String, String> capkParams) {
		new Thread(new Runnable() {
			@Override
			public void run () {
				if (commLink == null) {
					DeviceCommands.device.reportError(Device.ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;	
				}
				if (!DeviceCommands.device.isSessionReady()) {
					DeviceCommands.device.reportSessionNotReady();
					return;	
				}
				if (commLink.getConnectionType() == Device.ConnectionType2.AUDIO) {
					if (!commLink.audioStarted && Device.commandDelegate == null) {
						commLink.startAudio();
						if (!commLink.audioStarted && Device.commandDelegate == null) {
							return;
						}
					}
				}
				if (Device.commandDelegate != null) {
					Device.commandDelegate.getCapkInfo(capkParams);
					return;
				}

				// Validation comes before encoding, so an invalid table produces the "Invalid
				// input" message rather than the blank message used for encoding failures below.
				if (!BytesUtil2.isValidCapkParams(capkParams)) {
					DeviceCommands.device.reportError(Device.ErrorCode.INPUT_INVALID, "Invalid input");
					return;
				}

	            String dataStr = "";

				if (capkParams != null) {
					try {
						Object rid = capkParams.get("rid");
						if (rid != null) {
							// Only the "rid" and "index" entries are encoded, in that order; other
							// keys in the table are not sent.
							String str = BytesUtil2.toTlv(rid, "DF824B");
							if (str == null) {
								DeviceCommands.device.reportError(Device.ErrorCode.INPUT_INVALID, "");
								return;
							}
							dataStr += str;
						}
						
						Object index = capkParams.get("index");
						if (index != null) {
							String str = BytesUtil2.toTlv(index, "9F22");
							if (str == null) {
								DeviceCommands.device.reportError(Device.ErrorCode.INPUT_INVALID, "");
								return;
							}
							dataStr += str;
						}
					}
					catch (Exception e) {
						DeviceCommands.device.reportError(Device.ErrorCode.INPUT_INVALID, "");
						return;
					}
				}

	            commandIndex = 0;
	            pendingCommand = new ApduCommand(CommandCode.GET_CAPK_INFO, (byte)0x00, (byte)0x00, BytesUtil2.hexToBytes(dataStr));
	            commLink.send(pendingCommand);
			}
		}).start();
	}

	protected void loadCapkByLocation (final String location) {
		new Thread(new Runnable() {
			@Override
			public void run () {
				if (commLink == null) {
					DeviceCommands.device.reportError(Device.ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;	
				}
				if (!DeviceCommands.device.isSessionReady()) {
					DeviceCommands.device.reportSessionNotReady();
					return;	
				}
				if (commLink.getConnectionType() == Device.ConnectionType2.AUDIO) {
					if (!commLink.audioStarted && Device.commandDelegate == null) {
						commLink.startAudio();
						if (!commLink.audioStarted && Device.commandDelegate == null) {
							return;
						}
					}
				}
				if (Device.commandDelegate != null) {
					Device.commandDelegate.loadCapkByLocation(location);
					return;
				}

				// The hex check comes first, because the length written below assumes two
				// characters per byte.
				if (!BytesUtil2.isHexString(location)) {
					DeviceCommands.device.reportError(Device.ErrorCode.INPUT_INVALID, "Invalid HEX string");
					return;
				}

				// The location is put into a one-entry table under "location" so that the same
				// CAPK parameter validator can check it.
				Hashtable<String, String> capkLocation = new Hashtable<String, String>();
				capkLocation.put("location", location);

				if (!BytesUtil2.isValidCapkParams(capkLocation)) {
					DeviceCommands.device.reportError(Device.ErrorCode.INPUT_INVALID, "Invalid CAPK location");
					return;
				}

	            String dataStr = "";
	            // Built by hand instead of with toTlv: tag DF824A, the encoded byte length, then
	            // the hex as given. For "A0000000" the length argument is 8 / 2 = 4.
	            dataStr += "DF824A" + BytesUtil2.encodeLength(location.length() / 2) + location;

	            commandIndex = 0;
	            pendingCommand = new ApduCommand(CommandCode.LOAD_CAPK_BY_LOCATION, (byte)0x00, (byte)0x00, BytesUtil2.hexToBytes(dataStr));
	            commLink.send(pendingCommand);
			}
		}).start();
	}

	protected void configureUsbMode () {
		new Thread(new Runnable() {
			@Override
			public void run () {
				if (commLink == null) {
					DeviceCommands.device.reportError(Device.ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;	
				}
				if (!DeviceCommands.device.isSessionReady()) {
					DeviceCommands.device.reportSessionNotReady();
					return;	
				}
				if (commLink.getConnectionType() == Device.ConnectionType2.AUDIO) {
					if (!commLink.audioStarted && Device.commandDelegate == null) {
						commLink.startAudio();
						if (!commLink.audioStarted && Device.commandDelegate == null) {
							return;
						}
					}
				}
				if (Device.commandDelegate != null) {
					Device.commandDelegate.configureUsbMode();
					return;
				}

	            commandIndex = 0;
	            // On a USB link the command carries a one-byte body: "00" has length 2, so
	            // encodeLength gets 1. On any other link it carries no body at all.
	            if (commLink.getConnectionType() == Device.ConnectionType2.USB) {
	            	state = 1;
	            	accumulatedItems = null;
		            String dataStr = "DF824A" + BytesUtil2.encodeLength("00".length() / 2) + "00";
		            pendingCommand = new ApduCommand(CommandCode.USB_MODE_CONFIG, (byte)0x00, (byte)0x00, BytesUtil2.hexToBytes(dataStr));
	            }
	            else {
	            	state = 0;
	            	accumulatedItems = null;
					pendingCommand = new ApduCommand(CommandCode.USB_MODE_CONFIG, (byte)0x00, (byte)0x00, null);
	            }
	            commLink.send(pendingCommand);
			}
		}).start();
	}

	protected void queryTerminalData () {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (commLink == null) {
					DeviceCommands.device.reportError(Device.ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;	
				}
				if (!DeviceCommands.device.isSessionReady()) {
					DeviceCommands.device.reportSessionNotReady();
					return;	
				}
				if (commLink.getConnectionType() == Device.ConnectionType2.AUDIO) {
					if (!commLink.audioStarted && Device.commandDelegate == null) {
						commLink.startAudio();
						if (!commLink.audioStarted && Device.commandDelegate == null) {
							return;
						}
					}
				}
				if (Device.commandDelegate != null) {
					Device.commandDelegate.queryTerminalData();
					return;
				}

				// List of requested tags, wrapped in a DF0A tag
				String dataStr = "";
				dataStr += "D3" + "DF12" + "D7" + "D6" + "D8" + "D9";
				dataStr += "DF8239" + "DA" + "DB" + "DF05" + "DF06" + "DF07" + "DF31" + "DF3F" + "DF40";
				dataStr += "D4" + "DF5D" + "DF5E" + "DF25" + "DF10" + "DF0F" + "DF826E" + "DF8328";
				dataStr += "DF8237" + "DF08" + "DF8349" + "DF834A" + "DF834F" + "DF8363";
				dataStr += "DF5F" + "DF8625" + "DF8626";
				// The tag list is 132 hex characters, so encodeLength receives 66, the byte count
				// of the list that DF0A wraps.
				String requestStr = "DF0A" + BytesUtil2.encodeLength(dataStr.length() / 2) + dataStr;

				commandIndex = 0;
				pendingCommand = new ApduCommand(CommandCode.GET_TERMINAL_DATA, (byte)0x00, (byte)0x00, BytesUtil2.hexToBytes(requestStr));
				commLink.send(pendingCommand);
				// Both flags are cleared right after send returns, not when a reply arrives.
				active = false;
				isBusy = false;
			}
		}).start();
	}

	protected void queryTerminalDataPartial () {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (commLink == null) {
					DeviceCommands.device.reportError(Device.ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;	
				}
				if (!DeviceCommands.device.isSessionReady()) {
					DeviceCommands.device.reportSessionNotReady();
					return;	
				}
				if (commLink.getConnectionType() == Device.ConnectionType2.AUDIO) {
					if (!commLink.audioStarted && Device.commandDelegate == null) {
						commLink.startAudio();
						if (!commLink.audioStarted && Device.commandDelegate == null) {
							return;
						}
					}
				}
				// The delegate path calls the same delegate method as the full query, so the
				// shorter tag list below applies only when commands are built here.
				if (Device.commandDelegate != null) {
					Device.commandDelegate.queryTerminalData();
					return;
				}

				String dataStr = "";
				dataStr += "D3" + "DF12" + "D7" + "D6" + "D8" + "D9";
				dataStr += "DF8239" + "DA" + "DB" + "DF05" + "DF06" + "DF07" + "DF31" + "DF3F" + "DF40";
				dataStr += "D4" + "DF5D" + "DF5E" + "DF25" + "DF10" + "DF0F" + "DF826E" + "DF8328";
				// Unlike the full query, this list drops DF8363, DF5F, DF8625 and DF8626, adds
				// DF8629 and moves DF08 later. It totals 116 hex characters, so encodeLength
				// receives 58.
				dataStr += "DF8237" + "DF8349" + "DF834A" + "DF08" + "DF834F" + "DF8629";
				String requestStr = "DF0A" + BytesUtil2.encodeLength(dataStr.length() / 2) + dataStr;
				
				commandIndex = 0;
				// Marked busy before the send and never cleared here, in contrast with the full
				// query, which clears the flag afterwards.
				isBusy = true;
				pendingCommand = new ApduCommand(CommandCode.GET_TERMINAL_DATA, (byte)0x00, (byte)0x00, BytesUtil2.hexToBytes(requestStr));
				commLink.send(pendingCommand);
				active = false;
			}
		}).start();
	}

	protected void disableCardDetect () {
		new Thread(new Runnable() {
			@Override
			public void run () {
				if (commLink == null) {
					DeviceCommands.device.reportError(Device.ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;	
				}
				if (!DeviceCommands.device.isSessionReady()) {
					DeviceCommands.device.reportSessionNotReady();
					return;	
				}
				if (commLink.getConnectionType() == Device.ConnectionType2.AUDIO) {
					if (!commLink.audioStarted && Device.commandDelegate == null) {
						commLink.startAudio();
						if (!commLink.audioStarted && Device.commandDelegate == null) {
							return;
						}
					}
				}
				if (Device.commandDelegate != null) {
					Device.commandDelegate.disableCardDetect();
					return;
				}

				// The flag is cleared before the command is built, so it is already false by the
				// time the link sends CARD_DETECT.
				cashbackPending = false;
				commandIndex = 0;
				pendingCommand = new ApduCommand(CommandCode.CARD_DETECT, (byte)0x00, (byte)0x00, null);
				commLink.send(pendingCommand);
			}
		}).start();
	}
	

	protected void enableCardDetect () {
		new Thread(new Runnable() {
			@Override
			public void run () {
				if (commLink == null) {
					DeviceCommands.device.reportError(Device.ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;	
				}
				if (!DeviceCommands.device.isSessionReady()) {
					DeviceCommands.device.reportSessionNotReady();
					return;	
				}
				if (commLink.getConnectionType() == Device.ConnectionType2.AUDIO) {
					if (!commLink.audioStarted && Device.commandDelegate == null) {
						commLink.startAudio();
						if (!commLink.audioStarted && Device.commandDelegate == null) {
							return;
						}
					}
				}
				if (Device.commandDelegate != null) {
					Device.commandDelegate.enableCardDetect();
					return;
				}

				// The flag is set before sending; the command itself is identical to the one
				// disableCardDetect sends.
				cashbackPending = true;
				commandIndex = 0;
				pendingCommand = new ApduCommand(CommandCode.CARD_DETECT, (byte)0x00, (byte)0x00, null);
				commLink.send(pendingCommand);
			}
		}).start();
	}


	protected void sendHexData (final String hexData) {
		new Thread(new Runnable() {
			@Override
			public void run () {
				if (commLink == null) {
					DeviceCommands.device.reportError(Device.ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;	
				}
				if (!DeviceCommands.device.isSessionReady()) {
					DeviceCommands.device.reportSessionNotReady();
					return;	
				}
				if (commLink.getConnectionType() == Device.ConnectionType2.AUDIO) {
					if (!commLink.audioStarted && Device.commandDelegate == null) {
						commLink.startAudio();
						if (!commLink.audioStarted && Device.commandDelegate == null) {
							return;
						}
					}
				}
				if (Device.commandDelegate != null) {
					Device.commandDelegate.sendHexData(hexData);
					return;
				}

				// Rejected before any encoding, so a failed check sends nothing and reports
				// "Invalid HEX string".
				if (!BytesUtil2.isHexString(hexData)) {
					DeviceCommands.device.reportError(Device.ErrorCode.INPUT_INVALID, "Invalid HEX string");
					return;
				}

				String dataStr = "";
	            // The caller's hex goes inside a DF24 TLV; for "0102AB" the length argument is 6 /
	            // 2 = 3.
	            dataStr += "DF24" + BytesUtil2.encodeLength(hexData.length() / 2) + hexData;

	            commandIndex = 0;
	            pendingCommand = new ApduCommand(CommandCode.HEX_DATA, (byte)0x00, (byte)0x00, BytesUtil2.hexToBytes(dataStr));
	            commLink.send(pendingCommand);
			}
		}).start();
    }


	protected void abortTransaction () {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (commLink == null) {
					DeviceCommands.device.reportError(Device.ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;	
				}
				if (!DeviceCommands.device.isSessionReady()) {
					DeviceCommands.device.reportSessionNotReady();
					return;	
				}
				if (commLink.getConnectionType() == Device.ConnectionType2.AUDIO) {
					if (!commLink.audioStarted && Device.commandDelegate == null) {
						commLink.startAudio();
						if (!commLink.audioStarted && Device.commandDelegate == null) {
							return;
						}
					}
				}
				if (Device.commandDelegate != null) {
					Device.commandDelegate.abortTransaction();
					return;
				}

				commandIndex = 0;
				// Sent with no body; the only checks are the common link, session and audio steps
				// above.
				pendingCommand = new ApduCommand(CommandCode.ABORT_TRANSACTION, (byte)0x00, (byte)0x00, null);
				commLink.send(pendingCommand);
			}
		}).start();
	}


	protected void getCardInfo () {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (commLink == null) {
					DeviceCommands.device.reportError(Device.ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;	
				}
				if (!DeviceCommands.device.isSessionReady()) {
					DeviceCommands.device.reportSessionNotReady();
					return;	
				}
				if (commLink.getConnectionType() == Device.ConnectionType2.AUDIO) {
					if (!commLink.audioStarted && Device.commandDelegate == null) {
						commLink.startAudio();
						if (!commLink.audioStarted && Device.commandDelegate == null) {
							return;
						}
					}
				}
				if (Device.commandDelegate != null) {
					Device.commandDelegate.getCardInfo();
					return;
				}

				String dataStr = "";
				// Five tags, 4+4+4+2+4 = 18 hex characters, so the DF0A wrapper below gets a
				// length of 9 bytes.
				dataStr += "DF05" + "DF06" + "DF07" + "D8" + "DF31";
				String requestStr = "DF0A" + BytesUtil2.encodeLength(dataStr.length() / 2) + dataStr;

				commandIndex = 0;
				pendingCommand = new ApduCommand(CommandCode.GET_CARD_INFO, (byte)0x00, (byte)0x00, BytesUtil2.hexToBytes(requestStr));
				commLink.send(pendingCommand);
			}
		}).start();
	}

}
