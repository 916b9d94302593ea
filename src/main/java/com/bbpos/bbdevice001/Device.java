/*
 * Builds device commands and sends them over one shared link, keeping the link, the last command
 * sent, a command index and the parts of the last key bundle in static fields that all instances
 * share. Each sender starts its own thread, so the caller returns at once and any failure comes
 * back only through device.reportError or device.handleDisconnected. Every thread runs the same
 * guards in order: the link must exist, the device must be connected, an audio link that is not
 * ready gets one prepare attempt, and a non-null Vemr.current either rejects the command or takes
 * it over. Payloads are hex TLV strings built from hashtable entries by ByteEncoder.encodeValue,
 * wrapped in an ApduCommandr with zero parameter bytes. Because the threads write the same static
 * fields, two calls made close together each overwrite pendingCommand, and the last thread to
 * reach its send decides which one is stored.
 */
package com.bbpos.bbdevice001;

import java.util.Hashtable;

import com.bbpos.bbdevice001.Vemr.ConnectionType2;
import com.bbpos.bbdevice001.Vemr.ErrorCode;

/*
 * Shared session state and the threaded command senders for key bundles,
 * encrypted keys, NFC and MIFARE data, SAM slots, vendor tokens and teardown.
 */
class Device {

	/**
	 * Link that every sender writes to; while it is null each sender reports
	 * COMM_LINK_UNINITIALIZED and sends nothing.
	 */
	private static CommLink commLink = null;
	/**
	 * Set by each sender to the command it is about to send, or to null when a raw vendor token
	 * goes out with no APDU wrapper.
	 */
	private static ApduCommandr pendingCommand = null;
	private static ApduCommandr pendingCommand2 = null;
	/**
	 * Reset to 0 by each sender just before it sends, so a new command starts from index 0.
	 */
	private static int commandIndex = 0;

	protected static int activeIndex = -1;
	protected static String lastError = "";
	/**
	 * Set to true, with isBusy set to false, by sendSetupCommand once the setup command has been
	 * handed to the link, not when a reply comes back.
	 */
	protected static boolean active = false;
	protected static boolean isBusy = false;

	protected int state = 0;

	/**
	 * Receives every error and disconnect report; each guard below calls it, so it must be set
	 * before any sender runs.
	 */
	private static Vemr device = null;
	/**
	 * Holds the raw "tsk" entry from the last setKeyBundle call, the only bundle entry that is
	 * actually sent.
	 */
	private static Object masterKey = null;

	/**
	 * This field and the next two keep the "tkek", "tcmack" and "keyBundle" entries of the last
	 * bundle as given; setKeyBundle stores them but does not send them.
	 */
	private static Object cachedResponse = null;
	private static Object cachedTCMAC = null;
	private static Object keyBundleValue = null;

	/**
	 * Sends the TSK of a key bundle and keeps the bundle's other keys.
	 *
	 * @param tlvDataHashtable
	 */
	protected void setKeyBundle(final Hashtable<String, Object> tlvDataHashtable) {

		// The guards and the send run on a new thread, so errors reach the caller only through
		// device, never as a return value or exception.
		new Thread(new Runnable() {
			@Override
			public void run() {

				// No link means there is nothing to send on, so the thread reports and quits
				// before it touches device state.
				if (commLink == null) {
					device.reportError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				}

				// A lost connection is routed to handleDisconnected rather than reported as an
				// error code.
				if (!device.isConnected()) {
					device.handleDisconnected();
					return;
				}

				// An audio link that is not ready gets one prepare call, and only when no
				// Vemr.current session exists. If it is still not ready and no session has
				// appeared, the thread ends silently with no error report.
				if (commLink.getConnectionType() == ConnectionType2.AUDIO && !commLink.ready) {
					if (Vemr.current == null) {
						commLink.prepare();
						if (!commLink.ready && Vemr.current == null) {
							return;
						}
					}
				}

				// When a Vemr.current session exists, this command is refused with
				// CMD_NOT_SUPPORT; other senders below react to the same case differently.
				if (Vemr.current != null) {
					device.reportError(ErrorCode.CMD_NOT_SUPPORT, "");
					return;
				}

				masterKey = tlvDataHashtable.get("tsk");
				// Encodes the key as a plain byte value with no TLV tag. If encoding yields null,
				// for example because "tsk" is absent, the command still goes out with an empty
				// payload.
				String masterKeyStr = ByteEncoder.encodeValue(masterKey, byte[].class);
				if (masterKeyStr == null) {
					masterKeyStr = "";
				}

				// These three lookups return null for missing keys, because a Hashtable cannot
				// hold null values, so a bundle without them clears the old cached values.
				cachedResponse = tlvDataHashtable.get("tkek");
				cachedTCMAC = tlvDataHashtable.get("tcmack");
				keyBundleValue = tlvDataHashtable.get("keyBundle");

				commandIndex = 0;
				// The hex payload is the bare key value, not a tag-length-value record.
				pendingCommand = new ApduCommandr(CommandCode.SET_KEY_BUNDLE, (byte) 0, (byte) 0, ByteEncoder.encodeHex(masterKeyStr));
				commLink.send(pendingCommand);
			}
		}).start();
	}


	/**
	 * Injects keys in one of two layouts, chosen by which keys the hashtable holds, and builds the
	 * payload by appending one TLV per present entry in a fixed tag order.
	 */
	protected void loadEncryptedKeys(final Hashtable<String, String> tlvDataHashtable) {

		new Thread(new Runnable() {
			@Override
			public void run() {

				if (commLink == null) {
					device.reportError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				}

				if (!device.isConnected()) {
					device.handleDisconnected();
					return;
				}

				if (commLink.getConnectionType() == ConnectionType2.AUDIO && !commLink.ready) {
					if (Vemr.current == null) {
						commLink.prepare();
						if (!commLink.ready && Vemr.current == null) {
							return;
						}
					}
				}

				if (Vemr.current != null) {
					device.reportError(ErrorCode.CMD_NOT_SUPPORT, "");
					return;
				}

				String data = "";
				// The session-key layout is used only when "index", "encSK" and "kcv" are all
				// present; if even one is missing, the encrypted-keys layout is used instead. For
				// example, {"index","encSK"} goes to this first branch and sends only whichever of
				// encDataKey, encPinKey, encMacKey and data it also holds.
				if (!tlvDataHashtable.containsKey("index") || !tlvDataHashtable.containsKey("encSK") || !tlvDataHashtable.containsKey("kcv")) {
					if (tlvDataHashtable != null) {
						try {
							// The order is DF8255, DF8254, DF8256, then DF827D, whatever order the
							// hashtable holds them in; absent entries are skipped without error.
							Object encDataKey = tlvDataHashtable.get("encDataKey");
							if (encDataKey != null) {
								String tag = "DF8255";
								String str = ByteEncoder.encodeValue(encDataKey, tag);
								if (str != null) data += str;
								else {
									device.reportError(ErrorCode.INPUT_INVALID, "");
									return;
								}
							}
							Object encPinKey = tlvDataHashtable.get("encPinKey");
							if (encPinKey != null) {
								String tag = "DF8254";
								String str = ByteEncoder.encodeValue(encPinKey, tag);
								if (str != null) data += str;
								else {
									device.reportError(ErrorCode.INPUT_INVALID, "");
									return;
								}
							}
							Object encMackKey = tlvDataHashtable.get("encMacKey");
							if (encMackKey != null) {
								String tag = "DF8256";
								String str = ByteEncoder.encodeValue(encMackKey, tag);
								if (str != null) data += str;
								else {
									device.reportError(ErrorCode.INPUT_INVALID, "");
									return;
								}
							}

							Object dataObj = tlvDataHashtable.get("data");
							if (dataObj != null) {
								String tag = "DF827D";
								String str = ByteEncoder.encodeValue(dataObj, tag);
								if (str != null) data += str;
								else {
									device.reportError(ErrorCode.INPUT_INVALID, "");
									return;
								}
							}
						} catch (Exception exc) {
							device.reportError(ErrorCode.INPUT_INVALID, "");
							return;
						}
					}

					// If no recognised entry was present, data is still empty here and the command
					// is sent with an empty payload.
					commandIndex = 0;
					pendingCommand = new ApduCommandr(CommandCode.INJECT_ENCRYPTED_KEYS, (byte) 0, (byte) 0, ByteEncoder.encodeHex(data));
					commLink.send(pendingCommand);
				} else {
					if (tlvDataHashtable != null) {
						try {
							// The session-key TLVs are appended in the order DF47, DF4A, DF4B; in
							// this branch all three keys exist, so each one is encoded.
							Object index = tlvDataHashtable.get("index");
							if (index != null) {
								String tag = "DF47";
								String str = ByteEncoder.encodeValue(index, tag);
								if (str != null) data += str;
								else {
									device.reportError(ErrorCode.INPUT_INVALID, "");
									return;
								}
							}
							Object encSK = tlvDataHashtable.get("encSK");
							if (encSK != null) {
								String tag = "DF4A";
								String str = ByteEncoder.encodeValue(encSK, tag);
								if (str != null) data += str;
								else {
									device.reportError(ErrorCode.INPUT_INVALID, "");
									return;
								}
							}
							Object kcv = tlvDataHashtable.get("kcv");
							if (kcv != null) {
								String tag = "DF4B";
								String str = ByteEncoder.encodeValue(kcv, tag);
								if (str != null) data += str;
								else {
									device.reportError(ErrorCode.INPUT_INVALID, "");
									return;
								}
							}
						} catch (Exception exc) {
							device.reportError(ErrorCode.INPUT_INVALID, "");
							return;
						}
					}

					commandIndex = 0;
					pendingCommand = new ApduCommandr(CommandCode.INJECT_SESSION_KEY, (byte) 0, (byte) 0, ByteEncoder.encodeHex(data));
					commLink.send(pendingCommand);
				}
			}
		}).start();
	}


	/**
	 * Sends a caller-supplied hex string to the link as is, with no ApduCommandr wrapper and no
	 * TLV encoding.
	 */
	protected void sendVendorToken(final String vendorToken) {

		new Thread(new Runnable() {
			@Override
			public void run() {
				if (commLink == null) {
					device.reportError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				}

				if (!device.isConnected()) {
					device.handleDisconnected();
					return;
				}

				if (commLink.getConnectionType() == ConnectionType2.AUDIO && !commLink.ready) {
					if (Vemr.current == null) {
						commLink.prepare();
						if (!commLink.ready && Vemr.current == null) {
							return;
						}
					}
				}

				if (Vemr.current != null) {
					device.reportError(ErrorCode.CMD_NOT_SUPPORT, "");
					return;
				}

				// The token is checked for null, then for emptiness, then for hex format, and each
				// check has its own message so the caller can tell them apart.
				if (vendorToken == null) {
					device.reportError(ErrorCode.INPUT_INVALID, "Vendor Token is null");
					return;
				} else if (vendorToken.equalsIgnoreCase("")) {
					device.reportError(ErrorCode.INPUT_INVALID, "Vendor Token is empty");
					return;
				} else if (!ByteEncoder.isHexString(vendorToken)) {
					device.reportError(ErrorCode.INPUT_INVALID, "Invalid HEX string");
					return;
				}

				commandIndex = 0;
				// Cleared because the token is not an ApduCommandr, so no command object stays
				// recorded for it.
				pendingCommand = null;

				commLink.send(vendorToken);
				return;
			}
		}).start();
	}


	/**
	 * Asks the device for a fixed list of setup tags. When a Vemr.current session exists it aborts
	 * that session's pending work instead of sending anything.
	 */
	protected void sendSetupCommand() {

		new Thread(new Runnable() {
			@Override
			public void run() {

				if (commLink == null) {
					device.reportError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				}

				if (!device.isConnected()) {
					device.handleDisconnected();
					return;
				}

				if (commLink.getConnectionType() == ConnectionType2.AUDIO && !commLink.ready) {
					if (Vemr.current == null) {
						commLink.prepare();
						if (!commLink.ready && Vemr.current == null) {
							return;
						}
					}
				}

				if (Vemr.current != null) {
					Vemr.current.abortPending();
					return;
				}

				// The tags are appended as bare names with no lengths or values, forming a request
				// list rather than TLV data.
				String data = "";
				String tag = "";

				// List of tags, wrapped below in a DF0A TLV
				tag = "D3";
				data += tag;
				tag = "DF12";
				data += tag;
				tag = "D7";
				data += tag;
				tag = "D8";
				data += tag;
				tag = "D9";
				data += tag;
				tag = "DA";
				data += tag;
				tag = "DB";
				data += tag;
				tag = "DF05";
				data += tag;
				tag = "DF06";
				data += tag;
				tag = "DF07";
				data += tag;
				tag = "DF31";
				data += tag;
				tag = "DF3F";
				data += tag;
				tag = "DF40";
				data += tag;
				tag = "DF10";
				data += tag;
				tag = "DF0F";
				data += tag;
				tag = "DF0A";
				// The tag names add up to 48 hex characters (one 2-char tag, one 4-char tag, five
				// 2-char tags and eight 4-char tags), so the length passed for the DF0A wrapper is
				// 48 / 2 = 24 bytes.
				data = tag + ByteEncoder.encodeHex(data.length() / 2) + data;

				commandIndex = 0;
				pendingCommand = new ApduCommandr(CommandCode.SETUP, (byte) 0, (byte) 0, ByteEncoder.encodeHex(data));
				commLink.send(pendingCommand);
				active = true;
				isBusy = false;
			}
		}).start();
	}

	/**
	 * Builds one NFC or MIFARE card command from optional hashtable entries, appending a TLV for
	 * each one that is present in the fixed order DF8358, DF8359, DF8500, DF8502, DF8501, DF8503
	 * to DF8506, DF8509, DF850A.
	 */
	protected void sendNfcCardCommand(final Hashtable<String, Object> tlvDataHashtable) {

		new Thread(new Runnable() {
			@Override
			public void run() {
				if (commLink == null) {
					device.reportError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				}

				if (!device.isConnected()) {
					device.handleDisconnected();
					return;
				}

				if (commLink.getConnectionType() == ConnectionType2.AUDIO && !commLink.ready) {
					if (Vemr.current == null) {
						commLink.prepare();
						if (!commLink.ready && Vemr.current == null) {
							return;
						}
					}
				}

				if (Vemr.current != null) {
					device.reportError(ErrorCode.CMD_NOT_SUPPORT, "");
					return;
				}

				String data = "";
				// All lookups run inside this try, so a null hashtable throws on the first get and
				// ends as INPUT_INVALID rather than crashing the thread.
				try {
					Object readNdefRecord = tlvDataHashtable.get("readNdefRecord");
					// Unlike every later entry, readNdefRecord is passed to the encoder without
					// first being checked for String type or hex format.
					if (readNdefRecord != null) {
						String tag = "DF8358";
						String str = ByteEncoder.encodeValue(readNdefRecord, tag);
						if (str != null) data += str;
						else {
							device.reportError(ErrorCode.INPUT_INVALID, "");
							return;
						}
					}
					Object writeNdefRecord = tlvDataHashtable.get("writeNdefRecord");
					if (writeNdefRecord != null) {
						// The remaining entries must be String values of valid hex, and each
						// failure message names the key. A value that passes the check but still
						// cannot be encoded is reported with an empty message.
						if (!(writeNdefRecord instanceof String)) {
							device.reportError(ErrorCode.INPUT_INVALID, "Invalid HEX string (writeNdefRecord)");
							return;
						} else if (!ByteEncoder.isHexString((String) writeNdefRecord)) {
							device.reportError(ErrorCode.INPUT_INVALID, "Invalid HEX string (writeNdefRecord)");
							return;
						}

						String tag = "DF8359";
						String str = ByteEncoder.encodeValue(writeNdefRecord, tag);
						if (str != null) data += str;
						else {
							device.reportError(ErrorCode.INPUT_INVALID, "");
							return;
						}
					}
					Object mifareCardKey = tlvDataHashtable.get("mifareCardKey");
					if (mifareCardKey != null) {
						if (!(mifareCardKey instanceof String)) {
							device.reportError(ErrorCode.INPUT_INVALID, "Invalid HEX string (mifareCardKey)");
							return;
						} else if (!ByteEncoder.isHexString((String) mifareCardKey)) {
							device.reportError(ErrorCode.INPUT_INVALID, "Invalid HEX string (mifareCardKey)");
							return;
						}

						String tag = "DF8500";
						String str = ByteEncoder.encodeValue(mifareCardKey, tag);
						if (str != null) data += str;
						else {
							device.reportError(ErrorCode.INPUT_INVALID, "");
							return;
						}
					}
					Object mifareCardKeyNumber = tlvDataHashtable.get("mifareCardKeyNumber");
					if (mifareCardKeyNumber != null) {
						if (!(mifareCardKeyNumber instanceof String)) {
							device.reportError(ErrorCode.INPUT_INVALID, "Invalid HEX string (mifareCardKeyNumber)");
							return;
						} else if (!ByteEncoder.isHexString((String) mifareCardKeyNumber)) {
							device.reportError(ErrorCode.INPUT_INVALID, "Invalid HEX string (mifareCardKeyNumber)");
							return;
						}

						// The key number is encoded before the block number, even though its tag
						// DF8502 is higher than the block number's DF8501.
						String tag = "DF8502";
						String str = ByteEncoder.encodeValue(mifareCardKeyNumber, tag);
						if (str != null) data += str;
						else {
							device.reportError(ErrorCode.INPUT_INVALID, "");
							return;
						}
					}
					Object mifareCardBlockNumber = tlvDataHashtable.get("mifareCardBlockNumber");
					if (mifareCardBlockNumber != null) {
						if (!(mifareCardBlockNumber instanceof String)) {
							device.reportError(ErrorCode.INPUT_INVALID, "Invalid HEX string (mifareCardBlockNumber)");
							return;
						} else if (!ByteEncoder.isHexString((String) mifareCardBlockNumber)) {
							device.reportError(ErrorCode.INPUT_INVALID, "Invalid HEX string (mifareCardBlockNumber)");
							return;
						}

						String tag = "DF8501";
						String str = ByteEncoder.encodeValue(mifareCardBlockNumber, tag);
						if (str != null) data += str;
						else {
							device.reportError(ErrorCode.INPUT_INVALID, "");
							return;
						}
					}
					Object mifareDesFireCardAID = tlvDataHashtable.get("mifareDesFireCardAID");
					if (mifareDesFireCardAID != null) {
						if (!(mifareDesFireCardAID instanceof String)) {
							device.reportError(ErrorCode.INPUT_INVALID, "Invalid HEX string (mifareDesFireCardAID)");
							return;
						} else if (!ByteEncoder.isHexString((String) mifareDesFireCardAID)) {
							device.reportError(ErrorCode.INPUT_INVALID, "Invalid HEX string (mifareDesFireCardAID)");
							return;
						}

						String tag = "DF8503";
						String str = ByteEncoder.encodeValue(mifareDesFireCardAID, tag);
						if (str != null) data += str;
						else {
							device.reportError(ErrorCode.INPUT_INVALID, "");
							return;
						}
					}
					Object mifareDesFireCardFID = tlvDataHashtable.get("mifareDesFireCardFID");
					if (mifareDesFireCardFID != null) {
						if (!(mifareDesFireCardFID instanceof String)) {
							device.reportError(ErrorCode.INPUT_INVALID, "Invalid HEX string (mifareDesFireCardFID)");
							return;
						} else if (!ByteEncoder.isHexString((String) mifareDesFireCardFID)) {
							device.reportError(ErrorCode.INPUT_INVALID, "Invalid HEX string (mifareDesFireCardFID)");
							return;
						}

						String tag = "DF8504";
						String str = ByteEncoder.encodeValue(mifareDesFireCardFID, tag);
						if (str != null) data += str;
						else {
							device.reportError(ErrorCode.INPUT_INVALID, "");
							return;
						}
					}
					Object mifareDesFireCardFileOffset = tlvDataHashtable.get("mifareDesFireCardFileOffset");
					if (mifareDesFireCardFileOffset != null) {
						if (!(mifareDesFireCardFileOffset instanceof String)) {
							device.reportError(ErrorCode.INPUT_INVALID, "Invalid HEX string (mifareDesFireCardFileOffset)");
							return;
						} else if (!ByteEncoder.isHexString((String) mifareDesFireCardFileOffset)) {
							device.reportError(ErrorCode.INPUT_INVALID, "Invalid HEX string (mifareDesFireCardFileOffset)");
							return;
						}

						String tag = "DF8505";
						String str = ByteEncoder.encodeValue(mifareDesFireCardFileOffset, tag);
						if (str != null) data += str;
						else {
							device.reportError(ErrorCode.INPUT_INVALID, "");
							return;
						}
					}
					Object mifareDesFireCardDataLength = tlvDataHashtable.get("mifareDesFireCardDataLength");
					if (mifareDesFireCardDataLength != null) {
						if (!(mifareDesFireCardDataLength instanceof String)) {
							device.reportError(ErrorCode.INPUT_INVALID, "Invalid HEX string (mifareDesFireCardDataLength)");
							return;
						} else if (!ByteEncoder.isHexString((String) mifareDesFireCardDataLength)) {
							device.reportError(ErrorCode.INPUT_INVALID, "Invalid HEX string (mifareDesFireCardDataLength)");
							return;
						}

						String tag = "DF8506";
						String str = ByteEncoder.encodeValue(mifareDesFireCardDataLength, tag);
						if (str != null) data += str;
						else {
							device.reportError(ErrorCode.INPUT_INVALID, "");
							return;
						}
					}
					Object mifareDesFireCardCommand = tlvDataHashtable.get("mifareDesFireCardCommand");
					if (mifareDesFireCardCommand != null) {
						if (!(mifareDesFireCardCommand instanceof String)) {
							device.reportError(ErrorCode.INPUT_INVALID, "Invalid HEX string (mifareDesFireCardCommand)");
							return;
						} else if (!ByteEncoder.isHexString((String) mifareDesFireCardCommand)) {
							device.reportError(ErrorCode.INPUT_INVALID, "Invalid HEX string (mifareDesFireCardCommand)");
							return;
						}

						String tag = "DF8509";
						String str = ByteEncoder.encodeValue(mifareDesFireCardCommand, tag);
						if (str != null) data += str;
						else {
							device.reportError(ErrorCode.INPUT_INVALID, "");
							return;
						}
					}
					Object mifareDesFireCardCommandData = tlvDataHashtable.get("mifareDesFireCardCommandData");
					if (mifareDesFireCardCommandData != null) {
						if (!(mifareDesFireCardCommandData instanceof String)) {
							device.reportError(ErrorCode.INPUT_INVALID, "Invalid HEX string (mifareDesFireCardCommandData)");
							return;
						} else if (!ByteEncoder.isHexString((String) mifareDesFireCardCommandData)) {
							device.reportError(ErrorCode.INPUT_INVALID, "Invalid HEX string (mifareDesFireCardCommandData)");
							return;
						}

						String tag = "DF850A";
						String str = ByteEncoder.encodeValue(mifareDesFireCardCommandData, tag);
						if (str != null) data += str;
						else {
							device.reportError(ErrorCode.INPUT_INVALID, "");
							return;
						}
					}
				} catch (Exception exc) {
					device.reportError(ErrorCode.INPUT_INVALID, "");
					return;
				}

				// With no entries present, data is empty and NFC_CARD is sent with no payload.
				commandIndex = 0;
				pendingCommand = new ApduCommandr(CommandCode.NFC_CARD, (byte) 0, (byte) 0, ByteEncoder.encodeHex(data));
				commLink.send(pendingCommand);
			}
		}).start();
	}

	/**
	 * Ends the exchange. With a Vemr.current session, that session's finishSession is called
	 * instead of sending FINISH.
	 */
	protected void sendFinish() {

		new Thread(new Runnable() {
			@Override
			public void run() {
				if (commLink == null) {
					device.reportError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				}

				if (!device.isConnected()) {
					device.handleDisconnected();
					return;
				}

				if (commLink.getConnectionType() == ConnectionType2.AUDIO && !commLink.ready) {
					if (Vemr.current == null) {
						commLink.prepare();
						if (!commLink.ready && Vemr.current == null) {
							return;
						}
					}
				}

				if (Vemr.current != null) {
					Vemr.current.finishSession();
					return;
				}

				commandIndex = 0;
				// FINISH takes no payload, so null is passed instead of a hex string.
				pendingCommand = new ApduCommandr(CommandCode.FINISH, (byte) 0, (byte) 0, null);
				commLink.send(pendingCommand);
			}
		}).start();
	}

	/**
	 * Stops the exchange. With a Vemr.current session, that session's stopSession is called
	 * instead of sending STOP.
	 */
	protected void sendStop() {

		new Thread(new Runnable() {
			@Override
			public void run() {
				if (commLink == null) {
					device.reportError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				}

				if (!device.isConnected()) {
					device.handleDisconnected();
					return;
				}

				if (commLink.getConnectionType() == ConnectionType2.AUDIO && !commLink.ready) {
					if (Vemr.current == null) {
						commLink.prepare();
						if (!commLink.ready && Vemr.current == null) {
							return;
						}
					}
				}

				if (Vemr.current != null) {
					Vemr.current.stopSession();
					return;
				}

				commandIndex = 0;
				pendingCommand = new ApduCommandr(CommandCode.STOP, (byte) 0, (byte) 0, null);
				commLink.send(pendingCommand);
			}
		}).start();
	}

	/**
	 * Sends a command whose only possible TLV is the SAM slot number under DF8354. A null
	 * hashtable or a missing slot number leaves the payload empty, and a Vemr.current session is
	 * stopped instead of sending anything.
	 */
	protected void sendSamSlotCommand(final Hashtable<String, Object> tlvDataHashtable) {

		new Thread(new Runnable() {
			@Override
			public void run() {
				if (commLink == null) {
					device.reportError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				}

				if (!device.isConnected()) {
					device.handleDisconnected();
					return;
				}

				if (commLink.getConnectionType() == ConnectionType2.AUDIO && !commLink.ready) {
					if (Vemr.current == null) {
						commLink.prepare();
						if (!commLink.ready && Vemr.current == null) {
							return;
						}
					}
				}

				if (Vemr.current != null) {
					Vemr.current.stopSession();
					return;
				}

				String data = "";
				// Unlike sendNfcCardCommand, a null hashtable is skipped here and does not cause
				// an error.
				if (tlvDataHashtable != null) {
					try {
						Object samCardSlotNumber = tlvDataHashtable.get("samCardSlotNumber");
						if (samCardSlotNumber != null) {
							String tag = "DF8354";
							String str = ByteEncoder.encodeValue(samCardSlotNumber, tag);
							if (str != null) data += str;
							else {
								device.reportError(ErrorCode.INPUT_INVALID, "");
								return;
							}
						}
					} catch (Exception exc) {
						device.reportError(ErrorCode.INPUT_INVALID, "");
						return;
					}
				}

				commandIndex = 0;
				pendingCommand = new ApduCommandr(CommandCode.STOP, (byte) 0, (byte) 0, ByteEncoder.encodeHex(data));
				commLink.send(pendingCommand);
			}
		}).start();
	}

	/**
	 * Runs partly on the caller's thread: card detection of any Vemr.current session stops before
	 * this method returns, and only the reload of the audio calibration settings runs on a new
	 * thread.
	 */
	protected void disconnect() {

		if (Vemr.current != null) {
			Vemr.current.stopCardDetect();
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				// Nothing is sent over commLink and no shared field is changed here.
				AudioCalibrator.loadSettings(true);
			}
		}).start();
	}

}
